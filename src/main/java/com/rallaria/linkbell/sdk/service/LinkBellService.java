/*
 * Keeps a foreground service that registers the app with the C2C server, shows an ongoing status
 * notification and acts on protocol messages from peers. onCreate opens the device database, loads
 * devices into an in-memory list, registers a broadcast receiver and installs the protocol
 * callback. onStartCommand then reloads devices and starts registration. The callback handles
 * registration results, doorbell alerts and setup results by updating the shared linkStatus, the
 * ongoing notification and each device's notification flag, which it stores in both the database
 * and the list. Bound clients get a binder that can refresh subscriptions, read linkStatus and set
 * one listener.
 */
package com.rallaria.linkbell.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;
import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.model.AppInfo;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.util.IniFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkBellService extends Service {
    /**
     * Guards startRegistration so a second onStartCommand does not register again. It is set true
     * right after startRegister is called and again on REGISTER_DONE. It is cleared on
     * REGISTER_FAIL and in unregisterToServer, so the next onStartCommand after a failure retries.
     */
    private boolean isRegistered = false;
    /**
     * Static, so other classes can read it without binding. It is true only after REGISTER_DONE.
     * It is cleared on REGISTER_FAIL and at the start of every registration attempt.
     */
    public static boolean isOnline = false;
    private DeviceDatabase deviceDb;
    private C2CManager c2cManager;
    private ProtocolCallback protocolCallback;
    private SubscribeReceiver subscribeReceiver;
    /**
     * In-memory copy of the device table, rebuilt by loadDevices. Alerts look peers up here by
     * uid, so a device added to the database is seen only after a reload.
     */
    private List<AppInfo> devices = new ArrayList<>();
    private int linkStatus = 0;//0:offline, 1:registering, 2:online

    /**
     * Line id from the last REGISTER_DONE, passed to RingActivity as LINE_ID. It stays -1 until
     * registration first succeeds.
     */
    private int activeLineId = -1;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Serializes doorbell-press handling, so alerts arriving together check the page flags and
     * launch RingActivity one at a time.
     */
    private final Object lock = new Object();

    /**
     * Receives 0, 1 or 2 as described on linkStatus. It is called synchronously from
     * startRegistration or from the protocol callback, on whichever thread is running them.
     */
    public interface LinkStatusListener{
        void onLinkStatusChanged(int linkStatus);
    }

    /**
     * Holds a single listener. Setting a new one replaces the old one, and null stops updates.
     */
    private LinkStatusListener statusListener;

    /**
     * Returned by onBind. Its methods act directly on this service's fields and methods.
     */
    public class LinkServiceBinder extends Binder {
        /**
         * Lets a client push database changes into the list and subscribe any device whose
         * notification flag is still 0.
         */
        public void refresh() {
            loadDevices();
            sendSubscribeNotifications();
        }
        public void setStatusListener(LinkStatusListener linkStatusListener){
            statusListener = linkStatusListener;
        }
        public int getLinkStatus(){
            return linkStatus;
        }
    }

    /**
     * Dispatches on msgType. Every branch returns null, and a type with no branch is ignored.
     */
    private class ProtocolCallback implements C2CHandle.ProtocolMessageCallback{

        @Override
        public Object receiveProtocolMessage(int lineId, int msgType, int subEvent, Bundle data)
        {
            if (C2C_REGISTERING == msgType)
            {
                Log.d("LinkBell", "Registering to server");
            }

            // On success it stores the line id, subscribes pending devices, switches the ongoing
            // notification to the online icon, and only then reports status 2. Calling
            // startForeground again with the same id replaces the existing notification instead of
            // adding a second one.
            if (C2C_REGISTER_DONE == msgType){
                Log.d("LinkBell", "Register to server complete, lineId:"+lineId);
                isRegistered = true;
                isOnline = true;
                activeLineId = lineId;
                sendSubscribeNotifications();

                // Reuses the builder from onCreate, so the title and the tap intent carry over and
                // only the icon and text change.
                notificationBuilder.setSmallIcon(R.drawable.ic_online);
                notificationBuilder.setContentText(getString(R.string.Register_Done_Online));
                startForeground(32769, notificationBuilder.build());

                linkStatus = 2;
                if (statusListener != null){
                    Log.d("LinkBell", "LinkBellService: LinkStatus changed:"+linkStatus);
                    statusListener.onLinkStatusChanged(linkStatus);
                }
            }
            else if (C2C_REGISTER_FAIL == msgType)
            {
                isRegistered = false;
                isOnline = false;

                // Maps subEvent to a reason. Any code not listed gets the unknown-reason text. The
                // notification then reads as the fail text, a comma, the reason, and the raw code
                // in parentheses; a code of 7, for example, ends with " (7)".
                String errorText="";
                if (C2C_SRV_NO_RESP == subEvent)
                {
                    Log.e("LinkBell", "Server no response");
                    errorText = getString(R.string.Register_Server_No_Response);
                }
                else if (C2C_SRV_DISCONNECT == subEvent)
                {
                    Log.e("LinkBell", "Server disconnect");
                    errorText = getString(R.string.Server_Disconnect);
                }
                else if (C2C_SVR_FAIL == subEvent)
                {
                    Log.e("LinkBell", "Server fail");
                    errorText = getString(R.string.Register_Server_Fail);
                }
                else if (C2C_FORBIDDEN == subEvent)
                {
                    Log.e("LinkBell", "Connection forbidden");
                    errorText = getString(R.string.Register_Forbidden);
                }
                else if (C2C_UNAUTHORIZED == subEvent)
                {
                    Log.e("LinkBell", "Unauthorized");
                    errorText = getString(R.string.Unauthorized);
                }
                else if (C2C_INVALID_ACCOUNT == subEvent)
                {
                    Log.e("LinkBell", "Invalid account");
                    errorText = getString(R.string.Register_Invalid_Account);
                }
                else{
                    Log.e("LinkBell", "Unknown reason error");
                    errorText = getString(R.string.Unknown_Reason);
                }

                notificationBuilder.setSmallIcon(R.drawable.ic_offline);
                notificationBuilder.setContentText(getString(R.string.Register_Fail_Offline) + ", "+errorText+ " ("+subEvent+")");
                startForeground(32769, notificationBuilder.build());

                linkStatus = 0;
                if (statusListener != null){
                    Log.d("LinkBell", "LinkBellService: LinkStatus changed:"+linkStatus);
                    statusListener.onLinkStatusChanged(linkStatus);
                }
            }
            else if (C2C_RECV_ALERT == msgType)
            {
                // The appendix must be JSON holding type, time and battery. If it fails to parse
                // or any key is missing, getString or getInt throws JSONException and the alert is
                // dropped before any device lookup.
                AppInfo appInfo = null;
                String peerId = data.getString("peerId");
                Log.i("LinkBell", "C2C_RECV_ALERT:"+peerId+",lineId:"+lineId);

                data.getString("msg");
                String apdx = data.getString("appendix");

                int alertType = 0;

                try {
                    JSONObject jsonObject = new JSONObject(apdx);
                    alertType = jsonObject.getInt("type");
                    // time and battery are read only so that their absence rejects the alert; the
                    // values are discarded.
                    jsonObject.getString("time");
                    jsonObject.getInt("battery");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("LinkBell", "Json parse apdx fail:"+e.getMessage());
                    return null;
                }

                // Linear search by uid, and the first match wins. If no stored device matches,
                // appInfo stays null and every alert type below is ignored.
                for (int i=0;i<devices.size();i++){
                    if (peerId.equals(devices.get(i).uid)){
                        appInfo = devices.get(i);
                        break;
                    }
                }
                // 4: doorbell pressed, 8: low battery, 16: doorbell stolen
                if (alertType == 4) {
                    // Decision order for a press from a known device: if the call page is showing,
                    // nothing happens. If the video page is showing, a broadcast is sent.
                    // Otherwise, if the app is in the background, END_RING is cleared and
                    // RingActivity is opened. With the app in the foreground on any other page,
                    // nothing happens.
                    synchronized (lock) {
                        if (appInfo != null && !LinkBellApplication.isInCallPage) {
                            if (LinkBellApplication.isInVideoPage){
                                Intent intent = new Intent();
                                intent.setAction("action.doorbell_pressed");
                                sendBroadcast(intent);
                            }else{
                                if (!GlobalConfig.isAppForeground) {
                                    // commit writes synchronously, so END_RING is stored as false
                                    // before the activity is launched.
                                    SharedPreferences.Editor editor =getSharedPreferences("LINKBELL", MODE_PRIVATE).edit();
                                    editor.putBoolean("END_RING",false);
                                    editor.commit();

                                    Intent intent = new Intent(getBaseContext(), RingActivity.class);

                                    intent.putExtra("LINE_ID", activeLineId);
                                    intent.putExtra("FROM", "VIDEO_CALL");
                                    intent.putExtra("DEV_NAME", appInfo.devName);
                                    intent.putExtra("UID", peerId);
                                    intent.putExtra("USERNAME", appInfo.userName);
                                    intent.putExtra("PASSWORD", appInfo.password);

                                    // Starting an activity from a non-activity context requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplication().startActivity(intent);
                                }
                            }

                        }
                    }
                }else if(alertType == 8){
                    // These notifications use fixed ids 2 and 3, so a repeated alert replaces the
                    // earlier notification instead of stacking.
                    if (appInfo != null) {
                        showBatteryLowNotification(peerId,appInfo.userName,appInfo.password);
                    }
                }else if(alertType == 16){
                    if (appInfo != null) {
                        showDoorBellStealNotification(peerId,appInfo.userName,appInfo.password);
                    }
                }
            }
            else if (C2C_SETUP_DONE == msgType){
                // Setup results set the device's notification flag: 1 on success, -1 on an
                // unauthorized error, 0 on any other error. sendSubscribeNotifications resends
                // only for 0 and skips both 1 and -1, so a failed setup is retried on the next
                // pass.
                String peerId = data.getString("peerId");
                Log.e("LinkBell", "C2C_SETUP_DONE\uff0c peerId:"+peerId);
                if (peerId != null){
                    updateNotification(peerId, 1);
                }
            }
            else if (C2C_SETUP_ERROR == msgType){
                String uid = data.getString("peerId");
                Log.e("LinkBell", "C2C_SETUP_ERROR, peerId:"+uid+" error:"+data.toString()+",SubEvent:"+subEvent);
                if (uid != null) {
                    if (subEvent == C2C_UNAUTHORIZED){
                        updateNotification(uid, -1);
                    }
                    else{
                        updateNotification(uid, 0);
                    }
                }
            }
            else if (C2C_P2P_MODE == msgType){
                Log.i("LinkBell", "P2P mode");
            }
            else if (C2C_RELAY_MODE == msgType){
                Log.i("LinkBell", "Relay mode");
            }
            return null;
        }
    }

    /**
     * Rewrites the whole row for uid, copying devType, devName, uid, userName, password and lockId
     * from cursor columns 1-5 and 7, with only the notification value replaced. If uid has no row,
     * moveToFirst returns false, the read throws, the exception is caught, and the database is
     * left unchanged. The in-memory list is still updated for every entry with that uid.
     */
    private void updateNotification(String uid, int notification){
        Cursor cursor = null;
        try {
            cursor = deviceDb.queryByUid(uid);
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("devType",cursor.getInt(1));
            values.put("devName",cursor.getString(2));
            values.put("uid",cursor.getString(3));
            values.put("userName",cursor.getString(4));
            values.put("password",cursor.getString(5));
            values.put("notification",notification);
            values.put("lockId",cursor.getString(7));
            deviceDb.update(values,uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closed after the try, so the cursor is released whether the update succeeded or threw.
        if (cursor != null)
            cursor.close();

        for (int i=0; i<devices.size(); i++){
            if (devices.get(i).uid.equals(uid))
                devices.get(i).notification = notification;
        }
    }

    /**
     * The token is the fixed "LinkBell" when serverArea is TYPE_C2C. Otherwise it is read from
     * GCM_INFO under "GCM_TOKEN_" plus the current domain, and an absent value gives an empty
     * token that blocks every send. The synchronized block keeps runs from the receiver, the
     * binder and the callback from interleaving.
     */
    private void sendSubscribeNotifications(){
        synchronized (this) {
            String token;
            if (GlobalConfig.serverArea == C2CManager.TYPE_C2C) {
                token = "LinkBell";
            } else {
                SharedPreferences pre = getSharedPreferences("GCM_INFO", MODE_PRIVATE);
                token = pre.getString("GCM_TOKEN_" + GlobalConfig.currentDomain, "");
                Log.e("LinkBell", "GCM token:" + token);
            }

            loadDevices();
            String packageName = getPackageName();
            // For the IOS_BRAND brand, a fixed package name replaces this app's own.
            if(BrandConfig.brand.equals(BrandConfig.IOS_BRAND)){
                packageName = "com.dortevex.ios.jdsmart";
            }
            // Every pass resends for each device still at 0. Only a later SETUP_DONE, which sets
            // the flag to 1, or an unauthorized error, which sets -1, stops that.
            for (int i=0; i<devices.size(); i++) {
                if (devices.get(i).notification == 0) {
                    if (token.length() == 0) {
                        Log.e("LinkBell", "GCM token is empty");
                    }

                    if (packageName == null || packageName.length() == 0) {
                        Log.e("LinkBell", "PackageName is null or empty");
                    }

                    if (token.length() > 0 && packageName != null && packageName.length() > 0) {
                        Log.e("LinkBell", "setNotification:" + devices.get(i).uid + ", type:" + GlobalConfig.serverArea + ",token:" + token);
                        c2cManager.sendNotification(GlobalConfig.serverArea, token, devices.get(i).uid, 4, devices.get(i).password, packageName);
                    }
                }else if (devices.get(i).notification == -1){
                    Log.e("LinkBell", "No need subcribe message for uid:" + devices.get(i).uid);
                }
            }
        }
    }

    /**
     * Registered in onCreate for this action, so any broadcast of "action.subcribe_message"
     * triggers a resubscribe pass.
     */
    private class SubscribeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.subcribe_message")){
                Log.d("LinkBell", "Got subcribe message request");
                sendSubscribeNotifications();
            }
        }
    }

    /**
     * Does nothing while isRegistered is true. Otherwise it reports status 1 and ensures the ini
     * directory and file exist. It then reads the uid and password for the current domain from the
     * RegisterAccount section. Keys carry the domain, so domain "d" uses "uid_d" and "password_d",
     * and each domain keeps its own account.
     */
    private void startRegistration()
    {
        if(!isRegistered) {
            notificationBuilder.setSmallIcon(R.drawable.ic_registering);
            notificationBuilder.setContentText(getString(R.string.Register_Registering));
            startForeground(32769, notificationBuilder.build());

            linkStatus = 1;
            if (statusListener != null) {
                Log.d("LinkBell", "LinkBellService: LinkStatus changed:" + linkStatus);
                statusListener.onLinkStatusChanged(linkStatus);
            }

            String domain = GlobalConfig.currentDomain;
            Log.d("LinkBell", "Start register to server:" + domain);

            String iniPath = FileUtils.getIniPath(getApplicationContext());
            File file = new File(iniPath);
            // The directory is created first because createNewFile fails when the parent is
            // missing. A failure to create the file is only logged.
            if(!file.exists()){
                file.mkdirs();
            }
            file = new File(iniPath + "/linkbell.ini");
            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    Log.e("LinkBell", "Create ini file fail:" + e.getMessage());
                }
            }

            String uidKey = "uid_" + domain;
            String pwdKey = "password_" + domain;

            // If reading the ini throws, iniFile may stay null. In that case fresh credentials are
            // requested below but are not saved, so the next attempt asks again.
            IniFile iniFile = null;
            String uid = null;
            String registerPwd = null;
            try {
                iniFile = new IniFile(new File(iniPath + "/linkbell.ini"));
                iniFile.setSeparator("\n");
                uid = (String) iniFile.getValue("RegisterAccount", uidKey, "");
                registerPwd = (String) iniFile.getValue("RegisterAccount", pwdKey, "");
            } catch (Exception e) {
                Log.e("LinkBell", "Get uid or password from ini fail:" + e.getMessage());
            }
            // When either value is missing or empty, a new pair is requested from the C2C manager
            // and written back, so later starts reuse the same account.
            if (uid == null || registerPwd == null || uid.equals("") || registerPwd.equals("")) {
                uid = c2cManager.getRegistrationUid("LinkBell", domain);
                registerPwd = c2cManager.getRegistrationPassword2(uid);
                if (iniFile != null) {
                    iniFile.setValue("RegisterAccount", uidKey, uid);
                    iniFile.setValue("RegisterAccount", pwdKey, registerPwd);
                    iniFile.save();
                }
            }

            Log.d("LinkBell", "Register info, uid:" + uid);
            // isOnline stays false until REGISTER_DONE. isRegistered is set as soon as
            // registration starts, so repeated start commands do not restart it while the result
            // is pending.
            isOnline = false;
            c2cManager.setAuthInfo(domain, uid, registerPwd);
            c2cManager.startRegister();
            isRegistered = true;
        }
    }

    /**
     * Clears and refills the list from queryAll, reading cursor columns 2-7; devType in column 1
     * is not copied. If the query throws or the table is empty, the list ends up empty. The first
     * row is read before the moveToNext loop, and both blocks apply the same mapping.
     */
    private void loadDevices(){
        devices.clear();
        Cursor cursor = null;
        try {
            cursor = deviceDb.queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int count = 0;
        if (cursor != null)
            count = cursor.getCount();

        if (count > 0) {
            cursor.moveToFirst();
            AppInfo devInfo = new AppInfo();
            devInfo.devName = cursor.getString(2);
            devInfo.uid = cursor.getString(3);
            devInfo.userName = cursor.getString(4);
            devInfo.password = cursor.getString(5);
            devInfo.notification = cursor.getInt(6);
            devInfo.lockId = cursor.getString(7);

            devices.add(devInfo);

            while (cursor.moveToNext()) {
                AppInfo devInfo2 = new AppInfo();
                devInfo2.devName = cursor.getString(2);
                devInfo2.uid = cursor.getString(3);
                devInfo2.userName = cursor.getString(4);
                devInfo2.password = cursor.getString(5);
                devInfo2.notification = cursor.getInt(6);
                devInfo2.lockId = cursor.getString(7);
                devices.add(devInfo2);
            }
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Detaches the protocol callback before releasing the manager, then drops both references and
     * clears isRegistered.
     */
    public void unregisterToServer() {
        Log.i("LinkBell", "unRegisterToServer");
        c2cManager.removeProtocolCallback(protocolCallback);
        protocolCallback = null;
        c2cManager.release();
        c2cManager = null;
        isRegistered = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; it holds no state of its own.
        return new LinkServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database must exist before loadDevices. The notification builder must be created
        // before the protocol callback is added, because the callback writes to it.
        deviceDb = new DeviceDatabase(this);
        loadDevices();
        subscribeReceiver = new SubscribeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.subcribe_message");
        registerReceiver(subscribeReceiver, filter);

        Intent notificationIntent = new Intent(this, LinkBellReceiver.class);
        // Tapping the ongoing notification sends a broadcast to LinkBellReceiver rather than
        // opening an activity.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("LinkBell", "startForeground service");
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.ic_offline);
        notificationBuilder.setContentTitle(FileUtils.getAppName(getApplicationContext()));
        notificationBuilder.setContentIntent(pendingIntent);

        // The service enters the foreground at once with the offline icon, before any registration
        // has run.
        startForeground(32769, notificationBuilder.build());

        Log.d("LinkBell", "Service onCreate");
        c2cManager = C2CManager.getInstance2();
        // The return value is only logged; the callback is installed even if initialization
        // reports an error.
        int ret = c2cManager.initialize2("ntut.norvevia.net");
        Log.d("LinkBell", "C2CProcess initialize ret:"+ret);

        c2cManager.setDebugEnabled(true);
        protocolCallback = new ProtocolCallback();
        int[] msgTypes = {1, 3, 4, 28, 29, 30};
        c2cManager.addProtocolCallback(protocolCallback, msgTypes);
    }

    /**
     * Has no tap intent. Assigning DEFAULT_SOUND replaces the defaults, and auto-cancel removes
     * the notification once it is tapped. The ticker and title are format strings filled with the
     * brand display name.
     */
    void showBatteryLowNotification(String uid,String userName,String password){
        Log.d("LinkBell","showBatteryLowNotification");
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_battery_low)
                .setTicker(String.format(getString(R.string.battery_low_alert_ticker),BrandConfig.displayName))
                .setContentTitle(String.format(getString(R.string.battery_low_alert_title),BrandConfig.displayName))
                .setContentText(getString(R.string.battery_low_alert_message)).build();
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(2,notification);
    }

    /**
     * Tapping opens RingActivity marked as coming from DEVICE_LIST, with an empty device name and
     * the alerting device's credentials. With request code 0 and FLAG_UPDATE_CURRENT, a newer
     * alert overwrites the extras of the existing PendingIntent, so notification 3 opens the most
     * recent device.
     */
    void showDoorBellStealNotification(String uid,String userName,String password){
        Log.d("LinkBell","showDoorBellStealNotification");
        Intent intent = new Intent(this, RingActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("LINE_ID", activeLineId);
        intent.putExtra("FROM", "DEVICE_LIST");
        intent.putExtra("DEV_NAME", "");
        intent.putExtra("UID", uid);
        intent.putExtra("USERNAME", userName);
        intent.putExtra("PASSWORD", password);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_online)
                .setTicker(String.format(getString(R.string.doorbell_stealed_alert_ticker),BrandConfig.displayName))
                .setContentTitle(String.format(getString(R.string.doorbell_stealed_alert_title),BrandConfig.displayName))
                .setContentText(getString(R.string.doorbell_stealed_alert_message))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.doorbell_steal_alert)).build();
        // The OR adds vibration to the defaults and leaves the custom sound from setSound in
        // place.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(3,notification);
    }

    @Override
    public void onDestroy() {
        Log.d("LinkBell", "Service onDestroy");
        // Removes the ongoing notification, tears down the C2C manager, then closes the database
        // last.
        stopForeground(true);
        unregisterToServer();

        if (deviceDb != null) {
            deviceDb.close();
            deviceDb = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LinkBell", "onStartCommand");
        // Reloading first means alerts arriving after this registration find devices added since
        // the last load.
        loadDevices();
        startRegistration();
        // The base implementation's return value decides restart behaviour. For current target
        // SDKs it returns START_STICKY, so a killed service is recreated and runs this method
        // again, which re-runs registration.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
