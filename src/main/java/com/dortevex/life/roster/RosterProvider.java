/*
 * Creates the SQLite file behind the roster provider at version 1 with the three tables Contracts
 * names; the helper is returned to BaseContentProvider, which opens the database through it.
 */
package com.dortevex.life.roster;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

/**
 * Provider behind Contracts (authority com.dortevex.jdsmart.roster.provider).
 */
public class RosterProvider extends BaseContentProvider {

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new SQLiteOpenHelper(getContext(), "roster.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// UNIQUE jid keeps one vCard per user; SQLite rejects a second row with the same
				// jid unless the insert names another conflict policy.
				db.execSQL("CREATE TABLE vcards(_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE, timestamp INTEGER, nickname TEXT, avatar BLOB, birthday TEXT)");
				db.execSQL("CREATE TABLE rosters(_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT UNIQUE, name TEXT)");
				db.execSQL("CREATE TABLE roster_groups(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}
}
