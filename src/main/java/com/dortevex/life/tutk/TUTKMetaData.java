/*
 * Holds the content provider authority, the content URI of its tutk table, and the column keys for
 * stored cameras, with BaseColumns supplying the standard _id and _count names.
 */
package com.dortevex.life.tutk;

import android.net.Uri;
import android.provider.BaseColumns;

public class TUTKMetaData implements BaseColumns {
	
	public static final String AUTHORITY = "com.dortevex.jdsmart.tutk.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://"+ AUTHORITY);
	
	public static final String TABLE_NAME = "tutk";
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	
	public static final String CAMERA_ID = "cId";
	public static final String CAMERA_NAME = "cName";
	public static final String CAMERA_NO = "cNo";
	public static final String JID = "jid";
	public static final String DEVICE_ID = "dId";
	public static final String SHARED = "shared";
	public static final String ENCRYPT = "encrypt";
	public static final String STATUS = "status";
	public static final String SERIAL_NO = "sn";

	public static final String PIC_URL = "pic";
	
}
