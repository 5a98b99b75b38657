/*
 * Stores one message row per FileEntry, naming the device by its uid through the device database
 * and falling back to the "Known" label when no name is found. Both databases are opened in the
 * constructor and released by close.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallaria.linkbell.sdk.model.FileEntry;

public class MessageRecorder {

    private MessageDatabase messageDatabase;
    private DeviceDatabase deviceDatabase;

    public MessageRecorder(Context context) {
        messageDatabase = new MessageDatabase(context);
        deviceDatabase = new DeviceDatabase(context);
    }

    public void close() {
        if (messageDatabase != null) {
            messageDatabase.close();
            // Nulling the fields makes a second close a no-op; a record call after close only
            // prints stack traces.
            messageDatabase = null;
        }

        if (deviceDatabase != null) {
            deviceDatabase.close();
            deviceDatabase = null;
        }
    }

    public void record(FileEntry entry) {
        // insert message into database
        String deviceName = null;
        ContentValues values = new ContentValues();
        // The entry's path is stored as the uid, its size as the time and its type as the msg
        // column.
        values.put("uid", entry.path);

        Cursor c = null;
        try {
            c = deviceDatabase.queryByUid(entry.path);
            // An empty cursor makes getString throw, which is caught and leaves deviceName null,
            // so the fallback label is used.
            c.moveToFirst();
            deviceName = c.getString(2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c != null) {
            c.close();
        }

        if (deviceName != null) {
            values.put("devName", deviceName);
        } else {
            values.put("devName", "Known");
        }

        values.put("time", entry.size);
        values.put("msg", entry.type);

        try {
            messageDatabase.insert(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
