/*
 * Keeps a local SQLite table of water tap on/off state in step with XMPP events, and mirrors a
 * localized status text into the shared device table. Connecting to the server resets every row to
 * off, and disconnecting deletes every row. A device coming online starts a load whose result goes
 * through onDeviceStatusChange, which updates the row for that JID or inserts one. Going offline
 * marks that row off. Each write stamps the row with the current time.
 */
package com.dortevex.life.watertap;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.R;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class WatertapServiceProvider extends DeviceServiceProvider {
	public static final boolean DEBUG = false;
	private static final String TAG = WatertapServiceProvider.class.getSimpleName();

	@Override
	public List<String> getSupportModel() {
		List<String> supportModel = new ArrayList<String>();
		// The provider claims exactly one model string.
		supportModel.add("jd-tap01");
		return supportModel;
	}

	@Override
	public void onDisconnectedServer(XMPPConnection connection) {
		delete(WatertapMedaData.CONTENT_URI, null, null);
	}

	@Override
	public void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model
			, final String version) {
		final WatertapService watertap = new WatertapService(bareJid, connection);
		// The result arrives through this callback. The exception branch writes nothing, so a
		// failed load leaves the table unchanged.
		watertap.load(new IoTService.Callback() {
			
			@Override
			public void exception(Exception e) {
			}
			
			@Override
			public void complete(IoTService service) {
				onDeviceStatusChange(connection, bareJid, service, model, version);
			}
		});
	}
	
	@Override
	public void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
		// Only services named like the table ("Watertap") are handled; any other service name
		// falls through the switch and is ignored.
		switch(service.getServiceName()) {
		case WatertapMedaData.TABLE_NAME:
			// Rewraps the incoming service so its "on" key can be read through isOn().
			WatertapService watertap = new WatertapService(service);
			ContentValues values = new ContentValues();
			values.put(WatertapMedaData.ON, watertap.isOn());
			values.put(WatertapMedaData.TIMESTAMP, System.currentTimeMillis());
			
			// JID is UNIQUE in the schema, so at most one row matches, and the update-or-insert
			// below relies on that.
			Cursor c = query(WatertapMedaData.CONTENT_URI, null, WatertapMedaData.JID + "=?", new String[] {bareJid}, null);
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex(WatertapMedaData._ID));
				// The shared description is refreshed only when the update actually touched a row.
				int count = update(ContentUris.withAppendedId(WatertapMedaData.CONTENT_URI, id), values, null, null);
				if (count > 0) {
					updateDeviceStatusDescription(bareJid, service);
				}
			} else {
				// The JID is written only on insert; an update keeps the existing row's JID.
				values.put(WatertapMedaData.JID, bareJid);
				insert(WatertapMedaData.CONTENT_URI, values);
				
				updateDeviceStatusDescription(bareJid, service);
			}
			c.close();
			break;
		}
	}

	@Override
	public void onDeviceOffline(XMPPConnection connection, final String bareJid, String model, String version) {
		ContentValues values = new ContentValues();
		values.put(WatertapMedaData.ON, false);
		values.put(WatertapMedaData.TIMESTAMP, System.currentTimeMillis());
		// Changes only the flag and the timestamp. A JID with no row matches nothing, so no row is
		// created.
		update(WatertapMedaData.CONTENT_URI, values, WatertapMedaData.JID + "=?", new String[] {bareJid});
	}
	
	@Override
	public void onConnectedServer(final XMPPConnection connection) {
		ContentValues value = new ContentValues();
		value.put(WatertapMedaData.ON, false);
		value.put(WatertapMedaData.TIMESTAMP, System.currentTimeMillis());
		// A null selection updates every row, so all taps read as off until their status arrives
		// again.
		update(WatertapMedaData.CONTENT_URI, value, null, null);
	}
	
	protected void updateDeviceStatusDescription(String bareJid, IoTService service) {
		String desc;
		// Picks the "on" or "off" string resource from the service's "on" key, not from the stored
		// row.
		if (service.getBoolean("on")) {
			desc = getContext().getResources().getString(R.string.watertap_on);
		} else {
			desc = getContext().getResources().getString(R.string.watertap_off);
		}
		ContentValues value = new ContentValues();
		value.put("status_desc", desc);
		// A service timestamp of 0 or less falls back to the current time.
		value.put("status_stamp", service.getTimestamp() > 0 ? service.getTimestamp() : System.currentTimeMillis());
		// Writes into the shared device table, matched by its jid column.
		getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, value, "jid=?"
				, new String[] {bareJid});
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new WatertapSQLiteOpenHelper(getContext());
	}
	
	class WatertapSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = WatertapService.NAME + ".db";
        private static final int DATABASE_VERSION = 1;

        public WatertapSQLiteOpenHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // JID is UNIQUE, which the lookup in onDeviceStatusChange depends on. The "on" flag is
            // stored as an INTEGER, and the widget treats a stored 1 as on.
            String sql = "CREATE TABLE IF NOT EXISTS " + WatertapService.NAME + "("
                    + WatertapMedaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + WatertapMedaData.JID + " TEXT UNIQUE,"
                    + WatertapMedaData.ON+ " INTEGER,"
                    + WatertapMedaData.TIMESTAMP + "  INTEGER)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Any version change discards all stored state and recreates the table empty.
        	db.execSQL("drop table if exists " + WatertapService.NAME + ";");
        	onCreate(db);
        }
	}
}
