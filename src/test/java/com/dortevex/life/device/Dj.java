package com.dortevex.life.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.google.zxing.client.android.ScanQRActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device-management tests' way in: the account owning the dj* devices of stubs/cloud/devices.txt, its Wi-Fi, the stand-ins' hooks. */
public final class Dj {
	public static final String USER = "13806060601", PASSWORD = "secret1", SSID = "DevJobsWiFi", BSSID = "02:00:00:00:06:00";
	/** Home tiles (array home_types). */
	public static final int LIGHTSWITCH = 0, LIGHT = 1, PLUG = 2, PIR = 7;

	/** The program's start on the account's Wi-Fi, up to home. */
	public static Activity launch(String user) throws Exception {
		wifi(SSID, BSSID);
		return Start.launch(user, PASSWORD);
	}

	/** The phone is on that Wi-Fi. */
	public static void wifi(String ssid, String bssid) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** From home, the type tile's device list. */
	public static DeviceListActivity tile(int tile) throws Exception {
		((GridView) Start.await(HomeActivity.class).findViewById(R.id.homeGridView)).performItemClick(null, tile, tile);
		return Start.await(DeviceListActivity.class);
	}

	/** The position of the device's row in the top screen's list, or -1. */
	public static int row(String udid) {
		ListView list = (ListView) Start.top().findViewById(android.R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Cursor && (udid + "@localhost").equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("jid")))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps (or long-presses) the device's row once it is listed. */
	public static void tap(final String udid, boolean longPress) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return row(udid) >= 0;
			}
		});
		ListView list = (ListView) Start.top().findViewById(android.R.id.list);
		int i = row(udid);
		if (longPress) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getAdapter().getItemId(i));
		} else {
			list.performItemClick(null, i, list.getAdapter().getItemId(i));
		}
	}

	/** Runs the app until the devices table has a row for the device matching where (null: none at all). */
	public static void until(final String udid, final String where) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
						"jid=?" + (where == null ? "" : " and " + where), new String[] {udid + "@localhost"}, null);
				boolean found = c.moveToFirst();
				c.close();
				return found == (where != null);
			}
		});
	}

	/**
	 * The top screen, opened by an implicit intent, returns no result when it finishes: Start.open keeps the
	 * intent after building the screen (with its component set), which then no longer matches the caller's record.
	 */
	public static void detach() throws Exception {
		List<?> stack = (List<?>) Start.field(Start.class, "stack").get(null);
		Object screen = stack.get(stack.size() - 1);
		Start.field(screen.getClass(), "caller").set(screen, null);
	}

	/** The action bar's right button of the top screen. */
	public static void right() {
		((AppCompatActivity) Start.top()).getSupportActionBar().getCustomView().findViewById(R.id.rightButton).performClick();
	}

	/** From a device list: its menu's QR scanner, which reads text. */
	public static void scan(String text) throws Exception {
		shadowOf(Start.top().getApplication()).grantPermissions(Manifest.permission.CAMERA);
		right();
		Start.click(Start.top().getString(R.string.my_scan_qr_code));
		ScanQRActivity scan = Start.await(ScanQRActivity.class);
		scan.setResult(Activity.RESULT_OK, new Intent().putExtra("result", text));
		scan.finish();
	}

	/** A pull down on a pull-to-refresh list. */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** POSTs a form to the cloud stand-in (port 8080) and returns its answer. */
	public static String post(String path, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** The stand-in's state of a device service. */
	public static JSONObject state(String udid, String service) throws Exception {
		return new JSONObject(new Scanner(new URL("http://localhost:8080/stub/device/" + udid).openStream(), "UTF-8").useDelimiter("\\A").next())
				.optJSONObject(service);
	}
}
