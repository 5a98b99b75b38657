/*
 * Names the garage door provider's authority, table and columns; CONTENT_URI is the table URI, and
 * a row URI appends the row's _id to it.
 */
package com.dortevex.life.garagedoor;

import android.net.Uri;
import android.provider.BaseColumns;

public class GarageDoorMedaData implements BaseColumns {

    public static final String AUTHORITY = "com.dortevex.jdsmart.garagedoor.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://"+AUTHORITY);
    public static final String TABLE_NAME = "garagedoor";

    public static final String JID = "jid";
    /**
     * Holds the door state as an INTEGER, with 1 meaning open.
     */
    public static final String ON = "_on";
    public static final String TIMESTAMP = "timestamp";


    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_NAME);
}
