/*
 * Reaches the SDK's home screen by ringing the bell, refusing the call and restarting the ring
 * screen's intent, which then opens DoorBellMainActivity. The drawer test opens its entries 0 to 4
 * in order: call log, album, settings (clearing a seeded 2 KB cache file), FAQ and About. The list
 * test opens live view, settings and add from the bell list, then deletes the bell. It then picks
 * the second server area and checks that the next start writes a uid entry for DOMAIN_YA into
 * linkbell.ini.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dortevex.life.Start;
import com.rallaria.linkbell.sdk.Bell;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SDK's own home, which a ring screen opened again after it ended (from the recent screens) shows. */
@RunWith(RobolectricTestRunner.class)
public class DoorBellMainActivityTest {

	/** The user, who allowed storage, microphone and background running, refuses a ring, then reopens its screen. */
	private static DoorBellMainActivity home() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		// The exemption is set on the PowerManager shadow for the app's package before Bell.listen
		// starts the app.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		Bell.listen();
		// Refusing the ring leaves the refused-call entry that the call log later must list.
		RingActivity ring = Bell.ring();
		ring.findViewById(R.id.btn_call_refuse).performClick();
		Start.until(() -> !(Start.top() instanceof RingActivity));
		// Restarts a copy of the ended ring screen's intent from the application, as from the
		// recent screens; the await expects DoorBellMainActivity, not another ring.
		app.startActivity(new Intent(ring.getIntent()));
		return Start.await(DoorBellMainActivity.class);
	}

	/** Taps the index-th item of a swipe-list row's menu. */
	static void swipeMenu(ListView list, int row, int index) {
		((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getChildAt(index).performClick();
	}

	@Test
	public void drawerOpensCallLogAlbumSettingsFaqAndAbout() throws Exception {
		DoorBellMainActivity main = home();
		ListView drawer = (ListView) main.findViewById(R.id.lv_drawer_list);
		drawer.performItemClick(null, 0, 0);
		Start.await(MessagesActivity.class);
		// The refused call from home() must appear in the call log.
		assertTrue(Start.texts().contains(main.getString(R.string.message_refuse_call)));
		Start.top().finish();
		drawer.performItemClick(null, 1, 1);
		Start.await(AlbumActivity.class).finish();
		// A 2048-byte file in the SDK's cache path gives the clear-cache entry something to
		// delete.
		File cache = new File(FileUtils.getCachePath(main), "old.dat");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), new byte[2048]);
		Start.await(DoorBellMainActivity.class);
		drawer.performItemClick(null, 2, 2);
		SettingActivity settings = Start.await(SettingActivity.class);
		((ListView) settings.findViewById(R.id.lv_setting)).performItemClick(null, 2, 2);
		// Confirming removes the file and must show the success toast checked next.
		Start.click(main.getString(R.string.btn_ok));
		assertFalse(cache.exists());
		assertEquals(main.getString(R.string.setting_clear_cache_success), ShadowToast.getTextOfLatestToast());
		settings.finish();
		Start.await(DoorBellMainActivity.class);
		drawer.performItemClick(null, 3, 3);
		((ListView) Start.await(FAQActivity.class).findViewById(R.id.lv_faqs)).performItemClick(null, 0, 0);
		WebView page = (WebView) Start.await(FAQWebViewActivity.class).findViewById(R.id.wv_faq);
		// The first FAQ entry loads the English learn page from the app's assets.
		assertEquals("file:///android_asset/faq_learn_linkbell_en.html", shadowOf(page).getLastLoadedUrl());
		Start.top().finish();
		Start.await(FAQActivity.class).finish();
		Start.await(DoorBellMainActivity.class);
		drawer.performItemClick(null, 4, 4);
		Start.await(AboutActivity.class);
	}

	/** The list: tap for live view, swipe for settings or delete, add; then the server area, which the next start uses. */
	@Test
	public void bellListAndServerArea() throws Exception {
		DoorBellMainActivity main = home();
		ListView list = (ListView) main.findViewById(R.id.lv_device_list);
		// Tapping row 0 opens the ring screen as live view, carrying the bell's UID as an extra.
		list.performItemClick(null, 0, 0);
		assertEquals(Bell.UID, Start.await(RingActivity.class).getIntent().getStringExtra("UID"));
		Start.top().finish();
		Start.await(DoorBellMainActivity.class);
		// Swipe item 0 opens the bell's settings; item 1, used below, deletes the bell.
		swipeMenu(list, 0, 0);
		Start.await(DoorBellSettingActivity.class).finish();
		Start.await(DoorBellMainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_add);
		Start.await(AddDeviceStep1Activity.class).finish();
		Start.await(DoorBellMainActivity.class);
		swipeMenu(list, 0, 1);
		Start.click(main.getString(R.string.btn_ok));
		// After the delete is confirmed, the SDK's list must be empty.
		assertTrue(LinkBellSdk.getInstance().getDeviceList().isEmpty());

		((ListView) main.findViewById(R.id.lv_drawer_list)).performItemClick(null, 2, 2);
		SettingActivity settings = Start.await(SettingActivity.class);
		((ListView) settings.findViewById(R.id.lv_setting)).performItemClick(null, 0, 0);
		((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sp_area)).setSelection(1);
		// Saves area index 1 and confirms it; the choice takes effect on the next start.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_area_save).performClick();
		Start.click(main.getString(R.string.btn_ok));
		// the process ended; the next start registers in China
		try {
			Bell.start(Bell.USER);
			// Waits until linkbell.ini holds the uid_ key for DOMAIN_YA with a value starting
			// LinkBell.
			Start.until(() -> new String(Files.readAllBytes(new File(FileUtils.getIniPath(main), "linkbell.ini").toPath()), "UTF-8")
					.contains("uid_" + GlobalConfig.DOMAIN_YA + "=LinkBell"));
		} finally {
			// currentDomain is a static field, so it is reset in finally to keep the chosen area
			// out of later tests in the same JVM.
			GlobalConfig.currentDomain = GlobalConfig.DOMAIN_DEFAULT;
		}
	}
}
