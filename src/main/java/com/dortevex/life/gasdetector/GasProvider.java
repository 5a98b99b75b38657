/*
 * Keeps the gas detector table in step with detectors reported over XMPP and drives one siren
 * sound shared by all of them. When a jd-rfgas01 device comes online its gasdetector service is
 * loaded and passed to onDeviceStatusChange, which writes alarm and timestamp to that jid's row
 * and copies a status message into the device table. Going offline clears that device's alarm, and
 * connecting to the server clears all of them. After each of these writes
 * checkGasdetectorPlayOrStop plays a looping siren while any row is alarmed and stops it
 * otherwise, and sendDeviceMessage posts a local notification when GCM is unsupported.
 */
package com.dortevex.life.gasdetector;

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
import com.dortevex.life.util.Async;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class GasProvider extends DeviceServiceProvider {

    @Override
    public List<String> getSupportModel() {
        List<String> models = new ArrayList<>();
        models.add("jd-rfgas01");
        return models;
    }

    @Override
    protected void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        final GasService gas = new GasService(bareJid, connection);
        // The status arrives from an asynchronous load; a load exception is ignored, so the row
        // keeps its earlier state until a later status change.
        gas.load(new IoTService.Callback() {

            @Override
            public void complete(IoTService service) {
                onDeviceStatusChange(connection, bareJid, service, model, version);
            }

            @Override
            public void exception(Exception exception) {
            }
        });
    }

    @Override
    protected void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
        // Services with other names are ignored; the name is compared without case.
        if (GasService.NAME.equalsIgnoreCase(service.getServiceName())) {
            GasService gas = new GasService(service);

            ContentValues values = new ContentValues();
            // ContentValues stores the boolean as 1 or 0 in SQLite, which the ALARM=1 query below
            // and the readers' getInt(...) == 1 checks rely on.
            values.put(GasMedaData.ALARM, gas.isAlarm());
            values.put(GasMedaData.TIMESTAMP, gas.getTimestamp());

            String message = getString(gas.isAlarm() ? R.string.device_gasdetector_alarm : R.string.device_gasdetector_alarm_stop);

            // The jid's row is updated in place when it exists and inserted otherwise; the device
            // table's status text is copied only when a row was changed or created.
            Cursor c = query(GasMedaData.CONTENT_URI, null, GasMedaData.JID + "=?", new String[]{bareJid}, null);
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(GasMedaData._ID));
                int count = update(ContentUris.withAppendedId(GasMedaData.CONTENT_URI, id), values, null, null);
                if (count > 0) {
                    updateDeviceStatusDescription(bareJid, message, gas.getTimestamp());
                }
            } else {
                values.put(GasMedaData.JID, bareJid);
                insert(GasMedaData.CONTENT_URI, values);
                updateDeviceStatusDescription(bareJid, message, gas.getTimestamp());
            }

            c.close();

            // Rechecked after every status write so the siren reflects all detectors, not only
            // this one.
            checkGasdetectorPlayOrStop();
        }
    }

    @Override
    protected void sendDeviceMessage(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
        if (GasService.NAME.equalsIgnoreCase(service.getServiceName())) {
            GasService gas = new GasService(service);

            String message = getString(gas.isAlarm() ? R.string.device_gasdetector_alarm : R.string.device_gasdetector_alarm_stop);

            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
            // A notification goes out only for a device present in the device table and only when
            // GCM is unsupported.
            if (c.moveToFirst() && !GCMClient.getInstance(getContext()).isSupportGCM()) {
                sendNotification(c.getString(c.getColumnIndex("name")), message);
            }
            c.close();
        }
    }

    private void sendNotification(String name, String message) {
        Intent homeIntent = new Intent(getContext(), HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to HomeActivity.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti = new Notification.Builder(getContext())
                .setContentTitle(name)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_device_gasdetector_online)
                .setContentIntent(pIntent).build();
        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the current time, so each notification normally gets a new id and
        // appears beside earlier ones instead of replacing them.
        mNotificationManager.notify((int) System.currentTimeMillis(), noti);
    }

    /**
     * Writes the message and its timestamp to every device-table row with this jid, through the
     * content resolver rather than this provider's own tables.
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
        values.put(GasMedaData.ALARM, false);
        // Only this jid's alarm is cleared; its timestamp is left as it was.
        update(GasMedaData.CONTENT_URI, values, GasMedaData.JID + "=?", new String[]{bareJid});

        checkGasdetectorPlayOrStop();
    }

    /**
     * Non-null exactly while the siren plays; one player serves every detector.
     */
    private MediaPlayer mSirenPlayer;

    private synchronized void checkGasdetectorPlayOrStop() {
        Async.run(new Runnable() {

            @Override
            public void run() {
                //如果有报警器在工作，播放声音
                Cursor c = getContentResolver().query(GasMedaData.CONTENT_URI, null, GasMedaData.ALARM + "=1", null, null);
                // Any alarmed row keeps the siren going; creating the player only when null avoids
                // restarting it on every update, and on stop it is released and cleared so the
                // next alarm builds a fresh one.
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
        });
    }

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        // Resets every row, not one jid, to alarm false and timestamp 0, which stops the siren
        // until devices report again.
        ContentValues values = new ContentValues();
        values.put(GasMedaData.ALARM, false);
        values.put(GasMedaData.TIMESTAMP, 0);
        update(GasMedaData.CONTENT_URI, values, null, null);

        checkGasdetectorPlayOrStop();
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new GasSQLiteOpenHelper(getContext());
    }

    /**
     * jid is UNIQUE, so SQLite rejects a second row for the same device, which is why rows are
     * looked up by jid before inserting.
     */
    class GasSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "gasdetector.db";
        private static final int DATABASE_VERSION = 1;

        public GasSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(GasMedaData.TABLE_NAME);
            sb.append("(").append(GasMedaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(GasMedaData.JID).append(" TEXT UNIQUE,");
            sb.append(GasMedaData.ALARM).append(" INTEGER,");
            sb.append(GasMedaData.TIMESTAMP).append(" " + " INTEGER");
            sb.append(")");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, losing the stored alarm
            // states.
            db.execSQL("drop table if exists " + GasMedaData.TABLE_NAME + ";");
            onCreate(db);
        }
    }
}
