/*
 * Keeps a local table of videogo cameras in step with the XMPP roster and the camera cloud API,
 * and copies each camera's online state into the shared device table. After authentication it
 * clears the table, fetches an access token over XMPP and schedules a 30-second status check. On
 * connection it listens for vCards; roster additions trigger vCard requests, and replies naming
 * manufacturer videogo load camera details into the table. The periodic check polls each stored
 * serial and writes changes, and a push receiver turns alarm messages into system notifications.
 * Disconnection removes the listener, the receiver and the alarm.
 */
package com.dortevex.life.videogo;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Async;
import com.dortevex.life.util.Util;
import com.videogo.alarm.AlarmLogInfo;
import com.videogo.alarm.AnalyzeMsgUtils;
import com.videogo.alarm.BaseMessageInfo;
import com.videogo.constant.Config;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.resp.DeviceInfo;
import com.videogo.smack.Connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

public class VideogoProvider extends DeviceServiceProvider {
    private static final String TAG = "videoprovider";

    /**
     * Accepts only vCards that carry MODEL, SN and MAN, with MAN equal to videogo in any letter
     * case; all others are ignored. The sender's bare JID, with any resource stripped, keys the
     * camera row, and the SN is passed on for the cloud lookup.
     */
    private StanzaListener mVCardListener = new StanzaListener() {

        @Override
        public void processPacket(Stanza packet)
                throws SmackException.NotConnectedException {
            VCard vCard = (VCard) packet;
            final String model = vCard.getField("MODEL");
            final String serialNo = vCard.getField("SN");
            final String man = vCard.getField("MAN");
            if (model != null && serialNo != null && man != null
                    && man.equalsIgnoreCase("videogo")) {
                String jid = XmppStringUtils.parseBareJid(vCard.getFrom());
                loadCameraInfo(jid, serialNo);
            }
        }

    };

    /**
     * Broadcast action that drives the status poll; both the repeating alarm and loadCameraStatus
     * send it.
     */
    private static final String ACTION_CHECK_STATUS = "com.dortevex.life.ACTION_CHECK_STATUS";
    /**
     * Poll interval in milliseconds: 30 × 1000 = 30 seconds, used as both the first delay and the
     * repeat period.
     */
    private static final int REPEAT_TIME = 30 * 1000;

    private AlarmManager mAlarmManager;

    /**
     * The alarm's broadcast intent, kept so it can be cancelled on re-authentication and on
     * disconnect.
     */
    private PendingIntent mPendingIntent;

    @Override
    public boolean onCreate() {
        // Turns on SDK and connection debug logging before initialization.
        Config.LOGGING = true;
        Connection.DEBUG_ENABLED = true;
        // An initialization failure is only logged, so the provider still completes onCreate.
        try {
            Videogo.initialize((Application) getContext()
                    .getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.videogo.androidpn.NOTIFICATION_RECEIVED_ACTION");

        // Only broadcasts from senders holding the internal broadcast permission reach this
        // receiver; it runs on the main thread, so the queries and the notification are moved onto
        // Async.
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Async.run(new Runnable() {

                    @Override
                    public void run() {
                        BaseMessageInfo info = AnalyzeMsgUtils
                                .getAlarmLogInfoFromPushMsg(intent);
                        // Only notify types below 4 are cast to AlarmLogInfo; any higher type is
                        // dropped.
                        if (info.getNotifyType() < 4) {
                            AlarmLogInfo alarmLogInfo = (AlarmLogInfo) info;

                            // Maps the alarm's device serial to a camera row; the sn column is
                            // NOCASE, so a serial that differs only in letter case still matches.
                            Cursor c = query(VideogoMetaData.CONTENT_URI, null,
                                    "sn=?", new String[] {
                                            alarmLogInfo.getDeviceSerial()
                                    }, null);
                            if (c.moveToFirst()) {
                                String jid = c
                                        .getString(c
                                                .getColumnIndex("jid"));

                                // The display name comes from the shared device table through the
                                // content resolver, keyed by the same JID.
                                Cursor dc = getContentResolver()
                                        .query(DeviceMetaData.CONTENT_URI,
                                                null, "jid=?", new String[]{jid}, null);
                                if (dc.moveToFirst()) {
                                    String name = dc.getString(dc.getColumnIndex("name"));
                                    String message = alarmLogInfo.getObjectName();
                                    // Drops everything up to the first ")" when indexOf("(") is
                                    // below indexOf(")"): for "Cam(01)Motion", "(" is at 3 and ")"
                                    // at 5, so the text becomes "Motion". With neither bracket
                                    // both indexes are -1 and the text stays whole.
                                    if(message.indexOf("(") < message.indexOf(")")) {
                                        message = message.substring(message.indexOf(")") + 1);
                                    }
                                    sendNotification(name, message);
                                    // Notify type 3 also marks the device offline in the device
                                    // table.
                                    if(info.getNotifyType() == 3) {
                                        updateDeviceStatus(jid, false);
                                    }
                                }
                                dc.close();
                            }
                            c.close();
                        }
                    }
                });
            }
        }, filter, "com.dortevex.life.permission.INTERNAL_BROADCAST", null);
        return super.onCreate();
    }

    /**
     * Posts a notification titled with the device name; tapping it opens HomeActivity with the
     * home_my_device string as its title extra. Each post uses a random ID, so notifications stack
     * rather than replace one another unless two IDs collide.
     */
    private void sendNotification(String deviceName, String message) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getContext())
                        .setSmallIcon(R.drawable.ic_device_camera_online)
                        .setContentTitle(deviceName)
                        .setContentText(message);
        // Vibration pattern in milliseconds: no delay, 200 on, 300 off, 200 on.
        builder.setVibrate(new long[] { 0, 200, 300, 200 });
        builder.setAutoCancel(true);
        // Creates an explicit intent for an Activity in your app
        User.get(getContext());
        Intent resultIntent = new Intent(getContext(), HomeActivity.class);
        resultIntent
                .putExtra(
                        "com.dortevex.EXTRA_TITLE",
                        getContext().getString(
                                R.string.home_my_device));

        // The PendingIntent to launch our activity if the user selects this
        // notification
        PendingIntent resultPendingIntent = PendingIntent
                .getActivity(getContext(),
                        0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are refreshed on each post.
        builder.setContentIntent(resultPendingIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        notificationManager.notify(new Random().nextInt(), builder.build());
    }

    /**
     * Fetches one camera's details from EzvizAPI on a background task, upserts them by JID, then
     * writes the online state to the device table. A BaseException from the lookup marks the
     * device offline and leaves the camera table untouched.
     */
    private void loadCameraInfo(final String jid, final String serialNo) {
        Async.run(new Runnable() {

            @Override
            public void run() {
                // onAuthedServer loads the token asynchronously, so when none is set yet this
                // waits 3 seconds once and then goes on whether or not it has arrived.
                if (EzvizAPI.getInstance().getAccessToken() == null) {
                    // give the token request some time to finish
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    DeviceInfo info = EzvizAPI.getInstance().getDeviceInfo(serialNo);
                    ContentValues values = new ContentValues();
                    values.put("sn", serialNo);
                    values.put("dId", info.getDeviceId());
                    values.put("cId", info.getCameraId());
                    values.put("cNo", info.getCameraNo());
                    values.put("cName", info.getCameraName());
                    // Status 1 counts as online; booleans are stored as 1 or 0 in these INTEGER
                    // columns, and the status poll later compares them against the raw status
                    // integer.
                    values.put("status", info.getStatus() == 1);
                    values.put("shared", info.getIsShared());
                    values.put("encrypt", info.getIsEncrypt());
                    values.put("pic", info.getPicUrl());
                    values.put("defence", info.getDefence() == 1);

                    // jid is UNIQUE, so at most one row matches: that row is updated by its _id;
                    // otherwise a new row is inserted with the jid added.
                    Cursor c = query(VideogoMetaData.CONTENT_URI, null, "jid=?", new String[] {
                            jid
                    }, null);
                    if (c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        update(ContentUris.withAppendedId(VideogoMetaData.CONTENT_URI, id), values,
                                null, null);
                    } else {
                        values.put("jid", jid);
                        insert(VideogoMetaData.CONTENT_URI, values);
                    }
                    c.close();

                    // Runs after the table write, so the device table reflects the status just
                    // stored.
                    updateDeviceStatus(jid, info.getStatus() == 1);
                } catch (BaseException e) {
                    e.printStackTrace();
                    updateDeviceStatus(jid, false);
                }
            }
        });
    }

    /**
     * Writes the online flag and the current time in milliseconds to every row with this JID in
     * the table behind DeviceMetaData.CONTENT_URI, not to the videogo table.
     */
    private void updateDeviceStatus(String jid, boolean online) {
        ContentValues values = new ContentValues();
        values.put("online", online);
        values.put("status_stamp", System.currentTimeMillis());
        getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI,
                values,
                "jid=?",
                new String[] {
                        jid
                });
    }

    @Override
    protected void onDeviceOnline(final XMPPConnection connection, String bareJid, String model,
            String version) {
    }

    @Override
    public List<String> getSupportModel() {
        List<String> models = new ArrayList<String>();
        return models;
    }

    @Override
    protected void onDeviceStatusChange(XMPPConnection connection, String bareJid,
            IoTService service,
            String model, String version) {
    }

    @Override
    protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model,
            String version) {

    }

    /**
     * Removing before adding keeps a single copy of the listener when the same connection is
     * reported connected more than once.
     */
    @Override
    public void onConnectedServer(XMPPConnection connection) {
        connection.removeAsyncStanzaListener(mVCardListener);
        connection.addAsyncStanzaListener(mVCardListener, VCARD_PACKET_FILTER);
    }

    /** Asks each roster item for its vCard: cameras answer with MAN, SN and MODEL (mVCardListener). */
    @Override
    protected void onEntriesAdded(XMPPConnection connection, Collection<String> addresses) {
        for (String address : addresses) {
            VCard vCard = new VCard();
            vCard.setTo(address);
            // A send failure for one address is only logged, and the loop goes on to the next
            // address.
            try {
                connection.sendStanza(vCard);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets per-session state in order: clears the camera table, re-registers the status
     * receiver, replaces the repeating alarm, then loads the access token in the background.
     */
    @Override
    public void onAuthedServer(final XMPPConnection connection) {
        // Every camera row is dropped; rows are added back only through loadCameraInfo.
        delete(VideogoMetaData.CONTENT_URI, null, null);

        try {
            // Unregistering first prevents a double registration after a repeated login; the
            // exception thrown when the receiver is not yet registered is ignored.
            getContext().unregisterReceiver(ALARM_BROADCAST_RECEIVER);
        } catch (Exception e) {
        }

        getContext().registerReceiver(ALARM_BROADCAST_RECEIVER,
                new IntentFilter(ACTION_CHECK_STATUS));

        mAlarmManager = (AlarmManager) getContext().getSystemService(
                Context.ALARM_SERVICE);
        try {
            // Cancels the previous session's alarm; any exception from cancelling is ignored.
            mAlarmManager.cancel(mPendingIntent);
        } catch (Exception e) {

        }
        mPendingIntent = PendingIntent.getBroadcast(getContext(), 0,
                new Intent(ACTION_CHECK_STATUS), 0);
        // Inexact repeat on elapsed real time with wake-up: the first check comes about 30 s from
        // now, then roughly every 30 s, and the system may batch the firings.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + REPEAT_TIME, REPEAT_TIME,
                mPendingIntent);

        Async.run(new Runnable() {

            @Override
            public void run() {
                try {
                    // Blocks for the token reply; on any of the caught failures no token is set
                    // here, and loadCameraInfo goes on after its 3-second wait.
                    VideogoToken videogoToken = VideogoToken.loadToken(connection);
                    EzvizAPI.getInstance().setAccessToken(videogoToken.getToken());
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Status poll, registered between authentication and disconnect. Without a network connection
     * it does nothing; otherwise it starts one background lookup per camera row and, only when the
     * cloud status differs from the stored one, updates the row and the device table's online
     * flag, with status 1 meaning online.
     */
    private BroadcastReceiver ALARM_BROADCAST_RECEIVER = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!Util.isNetworkConnected(context)) {
                return;
            }

            Cursor c = query(VideogoMetaData.CONTENT_URI, null, null, null, null);
            while (c.moveToNext()) {
                // JID and serial are copied out here because the cursor is closed at the end of
                // onReceive, which may happen before the background tasks run.
                final String jid = c.getString(c
                        .getColumnIndex("jid"));
                c.getString(c
                        .getColumnIndex("cId"));
                final String serialNo = c.getString(c
                        .getColumnIndex("sn"));

                Async.run(new Runnable() {

                    @Override
                    public void run() {
                        // Lookup failures are only logged, leaving both tables unchanged, unlike
                        // loadCameraInfo, which marks the device offline.
                        try {
                            DeviceInfo info = EzvizAPI.getInstance()
                                    .getDeviceInfo(serialNo);
                            int status = info.getStatus();
                            ContentValues values = new ContentValues();
                            values.put("status",
                                    status);
                            // Re-reads the row inside the task to compare against the latest
                            // stored status; a row deleted in the meantime, for example by
                            // onAuthedServer, is skipped.
                            Cursor c = query(VideogoMetaData.CONTENT_URI, null,
                                    "jid=?", new String[] {
                                            jid
                                    }, null);
                            if (c.moveToFirst()) {
                                long id = c
                                        .getLong(c
                                                .getColumnIndex("_id"));
                                if (c.getInt(c
                                        .getColumnIndex("status")) != status) {
                                    update(ContentUris.withAppendedId(
                                            VideogoMetaData.CONTENT_URI, id),
                                            values, null, null);

                                    updateDeviceStatus(jid, status == 1);
                                }

                            }
                            c.close();
                        } catch (BaseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            c.close();
        }
    };

    /**
     * Triggers an immediate poll by sending the action the alarm uses; it has an effect only while
     * the status receiver is registered.
     */
    public static void loadCameraStatus(
            Context context) {
        Intent intent = new Intent(ACTION_CHECK_STATUS);
        context.sendBroadcast(intent);
    }

    @Override
    public void onDisconnectedServer(XMPPConnection connection) {
        // Undoes onConnectedServer and onAuthedServer; the alarm is cancelled only if an
        // AlarmManager has been obtained, which happens in onAuthedServer.
        connection.removeAsyncStanzaListener(mVCardListener);
        try {
            getContext().unregisterReceiver(ALARM_BROADCAST_RECEIVER);
        } catch (Exception e) {
        }
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    /**
     * Schema for the camera table at version 4: jid is UNIQUE, so each JID maps to at most one
     * camera, and sn uses NOCASE collation, so serial lookups ignore letter case.
     */
    class VideogoSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 4;
        private static final String DATABASE_NAME = "videogo.db";

        public VideogoSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS videogo"
                    + "(_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "jid TEXT UNIQUE,"
                    + "sn"
                    + " TEXT COLLATE NOCASE,"
                    + "dId TEXT,"
                    + "cId TEXT,"
                    + "cNo INTEGER,"
                    + "cName TEXT,"
                    + "status INTEGER,"
                    + "shared INTEGER,"
                    + "encrypt  INTEGER,"
                    + "pic  TEXT,"
                    + "defence INTEGER"
                    + ")";

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {

        }
    };

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        // Supplies the helper that opens videogo.db with the schema above.
        return new VideogoSQLiteOpenHelper(getContext());
    }

}
