/*
 * Names the timer table's content URI and columns, which the timer activities use to query, read
 * and delete rows by id or by device jid.
 */
package com.dortevex.life.timer;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 设备定时数据
 *
 */
public class TimerMetaData implements BaseColumns {
    public static final String AUTHORITY = "com.dortevex.jdsmart.timer.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "timer";
    /**
     * Resolves to the authority URI plus /timer; single rows are addressed by appending the id.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    public static final String TIMESTAMP = "timestamp";
    public static final String JID = "jid";
    public static final String TYPE = "type";
    public static final String TIME = "time";
    public static final String ENABLE = "enable";
    public static final String ACTION = "action";
    public static final String REPEAT = "repeat";
}
