// Stand-in for the TUTK IOTC SDK's st_LanSearchInfo: one camera answering a LAN search.
package com.tutk.IOTC;

public class st_LanSearchInfo {
	/** NUL-padded ASCII UID. */
	public byte[] UID;
	/** The address as exact ASCII, no padding. */
	public byte[] IP;
	public int port;
}
