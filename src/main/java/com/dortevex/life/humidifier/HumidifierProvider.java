/*
 * Mirrors humidifier state reported over XMPP into a local SQLite table keyed by device jid. When
 * a device comes online, a HumidifierService is loaded asynchronously and its result is fed into
 * onDeviceStatusChange, which is also the entry point for later status pushes. That method copies
 * the service fields into ContentValues, then updates the existing row for the jid or inserts a
 * new one, calling updateDeviceStatusDescription after each write. The nested open helper defines
 * the table and its schema version.
 */
package com.dortevex.life.humidifier;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class HumidifierProvider extends DeviceServiceProvider {
    private static final String TAG = HumidifierProvider.class.getSimpleName();
    public static final boolean DEBUG = false;

    @Override
    public List<String> getSupportModel() {
        List<String> list = new ArrayList<String>();
        list.add("SPS-912");
        list.add("SPS-911");
        list.add("SPS-913A");
        return list;
    }

    @Override
    public void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        // The service is bound to the connection so load can fetch current state from the device;
        // complete receives the loaded service and passes that on, not this local instance.
        HumidifierService service = new HumidifierService(bareJid, connection);
        service.load(new IoTService.Callback() {

            @Override
            public void exception(Exception e) {
                // A failed load is only logged; no row is written or changed for this jid.
                Log.e(TAG, "Failed to load device state for " + bareJid, e);
            }

            @Override
            public void complete(IoTService service) {
                onDeviceStatusChange(connection, bareJid, service, model, version);
            }
        });
    }

    @Override
    public void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service,String model, String version) {
        // Only services named HumidifierService.NAME are stored; any other service name falls
        // through to default and is ignored.
        switch (service.getServiceName()) {
            case HumidifierService.NAME:
                // Wraps the generic service to read its keys as typed fields; those keys differ
                // from the column names used below, for example key hum fills the humidity column.
                HumidifierService humidifier = new HumidifierService(service);
                ContentValues values = new ContentValues();

                // Column names must match the table built in HumidifierSQLiteOpenHelper.onCreate;
                // boolean values go into INTEGER columns, and the on flag is stored as _on.
                values.put("_on", humidifier.isOn());
                values.put("mode", humidifier.getMode());
                values.put("heatUV",
                        humidifier.getHeatUV());
                values.put("anion", humidifier.isAnion());
                values.put("light", humidifier.getBacklight());
                values.put("setting",
                        humidifier.getSetting());
                values.put("level", humidifier.getLevel());
                values.put("humidity", humidifier.getHumidity());
                values.put("temperature",humidifier.getTemperature());
                values.put("lack", humidifier.isLackWater());
                values.put("time", humidifier.getTime());
                values.put("timestamp",
                        humidifier.getTimestamp());
                values.put("heat",
                        humidifier.isHeat());
                values.put("hyg",
                        humidifier.isHyg());
                values.put("humSet",
                        humidifier.getHumSet());
                values.put("fog",
                        humidifier.getFog());

                // Looks up an existing row by jid; the table declares jid UNIQUE, so at most one
                // row can match.
                Cursor cursor = this.query(
                        HumidifierMetaData.CONTENT_URI, null,
                        "jid=?",
                        new String[] { bareJid }, null);
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    Uri uri = ContentUris.withAppendedId(
                            HumidifierMetaData.CONTENT_URI, id);

                    // Updates by row id; the description hook runs only when at least one row
                    // changed.
                    int count = this.update(uri, values, null, null);
                    if (count > 0) {
                        updateDeviceStatusDescription(bareJid, humidifier);
                    }
                } else {
                    // jid is added only for inserts, since an update keeps the row's existing jid.
                    values.put("jid", bareJid);
                    this.insert(HumidifierMetaData.CONTENT_URI, values);
                    updateDeviceStatusDescription(bareJid, humidifier);
                }
                cursor.close();

                Log.e("hum",values.toString());
                break;
            default:
                break;
        }

    }

    @Override
    public void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
    }

    protected void updateDeviceStatusDescription(String bareJid, IoTService service) {

    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new HumidifierSQLiteOpenHelper(getContext());
    }

    /**
     * Owns the Humidifier table schema. Raising DATABASE_VERSION triggers onUpgrade, which
     * discards all stored rows and recreates the table; rows come back only as later status
     * changes insert them again.
     */
    class HumidifierSQLiteOpenHelper extends SQLiteOpenHelper {
        private final static String DATABASE_NAME = "Humidifier.db";
        private final static int DATABASE_VERSION = 2;

        public HumidifierSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append("Humidifier");
            sql.append("(");
            // _id is the id appended to the content URI for updates; jid UNIQUE keeps one row per
            // device.
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            sql.append(",");
            sql.append("jid TEXT UNIQUE");
            sql.append(",");
            sql.append("_on INTEGER");
            sql.append(",");
            sql.append("mode INTEGER");
            sql.append(",");
            sql.append("heatUV INTEGER");
            sql.append(",");
            sql.append("anion INTEGER");
            sql.append(",");
            sql.append("light INTEGER");
            sql.append(",");
            sql.append("setting INTEGER");
            sql.append(",");
            sql.append("level INTEGER");
            sql.append(",");
            sql.append("humidity INTEGER");
            sql.append(",");
            sql.append("temperature INTEGER");
            sql.append(",");
            sql.append("lack INTEGER");
            sql.append(",");
            sql.append("time INTEGER");
            sql.append(",");
            sql.append("timestamp  INTEGER");
            sql.append(",");
            sql.append("heat INTEGER");
            sql.append(", ");
            sql.append("hyg INTEGER");
            sql.append(", ");
            sql.append("humSet INTEGER");
            sql.append(", ");
            sql.append("fog INTEGER");
            sql.append(" )");

            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is attempted: the old table and its data are dropped before onCreate
            // rebuilds the current schema.
            db.execSQL("drop table if exists Humidifier;");
            onCreate(db);
        }
    }

}
