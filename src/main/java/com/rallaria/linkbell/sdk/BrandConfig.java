/*
 * Holds brand name strings and the current brand and display name, which screens read to choose
 * brand-specific images and text.
 */
package com.rallaria.linkbell.sdk;

public class BrandConfig {
    public static String noneBrand = "NONE";
    public static String zjtBrand = "ZJT";
    public static String linkBellBrand = "LinkBell";
    public static String jdCameraBrand = "JDCamera";
    public static String IOS_BRAND = "IOS";

    public static String brand = noneBrand;

    public static String displayName = linkBellBrand;
}
