package com.rallaria.linkbell.sdk.model;

/**
 * 名称和数量
 */
public class NamedCount {
    /**
     * Plain pair with public fields; count defaults to 0, name to null.
     */
    public String name; // 名称
    public int count; // 数量
}
