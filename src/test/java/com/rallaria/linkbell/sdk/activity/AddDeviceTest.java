package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.GridView;

import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.user.User;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rallaria.linkbell.sdk.Bell;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.scanner.camera.CameraManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Adding a bell from the camera list: an offline one through its Wi-Fi set-up, an online one. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

	/** The phone is on that Wi-Fi. */
	private static void wifi(String ssid) {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A new account at home, with camera and location allowed; camera list, right button, the sheet's bell entry. */
	private static AddDeviceStep1Activity step1() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
		wifi("HomeWiFi");
		Bell.start(Start.account(Bell.PASSWORD));
		((GridView) Start.await(HomeActivity.class).findViewById(com.dortevex.life.R.id.homeGridView)).performItemClick(null, 4, 4);
		DeviceListActivity list = Start.await(DeviceListActivity.class);
		list.getSupportActionBar().getCustomView().findViewById(com.dortevex.life.R.id.rightButton).performClick();
		Start.click(list.getString(com.dortevex.life.R.string.doorlock_camera_config));
		return Start.await(AddDeviceStep1Activity.class);
	}

	/** The scan screen's camera sees the bell's code (its uid before '@'). */
	private static void scan(String text) throws Exception {
		QRCodeScan scan = Start.await(QRCodeScan.class);
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.capture_preview_view)).getHolder());
		Camera camera = (Camera) Start.field(CameraManager.class, "camera").get(scan.getCameraManager());
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				frame[(y + 20) * 320 + x + 60] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** Names the bell: the SDK lists it (uid, name, password), and the camera list shows again (which binds it, see LinkBellManagerTest). */
	private static String name(String name) throws Exception {
		AddDeviceStep3_2Activity step = Start.await(AddDeviceStep3_2Activity.class);
		((EditText) step.findViewById(R.id.et_devname)).setText(name);
		step.findViewById(R.id.btn_dev_name_save).performClick();
		LinkBellSdk.DeviceItemInfo bell = LinkBellSdk.getInstance().getDeviceList().get(0);
		Start.until(() -> Start.top() instanceof DeviceListActivity && !Start.top().isFinishing());
		return bell.mUid + " " + bell.mDevName + " " + bell.mPassword;
	}

	@Test
	public void skippingTheWifiStepAsksForThePasswordOnly() throws Exception {
		step1().findViewById(R.id.btn_add_device_step1_next).performClick();
		scan("A5E6F7A8");
		Start.await(AddDeviceStep2_1Activity.class).findViewById(R.id.btn_add_device_step2_skip).performClick();
		assertEquals(1, Start.await(AddDeviceStep2_2Activity.class).getIntent().getIntExtra("FROM", 0));
	}

	@Test
	public void offlineBellJoinsTheHomeWifi() throws Exception {
		step1().findViewById(R.id.btn_add_device_step1_next).performClick();
		scan("A5E6F7A8");
		AddDeviceStep2_1Activity wifiStep = Start.await(AddDeviceStep2_1Activity.class);
		assertEquals("HomeWiFi", ((EditText) wifiStep.findViewById(R.id.et_wifi_ssid)).getText().toString());
		((EditText) wifiStep.findViewById(R.id.et_wifi_password)).setText("wifikey1");
		wifiStep.findViewById(R.id.btn_add_device_step2_connect_to_wifi).performClick();
		AddDeviceStep2_2Activity password = Start.await(AddDeviceStep2_2Activity.class);
		((EditText) password.findViewById(R.id.et_usr_account_password)).setText("24681357");
		((EditText) password.findViewById(R.id.et_usr_account_password_confirmed)).setText("24681357");
		password.findViewById(R.id.btn_usr_account_save).performClick();
		AddDeviceStep2_3Activity ap = Start.await(AddDeviceStep2_3Activity.class);
		// the user joins the bell's access point in the phone's settings, which keep it quoted, as Android does
		WifiManager phone = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration bellAp = new WifiConfiguration();
		bellAp.SSID = "\"LinkBell_A5E6F7A8\"";
		phone.addNetwork(bellAp);
		wifi("LinkBell_A5E6F7A8");
		ap.findViewById(R.id.btn_add_device_step2_3_next).performClick();
		AddDeviceStep2_4Activity setup = Start.await(AddDeviceStep2_4Activity.class);
		// the bell took the home Wi-Fi; the phone goes back to it
		Start.until(() -> Start.texts().contains(String.format(setup.getString(R.string.add_device_step2_2_prompt1_2), "LinkBell")));
		wifi("HomeWiFi");
		assertEquals("A5E6F7A8@usdoorbell.linkbl.net Hall 24681357", name("Hall"));
		// the phone forgot the bell's access point on its way back home
		assertTrue(phone.getConfiguredNetworks().isEmpty());
		// bound to the account, it keeps the name typed for it, here and on the cloud
		String uid = "A5E6F7A8@usdoorbell.linkbl.net";
		Start.until(() -> Bell.row(uid) >= 0);
		Start.until(() -> Bell.post("http://localhost/core/vuserdevice/load/" + User.get(Start.top()).getUsername(), "").contains("\"nick\":\"Hall\""));
		Start.run(1000);
		assertEquals(uid + " Hall", LinkBellSdk.getInstance().getDeviceList().get(0).mUid + " " + LinkBellSdk.getInstance().getDeviceList().get(0).mDevName);
		// deleted from the camera list, it stays deleted through the syncs of the screens the user goes back through
		Bell.tap(uid, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (!(Start.top() instanceof HomeActivity)) {
			Start.top().finish();
			Start.run(100);
		}
		Start.run(2000);
		assertTrue(LinkBellSdk.getInstance().getDeviceList().isEmpty());
	}

	/** A Wi-Fi password that ends with a space goes on to the bell as typed. */
	@Test
	public void wifiPasswordEndingInASpaceIsKept() throws Exception {
		step1().findViewById(R.id.btn_add_device_step1_next).performClick();
		scan("A5E6F7A8");
		AddDeviceStep2_1Activity wifiStep = Start.await(AddDeviceStep2_1Activity.class);
		((EditText) wifiStep.findViewById(R.id.et_wifi_password)).setText("my wifi key ");
		wifiStep.findViewById(R.id.btn_add_device_step2_connect_to_wifi).performClick();
		assertEquals("my wifi key ", Start.await(AddDeviceStep2_2Activity.class).getIntent().getStringExtra("WIFI_PWD"));
	}

	@Test
	public void onlineBellIsAddedWithItsPassword() throws Exception {
		step1().findViewById(R.id.tv_add_online_device).performClick();
		scan("A1B2C3D4");
		AddDeviceStep2_2Activity password = Start.await(AddDeviceStep2_2Activity.class);
		((EditText) password.findViewById(R.id.et_usr_account_password)).setText("12345678");
		password.findViewById(R.id.btn_usr_account_save).performClick();
		assertEquals(Bell.UID + " Gate 12345678", name("Gate"));
	}
}
