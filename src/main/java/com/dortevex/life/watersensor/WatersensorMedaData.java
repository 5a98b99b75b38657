/*
 * Constants for addressing a content provider's watersensor table and naming its columns;
 * implementing BaseColumns adds the inherited _ID and _COUNT column names.
 */
package com.dortevex.life.watersensor;

import android.net.Uri;
import android.provider.BaseColumns;

public class WatersensorMedaData implements BaseColumns {
	
	public static final String AUTHORITY = "com.dortevex.jdsmart.watersensor.provider";
	
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	
	public static final String TABLE_NAME = "watersensor";
	
	public static final Uri CONTENT_URI =  Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	
	public static final String JID = "jid";
	
	public static final String ALARM = "alarm";
	
	public static final String TIMESTAMP = "timestamp";
	

}
