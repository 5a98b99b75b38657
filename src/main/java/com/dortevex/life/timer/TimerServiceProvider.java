/*
 * Keeps a local SQLite copy of each device's timer entries in step with what the device reports.
 * When a supported device comes online, it waits a random 0–5 s on the main thread and loads the
 * device's timer service. It then clears that device's rows and hands the service to
 * onDeviceStatusChange. That method reconciles the reported "items" against stored rows keyed by
 * jid and timestamp: matches are updated, stored rows with no match are deleted, and leftover
 * reported items are inserted. Rows live in a single timer table created by TimerSQLiteOpenHelper.
 */
package com.dortevex.life.timer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class TimerServiceProvider extends DeviceServiceProvider {
	private static final String TAG = "TimerServiceProvider";

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new TimerSQLiteOpenHelper(getContext());
	}

	@Override
	public List<String> getSupportModel() {
		List<String> models = new ArrayList<>();
		models.add("jd-l5c");
		models.add("jd-pmet");
		models.add("jd-pmet01");
		models.add("jd-pl01");
		models.add("jd-ltswh01");
		return models;
	}

	@Override
	public void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
		// The delay is Math.random() * 5000 ms, between 0 and just under 5 s, so devices that come
		// online together do not all load at the same moment.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				TimerService service = new TimerService(bareJid, connection);
				service.load(new IoTService.Callback() {
					@Override
					public void complete(IoTService service) {
						// Rows for this device are cleared once the load succeeds so the table is
						// rebuilt from what the device reports.
						delete(TimerMetaData.CONTENT_URI, "jid=?", new String[] { bareJid });
						TimerServiceProvider.this.onDeviceStatusChange(connection, bareJid, service, model, version);
					}

					@Override
					public void exception(Exception exception) {
						// A failed load only logs; the stored rows for the device stay untouched.
						Log.w(TAG, "timer service load failed for " + bareJid, exception);
					}
				});
			}
		}, (long) (Math.random() * 1000 * 5));
	}

	@Override
	public void onDeviceStatusChange(XMPPConnection connection, final String bareJid, IoTService service, final String model, final String version) {
		// Status changes from other services are ignored.
		if (TimerService.NAME.equals(service.getServiceName())) {
			List<Bundle> items = service.getList("items");
			if (items != null && items.size() > 0) {
				List<TimerService.Item> storedItems = new ArrayList<TimerService.Item>();
				// Only _id and timestamp are read, because the matching below keys rows by
				// timestamp alone.
				Cursor c = query(TimerMetaData.CONTENT_URI, null, "jid=?", new String[] { bareJid }, null);
				while (c.moveToNext()) {
					long id = c.getLong(c.getColumnIndex("_id"));
					long timestamp = c.getLong(c.getColumnIndex("timestamp"));
					TimerService.Item item = new TimerService.Item();
					item.setId(id);
					item.setTimestamp(timestamp);
					storedItems.add(item);
				}
				c.close();

				for (TimerService.Item olditem : storedItems) {
					Bundle matchedItem = null;
					for (Bundle item : items) {
						// Reported fields arrive as strings and are parsed here. The Long unboxes,
						// so the comparison is by value, and a missing or non-numeric timestamp
						// throws NumberFormatException.
						if (olditem.getTimestamp() == Long.valueOf(item.getString("timestamp"))) {
							matchedItem = item;
							break;
						}
					}

					if (matchedItem != null) {
						ContentValues values = new ContentValues();
						values.put("time", Integer.valueOf(matchedItem.getString("time")));
						values.put("action", matchedItem.getString("action"));
						values.put("repeat", Integer.valueOf(matchedItem.getString("repeat")));
						values.put("enable", Boolean.valueOf(matchedItem.getString("enable")));
						update(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, olditem.getId()), values, null, null);
						// Removing the matched bundle keeps it out of the insert pass below, so
						// each reported item either updates one row or inserts one.
						items.remove(matchedItem);
					} else {
						// A stored row that the device no longer reports is dropped.
						delete(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, olditem.getId()), null, null);
					}
				}

				for (Bundle item : items) {
					ContentValues values = new ContentValues();
					values.put("time", Integer.valueOf(item.getString("time")));
					values.put("action", item.getString("action"));
					values.put("repeat", Integer.valueOf(item.getString("repeat")));
					values.put("enable", Boolean.valueOf(item.getString("enable")));
					values.put("jid", bareJid);
					values.put("timestamp",Long.valueOf(item.getString("timestamp")));
					// This check filters by timestamp only, across all jids, so an item whose
					// timestamp already exists under any device is not inserted.
					Cursor c1 = query(TimerMetaData.CONTENT_URI,null,"timestamp=?",new String[]{item.getString("timestamp")},null);
					if (!c1.moveToFirst()) {
						insert(TimerMetaData.CONTENT_URI, values);
					}
					c1.close();
				}
			} else {
				// A null or empty list is treated as the device holding no timers, so all of its
				// rows are removed.
				delete(TimerMetaData.CONTENT_URI, "jid=?", new String[] { bareJid });
			}
		}
	}

	@Override
	public void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {}

	class TimerSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "timer.db";
		private static final int DATABASE_VERSION = 1;
		public TimerSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// DATABASE_VERSION = 1
			String timerSql = "CREATE TABLE IF NOT EXISTS timer(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"jid TEXT," +
					"timestamp INTEGER," +
					"time INTEGER," +
					"action TEXT," +
					"repeat  INTEGER," +
					"enable  INTEGER)";
			db.execSQL(timerSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any schema version change drops the table and recreates it, discarding the stored
			// timers until a device's next report fills them in again.
			db.execSQL("drop table if exists " + "timer" + ";");
			onCreate(db);
		}
	}
}
