/*
 * Constants naming the motion provider's authority, its Motion table URI and the jid, fire and
 * timestamp columns, plus _id from BaseColumns, shared by the provider, activity and widget.
 */
package com.dortevex.life.pir;

import android.net.Uri;
import android.provider.BaseColumns;

public class MotionMedaData implements BaseColumns {
	
	public static final String AUTHORITY = "com.dortevex.jdsmart.motion.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	public static final String TABLE_NAME = "Motion";
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_NAME);
	
	public static final String JID = "jid";
	
	public static final String FIRE = "fire";
	
	public static final String TIMESTAMP = "timestamp";
}
