/*
 * Keeps bitmaps in an LRU map keyed by string, evicting the least recently used once their byte
 * total passes the budget.
 */
package com.rallaria.linkbell.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps in memory, at most an eighth of the app's memory class.
 */
class ImageMemoryCache {

	private LruCache<String, Bitmap> cache;

	ImageMemoryCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes, so a class of 256 gives a 32 MiB budget; sizeOf counts
		// each entry in bytes to match.
		cache = new LruCache<String, Bitmap>(memClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	Bitmap getBitmap(String key) {
		return cache.get(key);
	}

	void addBitmap(String key, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
