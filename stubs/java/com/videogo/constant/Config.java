// Stand-in for the EZVIZ SDK's Config: the logging switch.
package com.videogo.constant;

public class Config {
	public static boolean LOGGING;
}
