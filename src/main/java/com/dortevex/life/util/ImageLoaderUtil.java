/*
 * Holds one shared Universal Image Loader with caching display options and initializes it on first
 * use, so callers can display a url without setting it up.
 */
package com.dortevex.life.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtil {
	/**
	 * Static and shared by every caller, including those that pass options directly.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	private static ImageLoaderUtil sInstance;

	/** Cached in memory and on disk, so callers can drop one url from the caches to reload it. */
	public DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Lazy singleton; synchronized so two threads cannot create two instances.
	 */
	public static synchronized ImageLoaderUtil getInstance() {
		if (sInstance == null) {
			sInstance = new ImageLoaderUtil();
		}
		return sInstance;
	}

	/**
	 * Only the first call configures the loader; later calls do nothing.
	 */
	public void initImageLoader(Context context) {
		if (!imageLoader.isInited()) {
			// Uses the application context, makes options the defaults and caps the disk cache at
			// 50 * 1024 * 1024 = 52,428,800 bytes.
			imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(options).diskCacheSize(50 * 1024 * 1024).build());
		}
	}

	public void disPlayCustomIcon(Context context, String url, ImageView view) {
		initImageLoader(context);
		// Initializing first lets this work even if nothing set up the loader earlier.
		imageLoader.displayImage(url, view, options);
	}
}
