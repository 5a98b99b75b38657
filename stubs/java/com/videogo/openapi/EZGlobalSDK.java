// Stand-in for the EZVIZ SDK's EZGlobalSDK: one service area; sign-in pages cannot be shown, so openLoginPage only logs.
package com.videogo.openapi;

import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAreaInfo;

import java.util.Collections;
import java.util.List;

public class EZGlobalSDK {
	private static final EZGlobalSDK INSTANCE = new EZGlobalSDK();

	public static EZGlobalSDK getInstance() {
		return INSTANCE;
	}

	public List<EZAreaInfo> getAreaList() throws BaseException {
		return Collections.singletonList(new EZAreaInfo(1));
	}

	public void openLoginPage(int areaId) {
		Log.i("EZGlobalSDK", "login page for area " + areaId + " requested; the stand-in has none");
	}
}
