// Stand-in for the EZVIZ SDK's Utils: time formatting, dp conversion and toasts with an error code.
package com.videogo.util;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats calendars in their own time zone, rounds dp to pixels and appends any nonzero error code
 * to messages.
 */
public class Utils {
	public static String OSD2Time(Calendar osd) {
		return calendar2String(osd);
	}

	public static String calendar2String(Calendar calendar) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(calendar.getTimeZone());
		return f.format(calendar.getTime());
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getErrorTip(Context context, int resId, int errorCode) {
		return context.getString(resId) + (errorCode != 0 ? " (" + errorCode + ")" : "");
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, int errorCode) {
		Toast.makeText(context, getErrorTip(context, resId, errorCode), Toast.LENGTH_SHORT).show();
	}
}
