// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which cannot be had
// here. A token is a random id made once per app install, sender and scope, and kept in the app's
// preferences; no push is ever sent to it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String senderId, String scope, Bundle extras) throws IOException {
		if (senderId == null || scope == null) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String key = senderId + "/" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
