package com.dortevex.life.doorlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.device.Device;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/** The door-lock tests' way in: the account owning dllj0061 (stubs/cloud/devices.txt), its Wi-Fi, the stand-ins' hooks. */
final class Dl {
	static final String USER = "13800000061", PASSWORD = "secret1", LOCK = "dllj0061", SSID = "LockWiFi", BSSID = "02:00:00:00:06:01";

	/** launch(user, false), then the door-lock tile. */
	static DoorlockListActivity launch(String user) throws Exception {
		((GridView) launch(user, false).findViewById(R.id.homeGridView)).performItemClick(null, 5, 5);
		return Start.await(DoorlockListActivity.class);
	}

	/** The program's start on the lock's Wi-Fi, the lock back in its first state, up to home. */
	static HomeActivity launch(String user, boolean unused) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID(BSSID);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.CAMERA);
		// the alarm sounds
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
		device("battery=int:80&lock=boolean:false&mode=int:0&police=int:0&tamper=boolean:false&mute=boolean:false&volume=int:1&unmode=int:1&bell=boolean:false");
		Start.launch(user, PASSWORD);
		return Start.await(HomeActivity.class);
	}

	/** launch(USER), then the lock tapped in the list once it shows online, until its state shows. */
	static DoorlockListActivity open() throws Exception {
		final DoorlockListActivity screen = launch(USER);
		final ListView list = (ListView) screen.findViewById(R.id.listView);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0 && ((Device) list.getItemAtPosition(0)).isOnline();
			}
		});
		list.performItemClick(null, 0, 0);
		until(shows(screen, R.id.batteryTextView, "80%"));
		// the lock's status the screen asked the cloud for comes back (it would undo a command sent before)
		Start.run(500);
		return screen;
	}


	static void until(Callable<Boolean> done) throws Exception {
		Start.until(done);
	}

	static Callable<Boolean> shows(final Activity screen, final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) screen.findViewById(id)).getText().toString());
			}
		};
	}

	/** The image resource an image view shows. */
	static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The action bar's right button (text or image) of the top screen. */
	static void right() {
		View bar = ((AppCompatActivity) Start.top()).getSupportActionBar().getCustomView();
		View image = bar.findViewById(R.id.rightImageButton);
		(image.getVisibility() == View.VISIBLE ? image : bar.findViewById(R.id.rightButton)).performClick();
	}

	/** Types the text into the latest dialog's password field and presses OK. */
	static void password(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.password)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The lock changes by itself (and tells its users): form of key=type:value. */
	static void device(String form) throws Exception {
		http("POST", "http://localhost:8080/stub/device/" + LOCK, "service=doorlock&" + form);
	}

	/** The lock stand-in's state. */
	static JSONObject state() throws Exception {
		return new JSONObject(http("GET", "http://localhost:8080/stub/device/" + LOCK, null)).getJSONObject("doorlock");
	}

	static String http(String method, String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestMethod(method);
		if (form != null) {
			http.setDoOutput(true);
			OutputStream out = http.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
