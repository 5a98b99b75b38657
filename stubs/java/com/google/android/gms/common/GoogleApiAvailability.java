// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which
// cannot be had here. The InstanceID stand-in is always there, so services report as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Codes 1 to 3 (missing, update required, disabled) can be fixed by the user.
	 */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode >= 1 && errorCode <= 3;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services unavailable (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
