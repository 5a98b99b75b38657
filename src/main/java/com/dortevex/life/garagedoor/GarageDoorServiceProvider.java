/*
 * Keeps the garage door table in step with XMPP device events for one model. When a device comes
 * online, its garagedoor service is loaded and the result is handled as a status change. A status
 * change writes the door state and the current time to the row for that jid, inserting the row if
 * it is missing, and copies an open or closed text into the device table. Going offline marks one
 * jid closed, while connecting to or disconnecting from the server marks every row closed.
 */
package com.dortevex.life.garagedoor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dortevex.life.R;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class GarageDoorServiceProvider extends DeviceServiceProvider {

    public static final boolean DEBUG =false ;
    private static final String TAG = "GarageDoorService";

    @Override
    public List<String> getSupportModel() {
        List<String> models = new ArrayList<>();
        // Only this model string is handled by this provider.
        models.add("jd-grdmodel01") ;
        return models;
    }

    @Override
    public void onDisconnectedServer(XMPPConnection connection) {
        // Marks every door closed on disconnect. Rows are kept so their ids stay valid.
        ContentValues values = new ContentValues();
        values.put(GarageDoorMedaData.ON,false);
        values.put(GarageDoorMedaData.TIMESTAMP,System.currentTimeMillis());
        update(GarageDoorMedaData.CONTENT_URI,values,null,null);
    }

    @Override
    public void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        final GarageDoorService doorService = new GarageDoorService(bareJid,connection);
        doorService.load(new IoTService.Callback() {
            @Override
            public void complete(IoTService iotService) {
                // The loaded state is routed through the same path as later status updates.
                onDeviceStatusChange(connection, bareJid, iotService, model, version);

            }

            @Override
            public void exception(Exception e) {
                Log.w(TAG, "Initial status load failed for " + bareJid, e);
            }
        });
    }

    @Override
    public void onDeviceStatusChange(XMPPConnection connection, final String bareJid, IoTService iotService, final String model, String version) {

        // Services with a null name or any other name are ignored.
        if(iotService.getServiceName() != null){
            switch (iotService.getServiceName()){
                case GarageDoorService.NAME:

                    // Example: a service whose "on" is true stores 1 in the ON column.
                    GarageDoorService garagedoor = new GarageDoorService(iotService);
                    ContentValues values = new ContentValues();
                    values.put(GarageDoorMedaData.ON,garagedoor.isOn());
                    values.put(GarageDoorMedaData.TIMESTAMP,System.currentTimeMillis());

                    // These query, update and insert calls go straight to this provider's own
                    // methods, not through a ContentResolver.
                    Cursor c = query(GarageDoorMedaData.CONTENT_URI,null,"jid=?",new String[]{bareJid},null);
                    if(c.moveToFirst()){
                        long id = c.getLong(c.getColumnIndex("_id"));
                        int count =update(ContentUris.withAppendedId(GarageDoorMedaData.CONTENT_URI,id),values,null,null);
                        // The device description is written only when the row update reported a
                        // changed row.
                        if(count > 0){
                            updateDeviceStatusDescription(bareJid,iotService);
                        }
                    }else{
                        // jid is unique in the table, which is why an existing row is updated
                        // rather than a second one inserted.
                        values.put(GarageDoorMedaData.JID,bareJid);
                        insert(GarageDoorMedaData.CONTENT_URI,values);
                        updateDeviceStatusDescription(bareJid,iotService);
                    }
                    c.close();

                    break;
            }
        }
    }

    @Override
    public void onDeviceOffline(XMPPConnection connection, final String bareJid, String model, String version) {
        ContentValues values = new ContentValues();
        values.put(GarageDoorMedaData.ON,false);
        values.put(GarageDoorMedaData.TIMESTAMP,System.currentTimeMillis());

        // Affects only this jid's row; if the device has no row yet, nothing changes.
        update(GarageDoorMedaData.CONTENT_URI,values,"jid=?",new String[]{bareJid});

    }

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        // Every door shows closed until its device reports again after the connection.
        ContentValues values = new ContentValues();
        values.put(GarageDoorMedaData.ON,false);
        values.put(GarageDoorMedaData.TIMESTAMP,System.currentTimeMillis());

        update(GarageDoorMedaData.CONTENT_URI,values,null,null);
    }

    /**
     * Writes an open or closed text and a timestamp into the device table row for bareJid, using
     * the service's own "on" value.
     */
    protected void updateDeviceStatusDescription(final String bareJid,IoTService iotService){
        boolean on = iotService.getBoolean("on");
        String desc;
        if(on){
            desc = getContext().getResources().getString(R.string.garagedoor_open);
        }else{
            desc = getContext().getResources().getString(R.string.garagedoor_off);
        }
        ContentValues values = new ContentValues();
        values.put("status_desc",desc);
        // The service timestamp is used when it is positive; for example, a timestamp of 0 stores
        // the current time instead.
        values.put("status_stamp",iotService.getTimestamp() > 0 ? iotService.getTimestamp():System.currentTimeMillis());
        getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI,values,"jid=?",new String[]{bareJid});
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new GarageDoorSQLiteOpenHelper(getContext());
    }

    class GarageDoorSQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * DATABASE_VERSION 1 together with the onUpgrade below means a version bump drops every
         * stored row.
         */
        private static final String DATABASE_NAME = "garagedoor.db";
        private static final int DATABASE_VERSION = 1;

        public GarageDoorSQLiteOpenHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append(GarageDoorMedaData.TABLE_NAME)
                    .append("(")
                    .append(GarageDoorMedaData._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(GarageDoorMedaData.JID)
                    .append(" TEXT UNIQUE,")
                    .append(GarageDoorMedaData.ON)
                    .append(" INTEGER,")
                    .append(GarageDoorMedaData.TIMESTAMP)
                    .append("  INTEGER)");

            String sql = sb.toString();
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The table is dropped and recreated, so all stored states are lost until devices
            // report again.
            db.execSQL("drop table if exists garagedoor;");
            onCreate(db);
        }
    }
}
