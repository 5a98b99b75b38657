/*
 * Checks static helpers of Util and WiFiUtil with fixed inputs. It covers input validation rules,
 * time comparison against the current time of day, the default HTTP scheme ports, and how a
 * WifiConfiguration is built with and without a password.
 */
package com.dortevex.life.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void validations() {
		// A phone number must be 11 digits starting with 1: one starting with 2, or with only 10
		// digits, is refused.
		assertTrue(Util.validationPhoneNumber("13800000000"));
		assertFalse(Util.validationPhoneNumber("23800000000"));
		assertFalse(Util.validationPhoneNumber("1380000000"));
		// Six characters pass, five fail, and a space makes an otherwise valid password fail.
		assertTrue(Util.validationPassword("abc123"));
		assertFalse(Util.validationPassword("abc12"));
		assertFalse(Util.validationPassword("abc 123"));
		assertTrue(Util.validationEmail("a.b@example.com"));
		assertFalse(Util.validationEmail("a.b@"));
		// "12a4" is both short and non-numeric, so this case alone does not tell which rule
		// rejects it.
		assertTrue(Util.validationVerificationCode("123456"));
		assertFalse(Util.validationVerificationCode("12a4"));
	}

	@Test
	public void compareToTimerIsPositiveOnlyLaterToday() {
		Calendar c = Calendar.getInstance();
		// The time of day is turned into seconds since midnight. For example, 13:05:20 gives
		// 13×3600 + 5×60 + 20 = 47120.
		int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		// Two minutes after now compares positive and two minutes before compares negative, so the
		// sign tells whether the timer time is still ahead today.
		assertTrue(Util.compareToTimer(now + 120) > 0);
		assertTrue(Util.compareToTimer(now - 120) < 0);
	}

	@Test
	public void schemeRegistryUsesStandardPorts() {
		SchemeRegistry r = Util.getDefaultSchemeRegistry(RuntimeEnvironment.getApplication());
		assertEquals(80, r.getScheme("http").getDefaultPort());
		assertEquals(443, r.getScheme("https").getDefaultPort());
	}

	@Test
	public void wifiConfigIsOpenWithoutPassword() {
		Context c = RuntimeEnvironment.getApplication();
		// With a null password the network is set up as open (KeyMgmt.NONE); with a password it
		// uses WPA_PSK.
		WifiConfiguration open = WiFiUtil.getConfig(c, "ap", null);
		// Android expects SSID and preSharedKey in double quotes, so both values come back quoted.
		assertEquals("\"ap\"", open.SSID);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		WifiConfiguration wpa = WiFiUtil.getConfig(c, "ap", "12345678");
		assertEquals("\"12345678\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// A null argument gives null rather than an exception.
		assertNull(WiFiUtil.getWifiSSID(null));
	}
}
