/*
 * Shows the given text as a short toast on the given context.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil2 {

	public static void show2(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
}
