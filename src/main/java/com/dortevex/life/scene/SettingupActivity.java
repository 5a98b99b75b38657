/*
 * Lets the user create, edit and delete alert scenes held on a remote HTTP service, where each
 * scene links one door lock, one PIR sensor and one siren. onResume loads the user's scenes into
 * mItems, which mAdapter shows. Tapping a scene copies its fields into the name and udid fields
 * and switches the right button to modify; a long press offers deletion. Tapping a device icon
 * sets mDeviceType, fills mDevices from the local device content provider and shows a picker, and
 * the chosen device's name and udid are written into that slot. When an add, modify or remove
 * request succeeds, updateNo resets the form and the list is reloaded.
 */
package com.dortevex.life.scene;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * Implements View.OnClickListener so the three device icons share one onClick that dispatches on
 * the view id.
 */
public class SettingupActivity extends NavigationBarActivity implements
		View.OnClickListener {

	/**
	 * Lists the scenes loaded from the server, backed by mAdapter and mItems.
	 */
	private ListView mListView;

	private ImageView mDoorLockImageView;
	private ImageView mPirImageView;
	private ImageView mSirenImageView;

	private TextView mDoorlockNameTextView;
	private TextView mPirNameTextView;
	private TextView mSirenNameTextView;

	/**
	 * True while the form describes a new scene. A tap on a list item sets it false, so
	 * onRightButtonClick sends modify instead of add. updateNo sets it back to true.
	 */
	private boolean mIsAdd = true;

	/**
	 * Each name and udid pair below holds the device in one slot. It comes either from the picker,
	 * where the udid is the local part of the jid, or from a tapped scene. A null udid means
	 * nothing has been chosen, and add checks for this.
	 */
	private String mDoorLockName;
	private String mDoorLockUdid;

	private String mPirName;
	private String mPirUdid;

	private String mSirenName;
	private String mSirenUdid;

	/**
	 * Id of the scene being edited or deleted, read from doorlockalertsceneid. It is placed in the
	 * modify and remove URLs.
	 */
	private String mSceneId;
	/**
	 * Sent as the last URL segment. add and update overwrite it from the checkbox just before
	 * posting.
	 */
	private boolean mEnablevalue;

	private User mUser;
	// 1 = door lock, 2 = PIR sensor, 3 = siren
	private int mDeviceType;

	/**
	 * Candidate list shared by the picker. Each get*Device method clears and refills it, so it
	 * holds only devices of the current mDeviceType. Each Bundle carries the keys model, name and
	 * jid.
	 */
	private List<Bundle> mDevices = new ArrayList<Bundle>();

	private CheckBox mCheckBox;

	private MyProgressDialog mMyDialog;
	/**
	 * One Dialog reused by every picker; showDialog swaps its content view each time.
	 */
	protected Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_linkage);
		mUser = User.get(this);

		// Created once here so each showDialog call can reuse it instead of building a new window.
		mDialog = new Dialog(this);

		setRightButtonText(R.string.done);

		mCheckBox = (CheckBox) findViewById(R.id.switchButton);
		mDoorLockImageView = (ImageView) findViewById(R.id.doorlockIconImageView);
		mPirImageView = (ImageView) findViewById(R.id.pirIconImageView);
		mSirenImageView = (ImageView) findViewById(R.id.sirenIconImageView);
		mDoorlockNameTextView = (TextView) findViewById(R.id.doorlockNameTextView);
		mPirNameTextView = (TextView) findViewById(R.id.pirNameTextView);
		mSirenNameTextView = (TextView) findViewById(R.id.sirenNameTextView);
		mListView = (ListView) findViewById(R.id.listview);

		// Starts checked, so a new scene defaults to enabled unless the user clears it.
		mCheckBox.setChecked(true);

		mListView.setAdapter(mAdapter);

		mDoorLockImageView.setOnClickListener(this);
		mPirImageView.setOnClickListener(this);
		mSirenImageView.setOnClickListener(this);

		mCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mCheckBox.setChecked(isChecked);
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Does nothing while no scenes have loaded.
				if (mItems.size() > 0) {
					// Enters edit mode. The right button now sends modify for the mSceneId read
					// below.
					mIsAdd = false;
					setRightButtonText(R.string.parkinglock_change);
					JSONObject object = mItems.get(position);
					mDoorLockName = object.optString("doorlocknickname");
					mDoorLockUdid = object.optString("doorlockudid");
					mPirName = object.optString("pirnickname");
					mPirUdid = object.optString("pirudid");
					mSirenName = object.optString("sirennickname");
					mSirenUdid = object.optString("sirenudid");
					mSceneId = object.optString("doorlockalertsceneid");
					// Both lines read enablevalue. Boolean.valueOf is true only for the text
					// "true", ignoring case. optBoolean accepts a JSON boolean or that text, and
					// gives false when the key is absent.
					mEnablevalue = Boolean.valueOf(object
							.optString("enablevalue"));
					boolean enable = object.optBoolean("enablevalue");

					mCheckBox.setChecked(enable);

					mDoorlockNameTextView.setText(mDoorLockName);
					mDoorLockImageView
							.setImageResource(R.drawable.ic_device_doorlock_online);

					mPirNameTextView.setText(mPirName);
					mPirImageView
							.setImageResource(R.drawable.ic_device_pir_online);

					mSirenNameTextView.setText(mSirenName);
					mSirenImageView
							.setImageResource(R.drawable.ic_device_siren_online);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the scene id before the dialog opens so delete can build its URL.
				// Returning true consumes the long press, so onItemClick does not also fire.
				mSceneId = mItems.get(position).optString(
						"doorlockalertsceneid");
				new AlertDialog.Builder(SettingupActivity.this)
						.setTitle(R.string.scene_delete_message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										delete();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Cancel also clears the form through updateNo, which
										// leaves edit mode.
										updateNo();
										dialog.dismiss();
									}
								}).show();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the foreground, so the list follows the server after other
		// screens change it.
		getDoorlockalertscene();
	}

	@Override
	public void onClick(View v) {
		// Each icon records which slot to fill before calling showDialog. The picker reads
		// mDeviceType twice: once to choose the query and again in its item click.
		switch (v.getId()) {
		case R.id.doorlockIconImageView:
			mDeviceType = 1;
			showDialog();
			break;
		case R.id.pirIconImageView:
			mDeviceType = 2;
			showDialog();
			break;
		case R.id.sirenIconImageView:
			mDeviceType = 3;
			showDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		// mIsAdd selects the endpoint: add for a new scene, modify for one chosen from the list.
		if (mIsAdd) {
			add();
		} else {
			update();
		}
	}

	/**
	 * Queries the device provider for rows whose model is jd-dlplus and whose owner column is "1",
	 * copying name and jid into mDevices. The model stored is the constant, not a cursor column.
	 */
	private void getDoorLockDevice() {
		mDevices.clear();
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"model=? and owner=?",
				new String[] { "jd-dlplus", "1" }, null);
		while (c.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", "jd-dlplus");
			info.putString("name", c.getString(c
					.getColumnIndex("name")));
			info.putString("jid", c.getString(c
					.getColumnIndex("jid")));
			mDevices.add(info);
		}
		c.close();
	}

	/**
	 * Same as getDoorLockDevice, but for model jd-pir01.
	 */
	private void getPirDevice() {
		mDevices.clear();
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"model=? and owner=?",
				new String[] { "jd-pir01", "1" }, null);
		while (c.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", "jd-pir01");
			info.putString("name", c.getString(c
					.getColumnIndex("name")));
			info.putString("jid", c.getString(c
					.getColumnIndex("jid")));
			mDevices.add(info);
		}
		c.close();
	}

	/**
	 * Same as getDoorLockDevice, but for model jd-siren01.
	 */
	private void getSirenDevice() {
		mDevices.clear();
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"model=? and owner=?",
				new String[] { "jd-siren01", "1" }, null);
		while (c.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", "jd-siren01");
			info.putString("name", c.getString(c
					.getColumnIndex("name")));
			info.putString("jid", c.getString(c
					.getColumnIndex("jid")));
			mDevices.add(info);
		}
		c.close();
	}

	/**
	 * Fills mDevices for the current slot before attaching mDeviceAdapter, so the new ListView
	 * counts the fresh list. If nothing matches, an empty dialog still opens.
	 */
	private void showDialog() {
		ListView listview = new ListView(this);
		if (mDeviceType == 1) {
			getDoorLockDevice();
		} else if (mDeviceType == 2) {
			getPirDevice();
		} else if (mDeviceType == 3) {
			getSirenDevice();
		}
		listview.setAdapter(mDeviceAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Acts only while the picker is showing, and closes it after one pick.
				if (mDialog != null && mDialog.isShowing()) {
					Bundle info = mDevices.get(position);
					String name = info.getString("name");
					// The udid is the local part of the jid, the text before '@'. For example,
					// "abc@host/res" gives "abc".
					String udid = XmppStringUtils.parseLocalpart(info
							.getString("jid"));
					if (mDeviceType == 1) {
						mDoorLockName = name;
						mDoorLockUdid = udid;
						mDoorlockNameTextView.setText(mDoorLockName);
						mDoorLockImageView
								.setImageResource(R.drawable.ic_device_doorlock_online);
					} else if (mDeviceType == 2) {
						mPirName = name;
						mPirUdid = udid;
						mPirNameTextView.setText(mPirName);
						mPirImageView
								.setImageResource(R.drawable.ic_device_pir_online);
					} else if (mDeviceType == 3) {
						mSirenName = name;
						mSirenUdid = udid;
						mSirenNameTextView.setText(mSirenName);
						mSirenImageView
								.setImageResource(R.drawable.ic_device_siren_online);
					}
					mDialog.dismiss();
				}
			}
		});
		// Replaces any list left in the shared dialog by an earlier picker.
		mDialog.setContentView(listview);
		mDialog.show();
	}

	/**
	 * Renders mDevices; each item id is simply its position.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates item_device only when no recycled view is passed in, and caches the child
			// views in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(SettingupActivity.this)
						.inflate(R.layout.item_device, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.udid = (TextView) convertView.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Bundle info = mDevices.get(position);
			// The model is uppercased before the icon lookup; for example, "jd-pir01" becomes
			// "JD-PIR01".
			holder.icon.setImageResource(DeviceUtil.getDeviceIcon(info
					.getString("model").toUpperCase()));
			holder.name.setText(info.getString("name"));
			// Shows the lowercased local part of the jid, matching the udid format the picker
			// stores.
			holder.udid.setText(XmppStringUtils.parseLocalpart(info.getString(
					"jid").toLowerCase()));
			return convertView;
		}
	};

	/**
	 * Shared by both adapters. mAdapter never fills icon, so its rows keep the layout's default
	 * image.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView udid;
	}

	/**
	 * Scene JSON objects from the last load. getDoorlockalertscene replaces them all at once, and
	 * the click listeners read them by position.
	 */
	private List<JSONObject> mItems = new ArrayList<JSONObject>();

	/**
	 * Each row uses the scene id as its title and the three device nicknames joined with "+" as
	 * its subtitle, for example "Front+Hall+Main".
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SettingupActivity.this)
						.inflate(R.layout.item_device, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.udid = (TextView) convertView.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject object = mItems.get(position);
			holder.name.setText(object
					.optString("doorlockalertsceneid"));
			holder.udid.setText(object.optString("doorlocknickname") + "+"
					+ object.optString("pirnickname") + "+"
					+ object.optString("sirennickname"));
			return convertView;
		}
	};

	/**
	 * POSTs with no parameters to the load endpoint for the current username. The response's
	 * doorlockalertscenes array replaces mItems.
	 */
	private void getDoorlockalertscene() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(this, "http://" + getString(R.string.xmpp_host)
				+ "/jdsmart/doorlockalertscene/load/" + mUser.getUsername(),
				null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// Cleared before parsing. If the key is absent, optJSONArray returns null
						// and the length call throws; the catch absorbs this and mItems stays
						// empty.
						mItems.clear();
						try {
							JSONArray array = response
									.optJSONArray("doorlockalertscenes");
							if (array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									mItems.add(array.optJSONObject(i));
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs whether parsing succeeded or not, so the list always redraws from
						// mItems.
						mAdapter.notifyDataSetChanged();
					}

					// On failure mItems is left untouched, so the previous rows stay on screen.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}
				});
	}

	/**
	 * All three udids must be set. The first missing one, checked in the order door lock, sensor,
	 * siren, gets a toast and no request is sent.
	 */
	private void add() {

		if (mDoorLockUdid == null) {
			Toast.makeText(getApplication(),
					R.string.scene_choose_doorlock_first, Toast.LENGTH_SHORT)
					.show();
		} else if (mPirUdid == null) {
			Toast.makeText(getApplication(),
					R.string.scene_choose_sensor_first, Toast.LENGTH_SHORT)
					.show();
		} else if (mSirenUdid == null) {
			Toast.makeText(getApplication(),
					R.string.scene_choose_alarm_first, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The checkbox state becomes the enable flag sent as the last path segment.
			mEnablevalue = mCheckBox.isChecked();
			mMyDialog = MyProgressDialog.show(this);
			AsyncHttpClient client = new AsyncHttpClient();
			// All values travel in the path: username, then udid and encoded nickname for each
			// device, then the flag. For example:
			// .../add/user/u1/Front%20Door/u2/Hall/u3/Siren/true. Nicknames pass through
			// Uri.encode, so spaces or slashes in them cannot split the path; udids are appended
			// as they are.
			client.post(
					this,
					"http://" + getString(R.string.xmpp_host)
							+ "/jdsmart/doorlockalertscene/add/"
							+ mUser.getUsername() + "/" + mDoorLockUdid + "/"
							+ Uri.encode(mDoorLockName) + "/" + mPirUdid + "/" + Uri.encode(mPirName)
							+ "/" + mSirenUdid + "/" + Uri.encode(mSirenName) + "/"
							+ mEnablevalue, null, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							if (mMyDialog != null && mMyDialog.isShowing()) {
								mMyDialog.dismiss();
							}
							final String msg = response.optString("message");
							// Resets the form to add mode, reloads the list and shows the server's
							// message text.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateNo();
									getDoorlockalertscene();
									Toast.makeText(SettingupActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								}
							});
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							if (mMyDialog != null && mMyDialog.isShowing()) {
								mMyDialog.dismiss();
							}
						}

						// Sends a JSON error body to the String overload, so the progress dialog
						// is dismissed in one place.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							onFailure(statusCode, headers, (String) null, throwable);
						}
					});
		}
	}

	/**
	 * Sends the modify request for mSceneId. It uses the same path layout as add, except that the
	 * scene id comes before the username and the slots are not checked first.
	 */
	private void update() {
		mMyDialog = MyProgressDialog.show(this);
		AsyncHttpClient client = new AsyncHttpClient();
		// Reads the checkbox after the dialog opens, so any change the user made after tapping a
		// scene is what gets sent.
		mEnablevalue = mCheckBox.isChecked();
		client.post(
				this,
				"http://" + getString(R.string.xmpp_host)
						+ "/jdsmart/doorlockalertscene/modify/" + mSceneId
						+ "/" + mUser.getUsername() + "/" + mDoorLockUdid
						+ "/" + Uri.encode(mDoorLockName) + "/" + mPirUdid + "/"
						+ Uri.encode(mPirName) + "/" + mSirenUdid + "/" + Uri.encode(mSirenName) + "/"
						+ mEnablevalue, null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if (mMyDialog != null && mMyDialog.isShowing()) {
							mMyDialog.dismiss();
						}
						final String msg = response.optString("message");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateNo();
								getDoorlockalertscene();
								Toast.makeText(SettingupActivity.this, msg,
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (mMyDialog != null && mMyDialog.isShowing()) {
							mMyDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
	}

	/**
	 * Removes the scene whose id the long press stored in mSceneId. No other field is sent.
	 */
	private void delete() {
		mMyDialog = MyProgressDialog.show(this);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(this, "http://" + getString(R.string.xmpp_host)
				+ "/jdsmart/doorlockalertscene/remove/" + mSceneId, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// The message is read before the dialog closes and is captured as final
						// for the Runnable below.
						final String msg = response.optString("message");
						if (mMyDialog != null && mMyDialog.isShowing()) {
							mMyDialog.dismiss();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateNo();
								getDoorlockalertscene();
								Toast.makeText(SettingupActivity.this, msg,
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (mMyDialog != null && mMyDialog.isShowing()) {
							mMyDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Routes a JSON error body to the String overload, which dismisses the
						// progress dialog.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
	}

	/**
	 * Returns the form to add mode. It clears the scene id and all six device fields so add's null
	 * checks apply again, and restores the add label and icon on each slot. The checkbox state is
	 * left unchanged.
	 */
	private void updateNo() {
		mIsAdd = true;
		mSceneId = null;
		mDoorLockName = null;
		mDoorLockUdid = null;
		mPirName = null;
		mPirUdid = null;
		mSirenName = null;
		mSirenUdid = null;

		setRightButtonText(R.string.done);

		mDoorlockNameTextView.setText(R.string.add);
		mPirNameTextView.setText(R.string.add);
		mSirenNameTextView.setText(R.string.add);

		mDoorLockImageView.setImageResource(R.drawable.ic_scene_add);
		mPirImageView.setImageResource(R.drawable.ic_scene_add);
		mSirenImageView.setImageResource(R.drawable.ic_scene_add);
	}

}
