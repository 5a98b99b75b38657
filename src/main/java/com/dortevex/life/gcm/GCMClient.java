package com.dortevex.life.gcm;

import android.content.Context;

/**
 * Push through Google Cloud Messaging. This build registers no GCM sender, so alarms reach the app
 * only over XMPP and the providers post local notifications themselves.
 */
public class GCMClient {

	private static GCMClient mInstance;

	public static synchronized GCMClient getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GCMClient();
		}
		return mInstance;
	}

	public boolean isSupportGCM() {
		return false;
	}
}
