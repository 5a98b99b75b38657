/*
 * Holds the provider authority, table name, column names and content URIs for a videogo table;
 * BaseColumns also supplies the _ID and _COUNT names.
 */
package com.dortevex.life.videogo;

import android.net.Uri;
import android.provider.BaseColumns;

public class VideogoMetaData implements BaseColumns{
    public static final String AUTHORITY = "com.dortevex.jdsmart.videogo.provider";
    /**
     * Static fields initialize in source order, so this must stay above CONTENT_URI, which reads
     * it.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "videogo";

    public static final String DEVICE_ID = "dId";
    public static final String CAMERA_NO = "cNo";
    public static final String CAMERA_ID = "cId";
    public static final String CAMERA_NAME = "cName";
    public static final String SERIAL_NO = "sn";
    public static final String DEFENCE = "defence";
    public static final String STATUS = "status";
    public static final String PIC_URL = "pic";
    public static final String ENCRYPT = "encrypt";
    public static final String SHARED = "shared";
    public static final String JID = "jid";
    
    /**
     * Appends the table name as one path segment to the authority URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
}
