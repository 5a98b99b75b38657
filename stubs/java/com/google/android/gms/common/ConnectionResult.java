// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which cannot be
// had here: only the success code is used.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
