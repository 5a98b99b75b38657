/*
 * Lets the user create a new share of one of their own parking locks for a phone number, or edit
 * an existing share's count and allowed status, and sends the result to the server. onCreate reads
 * the intent extras and fills the form, choosing between the create layout and the edit layout
 * based on the EXTRA_ACTION_ADD flag. In create mode, showDialog lists the locks returned by
 * getLock through mDeviceAdapter, and picking one sets mMac. onAddClick validates the form, then
 * calls WebService.addParkinglockShare or changeParkinglockShare, and the response handlers
 * dismiss the progress dialog, show the server message and finish on code 200.
 */
package com.dortevex.life.parkinglock;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParkinglockAddShareActivity extends NavigationBarActivity {

	private TextView mMacTextView, mAddressTextView, mShareTextView;
	private ImageView mMacSelectorImageView;
	private LinearLayout mMacSelectorLayout;
	private EditText mPhoneEditText;
	private EditText mNumberEditText;
	private CheckBox mAllowCheckBox;
	private Button mAddButton;

	/**
	 * Progress dialog shown while a request is in flight; it is dismissed by the response
	 * callbacks, or by onDestroy if the activity goes away first.
	 */
	private MyProgressDialog mDialog;
	
	/**
	 * Lock MAC without colons, set from the intent jid or from the selection dialog; onAddClick
	 * refuses to send while it is null.
	 */
	private String mMac;
	/**
	 * Share id from the intent, read and sent only when mIsAdd is true.
	 */
	private String mSid;
	/**
	 * Share status sent to the server as the string "1" (shared) or "0" (not shared).
	 */
	private String mStatus;
	private boolean mIsAdd;
	/**
	 * Owned locks as Bundles with jid, name and address keys; shared by showDialog and
	 * mDeviceAdapter.
	 */
	private List<Bundle> mDevices = new ArrayList<Bundle>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkinglock_add_share);
		
		mMacTextView = (TextView) findViewById(R.id.mac);
		mAddressTextView = (TextView) findViewById(R.id.address);
		mPhoneEditText = (EditText) findViewById(R.id.phone);
		mNumberEditText = (EditText) findViewById(R.id.number);
		mShareTextView = (TextView) findViewById(R.id.share);
		mAddButton = (Button) findViewById(R.id.addButton);
		/* 设备选择以及合意图标 */
		mMacSelectorImageView = (ImageView) findViewById(R.id.macSelectorImageView);
		mMacSelectorLayout = (LinearLayout) findViewById(R.id.macSelectorLayout);
		mAllowCheckBox = (CheckBox) findViewById(R.id.allow);
		// Keeps the share label and mStatus in step with the checkbox whenever the user toggles
		// it.
		mAllowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//是否设备分享 
				mShareTextView.setText(isChecked ? getString(R.string.parkinglock_share) : getString(R.string.parkinglock_no_share));
				mStatus = isChecked ? "1" : "0";
			}
		});
		
		try {
			
			String jid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
			mIsAdd = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_ADD", false);
			
			// The raw jid is still used for the local lookups below, while the colon-free form is
			// what gets sent to the server.
			mMac = BluetoothLocationUtil.deleteMacColon(jid);
			// A false flag means creating a new share, and a true flag means editing an existing
			// one identified by EXTRA_SID.
			if (!mIsAdd) {
				setTitle(R.string.parkinglock_title_add_share);
				Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{jid}, null);//该jid相关地址
				if (c.moveToFirst()) {
					mMacTextView.setText(c.getString(c.getColumnIndex("name")));
					String address = c.getString(c.getColumnIndex("address"));
					// A stored address that is null or the literal text "null" is shown as the
					// customer_no string instead.
					mAddressTextView.setText((address == null || address.equalsIgnoreCase("null")) ? getString(R.string.customer_no) : address);
				}
				c.close();//关了~
				//添加共享
				mMacSelectorLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog();
					}
				});
				
				mShareTextView.setText(R.string.parkinglock_share);
				// Set directly as well as through the listener, because setChecked only fires the
				// listener when the checked state actually changes.
				mStatus = "1";
				mAllowCheckBox.setChecked(true);
				mMacSelectorImageView.setVisibility(View.VISIBLE);
				mPhoneEditText.setFocusable(true);
				mPhoneEditText.setFocusableInTouchMode(true);
				mAddButton.setText(R.string.parkinglock_authorize);
				
			} else {
				
				setTitle(R.string.parkinglock_modify_share);
				Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{jid}, null);
				if (c.moveToFirst()) {
					mMacTextView.setText(c.getString(c.getColumnIndex("name")));
				} else {
					mMacTextView.setText(getString(R.string.title_activity_parkinglock));
				}
				c.close();
				
				// In edit mode the lock and phone are fixed, because changeParkinglockShare is
				// sent only the share id, count and status.
				mMacSelectorImageView.setVisibility(View.GONE);
				mPhoneEditText.setFocusable(false);
				mPhoneEditText.setFocusableInTouchMode(false);
				//分享的编号
				mSid = getIntent().getStringExtra("com.dortevex.EXTRA_SID");
				String phone = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
				String address = getIntent().getStringExtra("com.dortevex.EXTRA_HOST");
				// Missing extras default to 0, so a missing status shows the share as not allowed
				// and a missing count fills the field with "0".
				int number = getIntent().getIntExtra("com.dortevex.EXTRA_NUMBER", 0);
				int status = getIntent().getIntExtra("com.dortevex.EXTRA_STATUS", 0);
				
				mPhoneEditText.setText(phone);
				mAddressTextView.setText(address);
				mNumberEditText.setText(number + "");
				mAllowCheckBox.setChecked(status == 1);
				mShareTextView.setText(status == 1 ? R.string.parkinglock_share : R.string.parkinglock_no_share);
				// Assigned directly because when status is 0 the box may already be unchecked, so
				// setChecked(false) would not fire the listener.
				mStatus = status == 1 ? "1" : "0";
				mAddButton.setText(R.string.parkinglock_change);
			}
			
		} catch (Exception e) {
			// Any failure while setting up, such as an empty cursor column, is only printed, and
			// the form stays as far as it was filled.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving its window if the activity is destroyed
		// while a request is pending.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Click handler for the add button. Checks run in this order: lock chosen, phone non-empty,
	 * phone valid, count non-empty, count parses, count above zero. Each failure shows a toast and
	 * sends nothing.
	 */
	public void onAddClick(View v) {
		if (mMac == null) {
			Toast.makeText(getApplication(), R.string.parkinglock_selector_parkinglock, Toast.LENGTH_SHORT).show();
			
		} else {
			//trim一个可以去除字符串左右的空格
			String phone = mPhoneEditText.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(getApplication(), R.string.parkinglock_share_phone_number, Toast.LENGTH_SHORT).show();
				
			} else if (!Util.validationPhoneNumber(phone)) {
				Toast.makeText(getApplication(), R.string.parkinglock_input_right_phone_number, Toast.LENGTH_SHORT).show();
				
			} else {
				String number = mNumberEditText.getText().toString().trim(); 
				if (TextUtils.isEmpty(number)) {
					Toast.makeText(getApplication(), R.string.parkinglock_input_share_number, Toast.LENGTH_SHORT).show();
					
				} else {
					
					// The count must parse as an int greater than zero; Integer.parseInt throws on
					// non-digit text or values beyond int range, which is caught and prompted here.
					int count;
					try {
						count = Integer.parseInt(number);
					} catch (NumberFormatException e) {
						Toast.makeText(getApplication(), R.string.parkinglock_input_share_number, Toast.LENGTH_SHORT).show();
						return;
					}
					if(count <= 0) {
						Toast.makeText(getApplication(), R.string.parkinglock_has_greater_0, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Re-parsing normalizes the count before sending, for example the input "007"
					// becomes "7".
					String num = Integer.toString(Integer.parseInt(number));

					mDialog = MyProgressDialog.show(this);
					if (!mIsAdd) {
						// The request sends the lock MAC, the current user's username, the target
						// phone, the count and the status.
						WebService.addParkinglockShare(mMac, User.get(this).getUsername(), phone, num, mStatus, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
								// The activity closes only on code 200, but the server's message
								// is toasted either way, so errors reported inside a successful
								// HTTP response are still shown.
								if (response.optInt("code") == 200) {
									finish();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
									}
								});
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								super.onFailure(statusCode, headers, responseString, throwable);
								Toast.makeText(getApplication(), R.string.door_add_fail, Toast.LENGTH_SHORT).show();
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable, errorResponse);
								Toast.makeText(getApplication(), R.string.door_add_fail, Toast.LENGTH_SHORT).show();
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
							}
						});
						
					} else {
						// Only the share id, count and status are sent here; the phone and lock
						// shown on screen are display-only in this mode.
						WebService.changeParkinglockShare(mSid, num, mStatus, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
								if (response.optInt("code") == 200) {
									finish();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
									}
								});
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								super.onFailure(statusCode, headers, responseString, throwable);
								// The change path reports failures with its own change_fail
								// string, while the add path uses door_add_fail.
								Toast.makeText(getApplication(), R.string.parkinglock_change_fail, Toast.LENGTH_SHORT).show();
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable, errorResponse);
								Toast.makeText(getApplication(), R.string.parkinglock_change_fail, Toast.LENGTH_SHORT).show();
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Opens a list of the user's own locks, or shows a toast asking the user to add one when there
	 * are none.
	 */
	private void showDialog() {
		// The list is reloaded on every open, so locks added since the last open appear.
		mDevices = getLock();
		if (mDevices.size() <= 0) {
			Toast.makeText(getApplication(), R.string.parkinglock_add_a_parkinglock, Toast.LENGTH_SHORT).show();
			
		} else {
			
			final Dialog dialog = new Dialog(ParkinglockAddShareActivity.this);
			ListView listview = new ListView(ParkinglockAddShareActivity.this);
			// The adapter reads mDevices directly, which is why mDevices is replaced before the
			// adapter is attached.
			listview.setAdapter(mDeviceAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mMacTextView.setText(mDevices.get(position).getString("name"));
					String address = mDevices.get(position).getString("address");
					mAddressTextView.setText((address == null || address.equalsIgnoreCase("null")) ? getString(R.string.customer_no) : address);
					// Picking a row stores the colon-free MAC and closes the dialog, enabling
					// onAddClick to proceed.
					mMac = BluetoothLocationUtil.deleteMacColon(mDevices.get(position).getString("jid"));
					dialog.dismiss();
				}
			});
			
			dialog.setTitle(R.string.parkinglock_my_parkinglock);
			dialog.setContentView(listview);
			dialog.show();
		}
	}

	/**
	 * The message view holds the device address.
	 */
	class ViewHolder {
		ImageView iconImageView;
		TextView nameTextView;
		TextView addressTextView;
	}

	/**
	 * Backs the selection list with mDevices; the item id is simply the row position.
	 */
	private BaseAdapter mDeviceAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Bundle getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A null convertView means no row is being recycled, so a new one is inflated and its
			// holder attached; otherwise the holder stored on the row is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(ParkinglockAddShareActivity.this).inflate(R.layout.item_device, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
				holder.addressTextView = (TextView) convertView.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bundle info = mDevices.get(position);
			// Every row gets the same online lock icon regardless of device state.
			holder.iconImageView.setImageResource(R.drawable.ic_device_parkinglock_online);
			holder.nameTextView.setText(info.getString("name"));
			String address = info.getString("address");
			holder.addressTextView.setText((address == null || address.equalsIgnoreCase("null")) ? getString(R.string.customer_no) : address);

			return convertView;
		}
	};

	/**
	 * Reads the locks of type "parkinglock" with share_type "0" from the Bluetooth device table
	 * and copies jid, name and address into a new Bundle for each row.
	 */
	private List<Bundle> getLock() {
		List<Bundle> list = new ArrayList<Bundle>();

		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, 
				null, 
				"type=? and share_type=?", 
				new String[] { "parkinglock", "0" }, 
				null);
		
		// A fresh cursor starts before the first row, so moveToNext visits every row and an empty
		// result yields an empty list.
		while (c.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("jid", c.getString(c.getColumnIndex("jid")));
			info.putString("name", c.getString(c.getColumnIndex("name")));
			info.putString("address", c.getString(c.getColumnIndex("address")));
			list.add(info);
		}
		c.close();

		return list;
	}
}
