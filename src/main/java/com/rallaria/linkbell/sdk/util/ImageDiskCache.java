/*
 * Stores and loads bitmaps as JPEG files named by their key in the directory from
 * FileUtils.getCachePath. A missing file reads as null, and a save creates the directory first.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmaps as JPEG files in the app's cache directory, one file per key.
 */
class ImageDiskCache {

	private File dir;

	ImageDiskCache(Context context) {
		dir = new File(FileUtils.getCachePath(context));
	}

	Bitmap getBitmap(String key) {
		File file = new File(dir, key);
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	void saveBitmap(Bitmap bitmap, String key) {
		// Nothing is written for a null bitmap, or when the directory is absent and cannot be
		// created.
		if (bitmap == null || !(dir.isDirectory() || dir.mkdirs())) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.e("ImageDiskCache", "Save bitmap fail:" + e.getMessage());
		}
	}
}
