/*
 * When GCM signals a token refresh, starts GcmTokenObtainService so a new token is fetched, stored
 * and announced.
 */
package com.rallaria.linkbell.sdk.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * GCM token刷新时重新获取token
 */
public class GcmTokenRefreshService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmTokenObtainService.class);
        startService(intent);
    }
}
