/*
 * Broadcasts the Wi-Fi credentials passed in the intent with an Esptouch task while polling a
 * server endpoint for online devices, then lists the devices that match so the user can open one
 * already owned or add a new one. Two lists are kept: mRJDevice, filled by a POST keyed by the
 * access point BSSID, and mDevices, the adapter's list, rebuilt by a GET keyed by SSID and merged
 * with mRJDevice. A Handler runs the GET after 10 seconds and then every 5 seconds, and an
 * Esptouch result moves the next run to 1 second. mSearchMode picks which layout is visible. A
 * ContentObserver refreshes names and ownership from DeviceMetaData.
 */
package com.dortevex.life.device;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.util.WiFiUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class DeviceSearchActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Both codes run searchDevice and then queue MSG_LOAD_LOCAL_DEVICE 5 s later, so either one
	 * starts the repeating poll.
	 */
	private static final int MSG_LOAD_LOCAL_DEVICE = 101;
	private static final int MSG_DELAY_LOAD__DEVICE = 102;

	/**
	 * Backing list for mDeviceAdapter; it is replaced wholesale with clear and addAll, never
	 * edited in place.
	 */
	private List<Device> mDevices = new ArrayList<Device>();
	/**
	 * Devices found by the BSSID query in searchRJdevice; they are merged into mDevices and used
	 * by isRJDevice to drop duplicates from the SSID query.
	 */
	private List<Device> mRJDevice = new ArrayList<Device>();

	/**
	 * Built on a background thread in startSmartConfig and interrupted by stopSmartConfig.
	 */
	private IEsptouchTask mEsptouchTask;
	private WifiInfo mWiFiInfo;

	private String mSsid;
	private String mPassword;

	private String mModel;
	private String mType;

	/**
	 * Each message queries the server and queues the next one, so polling goes on until
	 * stopSmartConfig or onEsptouchResultAdded removes the pending messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LOAD_LOCAL_DEVICE:
					searchDevice();
					mHandler.sendEmptyMessageDelayed(MSG_LOAD_LOCAL_DEVICE, 5000);
					break;
				case MSG_DELAY_LOAD__DEVICE:
					searchDevice();
					mHandler.sendEmptyMessageDelayed(MSG_LOAD_LOCAL_DEVICE, 5000);
					break;
			}
		}
	};

	/**
	 * Animation and finish show the full-screen search layout with a spinner or an empty result;
	 * the two list modes show the device list with a progress line.
	 */
	private static final int MODE_SEARCHING_ANIMATION = 1;
	private static final int MODE_SEARCH_FINISH = 2;
	private static final int MODE_SEARCHING_LIST = 3;
	private static final int MODE_SEARCH_LIST_FINISH = 4;

	/**
	 * startSmartConfig leaves a list mode in place and resets to the animation only from
	 * MODE_SEARCH_FINISH.
	 */
	private int mSearchMode = MODE_SEARCHING_ANIMATION;
	/**
	 * For each listed device it re-reads its local row by jid: a row means owned, with the saved
	 * name and group; no row means not owned, with a default name built from the model.
	 */
	private ContentObserver mContentObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			for (Device dev : mDevices) {
				Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] { dev.getJid() }, null);
				if (c.moveToFirst()) {
					dev.setName(c.getString(c.getColumnIndex("name")));
					dev.setGroup(c.getString(c.getColumnIndex("rgroup")));
					dev.setOwner(true);
				} else {
					dev.setName(DeviceUtil.getDeviceName(dev.getModel()));
					dev.setOwner(false);
				}
				c.close();
			}
			mDeviceAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mModel = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
		mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
		mWiFiInfo = getIntent().getParcelableExtra("com.dortevex.EXTRA_WIFI");
		mWiFiInfo = WiFiUtil.getCurrentWiFiInfo(this);
		mPassword = getIntent().getStringExtra("com.dortevex.EXTRA_PASSWORD");
		mSsid = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
		setContentView(R.layout.activity_device_search);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(mDeviceAdapter);
		listView.setOnItemClickListener(this);
		// Shows the searching screen first; startSmartConfig does not set the mode from this
		// initial state.
		updateSearchMode(MODE_SEARCHING_ANIMATION);
		startSmartConfig();
		// Runs after startSmartConfig has scheduled the first poll 10 s out, so mRJDevice can be
		// filled before searchDevice merges it and filters against it.
		searchRJdevice();
		getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mContentObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mContentObserver);
		// Removes pending polls so no query starts after the activity is gone, and interrupts the
		// Esptouch task.
		stopSmartConfig();
	}

	/**
	 * Click back button
	 */
	public void onBackPressed(View view) {
		onBackPressed();
	}

	/**
	 * Click start smart config
	 */
	public void onStartSmartConfigClick(View view) {
		// Refreshes the BSSID list before starting another round.
		searchRJdevice();
		startSmartConfig();
	}

	public void startSmartConfig() {
		// From the empty-result screen, goes back to the spinner; list modes keep the list
		// visible.
		if (mSearchMode == MODE_SEARCH_FINISH) {
			updateSearchMode(MODE_SEARCHING_ANIMATION);
		}
		mHandler.sendEmptyMessageDelayed(MSG_LOAD_LOCAL_DEVICE, 10000);
		runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				mEsptouchTask = new EsptouchTask(mSsid, mWiFiInfo.getBSSID(), mPassword, mWiFiInfo.getHiddenSSID(), DeviceSearchActivity.this);
				mEsptouchTask.setEsptouchListener(myListener);
				// Blocks this background thread; Integer.MAX_VALUE means it does not stop after
				// any fixed count of devices, only on interrupt or when the task itself ends.
				mEsptouchTask.executeForResults(Integer.MAX_VALUE);
				// stopSmartConfig changes views, so it is run on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopSmartConfig();
					}
				});
			}
		});
	}

	public void stopSmartConfig() {
		// Removing both codes ends the poll loop.
		mHandler.removeMessages(MSG_LOAD_LOCAL_DEVICE);
		mHandler.removeMessages(MSG_DELAY_LOAD__DEVICE);
		// From the animation, an empty list gives MODE_SEARCH_FINISH and a non-empty list gives
		// MODE_SEARCH_LIST_FINISH; both list modes end in MODE_SEARCH_LIST_FINISH;
		// MODE_SEARCH_FINISH is left as it is.
		if (mSearchMode == MODE_SEARCHING_ANIMATION) {
			if (mDevices.size() == 0) {
				updateSearchMode(MODE_SEARCH_FINISH);
			} else {
				updateSearchMode(MODE_SEARCH_LIST_FINISH);
			}
		} else if (mSearchMode == MODE_SEARCHING_LIST || mSearchMode == MODE_SEARCH_LIST_FINISH) {
			updateSearchMode(MODE_SEARCH_LIST_FINISH);
		}
		runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// Interrupt is run off the UI thread; it also runs when stop was reached from the
				// task's own completion.
				mEsptouchTask.interrupt();
			}
		});
	}

	public void updateSearchMode(int mode) {
		// Set before the views change so later checks such as addRJDevice see the new mode.
		mSearchMode = mode;
		switch (mode) {
			case MODE_SEARCHING_ANIMATION:
				getSupportActionBar().hide();
				findViewById(R.id.deviceLayoutView).setVisibility(View.GONE);
				findViewById(R.id.searchLayoutView).setVisibility(View.VISIBLE);
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				findViewById(R.id.researchButton).setVisibility(View.GONE);
				TextView textView = (TextView) findViewById(R.id.messageTextView);
				textView.setText(R.string.device_searching);
				break;
			case MODE_SEARCH_FINISH:
				getSupportActionBar().hide();
				findViewById(R.id.searchLayoutView).setVisibility(View.VISIBLE);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				findViewById(R.id.researchButton).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.messageTextView)).setText(R.string.device_search_none);
				break;
			case MODE_SEARCHING_LIST:
				// Clears the right button while searching; MODE_SEARCH_LIST_FINISH restores it as
				// the search action.
				setRightButtonText("");
				findViewById(R.id.deviceLayoutView).setVisibility(View.VISIBLE);
				// Fades out the search layout and only sets it GONE when the fade ends, so the
				// list underneath shows through.
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.searchLayoutView).setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				findViewById(R.id.searchLayoutView).startAnimation(animation);
				getSupportActionBar().show();
				findViewById(R.id.progressBarList).setVisibility(View.VISIBLE);
				textView = (TextView) findViewById(R.id.progressTextView);
				textView.setText(R.string.device_searching);
				break;
			case MODE_SEARCH_LIST_FINISH:
				setRightButtonText(R.string.action_search);
				textView = (TextView) findViewById(R.id.progressTextView);
				if (mDevices.size() > 0) {
					// The count is formatted into the message, e.g. 3 devices fills
					// device_search_some with 3.
					textView.setText(getString(R.string.device_search_some, mDevices.size()));
				} else {
					textView.setText(R.string.device_search_none_tip);
				}
				findViewById(R.id.progressBarList).setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onRightButtonClick(View v) {
		// Sets the list progress here because startSmartConfig changes the mode only from
		// MODE_SEARCH_FINISH.
		findViewById(R.id.progressBarList).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.progressTextView)).setText(R.string.device_searching);
		searchRJdevice();
		startSmartConfig();
	}

	/**
	 * POSTs the username and the access point BSSID, keeps the entries that pass the model/type
	 * filter, fills in name, group and ownership from the local table, and replaces mRJDevice with
	 * them.
	 */
	private void searchRJdevice() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("username", User.get(this).getUsername());
		requestParams.put("bssid", mWiFiInfo.getBSSID());
		AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		client.post(this, "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/device/online", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONArray array = response.optJSONArray("devices");
					if (array != null && array.length() > 0) {
						final List<Device> devices = new ArrayList<Device>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							String model = json.optString("model");
							String type = json.optString("type");
							// No model and no type keeps every entry; a given model must match
							// case-insensitively and type is ignored; with only a type, the type
							// must match. E.g. mModel null and mType "light": "LIGHT" is kept,
							// "doorlock" is skipped.
							if ((mModel == null && mType == null) || (mModel != null ? mModel.equalsIgnoreCase(model) : (mType == null || mType.equalsIgnoreCase(type)))) {
								Device device = new Device();
								// getString throws when "udid" is missing, which ends the whole
								// parse in the catch with mRJDevice unchanged.
								device.setJid(XmppStringUtils.completeJidFrom(json.getString("udid"), getString(R.string.xmpp_service)));
								device.setModel(model);
								device.setType(type);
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
						}
						if (devices.size() > 0) {
							// The replacement of mRJDevice is posted back to the UI thread; the
							// clear branches below run directly in the callback.
							runOnBackgroundThread(new Runnable() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mRJDevice.clear();
											mRJDevice.addAll(devices);
										}
									});
								}
							});
						} else {
							// An empty or failed result clears mRJDevice; mDevices is left alone
							// and picks the change up on the next poll.
							mRJDevice.clear();
						}
					} else {
						mRJDevice.clear();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)     {
				mRJDevice.clear();
			}
		});
	}

	/**
	 * Only a non-empty mRJDevice replaces mDevices, so when it is empty the caller's cleared list
	 * stays empty.
	 */
	private void addRJDevice() {
		if (mRJDevice.size() > 0) {
			mDevices.clear();
			mDevices.addAll(mRJDevice);
			Collections.sort(mDevices, new Comparator<Device>() {
				@Override
				public int compare(Device lhs, Device rhs) {
					// Offline counts as 0 and online as 1, so offline devices sort first; e.g.
					// [online A, offline B] becomes [B, A], and ties keep their order because
					// Collections.sort is stable.
					return (lhs.isOnline() ? 1 : 0) - (rhs.isOnline() ? 1 : 0);
				}
			});
			mDeviceAdapter.notifyDataSetChanged();
			// Leaves the animation for the list only the first time devices appear; other modes
			// keep their screen.
			if (mSearchMode == MODE_SEARCHING_ANIMATION) {
				if (mDevices.size() > 0) {
					updateSearchMode(MODE_SEARCHING_LIST);
				}
			}
		}
	}

	/**
	 * GETs devices by username and SSID with the same filter and owner lookup, skips UDIDs already
	 * in mRJDevice, and shows the new devices plus mRJDevice, sorted.
	 */
	private void searchDevice() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("username", User.get(this).getUsername());
		requestParams.put("wifi", mSsid);
		AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		client.get(this, "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/device/online", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONArray array = response.optJSONArray("devices");
					if (array != null && array.length() > 0) {
						final List<Device> devices = new ArrayList<Device>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							String model = json.optString("model");
							String type = json.optString("type");
							if ((mModel == null && mType == null) || (mModel != null ? mModel.equalsIgnoreCase(model) : (mType == null || mType.equalsIgnoreCase(type)))) {
								Device device = new Device();
								device.setJid(XmppStringUtils.completeJidFrom(json.getString("udid"), getString(R.string.xmpp_service)));
								device.setModel(model);
								device.setType(type);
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
								// Without this check a device returned by both queries would
								// appear twice after mRJDevice is appended.
								if (!isRJDevice(device.getUDID())) {
									devices.add(device);
								}
							}
						}
						if (devices.size() > 0) {
							runOnBackgroundThread(new Runnable() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mDevices.clear();
											mDevices.addAll(devices);
											// mRJDevice is appended after the SSID results, then
											// the sort puts offline devices first.
											mDevices.addAll(mRJDevice);
											Collections.sort(mDevices, new Comparator<Device>() {
												@Override
												public int compare(Device lhs, Device rhs) {
													return (lhs.isOnline() ? 1 : 0) - (rhs.isOnline() ? 1 : 0);
												}
											});
											mDeviceAdapter.notifyDataSetChanged();
											if (mSearchMode == MODE_SEARCHING_ANIMATION) {
												if (mDevices.size() > 0) {
													updateSearchMode(MODE_SEARCHING_LIST);
												}
											}
										}
									});
								}
							});
						} else {
							// With no new devices the list falls back to mRJDevice alone, or stays
							// empty if that is empty too.
							mDevices.clear();
							addRJDevice();
							// addRJDevice notifies only when mRJDevice has entries, so this call
							// covers the empty case.
							mDeviceAdapter.notifyDataSetChanged();
						}
					} else {
						mDevices.clear();
						addRJDevice();
						mDeviceAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)     {
				mDevices.clear();
				addRJDevice();
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Linear, case-insensitive UDID scan; false when mRJDevice is empty.
	 */
	private boolean isRJDevice(String udid) {
		if (mRJDevice.size() > 0) {
			for (int i=0;i<mRJDevice.size();i++) {
				if (mRJDevice.get(i).getUDID().equalsIgnoreCase(udid)) {
					return true;
				}
			}
		}
		return false;
	}

	// A device reported back: reload the list shortly instead of waiting for the next poll
	private IEsptouchListener myListener = new IEsptouchListener() {
		@Override
		public void onEsptouchResultAdded(IEsptouchResult result) {
			// Removing both codes first leaves a single pending message, which after 1 s queries
			// and then resumes the 5 s poll.
			mHandler.removeMessages(MSG_DELAY_LOAD__DEVICE);
			mHandler.removeMessages(MSG_LOAD_LOCAL_DEVICE);
			mHandler.sendEmptyMessageDelayed(MSG_DELAY_LOAD__DEVICE, 1000);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device device = (Device) mDeviceAdapter.getItem(position);
		if (device.isOwner()) {
			if (device.getType().equalsIgnoreCase("doorlock")) {
				onBackPressed();
			} else {
				Uri uri = Uri.parse("iot://" + getString(R.string.xmpp_service) + "/" + device.getModel().toLowerCase() + "?jid=" + device.getJid());
				Intent intent = new Intent();
				intent.setData(uri);
				intent.setPackage(getPackageName());
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// A device not yet owned goes to AddDeviceActivity with its jid and name, the
			// requested model (not the device's), the SSID and the group passed on from this
			// intent.
			Intent intent = new Intent(this, AddDeviceActivity.class);
			intent.putExtra("com.dortevex.EXTRA_JID", device.getJid());
			intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
			intent.putExtra("com.dortevex.EXTRA_MODEL", mModel);
			intent.putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID", mSsid);
			intent.putExtra("com.dortevex.EXTRA_GROUP", getIntent().getStringExtra("com.dortevex.EXTRA_GROUP"));
			startActivity(intent);
		}
	}

	/**
	 * Reads mDevices directly, so each change to mDevices needs notifyDataSetChanged.
	 */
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
			// A new row is inflated on every call; convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.item_device_search, null);
			TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
			ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
			TextView udidTextView = (TextView) view.findViewById(R.id.udidTextView);
			Device device = getItem(position);
			nameTextView.setText(device.getName());
			iconImageView.setImageResource(DeviceUtil.getDeviceIcon(device.getModel()));
			udidTextView.setText(device.getUDID());
			// The new and already labels are mutually exclusive, chosen by isOwner.
			view.findViewById(R.id.newTextView).setVisibility(device.isOwner() ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.alreadyTextView).setVisibility(device.isOwner() ? View.VISIBLE : View.GONE);
			return view;
		}
	};
}
