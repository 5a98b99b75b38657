/*
 * Names the content provider URI and column names of the light table, which the light screens
 * query and insert into by device JID.
 */
package com.dortevex.life.light;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 彩光灯数据库信息
 */
public class LightMetaData implements BaseColumns {
	public static final String AUTHORITY = "com.dortevex.jdsmart.light.provider";
	public static final String TABLE_NAME = "light";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	
	public static final String JID = "jid";
	public static final String OWNER = "owner";
	public static final String TIMESTAMP = "timestamp";
	/**
	 * Holds 1 when the light is on; saturation and brightness are stored as integer percents.
	 */
	public static final String ON = "lightOn";
	public static final String MODE = "mode";
	public static final String HUE = "hue";
	public static final String SATURATION = "saturation";
	public static final String BRIGHTNESS = "brightness";
	public static final String EFFECT = "effect";
	
}
