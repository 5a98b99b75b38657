/*
 * Contract for the accessory table in a content provider: the authority, the table URI, and the
 * column names this package reads and writes. Single-row URIs are formed by appending a row id to
 * `CONTENT_URI`, and `BaseColumns` adds the `_id` column.
 */
package com.dortevex.life.gateway;

import android.net.Uri;
import android.provider.BaseColumns;

public class AccessoryMetaData implements BaseColumns {
    public static final String AUTHORITY = "com.dortevex.jdsmart.gateway.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "Accessory";
    /**
     * Both activities append an id to this URI to address one accessory row.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String AID = "aid";
    public static final String NAME = "name";
    public static final String JID = "jid";
    public static final String TYPE = "type";
    public static final String OPEN = "open";
    public static final String LOW = "low";
    public static final String TIMESTAMP = "timestamp";
    public static final String FIRE = "fire";
    public static final String DETAIL = "detail";

}
