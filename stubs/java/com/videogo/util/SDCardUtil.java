// Stand-in for the EZVIZ SDK's SDCardUtil: external storage state and free bytes.
package com.videogo.util;

import android.os.Environment;

public class SDCardUtil {
	public static boolean isSDCardUseable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getSDCardRemainSize() {
		return isSDCardUseable() ? Environment.getExternalStorageDirectory().getUsableSpace() : 0;
	}
}
