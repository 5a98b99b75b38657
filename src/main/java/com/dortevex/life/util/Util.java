package com.dortevex.life.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Patterns;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.AllowAllHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

	/**
	 * http on 80 and https on 443, https trusting the pinned asset kingsun.cer. If the
	 * certificate cannot be loaded, https falls back to the system trust.
	 */
	@SuppressWarnings("deprecation")
	public static SchemeRegistry getDefaultSchemeRegistry(Context context) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory socketFactory;
		try {
			InputStream ins = context.getAssets().open("kingsun.cer");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				keyStore.load(null, null);
				keyStore.setCertificateEntry("trust", CertificateFactory.getInstance("X.509").generateCertificate(ins));
			} finally {
				ins.close();
			}
			socketFactory = new SSLSocketFactory(keyStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			e.printStackTrace();
			socketFactory = SSLSocketFactory.getSocketFactory();
		}
		registry.register(new Scheme("https", socketFactory, 443));
		return registry;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean validationPhoneNumber(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** 6 to 16 characters, no white space. */
	public static boolean validationPassword(String password) {
		return password != null && password.matches("\\S{6,16}");
	}

	public static boolean validationEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The SMS code: 4 to 6 digits. */
	public static boolean validationVerificationCode(String code) {
		return code != null && code.matches("\\d{4,6}");
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** External storage path, or null when it is not mounted. */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	/** Parses str with format; a missing or unparsable text gives the current date. */
	public static Date StrToDate(String str, String format) {
		try {
			return new SimpleDateFormat(format).parse(str);
		} catch (Exception e) {
			return new Date();
		}
	}

	/** Seconds from now to secondsOfDay today: > 0 when still ahead, <= 0 when passed. */
	public static int compareToTimer(int secondsOfDay) {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		return secondsOfDay - now;
	}

	/** Blocking; call it off the UI thread. */
	public static boolean isReachableHost(String host, int timeout) {
		try {
			return InetAddress.getByName(host).isReachable(timeout);
		} catch (Exception e) {
			return false;
		}
	}

	/** Blocks (or allows) typing into the picker's text field. */
	public static void setEditable(NumberPicker picker, boolean editable) {
		picker.setDescendantFocusability(editable ? ViewGroup.FOCUS_AFTER_DESCENDANTS
				: ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}
}
