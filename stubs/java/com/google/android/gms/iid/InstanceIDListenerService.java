// Stand-in for Google Play services' InstanceID listener service (com.google.android.gms.iid), which
// cannot be had here. Tokens never change, so onTokenRefresh is never called by this stand-in.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
