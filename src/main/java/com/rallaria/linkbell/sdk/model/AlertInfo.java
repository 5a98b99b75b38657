package com.rallaria.linkbell.sdk.model;

/**
 * 警报信息
 */
public class AlertInfo {
    /**
     * Public fields, unvalidated; level defaults to 0, strings to null.
     */
    public String title; // 标题
    public String content; // 内容
    public int level; // 等级
}
