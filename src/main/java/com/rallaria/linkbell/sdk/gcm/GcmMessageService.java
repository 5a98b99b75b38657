/*
 * Receives GCM push messages for a device, looks up that device's name and credentials in the
 * local DeviceDatabase by the "camid" field, and reacts to the "type" in the JSON "msg_i" field.
 * Type 4 opens RingActivity while the app is in the background. Type 8 posts a low-battery
 * notification, and type 16 posts a high-priority notification that opens RingActivity. The
 * database helper is opened in onCreate and closed in onDestroy, and onMessageReceived uses it
 * between the two.
 */
package com.rallaria.linkbell.sdk.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供消息服务
 */
public class GcmMessageService extends GcmListenerService {

    private static final String TAG = GcmMessageService.class.getSimpleName();
    private DeviceDatabase dbHelper; // 数据库帮助类

    /**
     * 展示低电量通知
     */
    void showBatteryLowNotification(String uid, String username, String password){
        Log.d("LinkBell", "showBatteryLowNotification");
        // BrandConfig.displayName is the format argument for both the ticker and the title
        // strings.
        Notification notification = new Notification.Builder(GcmMessageService.this)
                .setSmallIcon(R.drawable.ic_battery_low)
                .setTicker(String.format(getString(R.string.battery_low_alert_ticker), BrandConfig.displayName))
                .setContentTitle(String.format(getString(R.string.battery_low_alert_title), BrandConfig.displayName))
                .setContentText(getString(R.string.battery_low_alert_message))
                .getNotification();
        // Assigned rather than ORed, so the default sound is the only default applied.
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 2 makes a newer low-battery alert replace the previous one instead of stacking;
        // the steal alert uses id 3, so the two kinds never replace each other.
        nm.notify(2, notification);
    }

    /**
     * 展示drobell被偷消息通知
     */
    void showDoorBellStealNotification(String uid, String username, String password){
        Log.d("LinkBell", "showDoorBellStealNotification");
        Intent intent = new Intent(this, RingActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("LINE_ID", -1);
        // Extras follow the press path in onMessageReceived, but FROM is DEVICE_LIST and the name
        // and lock id are empty.
        intent.putExtra("FROM", "DEVICE_LIST");
        intent.putExtra("DEV_NAME", "");
        intent.putExtra("UID", uid);
        intent.putExtra("USERNAME", username);
        intent.putExtra("PASSWORD", password);
        intent.putExtra("LOCK_ID", "");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the device from the latest steal alert.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(GcmMessageService.this)
                .setSmallIcon(R.drawable.ic_online)
                .setTicker(String.format(getString(R.string.doorbell_stealed_alert_ticker), BrandConfig.displayName))
                .setContentTitle(String.format(getString(R.string.doorbell_stealed_alert_title), BrandConfig.displayName))
                .setContentText(getString(R.string.doorbell_stealed_alert_message))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.doorbell_steal_alert))
                .getNotification();
        // ORs in vibration and keeps the custom sound set on the builder.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // 用户点击后通知自动清除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(3, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /* 在整个service生命周期中都只需要建立一次数据库连接 */
        dbHelper = new DeviceDatabase(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference to the closed helper is dropped after closing.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "GCM received! from=" + from + " data=" + data);
        // A missing camid leaves uid null and skips the lookup, so name and credentials stay null
        // below.
        String uid = data.getString("camid");
        data.getString("msg");
        String msgi = data.getString("msg_i");
        String username = null;
        String password = null;
        String deviceName = null;
        int msgType;
        if (uid != null) {
            Cursor cursor = null;
            try {
                // Columns 2, 4 and 5 of the row are read as name, username and password; any
                // exception here closes the cursor and drops the whole message.
                cursor = dbHelper.queryByUid(uid);
                cursor.moveToFirst();
                deviceName = cursor.getString(2);
                username = cursor.getString(4);
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Without msg_i the type is unknown, so nothing is shown.
        if (msgi == null) {
            Log.e("LinkBell", "Json parse apdx fail: msg_i missing");
            return;
        }
        try {
            // type, time and battery must all be present; for example {"type":8} has no time, so
            // getString throws JSONException and the message is dropped before the switch.
            JSONObject jsonObj = new JSONObject(msgi);
            msgType = jsonObj.getInt("type");
            // 仅校验字段存在，缺失时按解析失败处理
            jsonObj.getString("time");
            jsonObj.getInt("battery");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("LinkBell", "Json parse apdx fail:" + e.getMessage());
            return;
        }
        // Types other than 4, 8 and 16 match no case and are ignored.
        switch(msgType){
            /* drobell被按动 */
            case 4:
                // While the app is in the foreground, a press does nothing here.
                if (!GlobalConfig.isAppForeground) {
                    if (GlobalConfig.isTestMode) {
                        Intent intent = new Intent();
                        intent.setAction("action.doorbell_pressed");
                        sendBroadcast(intent);
                    } else {
                        // END_RING is cleared and committed synchronously, so the value is stored
                        // before RingActivity launches.
                        SharedPreferences sharedPreferences = getSharedPreferences("LINKBELL", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("END_RING", false);
                        editor.commit();

                        Intent intent = new Intent(getBaseContext(), RingActivity.class);
                        intent.putExtra("LINE_ID", -1);
                        intent.putExtra("FROM", "VIDEO_CALL");
                        intent.putExtra("DEV_NAME", deviceName);
                        intent.putExtra("UID", uid);
                        intent.putExtra("USERNAME", username);
                        intent.putExtra("PASSWORD", password);
                        // NEW_TASK is required to start an activity from a service context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            case 8:
                showBatteryLowNotification(uid, username, password);
                break;
            case 16:
                showDoorBellStealNotification(uid, username, password);
                break;
        }

    }
}
