/*
 * Content provider and status handler for the "jd-rfwater01" model. It keeps one SQLite row per
 * device JID holding an alarm flag and timestamp, written when the device comes online or reports
 * a watersensor status. Each report also updates the device's status text in the device table.
 * After every change a looping siren sound is played while any row has alarm=1 and stopped
 * otherwise. Going offline clears that device's alarm, connecting to the server clears every row,
 * and sendDeviceMessage posts a notification when GCM is not supported.
 */
package com.dortevex.life.watersensor;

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

public class WatersensorProvider extends DeviceServiceProvider {
	
	/**
	 * Non-null exactly while the siren is playing; created and released only in
	 * checkGasdetectorPlayOrStop.
	 */
	private MediaPlayer mSirenPlayer;

	@Override
	public List<String> getSupportModel() {
		List<String> models =new ArrayList<>();
		models.add("jd-rfwater01");
		return models;
	}
	
	/**
	 * Fetches the device's current state and feeds it to onDeviceStatusChange; on an exception the
	 * stored row keeps its previous values.
	 */
	protected void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
		 WatersensorService gas = new WatersensorService(bareJid, connection);
		 gas.load(new IoTService.Callback(){

			@Override
			public void complete(IoTService service) {
				onDeviceStatusChange(connection, bareJid, service, model, version);
			}

			@Override
			public void exception(Exception exception) {
				
			}});
	}
	
	protected void onDeviceStatusChange(XMPPConnection connection,String bareJid, IoTService service,  String model, String version) {
		if ("watersensor".equalsIgnoreCase(service.getServiceName())) {
			WatersensorService gas = new WatersensorService(service);
			ContentValues values = new ContentValues();
			// Android binds a Boolean as 1 or 0, which is why readers compare ALARM with 1.
			values.put(WatersensorMedaData.ALARM, gas.isAlarm());
			values.put(WatersensorMedaData.TIMESTAMP, gas.getTimestamp());
			String message = getString(gas.isAlarm() ? R.string.device_gasdetector_alarm : R.string.device_gasdetector_alarm_stop);
			Cursor c = query(WatersensorMedaData.CONTENT_URI,  null, "jid=?", new String[]{bareJid}, null);
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex(WatersensorMedaData._ID));
				int count = update(ContentUris.withAppendedId(WatersensorMedaData.CONTENT_URI, id), values, null, null);
				 // The device status text changes only when the update actually changed a row.
				 if (count > 0) {
					 updateDeviceStatusDescription(bareJid, message, gas.getTimestamp());
		    		}
	    	    } else {
	    	    	// JID is added only on insert, because the update above matches the row by
	    	    	// _ID.
	    	    	values.put(WatersensorMedaData.JID, bareJid);
	    	        insert(WatersensorMedaData.CONTENT_URI, values);
	    	        updateDeviceStatusDescription(bareJid, message, gas.getTimestamp());
				}
			c.close();
			checkGasdetectorPlayOrStop();
			}
	}

	
	protected void sendDeviceMessage(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
		
		if ("watersensor".equalsIgnoreCase(service.getServiceName())) {
			WatersensorService gas = new WatersensorService(service);
			String message = getString(gas.isAlarm() ? R.string.device_gasdetector_alarm : R.string.device_gasdetector_alarm_stop);
			Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI,  null, "jid=?", new String[]{bareJid}, null);
			// The title comes from the "name" column of the device table. Nothing is posted when
			// that row is missing or GCM is supported.
			if (c.moveToFirst() && !GCMClient.getInstance(getContext()).isSupportGCM()) {
				sendNotification(c.getString(c.getColumnIndex("name")), message);
			}
			c.close();
		}
	}
	
	private void sendNotification(String name, String message) {
		final Intent homeIntent = new Intent(getContext(), HomeActivity.class);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
	    // notification.
	    final PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification noti = new Notification.Builder(getContext())
	        .setContentTitle(name)
	        .setContentText(message)
	        .setSmallIcon(R.drawable.ic_device_watersensor_online)
	        .setContentIntent(pIntent).build();
	    NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    // The id is the current time in milliseconds cast to int, so a new notification does not
	    // replace an earlier one unless both ids coincide.
	    mNotificationManager.notify((int)System.currentTimeMillis(), noti);
	}
	
	protected void updateDeviceStatusDescription(String bareJid, String message, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("status_desc", message);
		values.put("status_stamp", timestamp);
		getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
	}
	
	protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
		ContentValues values = new ContentValues();
		values.put(WatersensorMedaData.ALARM, false);
		// Only this JID's alarm is cleared; its timestamp is kept.
		update(WatersensorMedaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
		checkGasdetectorPlayOrStop();
	}
	
	/**
	 * The lock covers only handing the task to Async.run; the runnable's body runs outside it.
	 */
	private synchronized void checkGasdetectorPlayOrStop() {
		Async.run(new Runnable() {
			
			@Override
			public void run() {
				Cursor c = getContentResolver().query(WatersensorMedaData.CONTENT_URI, null, WatersensorMedaData.ALARM + "=1", null, null);
				 // Any alarmed row starts the looping sound if it is not already playing; no
				 // alarmed rows stops and releases it.
				 if (c.getCount() > 0) {
					if (mSirenPlayer == null) {
						mSirenPlayer = MediaPlayer.create(getContext(), R.raw.siren_alarm);
						mSirenPlayer.setLooping(true);
						mSirenPlayer.start();
					} 
				 } else {
					if (mSirenPlayer != null) {
						mSirenPlayer.stop();
						mSirenPlayer.release();
						mSirenPlayer = null;
					}
				}
				 c.close();
			}
		});
	}
	
	class GasSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "watersensor.db";
		private static final int DATABASE_VERSION = 1;
		
		
		public GasSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// UNIQUE on jid keeps one row per device, which the find-then-update-or-insert logic
			// above depends on.
			String sql = "CREATE TABLE IF NOT EXISTS " +  WatersensorMedaData.TABLE_NAME + "("
					+ WatersensorMedaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ WatersensorMedaData.JID +  " TEXT UNIQUE,"
					+ WatersensorMedaData.ALARM  + " INTEGER,"
					+ WatersensorMedaData.TIMESTAMP + "  INTEGER"
					+ ")";
			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored row; rows come back as devices report their status.
			db.execSQL("drop table if exists " + WatersensorMedaData.TABLE_NAME + ";");
			onCreate(db);
		}

	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new GasSQLiteOpenHelper(getContext());
	}
	
	public void onConnectedServer(XMPPConnection connection) {
		ContentValues values = new ContentValues();
		values.put(WatersensorMedaData.ALARM, false);
		values.put(WatersensorMedaData.TIMESTAMP, 0);
		// A null selection matches all rows, so every device's alarm and timestamp are reset.
		update(WatersensorMedaData.CONTENT_URI, values, null, null);
		checkGasdetectorPlayOrStop();
	}

}
