// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which cannot be
// had here: only the token scope constant is used.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
