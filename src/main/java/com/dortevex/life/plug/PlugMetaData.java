package com.dortevex.life.plug;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 定义插座
 */
public class PlugMetaData implements BaseColumns {

    public static final String AUTHORITY = "com.dortevex.jdsmart.plug.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String TABLE_NAME = "plug";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String ON = "_on";
    public static final String TIMESTAMP = "timestamp";
    public static final String JID = "jid";
    public static final String P = "P";
    public static final String V = "V";
    public static final String I = "I";
}
