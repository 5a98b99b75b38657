package com.dortevex.life.tutk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.device.Dj;
import com.dortevex.life.videogo.ui.realplay.EZRealPlayActivity;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.videogo.openapi.EzvizAPI;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The camera tests' way in: the account owning the cameras of stubs/cloud/devices.txt, and a second client of a TUTK camera. */
public final class Cam {
	public static final String USER = "13800000141", TUTK = "tutkcamsim00000000000141", UID = "CAMSIM00000000000141", EZVIZ = "cs-c6-21wfr-c10000001";

	/** What went into MediaStore. */
	public static final List<ContentValues> gallery = new ArrayList<ContentValues>();

	/** The program's start, up to home's camera tile: the camera list. */
	public static DeviceListActivity list() throws Exception {
		start();
		return Dj.tile(4);
	}

	/**
	 * The program's start with a mounted SD card, playable sounds and a MediaStore that takes a file's path
	 * (as it did for the app's target SDK), up to home.
	 */
	public static void start() throws Exception {
		// a new process: the EZVIZ SDK has no token yet
		EzvizAPI.getInstance().setAccessToken(null);
		gallery.clear();
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				gallery.add(values);
				return uri;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Dj.launch(USER);
	}

	/** The EZVIZ camera's live view, playing (the user reported its verify code earlier). */
	public static EZRealPlayActivity ezviz() throws Exception {
		Dj.post("/core/userhikvideo/vercode/report/" + USER + "/" + EZVIZ + "/QWERTY", "");
		list();
		Dj.tap(EZVIZ, false);
		final EZRealPlayActivity live = Start.await(EZRealPlayActivity.class);
		Start.until(() -> live.findViewById(R.id.snapshotTextView).isEnabled());
		return live;
	}

	/** The camera's reply to an IO-control request, asked as another client. */
	public static byte[] ask(String uid, final int type, byte[] request) throws Exception {
		final byte[][] reply = new byte[1][];
		Camera camera = new Camera();
		camera.registerIOTCListener(new IRegisterIOTCListener() {
			public void receiveIOCtrlData(Camera c, int ch, int t, byte[] data) {
				if (t == type + 1) {
					reply[0] = data;
				}
			}

			public void receiveFrameData(Camera c, int ch, Bitmap bmp) {
			}

			public void receiveFrameInfo(Camera c, int ch, long bitRate, int frameRate, int online, int frames, int incomplete) {
			}

			public void receiveSessionInfo(Camera c, int code) {
			}

			public void receiveChannelInfo(Camera c, int ch, int code) {
			}

			public void receiveExtraInfo(Camera c, int ch, int a, int b, int d) {
			}
		});
		camera.connect(uid);
		camera.start(0, "admin", "123456");
		camera.sendIOCtrl(0, type, request);
		for (int i = 0; i < 200 && reply[0] == null; i++) {
			Thread.sleep(10);
		}
		camera.disconnect();
		return reply[0];
	}
}
