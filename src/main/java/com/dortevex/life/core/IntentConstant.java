/*
 * Gathers string constants used as Intent action names and extra keys. Each is a compile-time
 * constant, so Java copies its text into every class that reads it, and a changed value only
 * reaches classes that are recompiled. Keys match by exact text, so a lookup under any other
 * string finds no extra.
 */
package com.dortevex.life.core;

/**
 * 该类定义在app使用到的所有Intent Action，以及Intent extra.
 *
 */
public class IntentConstant {

    //外部接口
    public static final String EXTRA_ACTION_ADD = "com.dortevex.EXTRA_ACTION_ADD";
    /**
     * This key is separate from EXTRA_ACTION_ADD, so one intent can carry either, both or neither;
     * the two strings differ only in their last word.
     */
    public static final String EXTRA_ACTION_EDIT = "com.dortevex.EXTRA_ACTION_EDIT";

    /**
     * Action values use the com.dortevex.jdsmart prefix, unlike the extras. Senders and receivers
     * must use the exact same text, so changing a value affects both ends.
     */
    public static final String ACTION_CONDITION_CONFLICT = "com.dortevex.jdsmart.ACTION_CONDITION_CONFLICT";
    /**
     * Connection failure has its own action, separate from ACTION_CONDITION_CONFLICT, so an
     * IntentFilter must add each action it wants to receive.
     */
    public static final String ACTION_CONDITION_CONNECTFAIL = "com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL";

    /**
     * Success and reconnection are two separate actions; a filter that lists only one of them will
     * not receive the other.
     */
    public static final String ACTION_NETWORK_CONNECTION_SUCCESSFUL = "com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL";

    public static final String ACTION_NETWORK_RECONNECTION = "com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION";

    public static final String ACTION_REMOVE_LUNCHERNO = "com.dortevex.jdsmart.ACTION_REMOVE_LUNCHERNO";

    public static final String EXTRA_ACTION_SOURCE = "com.dortevex.EXTRA_ACTION_SOURCE";
    public static final String EXTRA_ACTION_REGISTER = "com.dortevex.EXTRA_ACTION_REGISTER";

    public static final String EXTRA_VERIFY_CODE = "com.dortevex.EXTRA_VERIFY_CODE";
    /**
     * This key is separate from EXTRA_XMPP_ID below, so a value put under one cannot be read
     * through the other.
     */
    public static final String EXTRA_JID = "com.dortevex.EXTRA_JID";
    public static final String EXTRA_SID = "com.dortevex.EXTRA_SID";
    /**
     * EXTRA_SSID, EXTRA_BSSID and EXTRA_PASSWORD are distinct from the EXTRA_ACCESSPOINT_ keys
     * further down, so sender and receiver must agree on which set they use.
     */
    public static final String EXTRA_SSID = "com.dortevex.EXTRA_SSID";
    public static final String EXTRA_BSSID = "com.dortevex.EXTRA_BSSID";
    public static final String EXTRA_PASSWORD = "com.dortevex.EXTRA_PASSWORD";

    //手机联系人姓名
    public static final String EXTRA_NAME = "com.dortevex.EXTRA_NAME";
    //手机联系人号码
    public static final String EXTRA_NUMBER = "com.dortevex.EXTRA_NUMBER";
    //手机联系人聊天ID
    public static final String EXTRA_XMPP_ID = "com.dortevex.EXTRA_XMPP_ID";

    //设备组信息
    public static final String EXTRA_GROUP = "com.dortevex.EXTRA_GROUP";
    /**
     * This key is separate from EXTRA_GROUP, so a group id can be sent without the group value,
     * and the reverse.
     */
    public static final String EXTRA_GROUP_ID = "com.dortevex.EXTRA_GROUP_ID";

    public static final String EXTRA_TYPE = "com.dortevex.EXTRA_TYPE";
    public static final String EXTRA_ICON = "com.dortevex.EXTRA_ICON";

    public static final String EXTRA_SERVICE = "com.dortevex.EXTRA_SERVICE";
    public static final String EXTRA_HOST = "com.dortevex.EXTRA_HOST";
    public static final String EXTRA_PORT = "com.dortevex.EXTRA_PORT";

    //设备信息
    public static final String EXTRA_ID = "com.dortevex.EXTRA_ID";
    public static final String EXTRA_SERIAL_NO = "com.dortevex.EXTRA_SERIAL_NO";
    public static final String EXTRA_BLUETOOTH_DEVICE = "com.dortevex.EXTRA_BLUETOOTH_DEVICE";
    public static final String EXTRA_MODEL = "com.dortevex.EXTRA_MODEL";
    public static final String EXTRA_SMARTCONFIG_VER = "com.dortevex.EXTRA_SMARTCONFIG_VER";
    public static final String EXTRA_SMARTCONFIG_TIP = "com.dortevex.EXTRA_SMARTCONFIG_TIP";

    /**
     * This uses the com.dortevex.life.intent prefix rather than com.dortevex, so any filter for
     * it must match this exact string.
     */
    public static final String ACTION_KEEP_ALIVE = "com.dortevex.life.intent.KEEP_ALIVE";

    //最佳热点SSID
    public static final String EXTRA_AP_SSID = "com.dortevex.EXTRA_AP_SSID";
    //场景模式
    public static final String EXTRA_SMARTCONFIG = "com.dortevex.EXTRA_SMARTCONFIG";
    public static final String EXTRA_WIFI = "com.dortevex.EXTRA_WIFI";
    //热点属性
    public static final String EXTRA_ACCESSPOINT_SSID = "com.dortevex.EXTRA_ACCESSPOINT_SSID";
    /**
     * Its prefix is shared with EXTRA_ACCESSPOINT_SSID and EXTRA_ACCESSPOINT_PASSWORD, so an
     * access point's three values can travel together in one intent.
     */
    public static final String EXTRA_ACCESSPOINT_BSSID = "com.dortevex.EXTRA_ACCESSPOINT_BSSID";
    public static final String EXTRA_ACCESSPOINT_PASSWORD = "com.dortevex.EXTRA_ACCESSPOINT_PASSWORD";
    //设备状态：1＝添加设备；2＝修改wifi；3＝未连接网络；
    public static final String EXTRA_STATUS = "com.dortevex.EXTRA_STATUS";
    public static final String EXTRA_HIDEN = "com.dortevex.EXTRA_HIDEN";

    public static final String EXTRA_SCENE = "com.dortevex.EXTRA_SCENE";
    public static final String EXTRA_TITLE = "com.dortevex.EXTRA_TITLE";

    public static final String EXTRA_LATITUDE = "com.dortevex.EXTRA_LATITUDE";
    public static final String EXTRA_LONGITDUE = "com.dortevex.EXTRA_LONGITDUE";

    //Google Cloud Message token
    public static final String GCM_TOKEN = "com.dortevex.gcm.token";

}
