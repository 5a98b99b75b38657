// Stand-in for the EZVIZ SDK's AlarmLogInfoManager (the app only declares a field of this type).
package com.videogo.alarm;

public class AlarmLogInfoManager {
}
