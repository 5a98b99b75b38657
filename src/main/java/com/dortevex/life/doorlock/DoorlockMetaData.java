/*
 * Defines the content URI of a door lock content provider table and the names of that table's
 * columns. Callers pair CONTENT_URI with these names when they query or write rows. Implementing
 * BaseColumns adds the standard _ID and _COUNT names to the same set.
 */
package com.dortevex.life.doorlock;

import android.net.Uri;
import android.provider.BaseColumns;

public class DoorlockMetaData implements BaseColumns {

    public static final String AUTHORITY = "com.dortevex.jdsmart.lock.provider";
    /**
     * Built from AUTHORITY, so changing the authority string also changes both URIs below.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "doorlock";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String TAMPER="tamper";
    /**
     * The stored column name is "sn", not the constant's name, so raw queries must use "sn".
     */
    public static final String DOORLOCK_CAMERA_SN="sn";
    public static final String DOORLOCK_CAMERA_JID="doorlock_camera_jid";
    public static final String MUTE = "mute";
    /** 门状态*/
    public static final String DOOR_ON = "doorOn";
    public static final String JID = "jid";
    public static final String LOCKID = "lockid";
    public static final String UNLOCKAPPUSER = "unlockappuser";

    public static final String TIMESTAMP = "timestamp";
    /** 锁类型 */
    public static final String LOCK_TYPE = "lockType";
    /** 开锁方式*/
    public static final String UN_LOCK_TYPE="unlockType";
    /**  门锁状态，是否关闭 */
    public static final String LOCK = "lock";
    /**  反锁 */
    public static final String TONGUE = "tongue";
    /**  大门报警 */
    public static final String DISC = "disc";
    /** 劫持报警 */
    public static final String REMOTE = "remote";
    public static final String VOLUME = "volume";
    /** 警报状态  */
    public static final String POLICE = "police";
    public static final String BELL = "bell";
    /** 模式 */
    public static final String MODE = "mode";
    /**
     * Column name alongside MODE; the shown code gives no separate meaning for it.
     */
    public static final String UNMODE="unmode";
    /** 电量 */
    public static final String BATTERY = "battery";
    /** 繁忙 */
    public static final String BUSY = "busy";
    /** 用户一 */
    public static final String USER1 = "user1";
    /** 用户二 */
    public static final String USER2 = "user2";

}
