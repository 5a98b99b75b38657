package com.dortevex.life.doorsensor;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the door sensor table; _ID comes from BaseColumns. FIRE and ALARM hold booleans
 * stored as 0/1 integers.
 */
public class DoorsensorMetaData implements BaseColumns {

    public static final String AUTHORITY = "com.dortevex.jdsmart.doorsensor.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String TABLE_NAME = "doorsensor";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String JID = "jid";
    public static final String FIRE = "fire";
    public static final String ALARM = "alarm";
    public static final String TIMESTAMP = "timestamp";
}
