package com.dortevex.life.gasdetector;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table, authority and column names shared by provider, activity and widget. ALARM holds 1 or 0,
 * and readers test for 1.
 */
public class GasMedaData implements BaseColumns {
    public static final String TABLE_NAME = "gasdetector";
    public static final String AUTHORITY = "com.dortevex.jdsmart.gas.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String JID = "jid";
    public static final String ALARM = "alarm";
    public static final String TIMESTAMP = "timestamp";
}
