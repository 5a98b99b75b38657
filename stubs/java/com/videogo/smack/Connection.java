// Stand-in for the EZVIZ SDK's own push Connection class: its debug switch.
package com.videogo.smack;

public class Connection {
	public static boolean DEBUG_ENABLED;
}
