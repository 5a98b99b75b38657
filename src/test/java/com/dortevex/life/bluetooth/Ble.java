package com.dortevex.life.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.ble.ble.ParkingLockPeripheral;
import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.ScanQRActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The Bluetooth jobs' common steps: a phone with Bluetooth and a position, the home tiles, stored rows, the cloud. */
public final class Ble {
	public static final String PASSWORD = "secret1";

	/** A new account on a phone with Bluetooth on, location allowed and a GPS position; the app started with it. */
	public static String start() throws Exception {
		return launch(account());
	}

	/** The app started with that account. */
	public static String launch(String user) throws Exception {
		Start.launch(user, PASSWORD);
		Start.await(HomeActivity.class);
		return user;
	}

	/** A new account on a phone with Bluetooth on, location allowed and a GPS position. */
	public static String account() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		// a short maker name: the phone holder's advertisement must fit 31 bytes
		ShadowBuild.setManufacturer("Phone");
		moveTo(31.23, 121.47);
		return Start.account(PASSWORD);
	}

	/** The phone's GPS position (WGS84). */
	public static void moveTo(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location")).simulateLocation(here);
	}

	/** Taps the home tile of the type; the device list it opens. */
	public static BluetoothDeviceListActivity tile(String type) throws Exception {
		GridView grid = (GridView) Start.top().findViewById(R.id.homeGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (type.equals(((android.os.Bundle) grid.getAdapter().getItem(i)).getString("type"))) {
				grid.performItemClick(null, i, i);
			}
		}
		return Start.await(BluetoothDeviceListActivity.class);
	}

	/** A parking lock in range of the phone. */
	public static ParkingLockPeripheral lock(String mac, String password) {
		ParkingLockPeripheral lock = new ParkingLockPeripheral(mac, password);
		BleService.PERIPHERALS.put(mac, lock);
		return lock;
	}

	/** Clicks (or long-presses) the row of the top screen's list that shows the text. */
	public static void press(String text, boolean longPress) {
		ListView list = list(Start.top().getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text + "\n")) {
				if (longPress) {
					list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				} else {
					list.performItemClick(null, i, i);
				}
				return;
			}
		}
		throw new AssertionError(text + " not in " + Start.texts());
	}

	private static String texts(View view) {
		String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out += texts(((ViewGroup) view).getChildAt(i));
		}
		return out;
	}

	private static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Pulls the top screen's list down to refresh it. */
	public static void pull() {
		View list = Start.top().findViewById(R.id.listView);
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		}
	}

	/** Shows the QR code's text to the top screen, the scanner (a camera preview frame holding the code). */
	public static void scan(String text) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ScanQRActivity scan = Start.await(ScanQRActivity.class);
		scan.surfaceCreated(((SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getHolder());
		Camera camera = (Camera) Start.field(ScanQRActivity.class, "mCamera").get(scan);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[320 * 240 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				frame[(y + 20) * 320 + x + 60] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Taps the top screen's right title button. */
	public static void right() {
		View bar = ((AppCompatActivity) Start.top()).getSupportActionBar().getCustomView();
		View text = bar.findViewById(R.id.rightButton);
		(text.getVisibility() == View.VISIBLE ? text : bar.findViewById(R.id.rightImageButton)).performClick();
	}

	/** Runs the app until the top screen or dialog shows the text. */
	public static void shows(final String text) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Start.texts().contains(text);
			}
		});
	}

	/** A device row as the add screen stores it (own, password pw), with more columns as key, value pairs. */
	public static void row(String mac, String type, String name, String pw, Object... more) {
		ContentValues v = new ContentValues();
		v.put("jid", mac);
		v.put("type", type);
		v.put("model", "jd-" + type + "01");
		v.put("name", name);
		v.put("owner", true);
		v.put("rsid", "");
		v.put("connection_pwd", pw);
		v.put("online", false);
		v.put("rssi", 0);
		v.put("longitude", -1);
		v.put("latitude", -1);
		v.put("parking_time", -1);
		v.put("share_type", 0);
		v.put("send_broadcast", true);
		for (int i = 0; i < more.length; i += 2) {
			v.put((String) more[i], String.valueOf(more[i + 1]));
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(DeviceMetaData.CONTENT_BLUETOOTH_URI, v);
	}

	/** A phone holder row of the user, its owner, as the add screen stores it (with the cloud's user record). */
	public static void holder(String mac, String name, String pw, String user, Object... more) throws Exception {
		JSONObject rel = cloud("relationship/add/" + mac.replace(":", "") + "/" + user + "/master").getJSONObject("record");
		Object[] all = java.util.Arrays.copyOf(more, more.length + 2);
		all[more.length] = "rsid";
		all[more.length + 1] = rel.getString("rsid");
		row(mac, "phoneholder", name, pw, all);
	}

	/** A column of the row with that jid, or null when there is no such row. */
	public static String column(String jid, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{jid}, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	/** Runs the app until the column of that row holds the value (null: until the row is gone). */
	public static void until(final String jid, final String column, final String value) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				String v = column(jid, column);
				return value == null ? v == null : value.equals(v);
			}
		});
	}

	/** POST to a cloud stand-in path (below http://localhost/jdsmart/parkinglock/); its JSON answer. */
	public static JSONObject cloud(String path) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost/jdsmart/parkinglock/" + path).openConnection();
		http.setRequestMethod("POST");
		int status = http.getResponseCode();
		return new JSONObject(new Scanner(status < 400 ? http.getInputStream() : http.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** The last SMS the cloud stand-in "sent" to the phone whose text matches (group 1 returned). */
	public static String sms(final String phone, final String text) throws Exception {
		final String[] found = new String[1];
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Matcher m = Pattern.compile("SMS to " + phone + ": " + text).matcher(new String(Files.readAllBytes(Paths.get("stubs/run/cloud.log")), "UTF-8"));
				while (m.find()) {
					found[0] = m.group(1);
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Ends the simulated peripherals of a test. */
	public static void reset() {
		BleService.PERIPHERALS.clear();
	}
}
