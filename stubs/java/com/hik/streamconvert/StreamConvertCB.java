// Stand-in for Hikvision's stream converter callback type (the app only declares an unused field of it).
package com.hik.streamconvert;

public class StreamConvertCB {
	public interface OutputDataCB {
		void onOutputData(byte[] data, int length, int type, byte[] extra);
	}
}
