/*
 * Lazy singleton that the embedding app initialises once with init, which stores the application
 * context, restores the saved domain, starts and binds LinkBellService and keeps the returned
 * binder. Device rows are read and written directly through DeviceDatabase, and each write ends by
 * asking the bound service to refresh, which is skipped while no binder has arrived. Each listener
 * is held in a single field, so setting another replaces the first; the link status listener is
 * called from the service binding. The start methods build intents for the SDK screens and launch
 * them from any context.
 */
package com.rallaria.linkbell.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.rallaria.linkbell.sdk.activity.AddDeviceStep1Activity;
import com.rallaria.linkbell.sdk.activity.AlbumActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;
import com.rallaria.linkbell.sdk.activity.DoorBellSettingActivity;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the door-bell SDK for the embedding app: starts the link service and gives
 * access to the device list (table tb_device_list) and the SDK's screens.
 */
public class LinkBellSdk {
    private static LinkBellSdk instance;

    /**
     * Package-private so LinkBellApplication can set it in onCreate; getDeviceList returns null
     * while it is still unset.
     */
    Context context;
    private Class<?> homeActivityCls;
    /**
     * Main screen until startAddDevice replaces it.
     */
    private Class<?> devAddCompleteActivityCls = DoorBellMainActivity.class;
    private DoorUnlockListener doorUnlockListener;
    private RFWakeupListener rfWakeupListener;
    private RegisterToServerStatusListener registerToServerStatusListener;
    /**
     * Null until onServiceConnected, so refresh() does nothing before that.
     */
    private LinkBellService.LinkServiceBinder binder;

    public interface DoorUnlockListener {
        /**
         * Returns 0 when the lock opened.
         */
        int onDoorUnlock(String uid, String lockId, String password);
    }

    public interface RFWakeupListener {
        void onRequestRFWakeup(String uid, String lockId);
    }

    public interface RegisterToServerStatusListener {
        /**
         * 0 offline, 1 registering, 2 online.
         */
        void onStatusChanged(int status);
    }

    public static class DeviceItemInfo {
        public String mUid;
        public String mDevName;
        public String mPassword;
        public String mLockId;
    }

    /**
     * Synchronized so two threads calling first cannot each create an instance.
     */
    public static synchronized LinkBellSdk getInstance() {
        if (instance == null) {
            instance = new LinkBellSdk();
        }
        return instance;
    }

    /**
     * Restores the chosen C2C domain, starts LinkBellService and forwards its link status to the
     * RegisterToServerStatusListener.
     */
    public void init(String appKey, Context ctx, Class<?> homeActivityCls) {
        // The application context is kept rather than ctx, so the singleton does not hold an
        // activity alive.
        context = ctx.getApplicationContext();
        this.homeActivityCls = homeActivityCls;
        // When no area was saved, the value GlobalConfig.currentDomain already holds is kept,
        // DOMAIN_DEFAULT at start.
        GlobalConfig.currentDomain = context.getSharedPreferences("P2P_SERVER", Context.MODE_PRIVATE)
                .getString("SERVER_AREA", GlobalConfig.currentDomain);

        Intent intent = new Intent(context, LinkBellService.class);
        // Started as well as bound, so the service keeps running after this binding ends.
        context.startService(intent);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (LinkBellService.LinkServiceBinder) service;
                // Each later change goes to whichever status listener is set when the change
                // arrives, not the one set at bind time.
                binder.setStatusListener(new LinkBellService.LinkStatusListener() {
                    @Override
                    public void onLinkStatusChanged(int linkStatus) {
                        if (registerToServerStatusListener != null) {
                            registerToServerStatusListener.onStatusChanged(linkStatus);
                        }
                    }
                });
                // Pushes the current status once at bind time, so a listener set before binding
                // learns the present state and not only later changes.
                if (registerToServerStatusListener != null) {
                    registerToServerStatusListener.onStatusChanged(binder.getLinkStatus());
                }
                // devices added before the binding
                binder.refresh();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The screen the status notification opens.
     */
    public Class<?> getHomeActivityCls() {
        return homeActivityCls != null ? homeActivityCls : DoorBellMainActivity.class;
    }

    public void setDoorUnlockListener(DoorUnlockListener listener) {
        doorUnlockListener = listener;
    }

    public DoorUnlockListener getDoorUnlockListener() {
        return doorUnlockListener;
    }

    public void setRFWakeupListener(RFWakeupListener listener) {
        rfWakeupListener = listener;
    }

    public RFWakeupListener getRFWakeupListener() {
        return rfWakeupListener;
    }

    public void setRegisterToServerStatusListener(RegisterToServerStatusListener listener) {
        registerToServerStatusListener = listener;
    }

    public List<DeviceItemInfo> getDeviceList() {
        if (context == null) {
            return null;
        }
        // Columns are read by position (2 name, 3 uid, 5 password, 7 lock id), so they depend on
        // the column order queryAll returns.
        List<DeviceItemInfo> list = new ArrayList<>();
        DeviceDatabase db = new DeviceDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.queryAll();
            while (cursor.moveToNext()) {
                DeviceItemInfo info = new DeviceItemInfo();
                info.mDevName = cursor.getString(2);
                info.mUid = cursor.getString(3);
                info.mPassword = cursor.getString(5);
                info.mLockId = cursor.getString(7);
                list.add(info);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    public boolean addDeviceToDevList(String uid, String name, String password, String lockId) {
        ContentValues values = new ContentValues();
        // devType 0, userName admin and notification 0 are fixed for every device added here;
        // admin matches the USERNAME startLiveView sends.
        values.put("devType", 0);
        values.put("devName", name);
        values.put("uid", uid);
        values.put("userName", "admin");
        values.put("password", password);
        values.put("notification", 0);
        values.put("lockId", lockId);
        DeviceDatabase db = new DeviceDatabase(context);
        try {
            // True unless insert returns -1; refresh runs in finally, so the service reloads even
            // when the insert failed or threw.
            return db.insert(values) != -1;
        } finally {
            db.close();
            refresh();
        }
    }

    /**
     * Unsubscribes the device's push messages, then deletes its row. Returns false when there was
     * no such device.
     */
    public boolean deleteDevice(String uid) {
        DeviceDatabase db = new DeviceDatabase(context);
        try {
            Cursor cursor = db.queryByUid(uid);
            // The password doubles as the existence check: a missing row and a row whose password
            // is null both return false.
            String password = cursor.moveToFirst() ? cursor.getString(5) : null;
            cursor.close();
            if (password == null) {
                return false;
            }
            // A failed unsubscribe is only logged, so the row is still deleted and true returned.
            try {
                C2CManager.getInstance2().sendNotification(GlobalConfig.serverArea, "Rallaria", uid, 0, password, context.getPackageName());
            } catch (Exception e) {
                Log.e("LinkBell", "Unsubcribe message fail:" + e.getMessage());
            }
            db.deleteByUid(context, uid);
            return true;
        } finally {
            db.close();
            refresh();
        }
    }

    public boolean changeDevNameInDevList(String uid, String name) {
        ContentValues values = new ContentValues();
        values.put("devName", name);
        DeviceDatabase db = new DeviceDatabase(context);
        try {
            // True only when a row with this uid changed; an unknown uid gives false.
            return db.update(values, uid) > 0;
        } finally {
            db.close();
            refresh();
        }
    }

    /**
     * The service reloads the list (alerts are matched against it) and subscribes new devices.
     */
    private void refresh() {
        if (binder != null) {
            binder.refresh();
        }
    }

    /**
     * Starts the add-device steps; the last step opens completeCls.
     */
    public void startAddDevice(Context ctx, Class<?> completeCls) {
        // Kept in the singleton, so this class applies to every later add-device flow until the
        // next call.
        devAddCompleteActivityCls = completeCls;
        start(ctx, new Intent(ctx, AddDeviceStep1Activity.class));
    }

    public Class<?> getDevAddCompleteActivityCls() {
        return devAddCompleteActivityCls;
    }

    public void startLiveView(Context ctx, String devName, String uid, String password) {
        Intent intent = new Intent(ctx, RingActivity.class);
        // FROM is DEVICE_LIST for this path and USERNAME is always admin, as for rows added by
        // addDeviceToDevList.
        intent.putExtra("FROM", "DEVICE_LIST");
        intent.putExtra("DEV_NAME", devName);
        intent.putExtra("UID", uid);
        intent.putExtra("USERNAME", "admin");
        intent.putExtra("PASSWORD", password);
        start(ctx, intent);
    }

    public void startDevSetting(Context ctx, String uid) {
        start(ctx, new Intent(ctx, DoorBellSettingActivity.class).putExtra("UID", uid));
    }

    public void startAlbum(Context ctx) {
        start(ctx, new Intent(ctx, AlbumActivity.class));
    }

    private static void start(Context ctx, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity, such as the application context.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
