/*
 * Keeps a local record of each smoke sensor's alarm state and sounds a looping siren while any
 * sensor is alarming. When a device comes online, a SmokesensorService loads its state over the
 * connection. The callback feeds onDeviceStatusChange, which updates or inserts the sensor's row
 * by jid, writes a status text into the device table, then rechecks the siren. Going offline
 * clears that sensor's alarm, and connecting to the server clears every alarm; both then recheck
 * the siren. sendDeviceMessage posts a local notification only when GCM is not supported, and the
 * inner SQLiteOpenHelper creates the smokesensor table that all these reads and writes use.
 */
package com.dortevex.life.smokesensor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.gcm.GCMClient;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.Async;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class SmokesensorProvider extends DeviceServiceProvider {

	@Override
	public List<String> getSupportModel() {
		List<String> models = new ArrayList<String>();
		models.add("jd-rfsmk01");
		return models;
	}

	@Override
	protected void onDeviceOnline(final XMPPConnection connection,
			final String bareJid, final String model, final String version) {
		// The connection is passed so load can fetch the sensor's current state; only a successful
		// load reaches onDeviceStatusChange.
		SmokesensorService smokesence = new SmokesensorService(bareJid,
				connection);
		smokesence.load(new IoTService.Callback() {

			@Override
			public void complete(IoTService service) {
				onDeviceStatusChange(connection, bareJid, service, model,
						version);
			}

			// A failed load is dropped, so the stored row and the siren stay as they were.
			@Override
			public void exception(Exception exception) {

			}
		});
	}

	@Override
	protected void onDeviceStatusChange(XMPPConnection connection,
			String bareJid, IoTService service, String model, String version) {
		// Services with any other name are ignored.
		if (SmokesensorService.NAME.equalsIgnoreCase(service.getServiceName())) {

			final SmokesensorService smokesence = new SmokesensorService(
					service);
			ContentValues values = new ContentValues();
			// The boolean is stored in SQLite as 1 or 0, which the "alarm=1" selection in
			// checkSmokesensorPlayOrStop relies on.
			values.put("alarm",
					smokesence.isAlarm());
			values.put("timestamp",
					smokesence.getTimestamp());

			String message = getString(smokesence.isAlarm() ? R.string.device_smokesensor_alarm
					: R.string.device_smokesensor_alarm_stop);
			// jid is UNIQUE in the table, so this matches at most one row.
			Cursor c = query(SmokesensorMedaData.CONTENT_URI, null,
					"jid=?",
					new String[] { bareJid }, null);
			if (c.moveToFirst()) {
				long id = c.getLong(c
						.getColumnIndex("_id"));
				int count = update(ContentUris.withAppendedId(
						SmokesensorMedaData.CONTENT_URI, id), values, null,
						null);
				// The device status text changes only when the row update reports at least one
				// changed row.
				if (count > 0) {
					updateDeviceStatusDescription(bareJid, message,
							smokesence.getTimestamp());
				}
			} else {
				// jid is needed only on insert; the update path targets the row by its _id.
				values.put("jid", bareJid);
				insert(SmokesensorMedaData.CONTENT_URI, values);
				updateDeviceStatusDescription(bareJid, message,
						smokesence.getTimestamp());
			}
			c.close();
			
			// Runs after every write so the siren follows the newest stored alarm states.
			checkSmokesensorPlayOrStop();
		}

	}

	@Override
	protected void sendDeviceMessage(XMPPConnection connection, String bareJid,
			IoTService service, String model, String version) {
		if (SmokesensorService.NAME.equalsIgnoreCase(service
				.getServiceName())) {
			SmokesensorService smokesensor = new SmokesensorService(service);
			String message = getString(smokesensor.isAlarm() ? R.string.device_smokesensor_alarm
					: R.string.device_smokesensor_alarm_stop);
			Cursor c = getContentResolver().query(
					DeviceMetaData.CONTENT_URI,
					null,
					"jid=?",
					new String[] { bareJid }, null);
			// The notification title is the device name from the device table, so nothing is
			// posted when that table has no row for the jid.
			if (c.moveToFirst()) {
				if (!GCMClient.getInstance(getContext()).isSupportGCM()) {
					sendNotification(
							c.getString(c
									.getColumnIndex("name")),
							message);
				}
			}
			c.close();
		}
	}

	private void sendNotification(String name, String message) {
		Intent homeIntent = new Intent(getContext(), HomeActivity.class);
		// Tapping opens HomeActivity; request code 0 with FLAG_UPDATE_CURRENT makes every
		// notification share one PendingIntent.
		PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0,
				homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new Notification.Builder(getContext())
				.setContentTitle(name).setContentText(message)
				.setSmallIcon(R.drawable.ic_device_smokesensor_online)
				.setContentIntent(pIntent).build();

		NotificationManager mNotificationManager = (NotificationManager) getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the millisecond clock, so notifications posted at different times get
		// different ids and do not replace each other.
		mNotificationManager.notify((int) System.currentTimeMillis(), noti);
	}

	/**
	 * Writes the text and its timestamp into every device-table row with this jid.
	 */
	protected void updateDeviceStatusDescription(String bareJid,
			String message, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("status_desc", message);
		values.put("status_stamp", timestamp);
		getContext()
				.getContentResolver()
				.update(DeviceMetaData.CONTENT_URI, values,
						"jid=?",
						new String[] { bareJid });
	}

	@Override
	protected void onDeviceOffline(XMPPConnection connection, String bareJid,
			String model, String version) {
		ContentValues values = new ContentValues();
		// Only this sensor's alarm is cleared; the siren keeps playing if another row still has
		// alarm=1.
		values.put("alarm", false);
		update(SmokesensorMedaData.CONTENT_URI,
				values,
				"jid=?",
				new String[] { bareJid });
		checkSmokesensorPlayOrStop();
	}
	
	/**
	 * Shared across checks: non-null only while the siren is playing.
	 */
	private MediaPlayer mSirenPlayer;
	private synchronized void checkSmokesensorPlayOrStop() {
		// The query and the player changes run in the runnable handed to Async.run, not in the
		// caller.
		Async.run(new Runnable() {
			@Override
			public void run() {
				Cursor c = getContentResolver().query(
						SmokesensorMedaData.CONTENT_URI,
						null,
						"alarm=1",
						null,
						null);
				// Example: sensors A (alarm=1) and B (alarm=0) give a count of 1, so the siren
				// starts; once A is cleared the count is 0 and the siren stops.
				if (c.getCount() > 0) {
					// The null check keeps a second player from starting while one is already
					// looping.
					if (mSirenPlayer == null) {
						mSirenPlayer = MediaPlayer.create(getContext(), R.raw.siren_alarm);
						mSirenPlayer.setLooping(true);
						mSirenPlayer.start();
					}
				} else {
					if (mSirenPlayer != null) {
						mSirenPlayer.stop();
						mSirenPlayer.release();
						// A released player cannot be restarted, so the field is cleared and the
						// next alarm creates a new player.
						mSirenPlayer = null;
					}
				}
				c.close();
			}
		});
	}

	@Override
	public void onConnectedServer(XMPPConnection connection) {
		ContentValues values = new ContentValues();
		values.put("alarm", false);
		values.put("timestamp", 0);
		// A null selection resets every row to no alarm and timestamp 0, which stops the siren on
		// the check that follows.
		update(SmokesensorMedaData.CONTENT_URI, values, null, null);
		checkSmokesensorPlayOrStop();
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new SmokesensorSQLiteOpenHelper(getContext());
	}

	class SmokesensorSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "smokesensor.db";

		public SmokesensorSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid UNIQUE lets the schema hold only one row per sensor.
			String sql = "CREATE TABLE IF NOT EXISTS smokesensor"
					+ "("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "jid TEXT UNIQUE,"
					+ "alarm INTEGER,"
					+ "timestamp  INTEGER"
					+ ")";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping and recreating the table discards all stored alarm states on a version
			// change.
			db.execSQL("drop table if exists smokesensor;");
			onCreate(db);
		}
	}
}
