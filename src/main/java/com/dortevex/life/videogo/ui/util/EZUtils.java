package com.dortevex.life.videogo.ui.util;

import android.content.Context;
import android.widget.ImageView;

import com.dortevex.life.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class EZUtils {
	/**
	 * Shows an alarm picture. The account's pictures come unencrypted, so the device serial (whose
	 * verify code would decrypt them) is not needed; listener may be null.
	 */
	public static void loadImage(Context context, ImageView view, String picUrl, String deviceSerial,
			ImageLoadingListener listener) {
		ImageLoaderUtil util = ImageLoaderUtil.getInstance();
		util.initImageLoader(context);
		ImageLoaderUtil.imageLoader.displayImage(picUrl, view, util.options, listener);
	}
}
