package com.dortevex.life.videogo;

import android.app.Application;

import com.dortevex.life.device.Device;
import com.videogo.openapi.EZOpenSDK;

import java.util.Locale;

/**
 * EZVIZ (videogo) cameras: SDK set-up, a camera's XMPP identity and the QR label on the camera.
 */
public class Videogo {
	/** The app's EZVIZ open-platform key (placeholder: none is in the project). */
	private static final String APP_KEY = "YOUR_APP_KEY";

	public static void initialize(Application application) {
		EZOpenSDK.initLib(application, APP_KEY);
	}

	/**
	 * The camera's XMPP local part, which the server gives it on register: model and serial
	 * joined by "-", lower case as JIDs are. CS-C1-10F and C10000002 give "cs-c1-10f-c10000002".
	 */
	public static String getUDID(String model, String serialNo) {
		return (model + "-" + serialNo).toLowerCase(Locale.US);
	}

	/**
	 * Reads an EZVIZ QR label: one field a line, a web address, the serial number, the verify
	 * code and the model. Anything with fewer lines gives null.
	 */
	public static Device isEzvizResult(String text) {
		String[] lines = text.trim().split("\\s*[\\r\\n]+\\s*");
		if (lines.length < 4) {
			return null;
		}
		Device device = new Device();
		device.setSerialNumber(lines[1]);
		device.setSerialVerifyCode(lines[2]);
		device.setModel(lines[3]);
		return device;
	}
}
