/*
 * Defines the content URI and the column names of the Curtain table, which the provider in this
 * package fills from device reports and from which callers read each device's state. Status,
 * setting progress and live progress each appear once for the curtain, halyard and screen parts.
 * The speed columns hold averaged progress changes per report.
 */
package com.dortevex.life.curtain;

import android.net.Uri;
import android.provider.BaseColumns;

public class CurtainMetaData implements BaseColumns {
    public static final String AUTHORITY = "com.dortevex.jdsmart.curtain.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "Curtain";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    //JID
    public static final String JID = "jid";
    //电机类型type
    public static final String TYPE = "type";
    //窗帘状态
    public static final String CURTAIN_STATUS = "cSta";
    //窗帘实时进度0--100%
    public static final String CURTAIN_PROGRESS = "cPro";
    //窗帘设置进度
    public static final String CURTAIN_SETTING_PROGRESS = "cdPro";
    //卷帘状态
    public static final String HALYARD_STATUS = "hSta";
    //卷帘设置进度
    public static final String HALYARD_SETTING_PROGRESS = "hdPro";
    //卷帘实时进度0--100%
    public static final String HALYARD_PROGRESS = "hPro";
    //纱帘状态
    public static final String SCREEN_STATUS = "sSta";
    //纱帘设置进度
    public static final String SCREEN_SETTING_PROGRESS = "sdPro";
    //纱帘实时进度0--100%
    public static final String SCREEN_PROGRESS = "sPro";
    //错误编码
    public static final String ERROR = "error";
    public static final String TIMESTAMP = "timestamp";

    /**
     * Averaged per-report progress changes that the provider writes back; the schema gives each a
     * default of 10.0.
     */
    public static final String SCREEN_SPEED = "sSpeed";
    public static final String CURTAIN_SPEED = "cSpeed";
    public static final String HALYARD_SPEED = "hSpeed";
    public static final String ALL_SCREEN_SPEED = "screenspeed";
    public static final String ALL_SPEED = "speed";
    public static final String ON = "_on";
}
