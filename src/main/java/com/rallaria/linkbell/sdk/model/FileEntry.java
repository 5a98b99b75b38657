/*
 * Mutable holder for one file's type, name, path, icon and size.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/**
 * 文件实体类
 */
public class FileEntry {
    public int type; // 文件类型
    public String name; // 文件名称
    public String path; // 文件路径
    public Drawable icon;
    public long size; // 文件大小
}
