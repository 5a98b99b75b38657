/*
 * Shared helpers and constants for the camera screens. They hold the default login values, the
 * intent key for a camera UID, and storage paths under external storage for snapshots and
 * recordings. Other helpers format a file size, map event codes to localized labels, read
 * zero-terminated byte strings, print a packed four-byte version, and check whether external
 * storage is mounted.
 */
package com.dortevex.life.tutk;

import android.content.Context;
import android.os.Environment;

import com.dortevex.life.R;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class TUTKUtils {

	/** 默认用户名 */
	public static final String DEFAULT_USERNAME = "admin";

	/** 默认密码 */
	public static final String DEFAULT_PASSWORD = "123456";

	/** 监视的UID */
	public static final String EXTRA_UID = "com.dortevex.life.tutk.EXTRA_UID";

	/** APP文件夹 */
	public static final String DIR_PATH_APP = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "JDSmart";
	/** 截图文件夹 */
	public static final String DIR_PATH_SNAPSHOT = DIR_PATH_APP + File.separator + "Snapshot";
	/** 录像文件夹 */
	public static final String DIR_PATH_RECORD = DIR_PATH_APP + File.separator + "Record";

	/**
	 * Sizes under 1024 bytes show as "byte" and sizes under 1 MiB as whole KB, truncated. Larger
	 * sizes show MB with two decimals taken from the KB remainder. For example, 1,572,864 bytes
	 * gives megabytes=1 and kilobytes=512, so "1" + ".50" + "M" = "1.50M".
	 */
	public static String parseFileSize(File file) {
		// File.length() returns 0 for a missing file, which yields "0byte".
		long size = file.length();
		String temp = "";
		if (size < 1024) {
			temp = size + "byte";
		} else if (size < (1024 * 1024)) {
			temp = size / (1024) + "KB";
		} else {
			long kilobytes = size / 1024 % 1024;
			long megabytes = size / (1024 * 1024);
			DecimalFormat decimalFormat = new DecimalFormat(".00");
			// DOWN truncates rather than rounds. A remainder of 1023 KB gives 0.999, which formats
			// as ".99", so the result never reads as the next whole megabyte.
			decimalFormat.setRoundingMode(RoundingMode.DOWN);
			temp = megabytes + decimalFormat.format(kilobytes / 1024f) + "M";
		}
		return temp;
	}

	/**
	 * Maps an event code to a localized label; unknown codes return an empty string. Code 0 gives
	 * the "all" label when isSearch is true and the full-time recording label otherwise.
	 */
	public static final String getEventType(Context context, int evtType, boolean isSearch) {
		String eventType = "";
		switch (evtType) {
			case 1:
				eventType = context.getText(R.string.evttype_motion_detection).toString();
				break;
			case 2:
				eventType = context.getText(R.string.evttype_video_lost).toString();
				break;
			case 3:
				eventType = context.getText(R.string.evttype_io_alarm).toString();
				break;
			case 4:
				eventType = context.getText(R.string.evttype_motion_pass).toString();
				break;
			case 5:
				eventType = context.getText(R.string.evttype_video_resume).toString();
				break;
			case 6:
				eventType = context.getText(R.string.evttype_io_alarm_pass).toString();
				break;
			case 16:
				eventType = context.getText(R.string.evttype_expt_reboot).toString();
				break;
			case 17:
				eventType = context.getText(R.string.evttype_sd_fault).toString();
				break;
			case 0:
				if (isSearch) {
					eventType = context.getText(R.string.evttype_all).toString();
				} else {
					eventType = context.getText(R.string.evttype_fulltime_recording).toString();
				}
				break;
		}
		return eventType;
	}

	/**
	 * Copies bytes up to the first zero byte, or to the end when there is none. Each byte is cast
	 * straight to char, so a byte of 0x80 or above becomes a char in the 0xFF80 range instead of
	 * being decoded.
	 */
	public static String getString(byte[] bytes) {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0x00) {
				break;
			}
			sBuilder.append((char) bytes[i]);
		}
		return sBuilder.toString();
	}

	public static String getVersion(int version) {
		byte[] bytVer = new byte[4];
		StringBuffer sb = new StringBuffer();
		bytVer[3] = (byte) version;
		bytVer[2] = (byte) (version >>> 8);
		bytVer[1] = (byte) (version >>> 16);
		bytVer[0] = (byte) (version >>> 24);
		sb.append(bytVer[0] & 0xFF).append('.');
		sb.append(bytVer[1] & 0xFF).append('.');
		sb.append(bytVer[2] & 0xFF).append('.');
		sb.append(bytVer[3] & 0xFF);

		return sb.toString();
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED; read-only mounts count
	 * as invalid.
	 */
	public static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
