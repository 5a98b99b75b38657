// Stand-in for the TUTK IOTC SDK's Packet: byte helpers for the IO-control payloads.
package com.tutk.IOTC;

public class Packet {
	public static int byteArrayToInt_Little(byte[] b, int offset) {
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
	}
}
