/*
 * Column names and content URIs for the water tap table, which WatertapServiceProvider creates,
 * fills and updates, and which WatertapWidgetView queries by JID.
 */
package com.dortevex.life.watertap;

import android.net.Uri;
import android.provider.BaseColumns;

public class WatertapMedaData implements BaseColumns {
	public static final String TABLE_NAME = WatertapService.NAME;
	
	public static final String ON = "_on";
	public static final String JID = "jid";
	public static final String TIMESTAMP = "timestamp";
	
	public static final String AUTHORITY = "com.dortevex.jdsmart.watertap.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
}
