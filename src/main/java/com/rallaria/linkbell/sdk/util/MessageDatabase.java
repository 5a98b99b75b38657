/*
 * Wraps one SQLite database holding the message list table: the constructor opens it writable
 * through the nested helper, which builds the table from an SQL string resource on first creation
 * and drops and rebuilds it on a version change. Insert, query and delete log failures and rethrow
 * them, so callers see the original exception.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallaria.linkbell.sdk.R;

public class MessageDatabase {

    protected SQLiteDatabase database;

    public MessageDatabase(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // Opening here triggers onCreate or onUpgrade when needed, before any query runs.
        this.database = helper.getWritableDatabase();
    }

    public long insert(ContentValues values) {
        long id = -1;
        try {
            // Returns the new row id, or -1 when SQLite reports a failed insert without throwing.
            id = database.insert("tb_message_list", null, values);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }

        return id;
    }

    public Cursor queryAll() {
        Cursor cursor = null;
        try {
            // Newest rows come first by _id; the caller owns the returned cursor and must close
            // it.
            cursor = database.query("tb_message_list", new String[]{"_id", "devName", "uid", "time", "msg"}, null, null, null, null, "_id DESC");
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
        return cursor;
    }


    /**
     * Removes every row matching both the message type and the time.
     */
    public void delete(int msgType, long time) {
        try {
            String selection = " msg = ? AND time = ?";
            String[] selectionArgs = {String.valueOf(msgType), String.valueOf(time)};
            database.delete("tb_message_list", selection, selectionArgs);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }


    public void close() {
        if (database != null) {
            database.close();
        }
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;

        public DatabaseHelper(Context context) {
            // Schema version 1; raising it makes onUpgrade run on the next open.
            super(context, "DOORBELL_MESSAGE_LIST", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(context.getString(R.string.sql_create_message_list_tbl));
            } catch (Exception e) {
                Log.d("LinkBell", e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops and rebuilds the table, so an upgrade discards all stored messages.
            db.execSQL(context.getString(R.string.drop_message_list_tbl));
            this.onCreate(db);
        }
    }
}
