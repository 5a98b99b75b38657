/*
 * Shows a short toast from a string resource.
 */
package com.dortevex.life.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void showToast(int resId, Context context) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
