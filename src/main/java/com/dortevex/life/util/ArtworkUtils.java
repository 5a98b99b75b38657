/*
 * Finds a song's album art through the media store, trying the album's art, then the song's own
 * art, then an optional stock icon. Each attempt goes through decode, which turns any failure into
 * null so the next fallback runs.
 */
package com.dortevex.life.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/** Album art of a song from the media store. */
public class ArtworkUtils {
	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	/** The album's art, else the song's embedded art, else null (or a stock icon if allowDefault). */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
		Bitmap bitmap = null;
		// A negative id skips that source; album id 5 asks for the album art uri ending in /5.
		if (albumId >= 0) {
			bitmap = decode(context, ContentUris.withAppendedId(ALBUM_ART, albumId));
		}
		if (bitmap == null && songId >= 0) {
			bitmap = decode(context, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"));
		}
		if (bitmap == null && allowDefault) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play);
		}
		return bitmap;
	}

	/**
	 * Opens the uri for reading and decodes it; a missing entry, a thrown exception or undecodable
	 * data all give null rather than an error.
	 */
	private static Bitmap decode(Context context, Uri uri) {
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd == null) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
			pfd.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
