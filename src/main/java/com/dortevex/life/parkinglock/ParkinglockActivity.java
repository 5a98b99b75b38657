/*
 * Shows and controls one Bluetooth parking lock whose provider row is keyed by mMac. The views are
 * filled from that row by updataView, once in onCreate and then on each provider change while the
 * screen is resumed. The up and down buttons send a lock command through LeProxy, show a progress
 * dialog and start a one-second countdown. A matching lock broadcast stops the countdown, and the
 * next status change animates the lock image and re-enables the buttons. Choosing an address on
 * the map screen saves it to the row and reports it to WebService.
 */
package com.dortevex.life.parkinglock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.bluetooth.BluetoothDeviceActivity;
import com.dortevex.life.bluetooth.BluetoothEditNameActivity;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.bluetooth.LeProxy;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ParkinglockActivity extends BluetoothDeviceActivity {

	/**
	 * Request code for the system enable-Bluetooth dialog, handled in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private Handler mHandler = new Handler();
	private ImageView mLockStatusImageView;
	private TextView mLockStatusText;
	private TextView mBatteryTextView;
	private ImageView mBatteryImageView;
	private TextView mSignalTextView;
	private TextView mNameTextView;
	private TextView mGroupTextView;
	private TextView mAddressTextView;
	private Button mUpButton;
	private Button mDownButton;

	private String mMac;
	/**
	 * Lock image levels run from 0 (down) to 100 (up). mLockLevel is the level read from the
	 * latest status, mLastLevel the one last animated to, and mLevel the frame
	 * mLockImageLevelRunnable is drawing, stepped in mIsUp's direction.
	 */
	private int mLockLevel;
	private int mLastLevel;
	private int mLevel;
	private boolean mIsUp;

	/**
	 * False until updataView's first pass, which draws the status without animation and then sets
	 * it; after that, status changes are animated. The lock buttons also set it.
	 */
	private boolean mIsLockAction;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;

	private MyProgressDialog mDialog;
	/**
	 * Countdown ticks left before a sent command is reported as failed.
	 */
	private int mTimeOut;

	/**
	 * Request code for the map screen; the three keys below name the extras it returns.
	 */
	public static final int ADDRESS_CODE = 200;
	public static String LONGITUDE = "longitude";
	public static String LATITUDE = "latitude";
	public static String ADDRESS = "address";

	private String mAddress;
	/**
	 * Lets updataView fill the address text only on its first pass, so later provider refreshes
	 * don't overwrite an address chosen on the map.
	 */
	private boolean mIsAddressFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkinglock);
		mLockStatusImageView = (ImageView) findViewById(R.id.lockStatus);
		mLockStatusText = (TextView) findViewById(R.id.lockStatusText);
		mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		mSignalTextView = (TextView) findViewById(R.id.signalTextView);
		mNameTextView = (TextView) findViewById(R.id.name);
		mGroupTextView = (TextView) findViewById(R.id.group);
		mAddressTextView = (TextView) findViewById(R.id.address);
		mUpButton = (Button) findViewById(R.id.upButton);
		mDownButton = (Button) findViewById(R.id.downButton);

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.bluetooth_compatible, Toast.LENGTH_SHORT).show();
			finish();
		}

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mMac = mDevice.getJid();
		// Connects only when LeProxy has no link to this lock yet, and switches decoding off only
		// when connect reports success; onResume repeats this.
		if (!LeProxy.getInstance().isConnected(mMac)) {
			boolean ret = LeProxy.getInstance().connect(mMac, false);
			if (ret) {
				LeProxy.getInstance().setDecode(false);
			}
		}
		// The receiver stays registered until onDestroy, so lock replies are heard even while
		// paused.
		IntentFilter filter = new IntentFilter();
		filter.addAction(".LeProxy.ACTION_OPEN_LOCK");
		registerReceiver(mBluetoothReceiver, filter);
		mIsAddressFirst = true;
		mIsLockAction = false;
		mIsUp = false;
		mUpButton.setEnabled(true);
		mDownButton.setEnabled(true);
		// Initial fill, needed because the content observer is not registered until onResume.
		updataView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With notifyForDescendants set, changes to URIs under the Bluetooth table also trigger
		// updataView.
		getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_BLUETOOTH_URI, true, mDevicesObserver);
		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,
		// fire an intent to display a dialog asking the user to grant
		// permission to enable it.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			if (!LeProxy.getInstance().isConnected(mMac)) {
				boolean ret = LeProxy.getInstance().connect(mMac, false);
				if (ret) {
					LeProxy.getInstance().setDecode(false);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume; a status change made while paused shows only after the next
		// provider change once resumed.
		getContentResolver().unregisterContentObserver(mDevicesObserver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception here, such as a null data intent, is only logged.
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == ADDRESS_CODE) {
					mAddress = data.getStringExtra(ADDRESS);
					// -1 is the fallback when a coordinate extra is missing, and it is then stored
					// and sent as is.
					double longitude = data.getDoubleExtra(LONGITUDE, -1);
					double latitude = data.getDoubleExtra(LATITUDE, -1);
					mAddressTextView.setText(mAddress);
					ContentValues contentValues = new ContentValues();
					contentValues.put("address", mAddress);
					contentValues.put("longitude", longitude);
					contentValues.put("latitude", latitude);
					// Any refresh this update triggers leaves the address text alone, since
					// updataView sets it only on its first pass; this is why setText is called
					// directly above.
					getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, contentValues, "jid=?", new String[] { mMac });
					updataParkinglock(BluetoothLocationUtil.getLocationNumber(longitude), BluetoothLocationUtil.getLocationNumber(latitude), mAddress);
				}
			}
			// Checked outside the RESULT_OK test so a cancelled request still reaches its toast;
			// any other result counts as enabled and reconnects.
			if (requestCode == REQUEST_ENABLE_BT) {
				if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, R.string.bluetooth_no_open, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.bluetooth_has_open, Toast.LENGTH_SHORT).show();
					if (!LeProxy.getInstance().isConnected(mMac)) {
						if (!LeProxy.getInstance().isConnected(mMac)) {
							LeProxy.getInstance().connect(mMac, false);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNameEditClick(View v) {
		startActivity(new Intent(this, BluetoothEditNameActivity.class));
	}

	public void onChangeGroupClick(View v) {
		Intent it = new Intent(this, ChangeParkinglockGroupActivity.class);
		it.putExtra("jid", mDevice.getJid());
		// The current group jid lets the chooser leave that group out of its list.
		it.putExtra("rgroup", mDevice.getGroup());
		startActivity(it);
	}

	/**
	 * Does nothing unless LeProxy reports the lock connected. The buttons stay disabled until
	 * updataView finishes an animation, sees an unchanged status, or the countdown fails.
	 */
	public void onLockUpClick(View v) {
		if (LeProxy.getInstance().isConnected(mMac)) {
			String msg = "lock:true";
			mIsLockAction = true;
			LeProxy.getInstance().send(mMac, msg.getBytes(), false);
			mDialog = MyProgressDialog.show(this);
			mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
			// The first tick comes after 1 s. Starting from 9, the runnable counts down to -1 over
			// ten ticks and reports failure on the eleventh, about 11 s after sending, unless the
			// lock broadcast cancels it.
			mTimeOut = 9;
			mHandler.postDelayed(mTimeOutRunnable, 1000);
			mUpButton.setEnabled(false);
			mDownButton.setEnabled(false);
		}
	}

	/**
	 * Same flow as onLockUpClick, but sends lock:false.
	 */
	public void onLockDownClick(View v) {
		if (LeProxy.getInstance().isConnected(mMac)) {
			String msg = "lock:false";
			mIsLockAction = true;
			LeProxy.getInstance().send(mMac, msg.getBytes(), false);
			mDialog = MyProgressDialog.show(this);
			mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
			mTimeOut = 9;
			mHandler.postDelayed(mTimeOutRunnable, 1000);
			mUpButton.setEnabled(false);
			mDownButton.setEnabled(false);
		}
	}

	public void onLocationClick(View v) {
		Intent it = new Intent(this, ParkinglockBaiduMapActivity.class);
		it.putExtra("com.dortevex.EXTRA_JID", mMac);
		startActivityForResult(it, ADDRESS_CODE);
	}

	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updataView();
		}
	};

	private void updataView() {
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[] { mMac }, null);
		// With no matching row, every view keeps its old content.
		if (c.moveToFirst()) {
			// A status of 1 means raised and maps to image level 100; any other value maps to 0.
			boolean open = c.getInt(c.getColumnIndex("status")) == 1;
			if (!mIsLockAction) {
				mLockLevel = open ? 100 : 0;
				mLevel = mLastLevel = mLockLevel;
				mLockStatusImageView.setImageLevel(mLockLevel);
				mIsLockAction = true;
			} else {
				mLockLevel = open ? 100 : 0;
				mIsUp = open;
				// Animates only when the level differs from the one last animated to; otherwise
				// the buttons are simply re-enabled.
				if (mLastLevel != mLockLevel) {
					// Restarts any running animation so two copies never step mLevel at once.
					mHandler.removeCallbacks(mLockImageLevelRunnable);
					mHandler.postDelayed(mLockImageLevelRunnable, 10);
					mLastLevel = mLockLevel;
				} else {
					mUpButton.setEnabled(true);
					mDownButton.setEnabled(true);
				}
			}
			mLockStatusText.setText(open ? getString(R.string.parkinglock_up) : getString(R.string.parkinglock_down));
			int battery = c.getInt(c.getColumnIndex("battery"));
			mBatteryTextView.setText(battery + "%");
			mBatteryImageView.setImageLevel(battery);
			int signal = c.getInt(c.getColumnIndex("rssi"));
			mSignalTextView.setText(signal + "dbm");
			mNameTextView.setText(c.getString(c.getColumnIndex("name")));
			String group = c.getString(c.getColumnIndex("rgroup"));
			// Empty, null or the literal text null count as no group; otherwise the group device's
			// own row supplies the name.
			mGroupTextView.setText(group == null || group.equalsIgnoreCase("") || group.equalsIgnoreCase("null") ? getString(R.string.customer_no) : getGroupName(group));
			if (mIsAddressFirst) {
				mIsAddressFirst = false;
				String address = c.getString(c.getColumnIndex("address"));
				mAddressTextView.setText(address == null || address.equalsIgnoreCase("null") ? getString(R.string.customer_no) : address);
			}
		}
		c.close();
	}

	/**
	 * Returns the name column of the row whose jid matches, or null when there is none or the
	 * query throws.
	 */
	private String getGroupName(String jid) {
		String result = null;
		try {
			Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[] { jid }, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private void updataParkinglock(String longitude, String latitude, String address) {
		// Sends the MAC through deleteMacColon, along with the username and the name currently
		// displayed; both callbacks only call super, so the result is not acted on here.
		WebService.updataParkinglockAddress(BluetoothLocationUtil.deleteMacColon(mMac), User.get(this).getUsername(), mNameTextView.getText().toString(), longitude, latitude, address, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}

	private Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			// Once ticks run out, dismisses the dialog, re-enables the buttons and shows a failure
			// toast.
			if (mTimeOut < 0) {
				mHandler.removeCallbacks(this);
				disDialog();
				mUpButton.setEnabled(true);
				mDownButton.setEnabled(true);
				Toast.makeText(getApplication(), R.string.parkinglock_control_fail, Toast.LENGTH_SHORT).show();
			} else {
				mTimeOut--;
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private void disDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	private Runnable mLockImageLevelRunnable = new Runnable() {
		@Override
		public void run() {
			// Example going up from 0: frames 0, 10, … 100 are drawn 240 ms apart. mLevel then
			// reaches 110, is clamped to 100 with mIsUp flipped, and the buttons re-enable, eleven
			// frames in all.
			if (mLevel <= 100 && mLevel >= 0) {
				mLockStatusImageView.setImageLevel(mLevel);
				if (mIsUp) {
					mLevel = mLevel + 10;
				} else {
					mLevel = mLevel - 10;
				}
				mHandler.postDelayed(this, 240);
			} else {
				if (mLevel > 100) {
					mLevel = 100;
					mIsUp = false;
				} else if (mLevel < 0) {
					mLevel = 0;
					mIsUp = true;
				}
				mLockStatusImageView.setImageLevel(mLevel);
				mHandler.removeCallbacks(this);
				mUpButton.setEnabled(true);
				mDownButton.setEnabled(true);
			}
		}
	};

	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
			switch (action) {
				case ".LeProxy.ACTION_OPEN_LOCK":
					try {
						String data = intent.getStringExtra(".LeProxy.EXTRA_DATA");
						switch (data) {
							case "lock":
								if (mMac != null) {
									// Only a lock reply from this screen's own lock cancels the
									// countdown and closes the dialog; the buttons are left for
									// updataView to re-enable.
									if (address != null && address.equalsIgnoreCase(mMac)) {
										mHandler.removeCallbacks(mTimeOutRunnable);
										disDialog();
									}
								}
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Stops both runnables so neither touches views after destruction; the try keeps an
			// unregisterReceiver failure from propagating.
			mHandler.removeCallbacks(mTimeOutRunnable);
			mHandler.removeCallbacks(mLockImageLevelRunnable);
			disDialog();
			unregisterReceiver(mBluetoothReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
