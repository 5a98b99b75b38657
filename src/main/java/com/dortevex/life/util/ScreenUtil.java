package com.dortevex.life.util;

import android.content.Context;

public class ScreenUtil {
	/** Width of a home grid cell in px, set by the home screen. */
	public static int itemWidth;

	public static int dipToPx(Context context, int dip) {
		return Util.dip2px(context, dip);
	}
}
