// Stand-in for Google Play services' GCM receiver service (com.google.android.gms.gcm), which cannot
// be had here. No push channel exists, so onMessageReceived is never called by this stand-in.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
