package com.dortevex.life.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/** Shrinks a photo file to fit width x height and re-encodes it as JPEG at quality. */
public class PhotoSmallUtil {

	/** The shrunk photo, or null when the file cannot be decoded. */
	public static Bitmap compressBySize(String path, int width, int height, int quality) {
		byte[] bytes = compressSize(path, width, height, quality);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The JPEG bytes of the shrunk photo, or null when the file cannot be decoded. */
	public static byte[] compressSize(String path, int width, int height, int quality) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width || opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
