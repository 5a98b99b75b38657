// Stand-in for the TUTK IOTC SDK's AVIOCTRLDEFs: the IO-control request layouts the app sends to a camera
// (little-endian C structs). The stand-in camera (Camera) reads the same layouts. Only the requests the app uses.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
	/**
	 * Event list. Request: ch int@0, start and end (UTC seconds) int@4/@8, event byte@12 (0 = all), status byte@13.
	 * Reply 793: ch int@0, count int@4, then count records of 8 bytes from 8: UTC seconds int@+0, event byte@+4
	 * (codes as TUTKUtils.getEventType), status byte@+5.
	 */
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;

	static ByteBuffer buf(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] chByte(int ch, byte value) {
		return buf(8).putInt(ch).put(value).array();
	}

	static byte[] ints(int... values) {
		ByteBuffer b = buf(Math.max(8, values.length * 4));
		for (int v : values) {
			b.putInt(v);
		}
		return b.array();
	}

	public static class SStreamDef {
	}

	/** One access point in the 833 reply: ssid[32], mode@32, enctype@33, signal@34, status@35 (1 = connected). */
	public static class SWifiAp {
		public static int getTotalSize() {
			return 36;
		}
	}

	public static class SMsgAVIoctrlGetStreamCtrlReq {
		public static byte[] parseContent(int ch) {
			return ints(ch);
		}
	}

	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int ch, byte quality) {
			return chByte(ch, quality);
		}
	}

	public static class SMsgAVIoctrlGetVideoModeReq {
		public static byte[] parseContent(int ch) {
			return ints(ch);
		}
	}

	public static class SMsgAVIoctrlSetVideoModeReq {
		public static byte[] parseContent(int ch, byte mode) {
			return chByte(ch, mode);
		}
	}

	public static class SMsgAVIoctrlGetEnvironmentReq {
		public static byte[] parseContent(int ch) {
			return ints(ch);
		}
	}

	public static class SMsgAVIoctrlSetEnvironmentReq {
		public static byte[] parseContent(int ch, byte mode) {
			return chByte(ch, mode);
		}
	}

	public static class SMsgAVIoctrlGetMotionDetectReq {
		public static byte[] parseContent(int ch) {
			return ints(ch);
		}
	}

	public static class SMsgAVIoctrlSetMotionDetectReq {
		public static byte[] parseContent(int ch, int sensitivity) {
			return ints(ch, sensitivity);
		}
	}

	public static class SMsgAVIoctrlSetRecordReq {
		public static byte[] parseContent(int ch, int type) {
			return ints(ch, type);
		}
	}

	public static class SMsgAVIoctrlFormatExtStorageReq {
		public static byte[] parseContent(int storage) {
			return ints(storage);
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return ints(0);
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return ints(0);
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return ints(0);
		}
	}

	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return ints(0);
		}
	}

	/** ssid[32]@0, password[64]@32, mode@96, enctype@97 (100 bytes; the 837/839 replies use the same layout plus signal@98, status@99). */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] b = new byte[100];
			System.arraycopy(ssid, 0, b, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, b, 32, Math.min(password.length, 64));
			b[96] = mode;
			b[97] = enctype;
			return b;
		}
	}

	/** cbSize int@0, isSupport int@4, gmtDiff (minutes) int@8, name[256]@12. */
	public static class SMsgAVIoctrlTimeZone {
		public static byte[] parseContent() {
			return parseContent(268, 0, 0, new byte[0]);
		}

		public static byte[] parseContent(int cbSize, int isSupport, int gmtDiff, byte[] name) {
			ByteBuffer b = buf(268).putInt(cbSize).putInt(isSupport).putInt(gmtDiff);
			b.put(name, 0, Math.min(name.length, 255));
			return b.array();
		}
	}

	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			return new byte[] {control, speed, point, limit, aux, channel, 0, 0};
		}
	}

	/** type int@0: 0 query, 1 upgrade system, 2 upgrade UI. */
	public static class SMsgAVIoctrlGetUpdateReq {
		public static byte[] parseContent(int type) {
			return ints(type);
		}
	}

	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseContent(int ch, long startMillis, long endMillis, byte event, byte status) {
			return buf(16).putInt(ch).putInt((int) (startMillis / 1000)).putInt((int) (endMillis / 1000))
					.put(event).put(status).array();
		}
	}
}
