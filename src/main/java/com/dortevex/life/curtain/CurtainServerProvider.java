/*
 * Keeps one Curtain table row per device up to date from the device's published state, and learns
 * each motor part's average progress change per report. When a device comes online, a
 * CurtainService is loaded and its result goes into onDeviceStatusChange. That method maps values
 * to columns, snaps near-end progress to 0 or 100, then inserts or updates the row keyed by jid.
 * For some models, two consecutive reports with the same moving status add a progress-difference
 * sample to the speed table, and the mean of up to 30 samples is written to the row's speed
 * column. Connect and offline events zero the state columns.
 */
package com.dortevex.life.curtain;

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

public class CurtainServerProvider extends DeviceServiceProvider {
    /**
     * While true, every event is logged, and the final values of each status change are logged at
     * error level.
     */
    private static boolean DEBUG = true;
    private static final String TAG = CurtainServerProvider.class.getName();
    /**
     * Speed sample table: each row holds a jid, a type (1 curtain, 2 halyard, 3 screen) and the
     * sample in cSpeed.
     */
    public static final Uri SPEED_CONTENT_URI = Uri.withAppendedPath(CurtainMetaData.AUTHORITY_URI, "speed");

    @Override
    public List<String> getSupportModel() {
        // The speed logic in onDeviceStatusChange checks fixed subsets of these same strings, so
        // adding a model here does not give it speed sampling.
        List<String> models = new ArrayList<>();
        models.add("jd-ct81");
        models.add("jd-ct82");
        models.add("jd-ct83");
        models.add("jd-ct84");
        models.add("jd-ct85");
        models.add("jd-ctn91");
        models.add("jd-ctn92");
        models.add("jd-ctmodel01");
        return models;
    }

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        // The update has no selection, so every row is reset to zero; the speed columns, ON and
        // jid keep their stored values.
        ContentValues values = new ContentValues();
        values.put(CurtainMetaData.TYPE, 0);
        values.put(CurtainMetaData.CURTAIN_STATUS, 0);
        values.put(CurtainMetaData.CURTAIN_PROGRESS, 0);
        values.put(CurtainMetaData.CURTAIN_PROGRESS, 0);
        values.put(CurtainMetaData.CURTAIN_SETTING_PROGRESS,0);

        values.put(CurtainMetaData.HALYARD_STATUS, 0);
        values.put(CurtainMetaData.HALYARD_SETTING_PROGRESS,0);
        values.put(CurtainMetaData.HALYARD_PROGRESS, 0);
        values.put(CurtainMetaData.HALYARD_PROGRESS, 0);

        values.put(CurtainMetaData.SCREEN_STATUS, 0);
        values.put(CurtainMetaData.SCREEN_SETTING_PROGRESS,0);
        values.put(CurtainMetaData.SCREEN_PROGRESS, 0);
        values.put(CurtainMetaData.SCREEN_PROGRESS, 0);

        values.put(CurtainMetaData.ERROR, 0);
        update(CurtainMetaData.CONTENT_URI, values, null, null);
    }

    @Override
    protected void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        if (DEBUG)
            Log.i(TAG, "onDeviceOnline:" + bareJid + "," + model + "," + version);
        final CurtainService curtainServer = new CurtainService(bareJid, connection);
        // Loading is asynchronous. On completion, the loaded service goes through the same path as
        // a pushed status change; on failure, the row stays as it was.
        curtainServer.load(new IoTService.Callback() {

            @Override
            public void complete(IoTService published) {
                onDeviceStatusChange(connection, bareJid, published, model, version);
            }

            @Override
            public void exception(Exception e) {
            }
        });
    }

    @Override
    protected void onDeviceStatusChange(final XMPPConnection connection, final String bareJid, IoTService published, final String model, final String version) {
        if (DEBUG)
            Log.i(TAG, "onDeviceStatusChange:" + bareJid + "," + model + "," + version);
        // Reports from services with any other name are ignored.
        if (CurtainService.NAME.equals(published.getServiceName())) {
            CurtainService curtain = new CurtainService(published);
            ContentValues values = new ContentValues();
            values.put(CurtainMetaData.TYPE, curtain.getType());
            values.put(CurtainMetaData.CURTAIN_STATUS, curtain.getCurtainStatus());
            values.put(CurtainMetaData.CURTAIN_PROGRESS, curtain.getCurtainProgress());
            values.put(CurtainMetaData.ON, curtain.isOn());
            // With status 0, progress within 3 of either end is snapped: 2 becomes 0, 98 becomes
            // 100, and 50 stays 50. The halyard and screen blocks below apply the same rule.
            if (curtain.getCurtainStatus() == 0) {
                if (curtain.getCurtainProgress() < 3) {
                    values.put(CurtainMetaData.CURTAIN_PROGRESS, 0);
                } else if (curtain.getCurtainProgress() > 97) {
                    values.put(CurtainMetaData.CURTAIN_PROGRESS, 100);
                }
            }

            values.put(CurtainMetaData.CURTAIN_SETTING_PROGRESS,curtain.getCurtainSettingPropgress());

            values.put(CurtainMetaData.HALYARD_STATUS, curtain.getHalyardStatus());
            values.put(CurtainMetaData.HALYARD_SETTING_PROGRESS,curtain.getHalyardSettingProgress());
            values.put(CurtainMetaData.HALYARD_PROGRESS, curtain.getHalyardProgress());
            if (curtain.getHalyardStatus() == 0) {
                if (curtain.getHalyardProgress() < 3) {
                    values.put(CurtainMetaData.HALYARD_PROGRESS, 0);
                } else if (curtain.getHalyardProgress() > 97) {
                    values.put(CurtainMetaData.HALYARD_PROGRESS, 100);
                }
            }

            values.put(CurtainMetaData.SCREEN_STATUS, curtain.getScreenStatus());
            values.put(CurtainMetaData.SCREEN_SETTING_PROGRESS,curtain.getScreenSettingProgress());
            values.put(CurtainMetaData.SCREEN_PROGRESS, curtain.getScreenProgress());
            if (curtain.getScreenStatus() == 0) {
                if (curtain.getScreenProgress() < 3) {
                    values.put(CurtainMetaData.SCREEN_PROGRESS, 0);
                } else if (curtain.getScreenProgress() > 97) {
                    values.put(CurtainMetaData.SCREEN_PROGRESS, 100);
                }
            }

            values.put(CurtainMetaData.ERROR, curtain.getError());
            // jid is UNIQUE in the schema, so at most one row matches and moveToFirst reaches it.
            Cursor c = query(CurtainMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(CurtainMetaData._ID));
                // Curtain speed is sampled only for these four models. A sample is taken only when
                // the stored status equals the new one and is 1 or 2, so the difference spans two
                // reports of the same motion: stored 40 and new 55 give 15.
                if ("jd-ct81".equalsIgnoreCase(model) || "jd-ct82".equalsIgnoreCase(model)
                        || "jd-ctn91".equalsIgnoreCase(model) || "jd-ctn92".equalsIgnoreCase(model)){
                    int sta = c.getInt(c.getColumnIndex(CurtainMetaData.CURTAIN_STATUS));
                    if (sta == curtain.getCurtainStatus()){
                        float vt = 0f;
                        switch (curtain.getCurtainStatus()){
                            case 1:
                            case 2:
                                int pro = c.getInt(c.getColumnIndex(CurtainMetaData.CURTAIN_PROGRESS));
                                vt = Math.abs(curtain.getCurtainProgress() - pro);
                                if (vt > 0){
                                    // The sample is stored before averaging, so it counts at once:
                                    // samples 10 and 15 give 12.5 in cSpeed. A zero difference
                                    // adds nothing and leaves the stored average in place.
                                    insertCurtainSpeed(bareJid,vt);
                                    vt = getCurtainSpeed(bareJid);
                                    if (vt > 0)
                                        values.put(CurtainMetaData.CURTAIN_SPEED,vt);
                                }
                                break;
                        }
                    }
                }

                // Only these two models also sample the screen part, using type 3 rows and
                // comparing against the stored screen status.
                if ("jd-ct82".equalsIgnoreCase(model) || "jd-ctn92".equalsIgnoreCase(model)){
                    int sta = c.getInt(c.getColumnIndex(CurtainMetaData.SCREEN_STATUS));
                    if (sta == curtain.getScreenStatus()){
                        float vt = 0f;
                        switch (sta){
                            case 1:
                            case 2:
                                int pro = c.getInt(c.getColumnIndex(CurtainMetaData.SCREEN_PROGRESS));
                                vt = Math.abs(curtain.getScreenProgress() - pro);
                                if (vt > 0){
                                    insertScreenSpeed(bareJid, vt);
                                    vt = getScreenSpeed(bareJid);
                                    if (vt > 0)
                                        values.put(CurtainMetaData.SCREEN_SPEED,vt);
                                }
                                break;
                        }
                    }
                }

                // Halyard sampling covers these three models with type 2 rows; jd-ctmodel01
                // matches none of the three checks, so it never gets a computed speed.
                if ("jd-ct83".equalsIgnoreCase(model) || "jd-ct84".equalsIgnoreCase(model)
                        || "jd-ct85".equalsIgnoreCase(model) ){
                    int sta = c.getInt(c.getColumnIndex(CurtainMetaData.HALYARD_STATUS));
                    if (sta == curtain.getHalyardStatus()){
                        float vt = 0f;
                        switch (sta){
                            case 1:
                            case 2:
                                int pro = c.getInt(c.getColumnIndex(CurtainMetaData.HALYARD_PROGRESS));
                                vt = Math.abs(curtain.getHalyardProgress() - pro);
                                if (vt > 0){
                                    insertHalyardSpeed(bareJid,vt);
                                    vt = getHalyardSpeed(bareJid);
                                    if (vt > 0)
                                        values.put(CurtainMetaData.HALYARD_SPEED,vt);
                                }
                                break;
                        }
                    }
                }
                // Updates by _id. A speed column is in values only when a new mean was computed,
                // so otherwise the stored mean or the 10.0 default stays.
                update(ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id), values, null, null);
            } else {
                // A device's first report creates its row; no speed is computed then, because
                // there is no stored status to compare with.
                values.put(CurtainMetaData.JID, bareJid);
                insert(CurtainMetaData.CONTENT_URI, values);
            }
            c.close();
            if (DEBUG)
                Log.e(TAG, values.toString());
        }

    }

    /**
     * Builds a description from the on flag. The stamp is the service's timestamp when positive
     * and the current time otherwise. The write goes through the content resolver, not through
     * this provider's update.
     */
    protected void updateDeviceStatusDescription(String jid, IoTService service) {
        String desc;
        if (service.getBoolean("on")) {
            desc = "Plug on";
        } else {
            desc = "Plug OFF";
        }
        ContentValues values = new ContentValues();
        values.put("status_desc", desc);
        values.put("status_stamp", (service.getTimestamp() > 0L?service.getTimestamp():System.currentTimeMillis()));
        getContext().getContentResolver().update(CurtainMetaData.CONTENT_URI,values,"jid=?",new String[]{jid});
    }

    @Override
    protected void onDeviceOffline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        if (DEBUG)
            Log.i(TAG, "onDeviceOffline:" + bareJid + "," + model + "," + version);
        // Same zero reset as on connect, but only for this device's row.
        ContentValues values = new ContentValues();
        values.put(CurtainMetaData.TYPE, 0);
        values.put(CurtainMetaData.CURTAIN_STATUS, 0);
        values.put(CurtainMetaData.CURTAIN_PROGRESS, 0);
        values.put(CurtainMetaData.CURTAIN_PROGRESS, 0);
        values.put(CurtainMetaData.CURTAIN_SETTING_PROGRESS,0);

        values.put(CurtainMetaData.HALYARD_STATUS, 0);
        values.put(CurtainMetaData.HALYARD_SETTING_PROGRESS,0);
        values.put(CurtainMetaData.HALYARD_PROGRESS, 0);
        values.put(CurtainMetaData.HALYARD_PROGRESS, 0);

        values.put(CurtainMetaData.SCREEN_STATUS, 0);
        values.put(CurtainMetaData.SCREEN_SETTING_PROGRESS,0);
        values.put(CurtainMetaData.SCREEN_PROGRESS, 0);
        values.put(CurtainMetaData.SCREEN_PROGRESS, 0);

        values.put(CurtainMetaData.ERROR, 0);
        update(CurtainMetaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new CurtainSQLiteOpenHeap(getContext());
    }

    /**
     * Adds no more curtain samples once 30 exist for the jid, so the mean then stays fixed at that
     * of the first 30 differences.
     */
    private void insertCurtainSpeed(String jid, float vt) {
        Cursor cursor = query(SPEED_CONTENT_URI, null, "jid=? and type=1", new String[]{jid}, null);
        if (cursor.getCount() < 30) {
            ContentValues values = new ContentValues();
            values.put(CurtainMetaData.JID, jid);
            values.put(CurtainMetaData.CURTAIN_SPEED, vt);
            values.put(CurtainMetaData.TYPE, 1);
            insert(SPEED_CONTENT_URI, values);
        }
        cursor.close();
    }

    /**
     * Mean of all curtain samples for the jid: the sum of cSpeed over the rows divided by the row
     * count; samples 10, 15 and 20 give 15.
     */
    private float getCurtainSpeed(String jid) {
        float vt = 0;
        Cursor cursor = query(SPEED_CONTENT_URI, null, "jid=? and type=1", new String[]{jid}, null);
        float count = cursor.getCount();
        for (; cursor.moveToNext(); ) {
            vt += cursor.getFloat(cursor.getColumnIndex(CurtainMetaData.CURTAIN_SPEED));
        }
        cursor.close();
        return vt / count;
    }

    /**
     * Same as insertCurtainSpeed but for halyard samples (type 2); the value still goes into
     * cSpeed, the speed table's only value column.
     */
    private void insertHalyardSpeed(String jid, float vt) {
        Cursor cursor = query(SPEED_CONTENT_URI, null, "jid=? and type=2", new String[]{jid}, null);
        if (cursor.getCount() < 30) {
            ContentValues values = new ContentValues();
            values.put(CurtainMetaData.JID, jid);
            values.put(CurtainMetaData.CURTAIN_SPEED, vt);
            values.put(CurtainMetaData.TYPE, 2);
            insert(SPEED_CONTENT_URI, values);
        }
        cursor.close();
    }

    /**
     * Mean of the type 2 samples, computed as in getCurtainSpeed.
     */
    private float getHalyardSpeed(String jid) {
        float vt = 0;
        Cursor cursor = query(SPEED_CONTENT_URI, null, "jid=? and type=2", new String[]{jid}, null);
        float count = cursor.getCount();
        for (; cursor.moveToNext(); ) {
            vt += cursor.getFloat(cursor.getColumnIndex(CurtainMetaData.CURTAIN_SPEED));
        }
        cursor.close();
        return vt / count;
    }

    /**
     * Same as insertCurtainSpeed but for screen samples (type 3), with the same 30-sample limit.
     */
    private void insertScreenSpeed(String jid, float vt) {
        Cursor cursor = query(SPEED_CONTENT_URI, null, "jid=? and type=3", new String[]{jid}, null);
        if (cursor.getCount() < 30) {
            ContentValues values = new ContentValues();
            values.put(CurtainMetaData.JID, jid);
            values.put(CurtainMetaData.CURTAIN_SPEED, vt);
            values.put(CurtainMetaData.TYPE, 3);
            insert(SPEED_CONTENT_URI, values);
        }
        cursor.close();
    }

    /**
     * Mean of the type 3 samples, computed as in getCurtainSpeed.
     */
    private float getScreenSpeed(String jid) {
        float vt = 0;
        Cursor cursor = query(SPEED_CONTENT_URI, null, "jid=? and type=3", new String[]{jid}, null);
        float count = cursor.getCount();
        for (; cursor.moveToNext(); ) {
            vt += cursor.getFloat(cursor.getColumnIndex(CurtainMetaData.CURTAIN_SPEED));
        }
        cursor.close();
        return vt / count;
    }


    /**
     * Opens a database named after the table, holding the Curtain table and the speed sample
     * table.
     */
    class CurtainSQLiteOpenHeap extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 6;
        private static final String DATABASE_NAME = "Curtain";

        public CurtainSQLiteOpenHeap(Context context) {
            super(context, CurtainMetaData.TABLE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // jid UNIQUE keeps one row per device, and each speed column reads 10.0 until a
            // computed mean is written.
            String sql = "CREATE TABLE IF NOT EXISTS " + CurtainMetaData.TABLE_NAME + "("
                    + CurtainMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CurtainMetaData.JID + " TEXT UNIQUE,"
                    + CurtainMetaData.TYPE + " INTEGER,"

                    + CurtainMetaData.CURTAIN_STATUS + " INTEGER,"
                    + CurtainMetaData.CURTAIN_PROGRESS + " INTEGER,"
                    + CurtainMetaData.CURTAIN_SETTING_PROGRESS + " INTEGER,"
                    + CurtainMetaData.CURTAIN_SPEED + " REAL DEFAULT 10.0,"

                    + CurtainMetaData.HALYARD_STATUS + " INTEGER,"
                    + CurtainMetaData.HALYARD_SETTING_PROGRESS + " INTEGER,"
                    + CurtainMetaData.HALYARD_PROGRESS + " INTEGER,"
                    + CurtainMetaData.HALYARD_SPEED + " REAL DEFAULT 10.0,"

                    + CurtainMetaData.SCREEN_STATUS + " INTEGER,"
                    + CurtainMetaData.SCREEN_SETTING_PROGRESS + " INTEGER,"
                    + CurtainMetaData.SCREEN_PROGRESS + " INTEGER,"
                    + CurtainMetaData.SCREEN_SPEED + " REAL DEFAULT 10.0,"

                    + CurtainMetaData.ERROR + " INTEGER,"
                    + CurtainMetaData.TIMESTAMP + "  INTEGER,"
                    + CurtainMetaData.ALL_SPEED  + " TEXT,"
                    + CurtainMetaData.ALL_SCREEN_SPEED + " TEXT,"
                    + CurtainMetaData.ON + " INTEGER"
                    + ")";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS speed(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "jid TEXT,"
                    + "type INTEGER,"
                    + "cSpeed REAL)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables and recreates them, discarding all device rows
            // and speed samples.
            db.execSQL("drop table if exists " + CurtainMetaData.TABLE_NAME + ";");
            db.execSQL("drop table if exists speed;");
            onCreate(db);
        }
    }
}
