package com.dortevex.life.videogo.api;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EzvizAPI;

/**
 * Camera settings written to the EZVIZ cloud with the account's access token.
 */
public class TransferAPI {
	/** Arms (1) or disarms (0) the camera's motion alarm. */
	public static void updateDefence(String deviceSerial, int defence) throws BaseException {
		EzvizAPI.getInstance().setDefence(deviceSerial, defence);
	}
}
