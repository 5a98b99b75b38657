/*
 * Tracks the alarm state of siren devices of two models in a local SQLite table keyed by jid,
 * copies a text status into the device metadata, and plays one looping alarm sound while any
 * stored siren has alarm=1. When a device comes online, its SirenService is loaded asynchronously
 * and then handled like any later status change. A status change upserts the device's row, updates
 * the status description and re-checks the sound. Going offline clears one device's alarm, and
 * connecting to the server clears every row. The shared media player is created and released only
 * inside the synchronized checkSirenPlayOrStop, after each of these steps.
 */
package com.dortevex.life.siren;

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

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class SirenServiceProvider extends DeviceServiceProvider {

    /**
     * Non-null exactly while the alarm sound is looping; only checkSirenPlayOrStop assigns or
     * releases it.
     */
    private MediaPlayer mSirenPlayer;

    @Override
    public List<String> getSupportModel() {
        // A new list is built on every call, so callers may change it without affecting later
        // calls.
        List<String> models = new ArrayList<String>();
        models.add("jd-siren01");
        models.add("jd-rfsiren01");
        return models;
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new SirenSQLiteOpenHelper(getContext());
    }

    @Override
    protected void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        // The load completes asynchronously; only on success is the loaded service passed on, so
        // the first state after coming online is stored through the same path as later changes.
        SirenService siren = new SirenService(bareJid, connection);
        siren.load(new IoTService.Callback() {

            @Override
            public void complete(IoTService service) {
                onDeviceStatusChange(connection, bareJid, service, model, version);
            }

            // Errors are ignored, so a failed load leaves the stored row and the sound as they
            // were.
            @Override
            public void exception(Exception exception) {

            }
        });
    }

    @Override
    protected void sendDeviceMessage(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
        // Only a service named "Siren" is handled, compared case-insensitively; any other service
        // is ignored.
        if ("Siren".equalsIgnoreCase(service.getServiceName())) {
            SirenService siren = new SirenService(service);
            String message = getString(siren.isAlarm() ? R.string.device_siren_alarm : R.string.device_siren_alarm_stop);
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
            // A notification is posted only when a device row exists for the jid and GCM is not
            // supported; the cursor is closed in both cases.
            if (c.moveToFirst() && !GCMClient.getInstance(getContext()).isSupportGCM()) {
                String name = c.getString(c.getColumnIndex("name"));
                sendNotification(name, message);
            }
            c.close();
        }
    }

    private void sendNotification(String name, String message) {
        Intent homeIntent = new Intent(getContext(), HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens HomeActivity.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti = new Notification.Builder(getContext())
                .setContentTitle(name)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_device_siren_online)
                .setContentIntent(pIntent).build();
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time in milliseconds, cut to an int, serves as the notification ID, so
        // successive notifications get distinct IDs and are shown side by side instead of
        // replacing each other.
        mNotificationManager.notify((int) System.currentTimeMillis(), noti);
    }

    @Override
    protected void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
        if ("Siren".equalsIgnoreCase(service.getServiceName())) {
            SirenService siren = new SirenService(service);
            ContentValues values = new ContentValues();
            // The boolean is stored in the INTEGER column as 1 or 0, which the "alarm=1" selection
            // in checkSirenPlayOrStop depends on.
            values.put("alarm", siren.isAlarm());
            values.put("timestamp", siren.getTimestamp());

            String message = getString(siren.isAlarm() ? R.string.device_siren_alarm : R.string.device_siren_alarm_stop);

            // Upsert by jid: the UNIQUE jid column allows at most one row per device, so the first
            // match is the only one.
            Cursor c = query(SirenMedaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex("_id"));
                int count = update(ContentUris.withAppendedId(SirenMedaData.CONTENT_URI, id), values, null, null);
                // The description is written only when the row update reports a changed row.
                if (count > 0) {
                    updateDeviceStatusDescription(bareJid, message, siren.getTimestamp());
                }
            } else {
                // A new row must carry its jid, since the values hold only alarm and timestamp;
                // after the insert the description is written without a check.
                values.put("jid", bareJid);
                insert(SirenMedaData.CONTENT_URI, values);
                updateDeviceStatusDescription(bareJid, message, siren.getTimestamp());
            }
            c.close();
            // Re-evaluated after every stored change, so the sound follows the combined state of
            // all sirens.
            checkSirenPlayOrStop();
        }
    }


    /**
     * Writes the text and its timestamp onto every device metadata row with this jid.
     */
    protected void updateDeviceStatusDescription(String bareJid, String message, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("status_desc", message);
        values.put("status_stamp", timestamp);
        getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
    }

    @Override
    protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
        ContentValues values = new ContentValues();
        // An offline device counts as not alarming, so the sound stops if it was the last siren
        // with alarm=1.
        values.put("alarm", false);
        update(SirenMedaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
        checkSirenPlayOrStop();
    }

    /**
     * Synchronized because several device callbacks call it. Repeat calls are harmless: a player
     * is created only if none exists and released only if one does. Example: two sirens have
     * alarm=1; one goes offline, the count is 1 and the sound keeps playing; the second goes
     * offline, the count is 0 and the player is stopped, released and cleared.
     */
    private synchronized void checkSirenPlayOrStop() {
        Cursor c = getContentResolver().query(SirenMedaData.CONTENT_URI, null, "alarm=1", null, null);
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

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        // The null selection resets alarm and timestamp on every row, so alarms left from before
        // the connection stop; current states arrive through later status callbacks.
        ContentValues values = new ContentValues();
        values.put("alarm", false);
        values.put("timestamp", 0);
        update(SirenMedaData.CONTENT_URI, values, null, null);
        checkSirenPlayOrStop();
    }

    /**
     * Schema for Siren.db: one row per device jid, holding its last alarm flag and timestamp.
     */
    class SirenSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "Siren.db";
        private static final int DATABASE_VERSION = 1;

        public SirenSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS Siren"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "jid TEXT UNIQUE,"
                    + "alarm INTEGER,"
                    + "timestamp  INTEGER"
                    + ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and all stored states, then recreates it empty.
            db.execSQL("drop table if exists Siren;");
            onCreate(db);
        }
    }
}
