/*
 * Drives a camera through joining the user's Wi-Fi, then looks it up or registers it on the
 * account server and hands off to binding. onCreate holds a Wi-Fi lock and opens a camera session,
 * which is sent the target network's name, password and security codes. Camera callbacks become
 * messages for mCameraHandler on the main thread. Either a successful Wi-Fi status reply or a
 * background watcher seeing the phone leave the camera's access point leads to checkConnectServer,
 * which runs once, guarded by mCheckedServer. It returns the phone to the target network and
 * starts mRunnable, which waits for the XMPP login before calling getCamera, registerCamera if
 * needed, and finally AddDeviceActivity.
 */
package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.util.WiFiUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class TUTKConfigDeviceActivity extends NavigationBarActivity {

	/**
	 * When true, every callback is logged, and each byte of each IO control payload is logged on
	 * its own line.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "TUTKConfig";

	private TextView mMsgTextView;
	private Context mContext;

	/**
	 * Target network credentials from the launching Intent, used both in the camera's Wi-Fi
	 * request and to rejoin the phone to that network.
	 */
	private String mWifiName;
	private String mWifiPassword;

	private Camera mCamera;
	private AlertDialog mDialog;
	private WifiManager mWifiManager;
	/**
	 * Acquired in onCreate and released in onDestroy, so Wi-Fi stays awake for as long as this
	 * screen exists.
	 */
	private WifiManager.WifiLock mWiFiLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_device);
		mMsgTextView = (TextView) findViewById(R.id.message);
		mContext = this;
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mWiFiLock = mWifiManager.createWifiLock("lock");
		mWiFiLock.acquire();
		mWifiName = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
		mWifiPassword = getIntent().getStringExtra("com.dortevex.EXTRA_PASSWORD");
		// The extras must be read first because startConfigCamera calls getBytes on mWifiName and
		// mWifiPassword, so both extras must be present.
		startConfigCamera();
	}

	/**
	 * Opens the default AV channel with fixed credentials, using the serial-number extra as the
	 * camera id, and then sends the set-Wi-Fi request.
	 */
	private void startConfigCamera() {
		String udid = getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO");
		Log.e(TAG, "udid=" + udid);
		mCamera = new Camera();
		mCamera.registerIOTCListener(mIRegisterIOTCListener);
		mCamera.connect(udid);
		mCamera.start(Camera.DEFAULT_AV_CHANNEL, "admin", "123456");

		// getWiFiSecurity writes the encryption code into modes[0] and the mode code into
		// modes[1]; with no matching scan result they stay 1 and 0.
		byte[] modes = new byte[2];
		getWiFiSecurity(mWifiName, modes);
		byte enctype = modes[0];
		byte mode = modes[1];
		Log.e(TAG, "enctype=" + enctype + ",mode=" + mode);
		// parseContent takes mode before enctype, the reverse of their order in modes.
		mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq
						.parseContent(mWifiName.getBytes(), mWifiPassword.getBytes(), mode,
								enctype));

		// Once the phone leaves the camera's access point, go on with the server check
		runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// Checks once per second; the loop also ends when the screen is finishing or when
				// checkConnectServer has already run from the handler's Wi-Fi status reply.
				while (!isFinishing() && !mCheckedServer) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!WiFiUtil.isCurrentConnectWiFi(TUTKConfigDeviceActivity.this,
							getIntent().getStringExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID"))
							&& !mCheckedServer) {
						// The listener is dropped before disconnecting so later session callbacks
						// no longer reach mCameraHandler.
						mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
						mCamera.disconnect();
						checkConnectServer();
						break;
					}
				}
			}
		});
	}

	/**
	 * Fills modes, which must hold at least 2 entries, from the first scan result whose SSID
	 * equals ssid. getScanResults returns the latest stored results, which can predate the scan
	 * just requested.
	 */
	private void getWiFiSecurity(String ssid, byte[] modes) {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiManager.startScan();
		List<ScanResult> results = wifiManager.getScanResults();
		modes[0] = 1;
		modes[1] = 0;
		for (ScanResult result : results) {
			if (ssid.equals(result.SSID)) {
				String cap = result.capabilities;
				Log.e("cap", result.capabilities);
				// WPA2 is tested before WPA because every WPA2 capability string also contains
				// WPA. Example: [WPA2-PSK-CCMP] gives 10 and 1, since PSK is present and, with
				// neither AES nor TKIP, the preset 10 stays.
				if (cap.contains("WPA2")) {
					modes[0] = 10;
					modes[1] = 1;
					if (cap.contains("PSK")) {
						if (cap.contains("AES")) {
							modes[0] = 10;
						} else if (cap.contains("TKIP")) {
							modes[0] = 9;
						}
					} else {
						if (cap.contains("AES")) {
							modes[0] = 6;
						} else if (cap.contains("TKIP")) {
							modes[0] = 5;
						}
					}
				} else if (cap.contains("WPA")) {
					modes[0] = 8;
					modes[1] = 1;
					if (cap.contains("PSK")) {
						if (cap.contains("AES")) {
							modes[0] = 8;
						} else if (cap.contains("TKIP")) {
							modes[0] = 7;
						}
					} else {
						if (cap.contains("AES")) {
							modes[0] = 4;
						} else if (cap.contains("TKIP")) {
							modes[0] = 3;
						}
					}
				} else if (cap.contains("WEP")) {
					modes[0] = 2;
					modes[1] = 1;
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the polling runnable is removed here; retries queued by retryLater stay on
		// mHandler.
		mHandler.removeCallbacks(mRunnable);
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
			mCamera.disconnect();
		}
		mWiFiLock.release();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Built on the main thread with the activity, so its messages run where views may be changed.
	 * msg.what is either a session result code from receiveSessionInfo or an IO control type from
	 * receiveIOCtrlData, and both share this one switch.
	 */
	private Handler mCameraHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (DEBUG) {
				Log.e(TAG, "status=" + msg.what);
			}
			switch (msg.what) {
				// Codes 1 and 2 change the text only when the session and channel state agree with
				// them.
				case 1:
					if (!(mCamera.isSessionConnected() && mCamera
							.isChannelConnected(Camera.DEFAULT_AV_CHANNEL))) {
						mMsgTextView.setText(R.string.connecting_device);
					}
					break;
				case 2:
					if (mCamera.isSessionConnected() && mCamera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
						mMsgTextView.setText(R.string.connected_device);
					}
					break;
				// Code 5 ends the attempt: the camera is dropped and finish leads to onDestroy.
				case 5:
					mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
					mCamera.disconnect();
					finish();
					break;
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
					mMsgTextView.setText(R.string.config_device_connect_wifi);
					break;
				case 839:
					mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
					mCamera.disconnect();
					// The status byte sits at index 99, so a payload shorter than 100 bytes is
					// ignored, after the camera has already been disconnected.
					byte[] data = msg.getData().getByteArray("data");
					if (data == null || data.length <= 99) {
						break;
					}
					byte status = data[99];
					Log.e(TAG, "wifi=" + status);
					switch (status) {
						case 0:
							mMsgTextView.setText(R.string.config_wifi_pwd_error);
							break;
						case 2:
							mMsgTextView.setText(R.string.config_wifi_pwd_error);
							break;
						// Statuses 1 and 3 go on to checkConnectServer, which does nothing if the
						// watcher thread got there first. Statuses 0, 2 and 4 show only the
						// password error, and other values change nothing.
						case 3:
						case 1:
							mMsgTextView.setText(R.string.config_device_connected_wifi);
							mCamera.unregisterIOTCListener(mIRegisterIOTCListener);
							checkConnectServer();
							break;
						case 4:
							mMsgTextView.setText(R.string.config_wifi_pwd_error);
							break;
						default:
							break;
					}
					break;
			}
		}
	};

	/**
	 * Passes only session results and IO control replies on, as messages to mCameraHandler; frame,
	 * channel and extra callbacks at most log.
	 */
	private IRegisterIOTCListener mIRegisterIOTCListener = new IRegisterIOTCListener() {
		@Override
		public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {

		}

		@Override
		public void receiveFrameInfo(final Camera camera, int avChannel, long bitRate,
									 int frameRate, int onlineNm, int frameCount,
									 int incompleteFrameCount) {

		}

		@Override
		public void receiveSessionInfo(final Camera camera, int resultCode) {
			mCameraHandler.sendEmptyMessage(resultCode);
			if (DEBUG) {
				Log.e(TAG, "receiveSessionInfo");
			}
		}

		@Override
		public void receiveChannelInfo(final Camera camera, int avChannel, int resultCode) {
			if (DEBUG) {
				Log.e(TAG, "receiveChannelInfo");
			}
		}

		@Override
		public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType,
									  byte[] data) {
			// The payload travels in a Bundle under the key data, which case 839 reads back.
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			mCameraHandler.sendMessage(msg);
			if (DEBUG) {
				Log.e(TAG, "receiveIOCtrlData");
				if (data != null) {
					for (int i = 0; i < data.length; i++) {
						Log.e(TAG, "" + data[i]);
					}
				}
			}
		}

		@Override
		public void receiveExtraInfo(final Camera camera, int sessionChannel,
									 int extraInfoType, int extraInfoParam0, int extraInfoParam1) {
			if (DEBUG) {
				Log.e(TAG, "receiveExtraInfo");
			}
		}
	};

	/**
	 * Set by checkConnectServer and read by the watcher loop, so the server check starts at most
	 * once, whichever path reaches it first.
	 */
	private boolean mCheckedServer = false;

	/**
	 * Synchronized because the watcher thread and mCameraHandler can both call it.
	 */
	private synchronized void checkConnectServer() {
		if(!mCheckedServer) {
			mCheckedServer = true;
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			// WifiInfo.getSSID can return the name wrapped in quotes, so both forms are compared.
			// A mismatch, or a connection not yet COMPLETED, forces a rejoin.
			if(wifiInfo == null || wifiInfo.getSupplicantState() != SupplicantState.COMPLETED ||
					(!wifiInfo.getSSID().equals(mWifiName) && !wifiInfo.getSSID().equals("\"" + mWifiName + "\""))) {
				// The current network and any saved entry for the target are removed, so
				// connetWiFi adds a fresh configuration.
				if(wifiInfo != null) {
					mWifiManager.removeNetwork(wifiInfo.getNetworkId());
				}
				List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
				for(WifiConfiguration network : networks) {
					if(network.SSID.equals(mWifiName) || network.SSID.equals("\"" + mWifiName + "\"")) {
						mWifiManager.removeNetwork(network.networkId);
						break;
					}
				}
				connetWiFi(mWifiName, mWifiPassword);
				mStartTime = System.currentTimeMillis();
				// A rejoin gets 3 seconds before the first poll, while an existing connection to
				// the target waits only 1.
				mHandler.postDelayed(mRunnable, 3000);
			} else {
				mStartTime = System.currentTimeMillis();
				mHandler.postDelayed(mRunnable, 1000);
			}
		}
	}

	private long mStartTime;
	private Handler mHandler = new Handler();
	/**
	 * Polls every second until the XMPP connection is both connected and authenticated, then
	 * reconnects the camera and starts getCamera.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// After 40 seconds it retries the Wi-Fi join once and shows a dialog that opens system
			// Wi-Fi settings. mStartTime moves one day ahead, so now minus (now + 86,400,000) is
			// negative, the dialog does not return, and polling goes on.
			if (System.currentTimeMillis() - mStartTime > 40 * 1000) {
				connetWiFi(mWifiName, mWifiPassword);
				mStartTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
				mDialog = new AlertDialog.Builder(TUTKConfigDeviceActivity.this)
						.setMessage(R.string.register_network_error)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							}
						}).show();
			}
			XMPPConnection conn = LifeKit.getConnection();
			if(conn.isConnected() && conn.isAuthenticated()) {
				// Both paths into checkConnectServer have already disconnected the camera, so it
				// is reconnected by serial number before the server lookup.
				mCamera.connect(getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO"));
				getCamera();
			} else {
				mMsgTextView.setText(R.string.config_connect_server);
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Looks the camera up by serial number. Code 200 goes on to binding and any other code
	 * registers the camera. Request failures retry after a second while the screen is open.
	 */
	private void getCamera() {
		User mUser = User.get(this);
		String url = "https://" + mUser.getServerHost() + "/plugins/thirdparty/service/camera";
		RequestParams params = new RequestParams();
		params.add("MAN", "tutk");
		params.add("SN", getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO"));
		Log.e("query", url + "?" + params.toString());
		AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		// Both onFailure overloads retry: JsonHttpResponseHandler calls one for a non-JSON error
		// body and the other for a JSON one.
		client.get(this, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("register", response.toString());
				try {
					// The udid from the response, not the serial number, becomes the JID in
					// startBindActivity.
					if (response.getInt("code") == 200) {
						String udid = response.getString("udid");
						checkCameraConnect(udid);
					} else {
						registerCamera();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
								  Throwable throwable) {
				retryLater(new Runnable() {
					@Override
					public void run() {
						getCamera();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
				retryLater(new Runnable() {
					@Override
					public void run() {
						getCamera();
					}
				});
			}
		});
	}

	/**
	 * Registers the camera under the current user. Code 200 goes on to binding and other codes
	 * close the screen. Request failures retry after a second while the screen is open.
	 */
	private void registerCamera() {
		User mUser = User.get(this);
		String url = "https://" + mUser.getServerHost() + "/plugins/thirdparty/service/camera/register";
		RequestParams params = new RequestParams();
		// KEY repeats the credentials passed to mCamera.start.
		params.add("REGUSER", mUser.getUsername());
		params.add("SN", getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO"));
		params.add("MAN", "tutk");
		params.add("TYPE", "camera");
		params.add("MODEL", "IPCAM");
		params.add("NAME", "IPCamera");
		params.add("VERSION", "1.0");
		params.add("CATEGORY", "DEVICE");
		params.add("OS", "Linux");
		params.add("KEY", "admin/123456");
		params.add("TOKEN", "YOUR_REGISTER_TOKEN");
		Log.e("register", url);
		AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		client.post(this, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("register", response.toString());
				try {
					if (response.getInt("code") == 200) {
						String udid = response.getString("udid");
						checkCameraConnect(udid);
					} else {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
								  Throwable throwable) {
				retryLater(new Runnable() {
					@Override
					public void run() {
						registerCamera();
					}
				});
				throwable.printStackTrace();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
				retryLater(new Runnable() {
					@Override
					public void run() {
						registerCamera();
					}
				});
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Runs request one second later on mHandler. The isFinishing check is needed because onDestroy
	 * removes only mRunnable, so otherwise a retry could start after the screen closed.
	 */
	private void retryLater(final Runnable request) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					request.run();
				}
			}
		}, 1000);
	}

	/**
	 * Adds the configuration from WiFiUtil and enables it with other networks disabled. If
	 * enabling fails, for example when addNetwork returned -1, it updates the configuration,
	 * enables the returned id and forces reassociation.
	 */
	public void connetWiFi(String ssid, String pwd) {
		WifiConfiguration config = WiFiUtil.getConfig(this, ssid, pwd);
		int id = mWifiManager.addNetwork(config);
		if(!mWifiManager.enableNetwork(id, true)) {
			id = mWifiManager.updateNetwork(config);
			mWifiManager.enableNetwork(id, true);
			mWifiManager.reassociate();
		}
	}

	/**
	 * Goes straight to binding with the given udid.
	 */
	public void checkCameraConnect(String udid) {
		startBindActivity(udid);
	}

	/**
	 * Reuses this activity's Intent, so the Wi-Fi and serial extras reach AddDeviceActivity along
	 * with the JID built from udid and the XMPP service domain.
	 */
	public void startBindActivity(String udid) {
		String targetUserJid = XmppStringUtils.completeJidFrom(udid, getString(R.string.xmpp_service));
		Intent intent = getIntent();
		intent.setClass(mContext, AddDeviceActivity.class);
		intent.putExtra("com.dortevex.EXTRA_JID", targetUserJid);
		startActivity(intent);
		// finish runs onDestroy, which disconnects the camera and releases the Wi-Fi lock.
		finish();
	}

}
