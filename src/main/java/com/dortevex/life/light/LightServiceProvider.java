/*
 * Keeps a local SQLite "light" table in step with light devices reached over XMPP, and writes a
 * short status text for each device into the shared device table. When the server connection comes
 * up, every light row is reset to off and zero. When a device comes online, its light service is
 * loaded and the result goes through the same path as a status change. A status change updates or
 * inserts the row for that jid and then refreshes the device's description, and going offline
 * resets only that device's row.
 */
package com.dortevex.life.light;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dortevex.life.R;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class LightServiceProvider extends DeviceServiceProvider {

	private static final boolean DEBUG = true;
	private static final String TAG = "LightServiceProvider";

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		// All light rows live in light.db, which this helper creates and, on a version change,
		// rebuilds.
		return new LightSQLiteOpenHelper(getContext());
	}

	class LightSQLiteOpenHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "light.db";

		public LightSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid is UNIQUE, so each device has at most one row and a second insert for the same
			// jid fails; onDeviceStatusChange looks the row up before choosing insert or update.
			String sql = "CREATE TABLE IF NOT EXISTS light("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "jid TEXT UNIQUE,"
					+ "lightOn INTEGER,"
					+ "hue INTEGER,"
					+ "saturation INTEGER,"
					+ "brightness  INTEGER,"
					+ "mode  INTEGER,"
					+ "effect  INTEGER,"
					+ "timestamp  INTEGER)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every stored light row; rows come back only as devices
			// report status again.
			db.execSQL("drop table if exists light;");
			onCreate(db);
		}

	}

	@Override
	public List<String> getSupportModel() {
		// A new list is built on each call, so callers may change it without affecting later
		// calls.
		List<String> list = new ArrayList<String>();
		list.add("jd-l5c");
		list.add("jd-lcw6s");
		return list;
	}

	@Override
	public void onConnectedServer(XMPPConnection connection) {
		/**
		 * clear light data
		 */
		ContentValues values = new ContentValues();
		// With no selection, the update below resets every row in the table, while _id and jid
		// stay so later status changes still find their rows.
		values.put("lightOn", false);
		values.put("hue", 0);
		values.put("saturation", 0);
		values.put("brightness", 0);
		values.put("effect", 0);
		values.put("mode", 0);
		values.put("timestamp", System.currentTimeMillis());
		update(LightMetaData.CONTENT_URI, values, null, null);
	}

	@Override
	public void onDeviceOnline(XMPPConnection connection, final String bareJid, final String model, final String version) {
		if (DEBUG)
			Log.e(TAG, "onDeviceOnline::" + bareJid + "," + model + "," + version);

		// The loaded service goes through onDeviceStatusChange with a null connection; a failed
		// load is ignored, so no row is written for that device until a later status change
		// arrives.
		LightService lightService = new LightService(bareJid, connection);
		lightService.load(new IoTService.Callback() {
			@Override
			public void complete(IoTService service) {
				onDeviceStatusChange(null, bareJid, service, model, version);
			}

			@Override
			public void exception(Exception exception) {
			}
		});
	}

	@Override
	public void onDeviceStatusChange(XMPPConnection connection, final String bareJid, final IoTService service, final String model,
			final String version) {
		if (DEBUG)
			Log.e(TAG, "onDeviceStatusChange::" + bareJid + "," + model + "," + version + "," + service.getServiceName() + service.toString());

		// Only the "light" service is stored; any other service name leaves both tables untouched.
		if ("light".equals(service.getServiceName())) {
			ContentValues values = new ContentValues();
			values.put("lightOn", service.getBoolean("on"));
			values.put("hue", service.getInt("hue"));
			values.put("saturation", service.getInt("saturation"));
			values.put("brightness", service.getInt("brightness"));
			values.put("effect", service.getInt("effect"));
			values.put("mode", service.getInt("mode"));
			// A device timestamp of zero or less is replaced by the local clock, the same rule
			// used for status_stamp below.
			values.put("timestamp", service.getTimestamp() > 0 ? service.getTimestamp() : System.currentTimeMillis());

			// The jid lookup decides between updating the existing row and inserting a new one.
			Cursor c = query(LightMetaData.CONTENT_URI, null, "jid=?", new String[] { bareJid }, null);
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				// Updating through the _id URI targets exactly the one row found above.
				int count = update(ContentUris.withAppendedId(LightMetaData.CONTENT_URI, id), values, null, null);
				/**
				 * if count>0 then data have been updated
				 */
				if (count > 0)
					updateDeviceStatusDescription(bareJid, service);
			}
			else {
				// jid is added only when inserting, since an existing row already has it.
				values.put("jid", bareJid);
				insert(LightMetaData.CONTENT_URI, values);
				updateDeviceStatusDescription(bareJid, service);
			}
			c.close();
		}
	}

	@Override
	public void onDeviceOffline(XMPPConnection connection, final String bareJid, final String model, final String version) {
		if (DEBUG)
			Log.e(TAG, "onDeviceOffline::" + bareJid + "," + model + "," + version);

		// Same reset as onConnectedServer, limited to this jid; the device table's status text is
		// not changed here.
		ContentValues values = new ContentValues();
		values.put("lightOn", false);
		values.put("hue", 0);
		values.put("saturation", 0);
		values.put("brightness", 0);
		values.put("effect", 0);
		values.put("mode", 0);
		values.put("timestamp", System.currentTimeMillis());
		update(LightMetaData.CONTENT_URI, values, "jid=?", new String[] { bareJid });
	}

	/**
	 * update the device status description with the light's on/off state
	 */
	protected void updateLightingStatusDescription(String bareJid, IoTService service) {
		// Only the on flag shapes this text, whereas updateDeviceStatusDescription also looks at
		// effect and mode.
		boolean lightOn = service.getBoolean("on");
		/**
		 * ON OFF
		 */
		String desc = getContext().getString(lightOn ? R.string.on : R.string.off);

		ContentValues values = new ContentValues();
		values.put("status_desc", desc);
		values.put("status_stamp", service.getTimestamp() > 0 ? service.getTimestamp() : System.currentTimeMillis());
		getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] { bareJid });
	}

	/**
	 * update the device status description from the light's effect, state and mode
	 */
	protected void updateDeviceStatusDescription(String bareJid, IoTService service) {

		// Stays empty when the light is on with no effect and a mode matching none of the four
		// cases, so an empty text is then written.
		String desc = "";

		int effect = service.getInt("effect");
		boolean lightOn = service.getBoolean("on");
		int mode = service.getInt("mode");

		// An effect takes priority over on/off. Effects are 1-based into light_effects, so effect
		// 1 reads index 0, and a value past the array's length throws.
		if (effect > 0) {
			String effectMsg = getContext().getResources().getStringArray(R.array.light_effects)[effect - 1];
			desc = getContext().getString(R.string.effect_msg, effectMsg);

		}
		else {
			if (!lightOn) {
				desc = getContext().getString(R.string.light_off);
			}
			else {
				// MODE_COLD maps to the rgb_light_lighting string rather than a cold-light string.
				switch (mode) {
				case LightService.MODE_WARM:
					desc = getContext().getString(R.string.light_warm);
					break;
				case LightService.MODE_COLD:
					desc = getContext().getString(R.string.rgb_light_lighting);
					break;
				case LightService.MODE_MIX:
					desc = getContext().getString(R.string.light_mix);
					break;
				case LightService.MODE_HUE:
					desc = getContext().getString(R.string.light_hue);
					break;

				}
			}
		}

		ContentValues values = new ContentValues();
		values.put("status_desc", desc);
		values.put("status_stamp", service.getTimestamp() > 0 ? service.getTimestamp() : System.currentTimeMillis());
		// Rows in the device table are matched by jid, so a device without a row there gets no
		// description.
		getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] { bareJid });
	}

}
