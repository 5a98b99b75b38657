package com.dortevex.life.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.Visualizer;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;
import com.dortevex.life.timer.TimerListActivity;
import com.dortevex.life.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVisualizer;

/** The colour lights' screens and store against the light stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LightTest {
	private static final String HUE = "fjl5c", LCW = "fjlcw6s";

	private static void off(String udid) throws Exception {
		// The baseline has the light off, no effect, mode 0 and brightness 80, so screens open in
		// the "off" state.
		Family.report(udid, "light", "on", "boolean:false", "effect", "int:0", "mode", "int:0", "brightness", "int:80");
	}

	private static void menu(Activity a, String item) throws Exception {
		Family.menu(a);
		Start.click(item);
		// After the menu item is clicked, 200 ms lets its screen or dialog come up before the
		// caller goes on.
		Start.run(200);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(View v, int x, int y) {
		// A down and an up at the same point with zero times make a tap with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A touch at an angle (degrees, clockwise from the right) and a distance from the view's centre, once the view has been
	 * drawn as a device's screen draws it (the host draws no frames; the palette's knob learns its circle when drawn). */
	static void touchAt(View v, double angle, double distance) {
		// Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
		// out.
		v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		double a = Math.toRadians(angle);
		// The y axis grows downward, so positive angles turn clockwise. For a 200×200 view, angle
		// 60 and distance 40 give x = 100 + 40·0.5 = 120 and y = 100 + 40·0.866 ≈ 134.6, rounded
		// to 135.
		touch(v, (int) Math.round(v.getWidth() / 2 + distance * Math.cos(a)), (int) Math.round(v.getHeight() / 2 + distance * Math.sin(a)));
	}

	/** Waits until the light's hue is the angle's, within two degrees. */
	static void hue(final String udid, final double angle) throws Exception {
		Start.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A missing hue reads as -99, which fails every check: for angle 60, d = 159 and
				// min(159, 201) > 2. The wrap is handled, so hue 359 against angle 1 gives d = 358
				// and min(358, 2) = 2, which passes.
				double d = Math.abs(Family.state(udid, "light").optDouble("hue", -99) - angle) % 360;
				return Math.min(d, 360 - d) <= 2;
			}
		});
	}

	@Test
	public void hueLight() throws Exception {
		off(HUE);
		Activity a = Family.open(Family.LIGHT, HUE);
		assertTrue(a instanceof LightHueActivity);
		Family.shows(Start.text(R.string.light_off));
		a.findViewById(R.id.onOffSwitch).performClick();
		Family.until(HUE, "light", "on", true);
		Family.shows("[x] On");
		Start.click(Start.text(R.string.rgb_light_yellow));
		// Yellow is a preset that sets mode 1; moving saturation afterwards puts the light back in
		// mode 0 with the hue label.
		Family.until(HUE, "light", "mode", 1);
		Family.seek((SeekBar) a.findViewById(R.id.saturationSeekBar), 50);
		Family.until(HUE, "light", "saturation", 50);
		Family.until(HUE, "light", "mode", 0);
		Family.shows(Start.text(R.string.light_hue));
		Family.seek((SeekBar) a.findViewById(R.id.brightnessSeekBar), 30);
		Family.until(HUE, "light", "brightness", 30);
		// a touch on the colour ring sends the hue its angle stands for
		touchAt(a.findViewById(R.id.rgbMidRingImageView), 60, 40);
		hue(HUE, 60);
		touchAt(a.findViewById(R.id.rgbMidRingImageView), 150, 40);
		hue(HUE, 150);
		menu(a, a.getString(R.string.effect_title));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Family.until(HUE, "light", "effect", 2);
		menu(a, a.getString(R.string.title_activity_timer));
		Start.await(TimerListActivity.class);
	}

	@Test
	public void delay() throws Exception {
		// The delay service starts with no time and the action "o=1", so the delay screen shows
		// "--".
		Family.report(HUE, "delay", "time", "int:0", "action", "string:o=1");
		Activity a = Family.open(Family.LIGHT, HUE);
		menu(a, a.getString(R.string.delay_title));
		DelayActivity d = Start.await(DelayActivity.class);
		Family.shows("--");
		d.findViewById(R.id.timeTextView).performClick();
		Family.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("2");
		Family.ok();
		d.findViewById(R.id.actionTextView).performClick();
		// Item 1 of the action list is expected to give "o=0", which the delay screen later shows
		// as light off.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Family.menu(d);
		Family.until(HUE, "delay", "time", 120);
		assertEquals("o=0", Family.state(HUE, "delay").getString("action"));
		// opened again, it shows the device's task; cancel sends time 0
		Start.await(LightHueActivity.class);
		menu(a, a.getString(R.string.delay_title));
		d = Start.await(DelayActivity.class);
		// Reopened, the screen shows the device's pending task (2 and light off) rather than "--".
		Family.shows("[2]\n[" + Start.text(R.string.timer_light_off) + "]");
		Start.click(a.getString(android.R.string.cancel));
		Family.until(HUE, "delay", "time", 0);
	}

	@Test
	public void tabbedLight() throws Exception {
		off(LCW);
		Activity a = Family.open(Family.LIGHT, LCW);
		assertTrue(a instanceof LightActivity);
		Family.shows(Start.text(R.string.light_off));
		a.findViewById(R.id.lightStatusView).performClick();
		Family.until(LCW, "light", "on", true);
		Family.shows(Start.text(R.string.light_hue));
		// Warm sets mode 1 with the warm label; a colour button then sets hue 240 and brings back
		// the hue label.
		a.findViewById(R.id.warmLightButton).performClick();
		Family.until(LCW, "light", "mode", 1);
		Family.shows(Start.text(R.string.light_warm));
		a.findViewById(R.id.blueLightButton).performClick();
		Family.until(LCW, "light", "hue", 240);
		Family.shows(Start.text(R.string.light_hue));
		Family.seek((SeekBar) a.findViewById(R.id.seekBar), 40);
		Family.until(LCW, "light", "brightness", 40);
		// The mute check is stored in the user's settings, not on the device.
		a.findViewById(R.id.muteCheck).performClick();
		assertTrue(User.get(a).getBoolean("mute"));
		// the palette page: a touch sends the colour its angle stands for
		a.findViewById(R.id.tabPalette).performClick();
		Start.run(200);
		View palette = a.findViewById(R.id.palletTouchView);
		touchAt(palette, 60, palette.getWidth() / 3);
		hue(LCW, 60);
		touchAt(palette, 150, palette.getWidth() / 3);
		hue(LCW, 150);
		menu(a, a.getString(R.string.effect_title));
		// Effect item 0 gives effect 1, shown as "Effect: Breathing".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Family.until(LCW, "light", "effect", 1);
		Family.shows("Effect: Breathing");
	}

	@Test
	public void shake() throws Exception {
		off(LCW);
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor goes into the application's sensor manager before the light screen opens, so
		// the screen finds it when it starts.
		shadowOf(sensors).addSensor(accelerometer);
		Activity a = Family.open(Family.LIGHT, LCW);
		menu(a, a.getString(R.string.shake_activity_title));
		Activity setting = Start.await(LightShakeSetting.class);
		setting.findViewById(R.id.switchLight).performClick();
		setting.onBackPressed();
		Start.await(LightActivity.class);
		assertTrue(User.get(a).getBoolean("shake_switch"));
		// With "shake to switch" on, this event turns the light from off to on.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {20, 0, 9.8f}).build());
		Family.until(LCW, "light", "on", true);
		menu(a, a.getString(R.string.shake_activity_title));
		setting = Start.await(LightShakeSetting.class);
		setting.findViewById(R.id.chameleon).performClick();
		// The two shake modes exclude each other: choosing chameleon clears the switch option.
		Family.shows("[ ] Shake to switch\n[x] Shake to change colour");
		setting.onBackPressed();
		Start.await(LightActivity.class);
		// A hue of 400 is out of the 0–359 range, so the following wait passes only when the shake
		// has sent a new colour below 360.
		Family.report(LCW, "light", "hue", "int:400");
		Start.run(2000);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, -20, 9.8f}).build());
		Start.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Family.state(LCW, "light").getInt("hue") < 360;
			}
		});
	}

	/** The phone's visualizer: capture sizes 128 to 1024 bytes (Robolectric answers null). */
	@Implements(Visualizer.class)
	public static class PhoneVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			// Robolectric's visualizer answers null here; this range lets the music screen set a
			// capture size.
			return new int[] {128, 1024};
		}
	}

	/** The phone's songs; the light found on the LAN by NSD; each capture of the playing song goes to the light's raw port. */
	@Test
	@Config(shadows = PhoneVisualizer.class)
	public void musicLight() throws Exception {
		Family.report(LCW, "light", "music", "boolean:false");
		android.content.ContentValues song = new android.content.ContentValues();
		song.put(MediaStore.Audio.Media.TITLE, "Rain Song");
		song.put(MediaStore.Audio.Media.ARTIST, "The Band");
		song.put(MediaStore.Audio.Media.DISPLAY_NAME, "rain.mp3");
		song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		// The duration is in milliseconds: 185000 ms is 185 s, shown as 03:05.
		song.put(MediaStore.Audio.Media.DURATION, 185000);
		org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		Activity a = Family.open(Family.LIGHT, LCW);
		menu(a, a.getString(R.string.title_activity_music_light));
		MusicLightActivity list = Start.await(MusicLightActivity.class);
		Family.shows("Rain Song\nThe Band\n03:05");
		// a pull asks the media scanner for each mp3 on the card
		final java.io.File mp3 = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Music/New.MP3");
		// An empty file is enough, since the test looks only for the scan request whose data is
		// this file's URI.
		mp3.getParentFile().mkdirs();
		mp3.createNewFile();
		View pull = list.findViewById(R.id.listView);
		// A press at y 10, dragged to y 400 and released, is the downward pull that starts the
		// scan.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		Start.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				try {
					for (android.content.Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
						if (android.net.Uri.fromFile(mp3).equals(i.getData())) {
							return true;
						}
					}
				} catch (java.util.ConcurrentModificationException e) {
					// still scanning
				}
				return false;
			}
		});
		// the light answers the NSD search under its udid, at its LAN address
		NsdManager nsd = (NsdManager) list.getSystemService(Activity.NSD_SERVICE);
		NsdServiceInfo info = new NsdServiceInfo();
		// The service name is the udid in upper case, "FJLCW6S". The listener the app registered
		// is told the service was found, then resolved to 127.0.0.7.
		info.setServiceName(LCW.toUpperCase());
		info.setServiceType("_presence._tcp");
		shadowOf(nsd).getDiscoveryListeners("_presence._tcp").get(0).onServiceFound(info);
		info.setHost(java.net.InetAddress.getByName("127.0.0.7"));
		shadowOf(nsd).getResolveListeners(info).get(0).onServiceResolved(info);
		Start.run(100);
		android.widget.ListView songs = (android.widget.ListView) list.findViewById(android.R.id.list);
		// Row 1 is the first song after the list's header, here "Rain Song".
		songs.performItemClick(null, 1, 1);
		MusicActivity music = Start.await(MusicActivity.class);
		Family.shows("Rain Song");
		Family.shows("03:05");
		// The screen's visualizer is read from its "mVisualizer" field, and one capture is
		// triggered so the screen sends the data that sets "music" true.
		shadowOf((Visualizer) Start.field(MusicActivity.class, "mVisualizer").get(music)).triggerDataCapture();
		Family.until(LCW, "light", "music", true);
	}

	/** The light's card in a group: on/off and the colour buttons. */
	@Test
	public void card() throws Exception {
		off(HUE);
		View card = Family.card("FJ cards", HUE);
		assertTrue(card instanceof LightHueWidgetView);
		// The card reflects the baseline, so its status box starts unchecked.
		assertEquals(false, ((android.widget.CheckBox) card.findViewById(R.id.statusCheckBox)).isChecked());
		card.findViewById(R.id.onSwitchImageView).performClick();
		Family.until(HUE, "light", "on", true);
		Start.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each step looks the card up again through Family.card(HUE) instead of reusing
				// the first view.
				return ((android.widget.CheckBox) Family.card(HUE).findViewById(R.id.statusCheckBox)).isChecked();
			}
		});
		Family.card(HUE).findViewById(R.id.greenColorImageView).performClick();
		Family.until(HUE, "light", "hue", 120);
		Family.card(HUE).findViewById(R.id.warmColorImageView).performClick();
		// On the card, green sends hue 120 and warm sends hue 60.
		Family.until(HUE, "light", "hue", 60);
		Family.card(HUE).findViewById(R.id.onSwitchImageView).performClick();
		Family.until(HUE, "light", "on", false);
	}

	/** What the light reports becomes the device's status text: effect, else off, else the mode. */
	@Test
	public void storeStatusText() throws Exception {
		off(HUE);
		Family.launch();
		// the state loaded when the light came online is in
		Start.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				android.database.Cursor row = Start.top().getContentResolver().query(LightMetaData.CONTENT_URI, null, "jid=?",
						new String[] {HUE + "@localhost"}, null);
				boolean loaded = row.getCount() > 0;
				row.close();
				return loaded;
			}
		});
		// the state each device was asked for when it came online lands too, before the device changes
		Start.run(1000);
		// The cases run in order and build on each other, with each "status_desc" following the
		// rule: effect first, then off, then mode. Effect 2 gives "Chameleon". Effect 0 while
		// still off gives "off". Switching on with mode 0 gives the hue text, and modes 2 and 3
		// give lighting and mix.
		String[][] cases = {{"effect", "int:2", "Effect: Chameleon"}, {"effect", "int:0", Start.text(R.string.light_off)},
				{"on", "boolean:true", Start.text(R.string.light_hue)}, {"mode", "int:2", Start.text(R.string.rgb_light_lighting)}, {"mode", "int:3", Start.text(R.string.light_mix)}};
		for (final String[] c : cases) {
			Family.report(HUE, "light", c[0], c[1]);
			Start.until(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() {
					// Each poll runs a fresh query of the devices row and closes the cursor before
					// answering.
					android.database.Cursor row = Start.top().getContentResolver().query(com.dortevex.life.device.DeviceMetaData.CONTENT_URI,
							null, "jid=?", new String[] {HUE + "@localhost"}, null);
					row.moveToFirst();
					boolean got = c[2].equals(row.getString(row.getColumnIndex("status_desc")));
					row.close();
					return got;
				}
			});
		}
	}
}
