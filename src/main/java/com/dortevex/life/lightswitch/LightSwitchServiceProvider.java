/*
 * Keeps the light-switch table in step with the server connection and with device reports.
 * Connecting to or disconnecting from the server resets every row to all off, and a device going
 * offline resets only its own row. A device coming online triggers a load whose result, like any
 * later status report for the "lightswitch" service, updates the row for its jid or inserts one if
 * none exists. Each write stamps the current time, and the table lives in a SQLite database built
 * by the nested helper.
 */
package com.dortevex.life.lightswitch;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class LightSwitchServiceProvider extends DeviceServiceProvider {
	private static final String TAG = "lightswitchService";

	public static final boolean DEBUG = false;

	@Override
	public List<String> getSupportModel() {
		List<String> models = new ArrayList<String>();
		models.add("jd-ltswh01");
		return models;
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new LightSwitchSQLiteOpenHelper(getContext());
	}

	/**
	 * Every cached row is reset to all off on disconnect. Rows are kept so their ids stay valid.
	 */
	@Override
	public void onDisconnectedServer(XMPPConnection connection) {
		ContentValues values = new ContentValues();
		values.put(LightSwitchMedaData.SWITCH_1, false);
		values.put(LightSwitchMedaData.SWITCH_2, false);
		values.put(LightSwitchMedaData.SWITCH_3, false);
		values.put(LightSwitchMedaData.TIMESTAMP, System.currentTimeMillis());
		update(LightSwitchMedaData.CONTENT_URI, values, null, null);
	}
	
	@Override
    protected void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
		final LightSwitchService lightSwitchService = new LightSwitchService(bareJid, connection);
		lightSwitchService.load(new IoTService.Callback() {
			
			@Override
			public void exception(Exception exception) {
			}
			
			@Override
			public void complete(IoTService service) {
				onDeviceStatusChange(connection, bareJid, service, model, version);
			}
		});
		
    }
	
	@Override
    protected void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
		 // A nameless service is dropped here, because switching on a null String would throw.
		 if (service.getServiceName() == null) {
	            return;
	     }
		 switch (service.getServiceName()) {
			case LightSwitchService.NAME:
				LightSwitchService lightswitch = new LightSwitchService(service);
				
				ContentValues values = new ContentValues();
				values.put(LightSwitchMedaData.SWITCH_1, lightswitch.isSwitch_1());
				values.put(LightSwitchMedaData.SWITCH_2, lightswitch.isSwitch_2());
				values.put(LightSwitchMedaData.SWITCH_3, lightswitch.isSwitch_3());
				values.put(LightSwitchMedaData.TIMESTAMP, System.currentTimeMillis());
				
				// Writes by jid: an existing row is updated through its id URI, otherwise the jid
				// is added to the same values and a row is inserted. For example, the first report
				// from a new jid inserts, and later reports update.
				Cursor c = query(LightSwitchMedaData.CONTENT_URI, null, LightSwitchMedaData.JID + "=?",
						new String[] { bareJid }, null);
				if( c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex(LightSwitchMedaData._ID));
					int count = update(ContentUris.withAppendedId(LightSwitchMedaData.CONTENT_URI, id), values, null, null);
					// The description hook runs only when the update touched a row; an insert
					// always runs it.
					if (count > 0) {
						updateDeviceStatusDescription(bareJid, service);
					}
				} else {
					values.put(LightSwitchMedaData.JID, bareJid);
					insert(LightSwitchMedaData.CONTENT_URI, values);
					updateDeviceStatusDescription(bareJid, service);
				}
				c.close();
				break;

			default:
				// Other service names leave the table unchanged.
				break;
			}
    }
	
	@Override
    protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
		// Only this jid's row is reset, and the row itself is kept.
		ContentValues values = new ContentValues();
		values.put(LightSwitchMedaData.SWITCH_1, false);
		values.put(LightSwitchMedaData.SWITCH_2, false);
		values.put(LightSwitchMedaData.SWITCH_3, false);
		values.put(LightSwitchMedaData.TIMESTAMP, System.currentTimeMillis());
		update(LightSwitchMedaData.CONTENT_URI, values, LightSwitchMedaData.JID + "=?",
				new String[] { bareJid });
	}
	
	@Override
	public void onConnectedServer(XMPPConnection connection) {
		super.onConnectedServer(connection);
		
		ContentValues values = new ContentValues();
		values.put(LightSwitchMedaData.SWITCH_1, false);
		values.put(LightSwitchMedaData.SWITCH_2, false);
		values.put(LightSwitchMedaData.SWITCH_3, false);
		values.put(LightSwitchMedaData.TIMESTAMP, System.currentTimeMillis());
		update(LightSwitchMedaData.CONTENT_URI, values, null,null );
		
    }
	
	/**
	 * Empty hook called after each row write that lands; subclasses can override it.
	 */
	protected void updateDeviceStatusDescription(String bareJid, IoTService service) {
    }
	
	
	/**
	 * Version 1 schema with jid UNIQUE, so each device has at most one row, which the jid lookups
	 * rely on.
	 */
	class LightSwitchSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "lightswitch.db";
		private static final int DATABASE_VERSION = 1;

		public LightSwitchSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ");
			sql.append(LightSwitchMedaData.TABLE_NAME);
			sql.append("(");
			sql.append(LightSwitchMedaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
			sql.append("," + LightSwitchMedaData.JID + " TEXT UNIQUE");
			sql.append("," + LightSwitchMedaData.ON + " INTEGER");
			sql.append("," + LightSwitchMedaData.SWITCH_1 + " INTEGER");
			sql.append("," + LightSwitchMedaData.SWITCH_2 + " INTEGER");
			sql.append("," + LightSwitchMedaData.SWITCH_3 + " INTEGER");
			sql.append("," + LightSwitchMedaData.TIMESTAMP + "  INTEGER");
			sql.append(")");
			db.execSQL(sql.toString());
		}
		

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			StringBuilder sql = new StringBuilder();
			sql.append("drop table if exists ");
			sql.append(LightSwitchMedaData.TABLE_NAME);
			sql.append(";");
			db.execSQL(sql.toString());

			onCreate(db);
		}
	}

}
