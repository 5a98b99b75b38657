/*
 * List row with a public id, icon and title, all set through the single constructor.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/**
 * 列表子项
 */
public class ListItem {
    public Drawable icon;
    public long id;
    public String title;

    public ListItem(long id, Drawable icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }
}
