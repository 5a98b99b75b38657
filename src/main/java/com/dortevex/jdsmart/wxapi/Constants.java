/*
 * Static string constants for app, merchant and API identifiers and keys.
 */
package com.dortevex.jdsmart.wxapi;

public class Constants {
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String MCH_ID = "";

    public static final String SECRET = "";

    public static final String API_KEY = "YOUR_API_KEY";
}
