/*
 * Runs the last step of adding a device through its own Wi-Fi hot spot. A background thread keeps
 * a TCP link to the device and posts each text it reads to the main-thread handler. A reply with
 * value 0 makes the handler send the home network's SSID and password. A "uuid=" reply or a value
 * of 1 makes it drop the link, disable the hot-spot network and poll the XMPP connection. Once
 * that is authenticated, an HTTP service is queried every five seconds for online devices. The
 * shared countdown mTimer bounds every loop, and found devices open either the add screen or their
 * own screen.
 */
package com.dortevex.life.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class AddDeviceStep03Activity extends NavigationBarActivity implements AdapterView.OnItemClickListener {
	private final String AP_IP = "192.168.8.88";
	private final int AP_PORT = 5222;
	private TextView mTimeTetxView;
	/**
	 * Seconds left, shown by mRunnable. It counts 180 down to 0 and then ends at -1, so the
	 * countdown lasts about 181 seconds. The other runnables stop or fail once it is no longer
	 * above 0.
	 */
	private int mTimer = 180;
	/**
	 * Tick count for the dot animation; mPoint % 3 picks which of the three dots is highlighted.
	 */
	private int mPoint = 0;
	private TextView mInfoTextView;
	private ImageView mImageViewdot1;
	private ImageView mImageViewdot2;
	private ImageView mImageViewdot3;
	private Socket mSocket;
	private String content;
	private String mPasswprd;
	private String mUuid;
	private LinearLayout mConfigLinearLayout;
	private RelativeLayout mSearchRelativeLayout;
	private ListView mListView;
	private List<Device> mDevices = new ArrayList<Device>();
	private long mStartTime;
	protected BufferedWriter mWriter;
	protected InputStream mReader;
	protected WifiManager mWifiManager;
	private String mModel;
	private String mType;
	private String mSSID;
	private String mApSSID;
	private String mBssid;
	/**
	 * Stays -1 until a reply with value 0 stores the network the phone is joined to at that
	 * moment, which disconnectAPWIFI later disables.
	 */
	private int mNetworkId = -1;
	/**
	 * Loop flag for the read thread. disconnectTCP clears it, which also keeps the thread's catch
	 * block from showing the failure dialog after the screen has closed the link itself.
	 */
	private boolean isStartRecieveMsg;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Carries raw socket text. "uuid=AB12" splits into ["uuid", "AB12"]. Text with no '='
			// (an empty read gives [""]) is dropped, and only the first two parts are used.
			case 200:
				String arg = (String) msg.obj;
				String[] keyValue = arg.split("=");
				if (keyValue.length < 2)
					break;
				switch (keyValue[0]) {
				case "uuid":
					// A stored uuid switches searchDevice from listing devices to waiting for this
					// one device.
					mUuid = keyValue[1];
					disconnectTCP();
					disconnectAPWIFI(mNetworkId);
					mStartTime = System.currentTimeMillis();
					// The first connection check waits 3 s, giving the phone time to leave the hot
					// spot.
					mHandler.postDelayed(mConnectRunnable, 3000);
					break;
				default:
					// For any other key, the value is read as an integer code. 0 records the
					// network and sends the credentials, 1 takes the same path as "uuid" without
					// storing a uuid, and 2 shows a toast. Other codes are ignored.
					switch (Integer.valueOf(keyValue[1])) {
					case 0:
						mNetworkId = mWifiManager.getConnectionInfo().getNetworkId();
						send(mSSID, mPasswprd);
						break;
					case 1:
						disconnectTCP();
						disconnectAPWIFI(mNetworkId);
						mStartTime = System.currentTimeMillis();
						mHandler.postDelayed(mConnectRunnable, 3000);
						break;
					case 2:
						Toast.makeText(AddDeviceStep03Activity.this, getString(R.string.add_device_wifi_receives_data), Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				}
				break;
			}
		}
	};
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			// Reposts itself every 1000 ms. The text reads 180S first, then 179S and so on down to
			// 0S. After that mTimer is -1 and the next run stops.
			if (mTimer >= 0) {
				mTimeTetxView.setText(mTimer + "S");
				mTimer--;
				mHandler.postDelayed(this, 1000);
			} else {
				mHandler.removeCallbacks(this);
			}

		}
	};
	private Runnable mPointRunnable = new Runnable() {

		@Override
		public void run() {

			// Stops once mTimer reaches 0, one tick before the countdown itself stops.
			if (mTimer > 0) {
				mPoint++;
				// mPoint runs 1, 2, 3, 4…, so the highlighted dot cycles 2, 3, 1, 2… every 400 ms.
				upDateDot(mPoint % 3);
				mHandler.postDelayed(this, 400);
			} else {
				mPoint = 0;
				mHandler.removeCallbacks(this);
			}

		}
	};
	private Runnable mConnectRunnable = new Runnable() {

		@Override
		public void run() {
			XMPPConnection connection = LifeKit.getConnection();
			// Only a connected and authenticated session counts. The device search then starts 100
			// ms later, and removeCallbacks drops any pending retry of this runnable.
			if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
				mHandler.removeCallbacks(mConnectRunnable);
				mHandler.postDelayed(mSearchRunnable, 100);
			} else {
				if (mTimer > 0) {
					// The next poll is posted before the rejoin check, so polling goes on even
					// when the return below ends this run early.
					mHandler.postDelayed(this, 3000);
					// Rejoining is tried at most once per 10 s. With polls every 3 s after the 3 s
					// start delay, checks fall at 3, 6, 9 and 12 s. The one at 12 s rejoins and
					// resets the clock.
					if (System.currentTimeMillis() - mStartTime >= 10000) {
						mStartTime = System.currentTimeMillis();
						List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
						for (WifiConfiguration config : configs) {
							// Android keeps named SSIDs wrapped in double quotes, so both the bare
							// and the quoted form are compared. Only the first match is used.
							if (config.SSID.equals(mSSID) || config.SSID.equals("\"" + mSSID + "\"")) {
								connetWiFi(config);
								return;
							}
						}
					}
				} else {
					// Time ran out before the XMPP session was ready. This dialog offers only OK,
					// which tears everything down and closes the screen.
					new AlertDialog.Builder(AddDeviceStep03Activity.this).setMessage(R.string.add_device_ap_device_fail).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							disconnectTCP();
							mHandler.removeCallbacks(mPointRunnable);
							mHandler.removeCallbacks(mRunnable);
							mHandler.removeCallbacks(mConnectRunnable);
							closeActivity();
							finish();
						}
					}).show();
				}
			}
		}
	};
	private Runnable mSearchRunnable = new Runnable() {

		@Override
		public void run() {
			// Searches every 5 s while time remains. Results arrive later through the HTTP
			// callback.
			if (mTimer > 0) {
				searchDevice();
				mHandler.postDelayed(this, 5000);
			} else {
				// Unlike the OK button, Cancel keeps the screen open, but no further searches run
				// because this branch does not repost.
				new AlertDialog.Builder(AddDeviceStep03Activity.this).setMessage(R.string.add_device_device_not_found).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						disconnectTCP();
						mHandler.removeCallbacks(mPointRunnable);
						mHandler.removeCallbacks(mRunnable);
						mHandler.removeCallbacks(mConnectRunnable);
						closeActivity();
						finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
			}

		}
	};
	private BaseAdapter mDeviceAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Device getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.item_device_search, null);
			TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
			ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
			TextView udidTextView = (TextView) view.findViewById(R.id.udidTextView);

			Device device = getItem(position);
			nameTextView.setText(device.getName());
			iconImageView.setImageResource(DeviceUtil.getDeviceIcon(device.getModel()));
			udidTextView.setText(device.getUDID());
			// The two labels are exclusive: devices the user already owns show the "already"
			// label, others show the "new" label.
			view.findViewById(R.id.newTextView).setVisibility(device.isOwner() ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.alreadyTextView).setVisibility(device.isOwner() ? View.VISIBLE : View.GONE);
			return view;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_step03);
		mTimeTetxView = (TextView) findViewById(R.id.add_device_connect_remain_time);
		mImageViewdot1 = (ImageView) findViewById(R.id.connecting_dot01_image);
		mImageViewdot2 = (ImageView) findViewById(R.id.connecting_dot02_image);
		mImageViewdot3 = (ImageView) findViewById(R.id.connecting_dot3_image);
		mInfoTextView = (TextView) findViewById(R.id.infoTextView);
		mConfigLinearLayout = (LinearLayout) findViewById(R.id.configLinearLayout);
		mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mDeviceAdapter);
		mListView.setOnItemClickListener(this);

		// Model and type narrow the search results. The SSID is both sent to the device and used
		// to rejoin the home network, and the password is used for both as well.
		mModel = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
		mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
		mSSID = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
		mBssid = getIntent().getStringExtra("com.dortevex.EXTRA_BSSID");
		mPasswprd = getIntent().getStringExtra("com.dortevex.EXTRA_PASSWORD");
		mApSSID = getIntent().getStringExtra("com.dortevex.EXTRA_AP_SSID");
		
		mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// The read thread connects to the host named in resources. The countdown and the dot
		// animation start 1 s and 400 ms later.
		initSocket(getString(R.string.device_ap_host));
		mHandler.postDelayed(mRunnable, 1000);
		mHandler.postDelayed(mPointRunnable, 400);
		// Finishes whatever activities are held in the shared list, so only this screen stays
		// open.
		closeActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving. OK tears down the link and timers but, unlike the other dialogs,
		// does not call closeActivity. onDestroy also removes the search runnable.
		new AlertDialog.Builder(this).setMessage(R.string.add_device_cancel_add_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				disconnectTCP();
				mHandler.removeCallbacks(mPointRunnable);
				mHandler.removeCallbacks(mRunnable);
				mHandler.removeCallbacks(mConnectRunnable);
				finish();
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All four runnables are removed here, so none of them runs against the finished screen.
		disconnectTCP();
		mHandler.removeCallbacks(mPointRunnable);
		mHandler.removeCallbacks(mRunnable);
		mHandler.removeCallbacks(mConnectRunnable);
		mHandler.removeCallbacks(mSearchRunnable);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device device = (Device) mDeviceAdapter.getItem(position);
		if (device.isOwner()) {
			Uri uri = Uri.parse("iot://" + getString(R.string.xmpp_service) + "/" + device.getModel().toLowerCase() + "?jid=" + device.getJid());
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setPackage(getPackageName());
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent(this, AddDeviceActivity.class);
			intent.putExtra("com.dortevex.EXTRA_JID", device.getJid());
			intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
			intent.putExtra("com.dortevex.EXTRA_GROUP", getIntent().getStringExtra("com.dortevex.EXTRA_GROUP"));
			startActivity(intent);
		}
		// After navigating, the shared list holds only this activity, so a later closeActivity
		// call can finish it.
		if (MyApplication.mListActivity.size() > 0) {
			MyApplication.mListActivity.clear();
		}
		MyApplication.mListActivity.add(this);

	}

	/**
	 * The caller passes mPoint % 3, so only 0–2 reach the switch. The bright shape moves from dot
	 * 1 to dot 2 to dot 3.
	 */
	private void upDateDot(int staion) {
		if (staion > 3)
			staion = 0;
		switch (staion) {
		case 0:
			mImageViewdot1.setBackgroundResource(R.drawable.connecting_shape_1);
			mImageViewdot2.setBackgroundResource(R.drawable.connecting_shape_2);
			mImageViewdot3.setBackgroundResource(R.drawable.connecting_shape_2);
			break;
		case 1:
			mImageViewdot1.setBackgroundResource(R.drawable.connecting_shape_2);
			mImageViewdot2.setBackgroundResource(R.drawable.connecting_shape_1);
			mImageViewdot3.setBackgroundResource(R.drawable.connecting_shape_2);
			break;
		case 2:
			mImageViewdot1.setBackgroundResource(R.drawable.connecting_shape_2);
			mImageViewdot2.setBackgroundResource(R.drawable.connecting_shape_2);
			mImageViewdot3.setBackgroundResource(R.drawable.connecting_shape_1);
			break;
		}
	}

	private void initSocket(final String ip) {
		// Socket work runs on its own thread because Android forbids network I/O on the main
		// thread.
		Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is set before connecting, so a failed connect within the 3000 ms
					// timeout still shows the failure dialog.
					isStartRecieveMsg = true;
					mSocket = new Socket();
					SocketAddress socAddress = new InetSocketAddress(ip, AP_PORT);
					mSocket.connect(socAddress, 3000);
					mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "utf-8"));
					mReader = mSocket.getInputStream();
					while (isStartRecieveMsg) {
						// Each read fills a fresh 1024-byte buffer. trim() strips the unused zero
						// bytes, so "uuid=AB12" arrives intact. A message split across reads, or
						// two messages in one read, reaches the handler as separate or joined
						// text.
						byte[] buf = new byte[1024];
						// A return of -1 means the device closed the link. The loop then ends and
						// the streams are closed.
						if (mReader.read(buf, 0, buf.length) < 0) break;
						content = new String(buf).trim();
						if (content != null) {
							mHandler.sendMessage(mHandler.obtainMessage(200, content));
							content = null;
						}

					}
					mReader.close();
					mWriter.close();
					mSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
					// the hot spot could not be reached or was lost before this screen closed the link
					if (isStartRecieveMsg) {
						// The dialog is built on the main thread because this catch block runs on
						// the socket thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(AddDeviceStep03Activity.this).setMessage(R.string.add_device_ap_device_fail).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										closeActivity();
										finish();
									}
								}).show();
							}
						});
					}
				}
			}
		});
		t1.start();
	}

	private void disconnectAPWIFI(int netId){
		try {
			// Disables whatever network id was stored, which is -1 if no reply with value 0 ever
			// arrived. Any exception is printed and ignored.
			mWifiManager.disableNetwork(netId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void disconnectTCP() {
		// Only the flag and the field references are cleared. The read thread stops after its
		// current read returns or fails, and the cleared flag keeps its failure dialog from
		// showing.
		isStartRecieveMsg = false;
		mReader = null;
		mWriter = null;
		mSocket = null;
	}

	private void send(final String ssid, final String password) {
		// The write runs in an AsyncTask so that socket output stays off the main thread.
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				sendMsg(ssid, password);
				return null;
			}

		}.execute();
	}

	protected void sendMsg(String ssid, String password) {
		try {
			// Sends "ssid:<name>" and then "password:<pw>" with no separator, each flushed and 20
			// ms apart. For example, SSID "Home" is sent as "ssid:Home". mWriter must already be
			// open; any error, including a missing writer, is only printed.
			String ssidCommand = "ssid:" + ssid;
			String passwordCommand = "password:" + password;
			mWriter.write(ssidCommand);
			mWriter.flush();
			Thread.sleep(20);
			mWriter.write(passwordCommand);
			mWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void connetWiFi(WifiConfiguration con) {
		// Builds a fresh configuration from the saved network's security type and its stored,
		// already quoted SSID, using the password from the intent.
		WifiConfiguration config = CreateWifiInfo(getSecurity(con), con.SSID);
		int netId = mWifiManager.addNetwork(config);
		mWifiManager.enableNetwork(netId, true);
		boolean result = mWifiManager.enableNetwork(netId, true);
		// If enabling fails, the configuration is updated, enabled again and the phone is asked to
		// reassociate.
		if (!result) {
			netId = mWifiManager.updateNetwork(config);
			mWifiManager.enableNetwork(netId, true);
			mWifiManager.reassociate();
		}
	}

	/**
	 * Returns the security type of the given configuration:
	 * 0 none, 1 WEP, 2 PSK, 3 EAP.
	 */
	private int getSecurity(WifiConfiguration config) {
		int security = 0;
		int security_NONE = 0;
		int security_WEP = 1;
		int security_PSK = 2;
		int security_EAP = 3;
		// WPA-PSK is checked first, then EAP or 802.1X. Otherwise a WEP key in slot 0 decides
		// between WEP and open.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			security = security_PSK;
		} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			security = security_EAP;
		} else {
			security = (config.wepKeys[0] != null) ? security_WEP : security_NONE;
		}
		return security;
	}

	// ================W-Fi联网===================
	public WifiConfiguration CreateWifiInfo(int security, String SSID) {
		// Takes the 0–3 codes from getSecurity. The SSID is stored as given, so it must already be
		// in the quoted form Android uses.
		WifiConfiguration config = new WifiConfiguration();
		config.hiddenSSID = false;
		config.SSID = SSID;
		config.status = WifiConfiguration.Status.ENABLED;
		if (security == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.wepTxKeyIndex = 0;
			// The WEP key is stored exactly as given, while the PSK branches below wrap the
			// password in quotes to mark it as a text passphrase.
			config.wepKeys[0] = mPasswprd;
		} else if (security == 2) {
			config.preSharedKey = "\"" + mPasswprd + "\"";
		} else if (security == 3) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.preSharedKey = "\"" + mPasswprd + "\"";
		} else {
			// An open network uses key management NONE with an empty quoted WEP key and no PSK.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.preSharedKey = null;
			config.wepKeys[0] = "\"\"";
			config.wepTxKeyIndex = 0;
		}
		return config;
	}

	private void searchDevice() {
		RequestParams params = new RequestParams();
		// Asks the server for devices online for this user on the home SSID. The response must
		// hold a "devices" array, and a missing one throws JSONException, which is caught below.
		params.put("username", User.get(this).getUsername());
		params.put("wifi", mSSID);
		AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		client.get(this, "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/device/online", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONArray array = response.getJSONArray("devices");
					if (array != null && array.length() > 0) {
						final List<Device> devices = new ArrayList<Device>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							final String model = json.getString("model");
							// Only models that DeviceUtil supports are considered.
							if (DeviceUtil.isSupportDevice(model)) {
								final String type = json.getString("type");
								// With neither model nor type given, every device passes. A given
								// model must match ignoring case; otherwise a given type must
								// match. For example, type "light" accepts "LIGHT".
								if ((mModel == null && mType == null) || (mModel != null ? mModel.equalsIgnoreCase(model) : (mType == null ? false : mType.equalsIgnoreCase(type)))) {
									final String uuid=json.getString("udid");
									// With a uuid from the hot spot, only that device matters. A
									// match builds its jid from the uuid and opens the add screen,
									// and others are skipped, so devices stays empty.
									if (mUuid != null){
										if (mUuid.equalsIgnoreCase(uuid)) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Intent intent = new Intent(AddDeviceStep03Activity.this, AddDeviceActivity.class);
													intent.putExtra("com.dortevex.EXTRA_JID", XmppStringUtils.completeJidFrom(uuid, getString(R.string.xmpp_service)));
													intent.putExtra("com.dortevex.EXTRA_NAME", DeviceUtil.getDeviceName(model));
													intent.putExtra("com.dortevex.EXTRA_GROUP", getIntent().getStringExtra("com.dortevex.EXTRA_GROUP"));
													startActivity(intent);
													mHandler.removeCallbacks(mSearchRunnable);
													finish();
												}
											});
										}
									}else{
										Device device = new Device();
										device.setJid(XmppStringUtils.completeJidFrom(json.getString("udid"), getString(R.string.xmpp_service)));
										device.setModel(model);
										device.setType(type);
										// Ownership comes from the local device table. A row with
										// this jid supplies the saved name and group; otherwise
										// the model's default name is used.
										Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] { device.getJid() }, null);
										if (c.moveToFirst()) {
											device.setName(c.getString(c.getColumnIndex("name")));
											device.setGroup(c.getString(c.getColumnIndex("rgroup")));
											device.setOwner(true);
										} else {
											device.setName(DeviceUtil.getDeviceName(device.getModel()));
											device.setOwner(false);
										}
										c.close();
										devices.add(device);
									}
									// This runs for every matching record, so the shown list is
									// republished after each device is added. When devices is
									// still empty, as in the uuid case, the list is cleared
									// instead.
									if (devices.size() > 0) {
										runOnBackgroundThread(new Runnable() {

											@Override
											public void run() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Publishing happens on the main thread because
														// mDevices backs the adapter.
														mDevices.clear();
														mDevices.addAll(devices);
														Collections.sort(mDevices, new Comparator<Device>() {

															@Override
															public int compare(Device lhs, Device rhs) {
																// Offline devices sort before online ones: offline
																// minus online gives -1.
																return (lhs.isOnline() ? 1 : 0) - (rhs.isOnline() ? 1 : 0);
															}
														});
														mDeviceAdapter.notifyDataSetChanged();
														// The first non-empty result replaces the progress
														// panel with the list and stops the dot animation.
														// Later results only refresh the list.
														if (mConfigLinearLayout.getVisibility() == View.VISIBLE && mDevices.size() > 0) {
															mConfigLinearLayout.setVisibility(View.GONE);
															mSearchRelativeLayout.setVisibility(View.VISIBLE);
															mHandler.removeCallbacks(mPointRunnable);
														}
													}
												});
											}
										});

									} else {
										mDevices.clear();
										mDeviceAdapter.notifyDataSetChanged();
									}
								}
							}
						}
					} else {
						// An empty array clears any previously shown devices.
						mDevices.clear();
						mDeviceAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request clears the list. The next search still runs 5 s later while
				// time remains.
				mDevices.clear();
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}
	private void closeActivity(){
		// Finishes each activity in the shared list and then empties it, so a second call finds
		// nothing to close.
		if (MyApplication.mListActivity.size() > 0) {
			for (Activity activity : MyApplication.mListActivity) {
				activity.finish();
			}
			MyApplication.mListActivity.clear();
		}
	}
}
