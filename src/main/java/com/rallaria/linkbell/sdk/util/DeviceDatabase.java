/*
 * Stores device records (type, name, uid, credentials, notification and lock fields) in one SQLite
 * table addressed by uid. It offers insert, update, query, existence check and delete. The
 * writable database is opened once in the constructor and stays open until close is called. Each
 * operation logs any exception and then rethrows it.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallaria.linkbell.sdk.R;

public class DeviceDatabase {
	protected SQLiteDatabase database;

	public DeviceDatabase(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 on failure.
	 */
	public long insert(ContentValues values) {
		try {
			return database.insert("tb_device_list", null, values);
		} catch (Exception ex) {
			Log.d("LinkBell", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Returns how many rows had this uid; the uid is bound as an argument rather than spliced into
	 * the SQL.
	 */
	public long update(ContentValues values, String uid) {
		try {
			String where = " uid = ?";
			String[] whereArgs = { uid };
			return database.update("tb_device_list", values, where, whereArgs);
		} catch (Exception ex) {
			Log.d("LinkBell", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Rows come newest first by descending _id; the caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor queryAll() {
		try {
			Cursor c = database.query(
					"tb_device_list",
					new String[] { "_id", "devType", "devName", "uid",
							"userName", "password", "notification", "lockId" },
					null, null, null, null, "_id DESC");
			return c;
		} catch (Exception ex) {
			Log.d("LinkBell", ex.getMessage());
			throw ex;
		}
	}

	public void deleteByUid(Context context, String uid) {
		try {
			String where = " uid = ?";
			String[] whereArgs = { uid };
			database.delete("tb_device_list", where, whereArgs);
		} catch (Exception ex) {
			Log.d("LinkBell", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Decides by the count of matching rows; the finally block closes the cursor even when the
	 * query throws.
	 */
	public boolean exists(String uid) {
		boolean exist = false;
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM tb_device_list WHERE uid=?";
			cursor = database.rawQuery(sql, new String[] { String.valueOf(uid) });
			int count = cursor.getCount();
			exist = count > 0 ? true : false;
		} catch (Exception ex) {
			Log.d("LinkBell", ex.getMessage());
			throw ex;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}

	/**
	 * Same columns and order as queryAll, restricted to one uid, so any duplicate rows for that
	 * uid all appear.
	 */
	public Cursor queryByUid(String uid) {
		try {
			String where = " uid = ?";
			String[] whereArgs = { uid };
			Cursor c = database.query(
					"tb_device_list",
					new String[] { "_id", "devType", "devName", "uid",
							"userName", "password", "notification", "lockId" },
					where, whereArgs, null, null, "_id DESC");
			return c;
		} catch (Exception ex) {
			Log.d("LinkBell", ex.getMessage());
			throw ex;
		}
	}

	public void close() {
		if (database != null)
			database.close();
	}

	/**
	 * Opens version 1 of the DOORBELL_DEVICE_LIST database, taking its create and drop statements
	 * from string resources.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		public DatabaseHelper(Context context) {
			super(context, "DOORBELL_DEVICE_LIST", null,
					1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(context.getString(R.string.sql_create_device_list_tbl));
			} catch (Exception ex) {
				Log.d("LinkBell", ex.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(context.getString(R.string.drop_sql));
			onCreate(db);
		}
	}
}
