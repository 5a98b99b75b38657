/*
 * Mutable holder for an app's display fields plus a device's uid, credentials, name and lock id,
 * with no behavior of its own.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/**
 * 用于封装app信息
 */
public class AppInfo {
    public Drawable icon; // 图标
    public String className; // 类名
    public String label; // 标签
    public String packageName; // 包名
    public String path; // 路径
    public int flags; // 标志
    public String summary; // 总结
    public String uid, userName, password, devName, lockId;
    public int notification;
}
