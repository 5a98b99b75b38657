package com.dortevex.life.gateway;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.IoTService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** What the sensor tests share: the account owning the sensor stand-ins (stubs/cloud/devices.txt) and the way to them. */
public final class Sensors {
	/** The app started with that account, up to the home screen; the alarm sound can be played. */
	public static Activity launch() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		return Start.launch("13800000081", "secret81");
	}

	/** Home tile of that type, then the device list row of udid (once online): the screen it opens. */
	public static <T extends Activity> T open(String type, String udid, Class<T> screen) throws Exception {
		tile(type);
		final ListView list = (ListView) Start.await(DeviceListActivity.class).findViewById(android.R.id.list);
		final String jid = udid + "@localhost";
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				int row = row(list, "jid", jid);
				Cursor c = row > 0 ? (Cursor) list.getAdapter().getItem(row) : null;
				return c != null && c.getInt(c.getColumnIndex("online")) == 1;
			}
		});
		list.performItemClick(null, row(list, "jid", jid), 0);
		return Start.await(screen);
	}

	/** The user taps the home tile of that type. */
	public static void tile(String type) {
		List<String> types = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_types));
		int tile = types.indexOf(type) / 4;
		((GridView) Start.top().findViewById(R.id.homeGridView)).performItemClick(null, tile, tile);
	}

	/** Position of the row of a cursor list (after the pull header) whose column holds value, or -1. */
	public static int row(ListView list, String column, String value) {
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			if (value.equals(c.getString(c.getColumnIndex(column)))) {
				return i;
			}
		}
		return -1;
	}

	/** The device stand-in changes a service by itself (e.g. "alarm=boolean:true") and tells its users. */
	public static void device(String udid, String service, String... values) throws Exception {
		StringBuilder form = new StringBuilder("service=" + service);
		for (String value : values) {
			form.append('&').append(value);
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/stub/device/" + udid).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		if (!get(http).contains("\"code\":200")) {
			throw new AssertionError("device " + udid);
		}
	}

	/** A cloud answer (JSON) for path and query. */
	public static JSONObject cloud(String pathAndQuery) throws Exception {
		return new JSONObject(get((HttpURLConnection) new URL("http://localhost:8080" + pathAndQuery).openConnection()));
	}

	private static String get(HttpURLConnection http) throws Exception {
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Runs the app until the screen shows each text as a whole line (or lines). */
	public static void shows(final String... texts) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				for (String text : texts) {
					if (!("\n" + Start.texts()).contains("\n" + text + "\n")) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** A value of a service as the device stand-in holds it. */
	public static String state(String udid, String service, String key) throws Exception {
		return cloud("/stub/device/" + udid).getJSONObject(service).optString(key);
	}

	/** The app's provider of that table. */
	public static ContentProvider provider(Uri uri) {
		return RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(uri).getLocalContentProvider();
	}

	/** The alarm sound a provider plays, or null. */
	public static MediaPlayer player(ContentProvider provider) throws Exception {
		return (MediaPlayer) Start.field(provider.getClass(), "mSirenPlayer").get(provider);
	}

	/** Runs the app until the provider's alarm sound plays, over and over. */
	public static void sounding(final ContentProvider provider) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return player(provider) != null && player(provider).isPlaying() && player(provider).isLooping();
			}
		});
	}

	/** Runs the app until a notification "title: text" is posted. */
	public static void notified(final String notification) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return notifications().contains(notification + "\n");
			}
		});
	}

	/** The devices row's status text. */
	public static String status(String udid) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] {udid + "@localhost"}, null);
		String status = c.moveToFirst() ? c.getString(c.getColumnIndex("status_desc")) : null;
		c.close();
		return status;
	}

	/** Rows a history list (a PullToRefreshListView) shows. */
	public static int rows(View history) {
		return ((ListView) history.findViewById(android.R.id.list)).getAdapter().getCount() - 1;
	}

	/** The user scrolls a history list to its end and pulls it further up. */
	public static void pullUp(View history) throws Exception {
		ListView list = (ListView) history.findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		Start.run(100);
		long t = SystemClock.uptimeMillis();
		for (int[] move : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_UP, 20}}) {
			history.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 50, move[1], 0));
		}
	}

	/** A scene of the user, stored on the server as the scene editor stores it: when happens, then runs. */
	public static void scene(String uuid, String name, IoTService when, IoTService then) throws Exception {
		DeviceTigger tigger = new DeviceTigger();
		tigger.setType(IQ.Type.set);
		DeviceTigger.Item item = new DeviceTigger.Item();
		item.setUUID(UUID.fromString(uuid));
		item.setName(name);
		item.setTiggerType(DeviceTigger.TiggerType.event);
		item.setItemType(DeviceTigger.ItemType.add);
		item.setIfService(when);
		item.addThenService(then);
		tigger.addItem(item);
		LifeKit.getConnection().createPacketCollectorAndSend(tigger).nextResultOrThrow();
	}

	/** Another phone of the user names a gateway's accessory: kept in private data and announced in presence. */
	public static void name(String gateway, int id, String name) throws Exception {
		PrivateDataManager manager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
		AccessoryData data = (AccessoryData) manager.getPrivateData(AccessoryData.ELEMENT, AccessoryData.NAMESPACE);
		AccessoryData.Item item = new AccessoryData.Item();
		item.setGatewayUDID(gateway);
		item.setId(id);
		item.setType(26);
		item.setName(name);
		data.addItem(item);
		manager.setPrivateData(data);
		Presence presence = new Presence(Presence.Type.available);
		presence.addExtension(data);
		LifeKit.getConnection().sendStanza(presence);
	}

	/** Texts of the notifications posted so far, "title: text" each. */
	public static String notifications() {
		StringBuilder out = new StringBuilder();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	private Sensors() {
	}
}
