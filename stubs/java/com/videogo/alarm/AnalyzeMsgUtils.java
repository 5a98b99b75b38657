// Stand-in for the EZVIZ SDK's AnalyzeMsgUtils: reads the push broadcast
// com.videogo.androidpn.NOTIFICATION_RECEIVED_ACTION sent by the EzvizAPI stand-in, whose extras are
// NOTIFY_TYPE (int), DEVICE_SERIAL and OBJECT_NAME (e.g. "(C10000001)Motion detected").
package com.videogo.alarm;

import android.content.Intent;

public class AnalyzeMsgUtils {
	public static BaseMessageInfo getAlarmLogInfoFromPushMsg(Intent intent) {
		int type = intent.getIntExtra("NOTIFY_TYPE", 0);
		if (type >= 4) {
			return new BaseMessageInfo(type);
		}
		return new AlarmLogInfo(type, intent.getStringExtra("DEVICE_SERIAL"), String.valueOf(intent.getStringExtra("OBJECT_NAME")));
	}
}
