/*
 * Fetches a GCM registration token for GlobalConfig.productId, stores it in the GCM_INFO
 * preferences under a key for the current domain, and broadcasts action.subcribe_message so
 * listeners can act on it.
 */
package com.rallaria.linkbell.sdk.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.rallaria.linkbell.sdk.GlobalConfig;

/**
 * 获得用来交互的token
 */
public class GcmTokenObtainService extends IntentService {

    private static final String TAG = GcmTokenObtainService.class.getSimpleName();

    public GcmTokenObtainService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService runs this on a worker thread, which the blocking getToken call requires.
        try {
            InstanceID instanceID = InstanceID.getInstance(this); // 获得GCM实例对象
            // 通过sender id和GCM作用域获得token
            String token = instanceID.getToken(GlobalConfig.productId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            SharedPreferences sharedPreferences = getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
            // The key includes currentDomain, so each domain keeps its own token entry and
            // switching domains does not overwrite another's.
            String keyString = "GCM_TOKEN_" + GlobalConfig.currentDomain;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(keyString, token);
            editor.commit();

            Intent publicIntent = new Intent();
            publicIntent.setAction("action.subcribe_message");
            sendBroadcast(publicIntent);
        } catch (Exception e) {
            Log.e(TAG, "get GCM token fail");
            e.printStackTrace();
        }

    }

}
