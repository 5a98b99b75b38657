package com.rallaria.linkbell.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallaria.linkbell.sdk.LinkBellSdk;

/**
 * Target of the link status notification: brings the app's home screen up.
 */
public class LinkBellReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent home = new Intent(context, LinkBellSdk.getInstance().getHomeActivityCls());
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(home);
    }
}
