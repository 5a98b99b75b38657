/*
 * Caches bitmaps in two tiers keyed by the MD5 hex digest of a URI. Lookups try memory first, then
 * disk, and copy disk hits into memory. Stores always write to disk. If the memory tier throws
 * while being built it stays null, so every memory access checks for null.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.security.MessageDigest;

public class BitmapCache {

	private ImageMemoryCache memoryCache;
	private ImageDiskCache diskCache;

	public BitmapCache(Context context) {
        try{
        	memoryCache = new ImageMemoryCache(context);
        } catch (Exception e) {
        	Log.e("BitmapCache", "Init ImageMemoryCache fail:"+e.getMessage());
			memoryCache = null;
		}
		diskCache = new ImageDiskCache(context);
	}

	/**
	 * Returns 32 lowercase hex digits, or null if no MD5 digest is available, in which case get
	 * and put give up. Each char is narrowed to its low 8 bits before hashing.
	 */
	private String md5(String key) {
		MessageDigest digest;
		try {
		     digest = MessageDigest.getInstance("MD5");
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		char[] chars = key.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; ++i) {
			bytes[i] = (byte) chars[i];
		}
		bytes = digest.digest(bytes);
		StringBuffer md5 = new StringBuffer();
		for(int i=0;i<bytes.length;i++) {
			// Masking gives 0..255, and values below 16 get a leading zero so each byte yields two
			// digits; for example 0x0a becomes "0a".
			int bt = bytes[i] & 0xff;
			if (bt < 16){
				md5.append("0");
			}
			md5.append(Integer.toHexString(bt));
		}
		return md5.toString();
	}

	/**
	 * Returns null when hashing fails or neither tier holds the image.
	 */
	public Bitmap get(String uri) {
		String filename = md5(uri);
		if (null == filename) {
			return null;
		}

		Bitmap bitmap = null;
		if (null != memoryCache) {
			bitmap = memoryCache.getBitmap(filename);
		}
		if (null == bitmap) {
			bitmap = diskCache.getBitmap(filename);
			if (null != bitmap && null != memoryCache) {
				memoryCache.addBitmap(filename, bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * Without forceMemCache the bitmap goes only to disk, and it reaches memory later when get
	 * reads it back.
	 */
	public void put(Bitmap bitmap, String uri, boolean forceMemCache) {
		String filename = md5(uri);
		if (null == filename) {
			return;
		}
		diskCache.saveBitmap(bitmap, filename);
		if (forceMemCache && null != memoryCache) {
			memoryCache.addBitmap(filename, bitmap);
		}
	}
}
