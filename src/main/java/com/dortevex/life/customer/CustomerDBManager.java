package com.dortevex.life.customer;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the region database read by CustomerAddressDialog: table address(region_id, parent_id,
 * name), the name stored as UTF-8 bytes in the third column. Provinces have parent_id '1'. The
 * first open fills it from the bundled asset region.csv (lines "region_id,parent_id,name").
 */
public class CustomerDBManager {
	private static final String DB_NAME = "region.db";
	private final Context mContext;
	private SQLiteDatabase mDatabase;

	public CustomerDBManager(Context context) {
		mContext = context;
	}

	public void openDatabase() {
		mDatabase = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS address(region_id TEXT, parent_id TEXT, name BLOB)");
		if (DatabaseUtils.queryNumEntries(mDatabase, "address") > 0) {
			return;
		}
		mDatabase.beginTransaction();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("region.csv"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(",");
				mDatabase.execSQL("INSERT INTO address VALUES(?,?,?)", new Object[]{f[0], f[1], f[2].getBytes("UTF-8")});
			}
			in.close();
			mDatabase.setTransactionSuccessful();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mDatabase.endTransaction();
		}
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public void closeDatabase() {
		mDatabase.close();
	}
}
