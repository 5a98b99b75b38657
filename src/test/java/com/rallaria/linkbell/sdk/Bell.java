package com.rallaria.linkbell.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.DeviceListActivity;
import com.rallaria.linkbell.sdk.activity.RingActivity;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The door-bell tests' way in: the owner of the bell and lock of stubs/cloud/devices.txt (bell A1B2C3D4 of stubs/jni). */
public final class Bell {
	public static final String USER = "13800000131", PASSWORD = "secret1", UID = "A1B2C3D4@usdoorbell.linkbl.net", UDID = "rallariaa1b2c3d4",
			LOCK = "0160000000000131";

	/** The program's start as the bell's owner, who reported its password and lock when he bound it; until the SDK lists it. */
	public static Activity launch() throws Exception {
		return launch("12345678");
	}

	/** The same, the owner having reported that password. */
	public static Activity launch(String password) throws Exception {
		report(password);
		Activity home = start(USER);
		Start.until(() -> LinkBellSdk.getInstance().getDeviceList().size() > 0);
		return home;
	}

	/** launch(), until the service subscribed to the bell's messages. */
	public static Activity listen() throws Exception {
		Activity home = launch();
		Start.until(() -> column("DOORBELL_DEVICE_LIST", "select notification from tb_device_list").equals(Arrays.asList("1")));
		return home;
	}

	/** The Home key, then a press of the bell: until the ring screen shows (nothing runs the app before, so it stays behind). */
	public static RingActivity ring() throws Exception {
		List<?> stack = (List<?>) Start.field(Start.class, "stack").get(null);
		Object top = stack.get(stack.size() - 1);
		((ActivityController<?>) Start.field(top.getClass(), "controller").get(top)).pause().stop();
		Start.field(top.getClass(), "resumed").set(top, false);
		if (!press(4)) {
			throw new AssertionError("the bell did not reach the app");
		}
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		return Start.await(RingActivity.class);
	}

	/** What the owner reported when he bound the bell: its password, its lock. */
	public static void report(String password) throws Exception {
		post("http://localhost/core/userdevice/vercode/report/" + USER + "/" + UDID + "/" + password, "");
		post("http://localhost/jdsmart/doorlockdoorbell/report/" + LOCK + "/A1B2C3D4$40usdoorbell$2Elinkbl$2Enet", "");
	}

	/** The program's start with that account (password secret1; null: none, the login screen), as on a phone. */
	public static Activity start(String user) throws Exception {
		return Start.launch(user, PASSWORD);
	}

	/** From home, the camera tile's list, until it shows the bell. */
	public static DeviceListActivity cameras() throws Exception {
		((GridView) Start.top().findViewById(R.id.homeGridView)).performItemClick(null, 4, 4);
		DeviceListActivity list = Start.await(DeviceListActivity.class);
		Start.until(() -> row(UID) >= 0);
		return list;
	}

	/** The camera's row in the top screen's list, or -1. */
	public static int row(String uid) {
		ListView list = (ListView) Start.top().findViewById(android.R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Cursor && uid.equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("sn")))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps or long-presses the bell's row. */
	public static void tap(boolean longPress) {
		tap(UID, longPress);
	}

	public static void tap(String uid, boolean longPress) {
		ListView list = (ListView) Start.top().findViewById(android.R.id.list);
		int i = row(uid);
		if (longPress) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getAdapter().getItemId(i));
		} else {
			list.performItemClick(null, i, list.getAdapter().getItemId(i));
		}
	}

	/** The bell's button (4) or sensors (8 low battery, 16 stolen), through the stand-in's UDP hook (broadcast, as the app's
	 * set-up is: every JVM's stand-in hears it); true when it went to the app. */
	public static boolean press(int type) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		socket.setBroadcast(true);
		byte[] alert = ("ALERT=" + UID + ";" + type + ";").getBytes("UTF-8");
		socket.send(new DatagramPacket(alert, alert.length, InetAddress.getByName("255.255.255.255"), 40960));
		socket.setSoTimeout(1000);
		DatagramPacket ack = new DatagramPacket(new byte[100], 100);
		try {
			while (true) {
				socket.receive(ack);
				if (new String(ack.getData(), 0, ack.getLength(), "UTF-8").endsWith(";1;")) {
					return true;
				}
			}
		} catch (java.net.SocketTimeoutException e) {
			return false;
		} finally {
			socket.close();
		}
	}

	/** A column of the SDK's table (DOORBELL_DEVICE_LIST or DOORBELL_MESSAGE_LIST), one value a row. */
	public static List<String> column(String db, String sql) {
		List<String> out = new ArrayList<>();
		Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase(db, 0, null).rawQuery(sql, null);
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	/** POSTs a form, returns the answer. */
	public static String post(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
