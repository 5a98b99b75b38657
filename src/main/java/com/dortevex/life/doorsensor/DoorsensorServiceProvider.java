/*
 * Content provider for the doorsensor table that also reacts to device events from the XMPP layer.
 * When a supported model comes online, it loads the sensor's service and passes the result to
 * onDeviceStatusChange. That method upserts the fire, alarm and timestamp by jid, and after a
 * write it rewrites the device's status text and posts a notification. Going offline clears FIRE
 * for that jid, and connecting to the server clears it for every row. The data lives in a
 * one-table SQLite database created by the inner helper.
 */
package com.dortevex.life.doorsensor;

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

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class DoorsensorServiceProvider extends DeviceServiceProvider {

    private static final String TAG = "DoorsensorProvider";

    public static final boolean DEBUG = false;

    public boolean isGCMEnable() {
        return false;
    }

    @Override
    public List<String> getSupportModel() {
        // A new list is built on each call, listing the models this provider handles.
        List<String> models = new ArrayList<String>();
        models.add("DOORSENSOR01");
        models.add("jd-rfdoor01");

        return models;
    }

    @Override
    protected void onDeviceOnline(final XMPPConnection connection, final String bareJid,
                                  final String model,final String version) {
        final DoorsensorService doorsensor = new DoorsensorService(bareJid,connection);
        // load reports back through the callback. Exceptions are dropped, so a failed load leaves
        // the stored row unchanged.
        doorsensor.load(new IoTService.Callback() {
            @Override
            public void complete(IoTService service) {
                onDeviceStatusChange(connection,bareJid,service,model,version);
            }

            @Override
            public void exception(Exception exception) {
            }
        });
    }

    @Override
    protected void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service
            ,String model,String version) {
        String serviceName = service.getServiceName();
        // Only the "doorsensor" service name is handled; any other name falls through and nothing
        // is written.
        switch (serviceName){
            case DoorsensorService.NAME:
                DoorsensorService doorsensor = new DoorsensorService(service);
                ContentValues values = new ContentValues();
                values.put(DoorsensorMetaData.FIRE,doorsensor.isFire());
                values.put(DoorsensorMetaData.ALARM,doorsensor.isAlarm());
                values.put(DoorsensorMetaData.TIMESTAMP, doorsensor.getTimestamp());

                // Calls this provider's own query, update and insert rather than going through a
                // ContentResolver.
                Cursor c = query(DoorsensorMetaData.CONTENT_URI,null,
                        DoorsensorMetaData.JID+"=?",new String[]{bareJid},null);
                if (c.moveToFirst()){
                    long id = c.getLong(c.getColumnIndex(DoorsensorMetaData._ID));
                    int count = update(ContentUris.withAppendedId(DoorsensorMetaData.CONTENT_URI,id),values,null,null);
                    // A count of 0 means no row took the update, so the status text and
                    // notification are skipped.
                    if (count > 0){
                        updateDeviceStatusDescription(bareJid,service);
                    }
                }else{
                    // The jid is added only on insert, where it identifies the new row. The update
                    // path addresses the row by _id instead.
                    values.put(DoorsensorMetaData.JID,bareJid);
                    insert(DoorsensorMetaData.CONTENT_URI,values);
                    updateDeviceStatusDescription(bareJid,service);
                }
                c.close();
                break;
        }
    }

    @Override
    protected void onDeviceOffline(XMPPConnection connection, String bareJid,String model,String version) {
        ContentValues values = new ContentValues();
        // Only FIRE is cleared, so the activity's checkbox shows unchecked while the device is
        // offline. ALARM keeps its last value.
        values.put(DoorsensorMetaData.FIRE,false);
        values.put(DoorsensorMetaData.TIMESTAMP, System.currentTimeMillis());
        update(DoorsensorMetaData.CONTENT_URI,values,DoorsensorMetaData.JID+"=?", new String[]{bareJid});
    }

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        ContentValues values = new ContentValues();
        values.put(DoorsensorMetaData.FIRE,false);
        values.put(DoorsensorMetaData.TIMESTAMP, System.currentTimeMillis());
        // A null selection touches every row in the table.
        update(DoorsensorMetaData.CONTENT_URI,values,null,null);
    }

    /**
     * Looks up the device by jid in the device provider. If there is no match, nothing is written
     * and no notification is posted.
     */
    protected void updateDeviceStatusDescription(String bareJid, IoTService service) {
        String name=null,model=null,desc=null;
        long id=-1;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI,null,"jid=?",
                new String[]{bareJid},null);
        if (c.moveToFirst()){
            id = c.getLong(c.getColumnIndex("_id"));
            name = c.getString(c.getColumnIndex("name"));
            model = c.getString(c.getColumnIndex("model"));
            int icon = DeviceUtil.getDeviceIcon(model);

            // The status text follows ALARM, not FIRE.
            if (service.getBoolean(DoorsensorMetaData.ALARM)){
                desc = getContext().getResources().getString(R.string.doorsensor_on);
            }else{
                desc = getContext().getResources().getString(R.string.doorsensor_off);
            }

            ContentValues values = new ContentValues();
            values.put("status_desc", desc);


            // Falls back to the current time when the service's timestamp is 0 or negative. For
            // example, a timestamp of 0 stores System.currentTimeMillis() instead.
            values.put("status_stamp", service.getTimestamp()>0?service.getTimestamp():System.currentTimeMillis());
            getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id), values, null, null);

            // The row _id is narrowed to int, both for the request code and for identifying the
            // device here.
            notification((int)id,icon,name,desc);
        }
        c.close();
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new DoorsensorSQLiteOpenHelper(getContext());
    }

    public void notification(int id,int icon,String title,String msg) {
        Intent homeIntent = new Intent(getContext(), HomeActivity.class);
        // The request code is the device id, and with FLAG_UPDATE_CURRENT one device keeps reusing
        // the same PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), id, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification noti = new android.app.Notification.Builder(getContext())
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(icon)
                .setContentIntent(pIntent).build();

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id in [0, Integer.MAX_VALUE) makes each status change post a new notification
        // instead of replacing the previous one.
        notificationManager.notify((int) ( Math.random()*Integer.MAX_VALUE), noti);
    }

    class DoorsensorSQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * onUpgrade is empty, so raising this number leaves tables created under older versions
         * exactly as they were.
         */
        private static final int DATABASE_VERSION = 3;

        private static final String DATABASE_NAME = "doorsensor.db";


        public DoorsensorSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS makes onCreate harmless to repeat, and JID UNIQUE keeps at most one
            // row per device.
            String sql = "CREATE TABLE IF NOT EXISTS "+DoorsensorMetaData.TABLE_NAME+"("+
                    DoorsensorMetaData._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    DoorsensorMetaData.JID+" TEXT UNIQUE,"+
                    DoorsensorMetaData.FIRE+" INTEGER,"+
                    DoorsensorMetaData.ALARM+" INTEGER,"+
                    DoorsensorMetaData.TIMESTAMP+"  INTEGER)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
