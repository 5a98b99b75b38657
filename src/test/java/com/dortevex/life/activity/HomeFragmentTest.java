/*
 * Drives the home page through two flows. One hands the scanner's camera a synthetic preview frame
 * holding a QR code, waits for the scanned serial to be stored as the user's speaker, then unbinds
 * it with a long press and a confirmation. The other sends the network broadcasts that show and
 * hide the offline label, then opens the device type tile at grid position 2. untilVoice is the
 * shared poll on the stored speaker serial.
 */
package com.dortevex.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.user.User;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.ScanQRActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home page: type tiles, offline label, smart speaker bound by a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	/**
	 * Polls the user record of whichever screen is on top until its speaker serial for the current
	 * username equals sn, or is absent when sn is null.
	 */
	private static void untilVoice(final String sn) throws Exception {
		Start.until(() -> {
				User user = User.get(Start.top());
				String voice = user.getVoicesn(user.getUsername());
				return sn == null ? voice == null : sn.equals(voice);
		});
	}

	@Test
	public void speakerBindsByScannedCodeAndUnbindsByLongPress() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch(Start.account("secret1"), "secret1");
		// Granted before the tap, so the permission is already in place when the scanner reaches
		// for the camera.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		home.findViewById(R.id.voiceRelativeLayout).performClick();
		ScanQRActivity scan = Start.await(ScanQRActivity.class);
		// The surface callback is invoked by hand with the holder of the content view's first
		// child; the camera it opens is then read from the private mCamera field.
		scan.surfaceCreated(((SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getHolder());
		Camera camera = (Camera) Start.field(ScanQRActivity.class, "mCamera").get(scan);
		Camera.Parameters parameters = camera.getParameters();
		// The frame built below is laid out for exactly this 320 by 240 size.
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		// a preview frame (NV21) showing the speaker's code
		BitMatrix code = new QRCodeWriter().encode("DS0001", BarcodeFormat.QR_CODE, 200, 200);
		// NV21 holds a full luma plane plus half as many chroma bytes: 320 × 240 × 3 / 2 = 115200
		// bytes, with luma in the first 76800.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Each code module goes into the luma plane at row y+20 and column x+60, so the
				// 200 by 200 code sits inside the 320 by 240 picture; dark modules are 0 and
				// everything else stays 255.
				frame[(y + 20) * 320 + x + 60] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		// Delivers the frame to the scanner's preview callback, which decodes it and returns to
		// the home screen.
		shadowOf(camera).invokePreviewCallback(frame);
		Start.await(HomeActivity.class);
		untilVoice("DS0001");
		home.findViewById(R.id.voiceRelativeLayout).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilVoice(null);
	}

	@Test
	public void typeTileOpensItsDevicesAndOfflineLabelFollowsTheConnection() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch(Start.account("secret1"), "secret1");
		home.sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION"));
		Start.until(() -> Start.texts().contains("(" + home.getString(R.string.account_offline) + ")"));
		home.sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
		Start.until(() -> !Start.texts().contains(home.getString(R.string.account_offline)));
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		// Position 2 is the plug tile, as the type checks below expect.
		grid.performItemClick(null, 2, 2);
		Start.run(300);
		Activity top = Start.top();
		// Either the device list opens, or another screen chosen by the plug MIME type does; both
		// must carry the type extra.
		assertTrue(top instanceof DeviceListActivity || "application/plug".equals(top.getIntent().getType()));
		assertEquals("plug", top.getIntent().getStringExtra("com.dortevex.EXTRA_TYPE"));
	}
}
