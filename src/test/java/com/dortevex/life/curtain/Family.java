package com.dortevex.life.curtain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceGroupActivity;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceWidgetView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The device-family tests' way in: the account owning the fj* devices of stubs/cloud/devices.txt, and their stand-ins. */
public final class Family {
	public static final String USER = "13807070701", PASSWORD = "secret1";
	/** Home tiles (array home_types). */
	public static final int LIGHTSWITCH = 0, LIGHT = 1, PLUG = 2, CURTAIN = 3, GARAGEDOOR = 12, HUMIDIFIER = 13;

	/** From the program's start: home, the type tile, the device's row in the list; the screen it opens. */
	public static Activity open(int tile, String udid) throws Exception {
		list(tile, udid);
		final ListView list = (ListView) Start.top().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Cursor && (udid + "@localhost").equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("jid")))) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				break;
			}
		}
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return !(Start.top() instanceof DeviceListActivity);
			}
		});
		Start.run(200);
		return Start.top();
	}

	/** From the start to the type's device list, once the device is known and online. */
	public static DeviceListActivity list(int tile, final String udid) throws Exception {
		HomeActivity home = launch();
		online(udid);
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		grid.performItemClick(null, tile, tile);
		final DeviceListActivity activity = Start.await(DeviceListActivity.class);
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 1;
			}
		});
		return activity;
	}

	/** The device's row in the devices table (at its first row), once it is there and online. */
	public static Cursor online(final String udid) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = row(udid);
				boolean found = c.getCount() > 0 && c.getInt(c.getColumnIndex("online")) == 1;
				c.close();
				return found;
			}
		});
		return row(udid);
	}

	private static Cursor row(String udid) {
		Cursor c = Start.top().getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] {udid + "@localhost"}, null);
		c.moveToFirst();
		return c;
	}

	/** From the start to the card of the first device in a group (the devices are put there first when they are not). */
	public static DeviceWidgetView card(final String group, String... udids) throws Exception {
		launch();
		for (final String udid : udids) {
			Cursor c = online(udid);
			boolean in = group.equals(c.getString(c.getColumnIndex("rgroup")));
			c.close();
			if (!in) {
				LifeKit.changeGroup(udid + "@localhost", group, new com.dortevex.life.core.Callback() {
					public void onSuccess() {
					}

					public void onFailure(Exception e) {
						throw new AssertionError(e);
					}
				});
				Start.until(new Callable<Boolean>() {
					public Boolean call() {
						Cursor c = row(udid);
						boolean in = group.equals(c.getString(c.getColumnIndex("rgroup")));
						c.close();
						return in;
					}
				});
			}
		}
		return group(group, udids[0]);
	}

	/** From home: the group page, the group, the device's card. */
	public static DeviceWidgetView group(String group, String udid) throws Exception {
		Start.top().findViewById(R.id.groupTab).performClick();
		Start.run(200);
		GridView groups = (GridView) Start.top().findViewById(R.id.listView);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			if (group.equals(groups.getAdapter().getItem(i))) {
				groups.performItemClick(null, i, i);
			}
		}
		Start.await(DeviceGroupActivity.class);
		return card(udid);
	}

	/** The card the group screen shows now for a device. */
	public static DeviceWidgetView card(final String udid) throws Exception {
		final DeviceWidgetView[] card = new DeviceWidgetView[1];
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) Start.top().findViewById(R.id.listView);
				for (int i = 0; i < list.getChildCount(); i++) {
					View v = list.getChildAt(i);
					if (v instanceof DeviceWidgetView && (udid + "@localhost").equals(((DeviceWidgetView) v).jid)) {
						card[0] = (DeviceWidgetView) v;
					}
				}
				return card[0] != null;
			}
		});
		return card[0];
	}

	/**
	 * The program's start with the family account. Frames come at the display's pace: by default
	 * Robolectric draws the next frame at once, so a view that keeps animating (the curtains' 20 ms
	 * steps, the humidifier's rotation) would keep the main looper from ever going idle. Every
	 * sound the app plays (its raw resources, songs) is a half-second clip to the media player.
	 */
	public static HomeActivity launch() throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(500, 0);
			}
		});
		return (HomeActivity) Start.launch(USER, PASSWORD);
	}

	/** The stand-in's state of a device service: what the device was told. */
	public static JSONObject state(String udid, String service) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/stub/device/" + udid).openConnection();
		JSONObject svc = new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next()).optJSONObject(service);
		return svc == null ? new JSONObject() : svc;
	}

	/** The device's timer item at a time of day (seconds), or null. */
	public static JSONObject timer(String udid, int time) throws Exception {
		org.json.JSONArray items = state(udid, "timer").optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			if (String.valueOf(time).equals(items.getJSONObject(i).getString("time"))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** A time of day of this run's own (23:mm), set on a timer screen's picker; in seconds. */
	public static int time(Activity a) {
		int minute = (int) (System.currentTimeMillis() / 60000 % 60);
		android.widget.TimePicker picker = (android.widget.TimePicker) a.findViewById(R.id.timePicker);
		picker.setCurrentHour(23);
		picker.setCurrentMinute(minute);
		return 23 * 3600 + minute * 60;
	}

	/** Runs the app until the device's service key holds value. */
	public static void until(final String udid, final String service, final String key, final Object value) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return String.valueOf(value).equals(state(udid, service).optString(key));
			}
		});
	}

	/** The device changes state by itself and announces it (keys and values as "key", "type:value", ...). */
	public static void report(String udid, String service, String... kv) throws Exception {
		StringBuilder form = new StringBuilder("service=" + service);
		for (int i = 0; i < kv.length; i += 2) {
			form.append('&').append(kv[i]).append('=').append(kv[i + 1]);
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/stub/device/" + udid).openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		if (http.getResponseCode() != 200) {
			throw new AssertionError("stub/device " + udid + ": " + http.getResponseCode());
		}
	}

	/** Taps the screen's right-hand action-bar button (its menu). */
	public static void menu(Activity a) throws Exception {
		View image = a.findViewById(R.id.rightImageButton);
		(image.getVisibility() == View.VISIBLE ? image : a.findViewById(R.id.rightButton)).performClick();
		Start.run(100);
	}

	/** Drags a seek bar to progress and lets go. */
	public static void seek(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/** OK on the showing alert dialog. */
	public static void ok() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(100);
	}

	/** The first view of a type under root. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the app until the screen shows text. */
	public static void shows(final String text) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Start.texts().contains(text);
			}
		});
	}
}
