/*
 * Names the provider authority, table URI and column names shared by the activity, widget and
 * provider for the per-device light-switch table.
 */
package com.dortevex.life.lightswitch;

import android.net.Uri;
import android.provider.BaseColumns;

public class LightSwitchMedaData implements BaseColumns {
	public static final String AUTHORITY = "com.dortevex.jdsmart.lightswitch.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Using TABLE_NAME before its declaration works because it is a compile-time constant and is
	 * inlined, so CONTENT_URI never sees null.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, LightSwitchMedaData.TABLE_NAME);
	public static final String TABLE_NAME = "lightswitch";

	public static final String JID = "jid";
	public static final String ON = "_on";
	public static final String SWITCH_1 = "switch_1";
	public static final String SWITCH_2 = "switch_2";
	public static final String SWITCH_3 = "switch_3";
	public static final String TIMESTAMP = "timestamp";
}
