package com.dortevex.life.phoneholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.bluetooth.Ble;
import com.dortevex.life.bluetooth.Phoneholder;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The phone holder's screen, linking locks to it, finding the car and the SOS contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phoneholder.Server.class)
public class PhoneholderTest {
	private static String me, holderJid, holderMac;

	@After
	public void tearDown() {
		Ble.reset();
	}

	/** An own holder (its own MAC: the cloud keeps earlier runs' contacts), linked, with its screen open. */
	private static Phoneholder open(String... rows) throws Exception {
		java.util.Random r = new java.util.Random();
		String mac = holderJid = String.format("C8:FD:%02X:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256));
		holderMac = mac.replace(":", "");
		me = Ble.account();
		Ble.holder(mac, "Car", "123456", me);
		for (int i = 0; i < rows.length; i += 2) {
			Ble.row(rows[i], "parkinglock", rows[i + 1], "112358", "rgroup", i == 0 ? mac : "");
		}
		Ble.launch(me);
		Phoneholder holder = new Phoneholder(mac, "123456", "00:11:22:33:44:77");
		holder.connect();
		holder.await("heartbeat:ok");
		Ble.tile("phoneholder");
		Ble.press("Car", false);
		Start.await(PhoneholderActivity.class);
		return holder;
	}

	/** The screen lists the linked lock; unlinking tells the holder to forget it; linking another from the
	 * lock list gives the holder that lock's password. */
	@Test
	public void locksAreUnlinkedAndLinked() throws Exception {
		Phoneholder holder = open("A4:C1:38:00:00:05", "Gate", "A4:C1:38:00:00:07", "Shed");
		Ble.shows("Gate");
		Ble.press("Gate", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		holder.await("del:A4C138000005");
		assertEquals("", Ble.column("A4:C1:38:00:00:05", "rgroup"));
		Ble.press(Start.top().getString(R.string.add), false);
		Start.await(ParkinglockListActivity.class);
		Ble.press("Shed", false);
		Start.await(PhoneholderActivity.class);
		holder.await("add:A4C138000007");
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return "112358".equals(holder.locks.get("A4C138000007"));
			}
		});
		Ble.shows("Shed");
	}

	/** When the holder loses the phone the car's place and time are kept; navigation opens the map app from here to the car. */
	@Test
	public void navigatesFromHereToTheParkedCar() throws Exception {
		open().leave();
		PhoneholderActivity screen = Start.await(PhoneholderActivity.class);
		Ble.shows(screen.getString(R.string.phoneholder_last_stop_time));
		PackageInfo map = new PackageInfo();
		map.packageName = "com.baidu.BaiduMap";
		shadowOf(screen.getPackageManager()).installPackage(map);
		Ble.moveTo(31.24, 121.47);
		screen.onNavigationClick(null);
		Start.click(screen.getString(R.string.phoneholder_baidu_map));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Intent nav = shadowOf(screen).getNextStartedActivity();
		assertTrue(Ble.column(holderJid, "latitude").startsWith("31.23"));
		assertTrue(nav.getDataString(), nav.getDataString().matches("baidumap://map/walknavi\\?origin=31\\.24\\d+,121\\.48\\d+&destination=31\\.23\\d+,121\\.48\\d+"));
	}

	/** Android R's block of the GpsStatus API spares apps that target older APIs, as this one (25) does; Robolectric blocks it for all. */
	@Implements(LocationManager.class)
	public static class GpsStatusAllowed extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** Find my car: the phone's GPS position, the steps from it to where the car was left, then from the holder's signal. */
	@Test
	@Config(shadows = {Phoneholder.Server.class, GpsStatusAllowed.class})
	public void compassCountsStepsToTheCar() throws Exception {
		Phoneholder holder = open();
		holder.leave();
		Start.await(PhoneholderActivity.class).onSaveNavigationClick(null);
		PhoneholderCompassActivity compass = Start.await(PhoneholderCompassActivity.class);
		Ble.moveTo(31.231, 121.47);
		Start.run(100);
		int steps = Integer.parseInt(((TextView) compass.findViewById(R.id.stepTextView)).getText().toString());
		assertTrue(steps + " steps", steps > 170 && steps < 200);
		assertTrue(((TextView) compass.findViewById(R.id.lnglatTetxView)).getText().toString().startsWith(compass.getString(R.string.phoneholder_latitude_longitude) + "：31.231"));
		holder.connect();
		Ble.shows(compass.getString(R.string.phoneholder_signal_intensity) + "：-40dbm");
	}

	/** SOS contacts from the menu: one added (stored on the cloud, listed), then removed by long-press. */
	@Test
	public void sosContactIsAddedAndRemoved() throws Exception {
		open();
		Ble.right();
		Start.click("SOS");
		SOSActivity sos = Start.await(SOSActivity.class);
		ListView list = (ListView) sos.findViewById(R.id.listView);
		list.performItemClick(null, list.getCount() - 1, 0);
		Start.run(40);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.nameEdit)).setText("Wang");
		((EditText) edit.findViewById(R.id.carEdit)).setText("A12345");
		((EditText) edit.findViewById(R.id.frindnameEdit)).setText("Li");
		((EditText) edit.findViewById(R.id.frindphoneEdit)).setText("13812345678");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String contact = sos.getString(R.string.phoneholder_help_number) + "13812345678";
		Ble.shows(contact);
		assertEquals("Li", Ble.cloud("sos/list/" + holderMac).getJSONArray("records").getJSONObject(0).getString("contactname"));
		// the row holds the server's sosid once the list is queried again
		Start.until(() -> !"-1".equals(((org.json.JSONObject) list.getAdapter().getItem(0)).optString("sosid")));
		Ble.press(contact, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Ble.cloud("sos/list/" + holderMac).getJSONArray("records").length() == 0 && !Start.texts().contains(contact);
			}
		});
	}
}
