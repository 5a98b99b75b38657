/*
 * Holds one reported value and its date as two public strings.
 */
package com.dortevex.life.plug;

/**
 * 上报数据实体
 */
public class ReportData {

    public String zb_value;
    public String zb_date;

}
