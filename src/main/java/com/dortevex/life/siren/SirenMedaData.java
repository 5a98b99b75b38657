/*
 * Contract constants for the siren provider: authority, table URI and column names, with _ID from
 * BaseColumns. Row URIs are built by appending an id to CONTENT_URI, as SirenActivity does.
 */
package com.dortevex.life.siren;

import android.net.Uri;
import android.provider.BaseColumns;

public class SirenMedaData implements BaseColumns {

	public static final String AUTHORITY = "com.dortevex.jdsmart.siren.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	
	public static final String TABLE_NAME = "Siren";
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	
	public static final String JID = "jid";
	public static final String ALARM = "alarm";
	public static final String TIMESTAMP = "timestamp";
}
