/*
 * Column names and content URIs for the smoke sensor table; _ID comes from BaseColumns.
 * CONTENT_URI is the authority URI followed by "smokesensor", and a single row's URI appends its
 * _ID to it.
 */
package com.dortevex.life.smokesensor;

import android.net.Uri;
import android.provider.BaseColumns;

public class SmokesensorMedaData implements BaseColumns {

    public static final String TABLE_NAME = "smokesensor";
    public static final String AUTHORITY = "com.dortevex.jdsmart.smokesence.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    /**
     * Device jid; rows are looked up by this column with a "jid=?" selection.
     */
    public static final String JID = "jid";

    /**
     * Read as 1 for alarming and any other value for not alarming.
     */
    public static final String ALARM = "alarm";
    public static final String TIMESTAMP = "timestamp";

}
