/*
 * Keeps a local SQLite table holding one row per plug jid, with on/off state, power, voltage,
 * current and a timestamp, and updates it from XMPP connection and device events. When a device
 * comes online its plug service is loaded and handled like a status change, which updates the row
 * for that jid or inserts one and then writes an on/off description into the device table. Going
 * offline resets one jid's row, while server connect and disconnect reset every row. Screens and
 * widgets read these rows through PlugMetaData.CONTENT_URI.
 */
package com.dortevex.life.plug;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.R;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 插座服务提供者
 */
public class PlugServiceProvider extends DeviceServiceProvider {

    public static final boolean DEBUG = false;

    private static final String TAG = "PlugServiceProvider";

    @Override
    public List<String> getSupportModel() {

        // Lists the three model strings this provider handles.
        List<String> models = new ArrayList<>();
        models.add("jd-pmet01");
        models.add("jd-pl01");
        models.add("jd-rfplug01");
        return models;
    }

    @Override
    public void onDisconnectedServer(final XMPPConnection connection) {
        // On disconnect every plug row is reset to off with zero readings. Rows are kept so
        // their ids stay valid.
        ContentValues values = new ContentValues();
        values.put(PlugMetaData.ON, false);
        values.put(PlugMetaData.P, 0);
        values.put(PlugMetaData.V, 0);
        values.put(PlugMetaData.I, 0);
        values.put(PlugMetaData.TIMESTAMP, System.currentTimeMillis());
        update(PlugMetaData.CONTENT_URI, values, null, null);
    }

    @Override
    public void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        PlugService plugService = new PlugService(bareJid, connection);
        // The load is asynchronous; only a completed load reaches onDeviceStatusChange, and a
        // failed one leaves the row as it was.
        plugService.load(new IoTService.Callback() {
            @Override
            public void complete(IoTService service) {
                onDeviceStatusChange(connection, bareJid, service, model, version);
            }

            @Override
            public void exception(Exception e) {

            }
        });
    }

    /**
     * @param connection xmpp connection
     * @param bareJid    jid
     * @param service    设备服务数据
     * @param model
     * @param version
     */
    @Override
    public void onDeviceStatusChange(final XMPPConnection connection, final String bareJid, IoTService service, String model, String version) {
        /* 处理不同service */
        if (service.getServiceName() != null) switch (service.getServiceName()) {
            // Only the service named plug is handled; any other name, or a null name, leaves the
            // table unchanged.
            case "plug": {
                PlugService plug = new PlugService(service);

                ContentValues values = new ContentValues();
                // The boolean is stored in an INTEGER column and read back as 1 or 0 by the
                // screens.
                values.put(PlugMetaData.ON, plug.isOn());
                values.put(PlugMetaData.P, plug.getP());
                values.put(PlugMetaData.V, plug.getV());
                values.put(PlugMetaData.I, plug.getI());

                values.put(PlugMetaData.TIMESTAMP, System.currentTimeMillis());

                // The jid column is UNIQUE, so this lookup decides between updating the one
                // existing row and inserting a new one.
                Cursor c = query(PlugMetaData.CONTENT_URI, null,
                        PlugMetaData.JID + "=?", new String[]{bareJid}, null);
                if (c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndex(PlugMetaData._ID));
                    int count = update(ContentUris.withAppendedId(PlugMetaData.CONTENT_URI, id), values, null, null);
                    // The device description is refreshed only when the update touched a row.
                    if (count > 0) {
                        updateDeviceStatusDescription(bareJid, service);
                    }
                } else {
                    // The jid is only added for an insert; updates match the row by id instead.
                    values.put(PlugMetaData.JID, bareJid);
                    insert(PlugMetaData.CONTENT_URI, values);
                    updateDeviceStatusDescription(bareJid, service);
                }
                c.close();
            }
        }
    }

    /**
     * 当设备下线时，重置电器状态
     *
     * @param connection
     * @param bareJid
     */
    @Override
    public void onDeviceOffline(final XMPPConnection connection, String bareJid, String model, String version) {
        // Resets just this jid's row to off with zero readings; the row is kept.
        ContentValues values = new ContentValues();
        values.put(PlugMetaData.ON, false);
        values.put(PlugMetaData.P, 0);
        values.put(PlugMetaData.V, 0);
        values.put(PlugMetaData.I, 0);
        values.put(PlugMetaData.TIMESTAMP, System.currentTimeMillis());

        update(PlugMetaData.CONTENT_URI, values, PlugMetaData.JID + "=?", new String[]{bareJid});
    }

    @Override
    public void onConnectedServer(final XMPPConnection connection) {
        // 重置开关状态
        ContentValues values = new ContentValues();
        values.put(PlugMetaData.ON, false);
        values.put(PlugMetaData.P, 0);
        values.put(PlugMetaData.V, 0);
        values.put(PlugMetaData.I, 0);
        values.put(PlugMetaData.TIMESTAMP, System.currentTimeMillis());

        // A null selection resets every plug row, as on disconnect, until fresh status arrives.
        update(PlugMetaData.CONTENT_URI, values, null, null);
    }

    /**
     * 描述设备当前状态
     */
    protected void updateDeviceStatusDescription(String bareJid, IoTService service) {
        String desc;
        // Reads the on flag from the raw service data rather than from the stored row.
        if (service.getBoolean("on")) {
            desc = getContext().getResources().getString(R.string.plug_on);
        } else {
            desc = getContext().getResources().getString(R.string.plug_off);
        }
        ContentValues values = new ContentValues();
        values.put("status_desc", desc);
        // Uses the service's timestamp when it is positive, otherwise the current time.
        values.put("status_stamp", service.getTimestamp() > 0 ? service.getTimestamp() : System.currentTimeMillis());
        // Writes into the device table through its own provider, matched by jid.
        getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI, values,
                "jid=?", new String[]{bareJid});
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new PlugSQLiteOpenHelper(getContext());
    }

    /**
     * 定义PlugSQLiteOpenHelper继承SQLiteOpenHelper，并完成创建数据库和表格操作
     */
    class PlugSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "plug.db";
        private static final int DATABASE_VERSION = 1;

        public PlugSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE jid column enforces the one-row-per-plug rule that the lookups above
            // assume.
            String sql = "CREATE TABLE IF NOT EXISTS " + PlugMetaData.TABLE_NAME + "("
                    + PlugMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + PlugMetaData.JID + " TEXT UNIQUE,"
                    + PlugMetaData.ON + " INTEGER,"
                    + PlugMetaData.P + " INTEGER,"
                    + PlugMetaData.V + " INTEGER,"
                    + PlugMetaData.I + " INTEGER,"
                    + PlugMetaData.TIMESTAMP + "  INTEGER" +
                    ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version bump drops the table and rebuilds it empty; the rows fill again as devices
            // report status.
            db.execSQL("drop table if exists plug;");
            onCreate(db);
        }
    }
}
