/*
 * Edits the scenes of one fixed mode, each made of a door lock and a set of lights, and lists,
 * adds, changes and deletes them through SceneClientApi. onCreate wires the views, registers the
 * activity as SceneClientApi's static listener and requests the scene list; replies come back
 * through the SceneListener callbacks, which refresh the list and reset the editor. The scene
 * being edited lives in the door lock fields and mLightList. They are filled either by picking
 * devices in a dialog, where lights go on to SceneDeviceSettingActivity and return through
 * onActivityResult, or by tapping a saved scene. Tapping a saved scene also clears mIsAdd, so the
 * right button saves an update instead of a new scene.
 */
package com.dortevex.life.scene;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.ListViewForScrollView;
import com.dortevex.life.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class LeaveHomeActivity extends NavigationBarActivity implements
		SceneClientApi.SceneListener {
	public static final int REQUEST_CODE_DOORLOCK = 0x0190;
	/**
	 * Request code for launching SceneDeviceSettingActivity for a light; onActivityResult merges
	 * the returned light only under this code with RESULT_OK.
	 */
	public static final int REQUEST_CODE_LIGHT = 0x01F4;
	private LinearLayout mDoorLockLinearLayout;
	private ImageView mDoorlockIconImageView;
	private TextView mDoorlockNameTextView;
	private TextView mDoorlockActionTextView;
	private GridView mLightGridView;
	/**
	 * Single device picker dialog, created once in onCreate and reused; showDeviceDialog swaps in
	 * new content each time and onDestroy dismisses it.
	 */
	private Dialog mDialog;
	private CheckBox mSwitchButton;
	private ListViewForScrollView mListView;
	private int mSceneType;

	private String mDoorLockUdid;
	private String mDoorLockName;
	/**
	 * Which picker is open: 1 for door locks, 2 for lights; set just before showDeviceDialog,
	 * which reads it both to load devices and again when a device is tapped.
	 */
	private int mDeviceType;
	private User mUser;
	private TextView mDescTextView;
	/**
	 * True while the editor holds a new scene, false after a saved scene was tapped;
	 * onRightButtonClick chooses add or update from it.
	 */
	private boolean mIsAdd;
	/**
	 * Held as the text "true" or "false" and passed on as text to SceneClientApi; "true" is shown
	 * as door_unlocking, "false" as door_lock.
	 */
	private String mDoorlockStatus;
	/**
	 * Id of the scene loaded from the list, sent with an update and cleared by initview.
	 */
	private String mSceneId;
	private MyProgressDialog mPdialog;
	private TextView mPatternNameTextView;

	/**
	 * Mode name passed to getSceneList, getaddUrl and getUpdateUrl, so listing and saving all use
	 * this one mode.
	 */
	private final String SCENE_MODE = "离家模式";
	/**
	 * Devices shown in the picker, replaced on each showDeviceDialog; each Bundle is read for
	 * "model", "name" and "jid".
	 */
	private List<Bundle> mDevices = new ArrayList<Bundle>();
	/**
	 * Lights of the scene being edited, each a JSONObject with udid, nickname, status and
	 * delaytime; the grid adapter, the descriptions and the save calls all read it.
	 */
	private List<JSONObject> mLightList = new ArrayList<JSONObject>();
	private List<JSONObject> mSceneList = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_home);
		mUser = User.get(LeaveHomeActivity.this);
		mDialog = new Dialog(LeaveHomeActivity.this,
				android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		// Defaults to 1 when the starting intent carries no type extra.
		mSceneType = this.getIntent().getIntExtra(
				"com.dortevex.EXTRA_TYPE",
				1);
		setRightButtonText(R.string.add);
		// The screen opens in add mode with an empty editor.
		mIsAdd = true;
		mPatternNameTextView = (TextView) findViewById(R.id.nameTextView);
		mDescTextView = (TextView) findViewById(R.id.descriptionTextView);
		mSwitchButton = (CheckBox) findViewById(R.id.switchButton);
		// A new scene starts with the switch on; its checked state is sent with add and update.
		mSwitchButton.setChecked(true);
		mDoorlockIconImageView = (ImageView) findViewById(R.id.doorlockIconImageView);
		mDoorlockNameTextView = (TextView) findViewById(R.id.doorlockNameTextView);
		mDoorlockActionTextView = (TextView) findViewById(R.id.doorlockActionTextView);
		mLightGridView = (GridView) findViewById(R.id.lightGridView);
		mDoorLockLinearLayout = (LinearLayout) findViewById(R.id.doorlockLinearLayout);
		mListView = (ListViewForScrollView) findViewById(R.id.listview);

		mLightGridView.setAdapter(mLightAdapter);
		mListView.setAdapter(mSceneApapter);
		mDoorLockLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Must be set before showDeviceDialog, which loads door locks only when it is 1.
				mDeviceType = 1;
				showDeviceDialog();
			}
		});
		mDoorLockLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mDoorLockUdid != null) {
					new AlertDialog.Builder(LeaveHomeActivity.this)
							.setTitle(R.string.scene_delete_doorlock)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// With the udid cleared, addScene and upDate refuse to
											// save until another lock is chosen.
											mDoorLockUdid = null;
											mDoorLockName = null;
											mDoorlockStatus = null;
											mDescTextView
													.setText(R.string.scene_add_scene);
											mDoorlockNameTextView.setText(R.string.add);
											mDoorlockActionTextView
													.setText(R.string.scene_selector_doorlock);
											mDoorlockIconImageView
													.setImageResource(R.drawable.ic_scene_add);
										}
									})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				}
				// The long press is consumed only when the delete prompt was shown.
				return mDoorLockUdid != null;
			}
		});

		mLightGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// The cell at index mLightList.size() is the add cell from mLightAdapter;
						// with 2 lights, position 2 opens the light picker.
						if (position == mLightList.size()) {
							mDeviceType = 2;
							showDeviceDialog();
						} else {
							JSONObject object = mLightList.get(position);
							// An existing light is reopened with its stored udid as jid; on
							// return, onActivityResult finds that udid and updates the entry
							// instead of adding one.
							Intent it = new Intent(LeaveHomeActivity.this,
									SceneDeviceSettingActivity.class);
							it.putExtra("jid",
									object.optString("udid"));
							it.putExtra("name",
									object.optString("nickname"));
							it.putExtra("status",
									object.optString("status"));
							it.putExtra("model", "jd-l5c");
							startActivityForResult(it, REQUEST_CODE_LIGHT);
						}
					}
				});

		mLightGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// Only real light cells can be removed; for the add cell false is
						// returned, so its long press is not consumed.
						if (position < mLightList.size()) {
							new AlertDialog.Builder(LeaveHomeActivity.this)
									.setTitle(R.string.scene_delete_light)
									.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													mLightList.remove(position);
													mLightAdapter
															.notifyDataSetChanged();
												}
											})
									.setNegativeButton(android.R.string.cancel,
											null).show();
						}
						return position < mLightList.size();
					}
				});

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,View view,
							final int position, long id) {
						setRightButtonText(R.string.parkinglock_change);
						// Lights of the previously shown scene are dropped before this scene's
						// lightservicelist is copied in, in order.
						mLightList.clear();
						mIsAdd = false;
						JSONObject object = mSceneList.get(position);
						mDoorLockUdid = object.optString("doorlockudid");
						mDoorLockName = object.optString("doorlocknickname");
						// A doorlockstatus of 0 becomes "true" and any other number "false"; 0
						// therefore shows door_unlocking and 1 shows door_lock.
						mDoorlockStatus = Boolean
								.toString((object.optInt("doorlockstatus") == 0));
						mSwitchButton.setChecked(object
								.optBoolean("enablevalue"));
						mDescTextView
								.setText(object.optString("description"));
						mSceneId = object.optString("id");
						mDoorlockNameTextView.setText(mDoorLockName);
						mDoorlockActionTextView
								.setText(mDoorlockStatus
										.equalsIgnoreCase("true") ? getString(R.string.door_unlocking)
										: getString(R.string.door_lock));
						mDoorlockIconImageView
								.setImageResource(R.drawable.ic_device_doorlock_online);

						JSONArray array = object
								.optJSONArray("lightservicelist");
						for (int i = 0; i < array.length(); i++) {
							mLightList.add(array.optJSONObject(i));
						}
						mLightAdapter.notifyDataSetChanged();
					}
				});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The id is read at press time, so the confirm button deletes the scene
						// that was long pressed.
						final String sceneId = mSceneList.get(position)
								.optString("id");
						new AlertDialog.Builder(LeaveHomeActivity.this)
								.setTitle(R.string.scene_delete_message)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mPdialog = MyProgressDialog
														.show(LeaveHomeActivity.this);
												// The outcome arrives in onDeleteScene, which resets
												// the editor and reloads the list on success.
												SceneClientApi
														.deleteScene(
																LeaveHomeActivity.this,
																mPdialog,
																sceneId);
											}
										})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
						// Always consumed, so the long press does not also load the scene through
						// the item click.
						return true;
					}
				});

		mSwitchButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSwitchButton.setChecked(isChecked);
					}
				});

		// Set before the first request so the reply reaches this activity; the field is static, so
		// only the last registered screen receives scene callbacks.
		SceneClientApi.mSceneListener = this;
		SceneClientApi.getSceneList(LeaveHomeActivity.this, SCENE_MODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		if(mIsAdd){
			addScene();
		}else{
			upDate();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; a cancelled setting screen leaves mLightList as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LIGHT:
				final String udid = data.getStringExtra("jid");
				final String name = data.getStringExtra("name");
				final String status = data.getStringExtra("status");
				// The "version" extra is stored as delaytime, which the grid shows as a delay when
				// it parses to more than 0.
				final String time = data.getStringExtra("version");
				if (SceneClientApi.isCurrentLight(mLightList, udid)) {
					for (int i = 0; i < mLightList.size(); i++) {
						// Matching ignores case, and every entry with this udid gets the new
						// status and delay.
						if ((mLightList.get(i).optString("udid")).equalsIgnoreCase(udid)) {
							try {
								mLightList.get(i).put("status", status);
								mLightList.get(i).put("delaytime", time);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					mLightAdapter.notifyDataSetChanged();		
			    }else {
					try {
						JSONObject object = new JSONObject();
						object.put("udid", udid);
						object.put("nickname", name);
						object.put("status", status);
						object.put("delaytime", time);
						// Appending raises the grid count; with 4 lights this makes 5 and hides
						// the add cell.
						mLightList.add(mLightList.size(), object);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mLightAdapter.notifyDataSetChanged();
				}
				// The description is generated only once both a lock and at least one light exist.
				if(mDoorLockUdid != null && mLightList.size()>0){
					mDescTextView.setText(SceneClientApi.getDesc(mLightList, mDoorLockName, mDoorlockStatus));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Cleared only if still pointing here, so a newer screen that registered itself keeps its
		// callbacks.
		if (SceneClientApi.mSceneListener == this) {
			SceneClientApi.mSceneListener = null;
		}
	}

	private void addScene() {
		// The lock is checked before the lights, so with neither chosen only the lock message
		// appears.
		if (mDoorLockUdid == null) {
			Toast.makeText(LeaveHomeActivity.this, R.string.scene_choose_doorlock_first, Toast.LENGTH_SHORT).show();
		} else if (mLightList.size() <= 0) {
			Toast.makeText(LeaveHomeActivity.this, R.string.scene_choose_light_first,Toast.LENGTH_SHORT).show();
		} else {
			mPdialog = MyProgressDialog.show(LeaveHomeActivity.this);
			// The request is built from the current editor state, including the trimmed
			// description text; the result arrives in onAddScene.
			String url = SceneClientApi.getaddUrl(LeaveHomeActivity.this,
					mDoorLockUdid, mDoorLockName, mDoorlockStatus,
					mLightList, mSwitchButton.isChecked(), SCENE_MODE, mDescTextView.getText().toString().trim());
			SceneClientApi.addScene(LeaveHomeActivity.this,mPdialog,url);
		}
	}

	private void upDate() {

		if (mDoorLockUdid == null) {
			Toast.makeText(LeaveHomeActivity.this, R.string.scene_choose_doorlock_first,Toast.LENGTH_SHORT).show();
		} else if (mLightList.size() <= 0) {
			Toast.makeText(LeaveHomeActivity.this, R.string.scene_choose_light_first,Toast.LENGTH_SHORT).show();
		} else {
			mPdialog = MyProgressDialog.show(LeaveHomeActivity.this);
			// Same checks as addScene, but mSceneId is included so the existing scene is changed;
			// the result arrives in onUpdataScene.
			String url = SceneClientApi.getUpdateUrl(LeaveHomeActivity.this,
					mSceneId, mDoorLockUdid, mDoorLockName, mDoorlockStatus,
					mLightList, mSwitchButton.isChecked(), SCENE_MODE, mDescTextView.getText().toString().trim());
			SceneClientApi.upDataScene(LeaveHomeActivity.this, mPdialog, url);
		}
	}

	/**
	 * Returns the editor to add mode with no lock, no lights and the switch on; called after each
	 * successful add, update or delete.
	 */
	private void initview() {
		setRightButtonText(R.string.add);
		mDoorLockUdid = null;
		mDoorLockName = null;
		mDoorlockStatus = null;
		mSceneId = null;
		mIsAdd = true;
		mSwitchButton.setChecked(true);
		mLightList.clear();
		mLightAdapter.notifyDataSetChanged();
		mDescTextView.setText(R.string.door_selector_doorlock);
		mDoorlockIconImageView.setImageResource(R.drawable.ic_scene_add);
		mDoorlockActionTextView.setText(R.string.scene_selector_doorlock);
		mDoorlockNameTextView.setText(R.string.add);
	}

	private BaseAdapter mLightAdapter = new BaseAdapter() {

		// One extra "add" cell is shown until five lights are chosen
		@Override
		public int getCount() {
			// With 3 lights the count is 4, the last being the add cell; at exactly 5 lights no
			// add cell is shown.
			return mLightList.size() == 5 ? mLightList.size() : mLightList
					.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return mLightList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(LeaveHomeActivity.this)
						.inflate(R.layout.item_scene_pattern_device_status,null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Position equal to the list size is the add cell, never a light.
			if (position == mLightList.size()) {
				holder.iconImageView.setImageResource(R.drawable.ic_scene_add);
				holder.nameTextView.setText(R.string.add);
				holder.timeTextView.setText(R.string.scene_add_device);
			} else {
				JSONObject object = mLightList.get(position);
				holder.iconImageView.setImageResource(R.drawable.ic_device_rgb_light_online);
				holder.nameTextView.setText(object.optString("nickname"));
				String action;
				// optBoolean also accepts the text "true", which is the form status takes when it
				// comes back from the setting screen.
				if (object.optBoolean("status")) {
					action = getString(R.string.timer_light_on);
				} else {
					action = getString(R.string.timer_light_off);
				}
				// optInt parses a numeric string, so a delaytime of "30" gives 30 and the text
				// becomes the delay label, SceneClientApi.getTime(30) and the on or off action.
				if (object.optInt("delaytime") > 0) {
					String time =SceneClientApi.getTime(object.optInt("delaytime"));
					holder.timeTextView.setText(getString(R.string.scene_delay_time) + time + action);
				} else {
					holder.timeTextView.setText(action);
				}
			}
			return convertView;
		}
	};

	/**
	 * Shows each saved scene's scenename and description; the icon is not set and stays as the
	 * layout gives it.
	 */
	private BaseAdapter mSceneApapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mSceneList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSceneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(LeaveHomeActivity.this)
						.inflate(R.layout.item_device, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.name);
				holder.timeTextView = (TextView) convertView
						.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject object = mSceneList.get(position);
			holder.nameTextView.setText(object.optString("scenename"));
			holder.timeTextView.setText(object.optString("description"));

			return convertView;
		}
	};

	/**
	 * Fills the picker from mDevices, read fresh on every getView so the list set by
	 * showDeviceDialog is shown.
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

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(LeaveHomeActivity.this)
						.inflate(R.layout.item_device, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.name);
				holder.timeTextView = (TextView) convertView
						.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bundle info = mDevices.get(position);
			// The model is uppercased before DeviceUtil picks an icon from it.
			holder.iconImageView.setImageResource(DeviceUtil.getDeviceIcon(info
					.getString("model").toUpperCase()));
			holder.nameTextView.setText(info.getString("name"));
			// Shows the local part of the lowercased jid; "Lock01@host" is shown as "lock01".
			holder.timeTextView.setText(XmppStringUtils.parseLocalpart((info.getString("jid")).toLowerCase()));

			return convertView;
		}
	};

	private void showDeviceDialog() {
		// A new ListView replaces the dialog content on each call, bound to the shared
		// mDeviceAdapter.
		ListView listview = new ListView(LeaveHomeActivity.this);
		if (mDeviceType == 1) {
			mDevices = SceneClientApi.getDoorLockDevice(LeaveHomeActivity.this);
		} else if (mDeviceType == 2) {
			mDevices = SceneClientApi.getLightDevice(LeaveHomeActivity.this);
		}
		listview.setAdapter(mDeviceAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Taps are ignored unless the dialog is still showing.
				if (mDialog != null && mDialog.isShowing()) {
					Bundle info = mDevices.get(position);
					String modle = info.getString("model");
					String name = info.getString("name");
					// Only the local part of the jid is kept as udid, so "abc@host/res" gives
					// "abc".
					String udid = XmppStringUtils.parseLocalpart(info.getString("jid"));

					Intent it = new Intent(LeaveHomeActivity.this,	SceneDeviceSettingActivity.class);
					it.putExtra("name",name);
					it.putExtra("model",modle);
					it.putExtra("jid",udid);
					it.putExtra("status", "true");

					// A door lock is taken at once with status "false", while a light goes on to
					// the setting screen and is added only when that screen returns.
					if (mDeviceType == 1) {
						mDoorLockUdid = udid;
						mDoorLockName = name;
						mDoorlockStatus = "false";
						mDoorlockIconImageView.setImageResource(R.drawable.ic_device_doorlock_online);
						mDoorlockNameTextView.setText(mDoorLockName);
						mDoorlockActionTextView.setText(R.string.door_lock);
						if (mDoorLockUdid != null && mLightList.size()>0) {
							mDescTextView.setText(SceneClientApi.getDesc(mLightList, mDoorLockName, mDoorlockStatus));
						}
					} else if(mDeviceType == 2) {
						startActivityForResult(it, REQUEST_CODE_LIGHT);
					}
					// The dialog closes after either choice.
					mDialog.dismiss();
				}
			}
		});

		mDialog.setTitle(R.string.scene_owner_device);
		mDialog.setContentView(listview);
		mDialog.show();
	}

	/**
	 * Shared by all three adapters; the scene adapter fills only the two text views.
	 */
	class ViewHolder {
		ImageView iconImageView;
		TextView nameTextView, timeTextView;
	}

	@Override
	public void onSceneList(final List<JSONObject> sceneList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field is replaced instead of copied into; the adapter reads mSceneList on
				// each call, so it sees the new list after the notify.
				LeaveHomeActivity.this.mSceneList = sceneList;
				mSceneApapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDeleteScene(int code,final String msg) {
		// Only code 200 is handled; any other code leaves the screen as it is and the message
		// unshown.
		if (code == 200) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        initview();
					Toast.makeText(LeaveHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
					SceneClientApi.getSceneList(LeaveHomeActivity.this,
							SCENE_MODE);
				}
			});
		}
	}

	@Override
	public void onUpdataScene(int code, final String msg) {
		// On success the editor returns to add mode and the list is fetched again to show the
		// changed scene.
		if (code == 200) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initview();
					Toast.makeText(LeaveHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
					SceneClientApi.getSceneList(LeaveHomeActivity.this,	SCENE_MODE);
				}
			});
		}
	}

	@Override
	public void onAddScene(int code, final String msg) {
		// On success the editor is cleared and the list is fetched again so the new scene appears.
		if (code == 200) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 initview();
					 mIsAdd = true;
					 Toast.makeText(LeaveHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
					 SceneClientApi.getSceneList(LeaveHomeActivity.this,SCENE_MODE);
				}
			});
		}
	}

}
