package com.rallaria.linkbell.sdk;

/**
 * Settings shared by the whole SDK. A device uid is its 8-character QR text, '@' and a C2C
 * domain; a first QR character 'A' gives DOMAIN_DEFAULT (area "US"), 'B' gives DOMAIN_YA (area
 * "China").
 */
public class GlobalConfig {
    /**
     * Prefix of the device access point SSID: APP_NAME + "_" + uid before '@'.
     */
    public static String APP_NAME = "LinkBell";

    public static String DOMAIN_DEFAULT = "usdoorbell.linkbl.net";
    public static String DOMAIN_YA = "cndoorbell.linkbl.net";

    /**
     * Domain this app registers to; LinkBellSdk.init restores the one chosen in SettingActivity.
     */
    public static String currentDomain = DOMAIN_DEFAULT;

    /**
     * C2CManager.TYPE_C2C (push through the C2C server) or TYPE_NOTIFICATION (GCM).
     */
    public static int serverArea = 0;

    /**
     * Kept by LinkBellApplication: true while one of the app's activities is started.
     */
    public static boolean isAppForeground = false;

    public static boolean isTestMode = false;

    /**
     * GCM sender id.
     */
    public static String productId = "0";
}
