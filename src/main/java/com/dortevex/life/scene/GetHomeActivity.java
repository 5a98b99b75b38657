/*
 * Builds and edits "get home" scenes, each pairing one door lock with up to five lights. On start,
 * the activity registers itself as the static listener of SceneClientApi and asks for the saved
 * scenes, which fill the lower list. Tapping a saved scene loads its lock and lights into the
 * editor and switches the right button from add to update. Lock picks are applied straight from
 * the device dialog, while light picks and light edits go through SceneDeviceSettingActivity and
 * return in onActivityResult under request code 500. Add, update and delete results come back
 * through the listener callbacks, which reset the editor and reload the list after a 200 code.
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

/**
 * 回家模式
 *
 */
public class GetHomeActivity extends NavigationBarActivity implements SceneClientApi.SceneListener {
	
	private TextView mPatternNameTextView;		// 模式名称
	private TextView mDescTextView;				// 模式描述
	private CheckBox mSwitchButton;

	/**
	 * Shows the add icon while no lock is chosen, and the online lock icon once one is picked or
	 * loaded from a scene.
	 */
	private ImageView mDoorlockIconImageView;
	private TextView mDoorlockNameTextView;		// 门锁名称
	private TextView mDoorlockActionTextView;	// 门锁动作
	
	private GridView mLightGridView;
	
	private LinearLayout mDoorLockLinearLayout;		// 门锁信息
	private ListViewForScrollView mListView;		// 自定义的listView
	
	private User mUser;							// 当前登录用户
	/**
	 * Replaced on each showDeviceDialog call with either the lock or the light devices, so
	 * mDeviceAdapter always reads the list of the kind being picked.
	 */
	private List<Bundle> mDevices = new ArrayList<Bundle>();	// 设备列表
	/**
	 * Holds the scene's lights as JSON with udid, nickname, status and delaytime keys, in the same
	 * order as the grid cells.
	 */
	private List<JSONObject> mLightList = new ArrayList<JSONObject>();	// 当前选中的灯
	/**
	 * Replaced whole by onSceneList, not merged, so it always mirrors the last server reply.
	 */
	private List<JSONObject> mSceneList = new ArrayList<JSONObject>();	// 当前场景列表
	
	private String mDoorLockName;	// 门锁名称
	/**
	 * Null means no lock is chosen; addScene and upDate refuse to send while it is null.
	 */
	private String mDoorLockUdid;	// 门锁的jid
	/**
	 * Kept as the string "true" or "false" and not as a boolean, because getDesc and the request
	 * URLs take it in that form.
	 */
	private String mDoorlockStatus;	// 门锁状态
	/**
	 * Set only when a saved scene is tapped and cleared by initview, so it is meaningful only
	 * while mIsAdd is false.
	 */
	private String mSceneId;		// 当前场景的id
	/**
	 * Decides which devices showDeviceDialog loads and whether a pick is applied at once (1) or
	 * sent to the settings screen (2).
	 */
	private int mDeviceType;		// 当前选择的设备类型（1，门锁；2，灯）
	private int mSceneType;			// 场景类型
	private final String SCENE_MODE = "回家模式";	// 场景模式
	/**
	 * Chooses between addScene and upDate when the right button is pressed.
	 */
	private boolean mIsAdd;			// 是否是新添加一个场景
	/**
	 * One dialog instance is reused for both lock and light picking; each showDeviceDialog call
	 * swaps in a new list view.
	 */
	private Dialog mDialog;			// 设备列表对话框
	private MyProgressDialog mPdialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_home);
		
		mUser = User.get(this);
		// Created once here so onDestroy can dismiss it if it is still showing.
		mDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
		
		mSceneType = getIntent().getIntExtra("com.dortevex.EXTRA_TYPE", 1);
		
		setRightButtonText(R.string.add);
		mIsAdd = true;
		
		mPatternNameTextView = (TextView) findViewById(R.id.nameTextView);
		mDescTextView = (TextView) findViewById(R.id.descriptionTextView);
		mSwitchButton = (CheckBox) findViewById(R.id.switchButton);
		mSwitchButton.setChecked(true);

		mDoorlockIconImageView = (ImageView) findViewById(R.id.doorlockIconImageView);
		mDoorlockNameTextView = (TextView) findViewById(R.id.doorlockNameTextView);
		mDoorlockActionTextView = (TextView) findViewById(R.id.doorlockActionTextView);
		mLightGridView = (GridView) findViewById(R.id.lightGridView);
		mDoorLockLinearLayout = (LinearLayout) findViewById(R.id.doorlockLinearLayout);
		mListView = (ListViewForScrollView) findViewById(R.id.listview);
		
		mLightGridView.setAdapter(mLightAdapter);
		mListView.setAdapter(mSceneApapter);

		// 选择门锁
		mDoorLockLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDeviceType = 1;
				showDeviceDialog();
			}
		});
		
		// 长按时删除门锁
		mDoorLockLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only a chosen lock can be removed; clearing it puts the slot back to its empty
				// add state.
				if(mDoorLockUdid != null) {
					new AlertDialog.Builder(GetHomeActivity.this).setTitle(R.string.scene_delete_doorlock).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDoorLockUdid = null;
							mDoorLockName = null;
							mDoorlockStatus = null;
							mDescTextView.setText(R.string.scene_add_scene);
							mDoorlockNameTextView.setText(R.string.add);
							mDoorlockActionTextView.setText(R.string.scene_selector_doorlock);
							mDoorlockIconImageView.setImageResource(R.drawable.ic_scene_add);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
				}
				// Returns false for an empty slot, so the long press is not consumed and the
				// ordinary click, which opens the lock picker, can still fire.
				return mDoorLockUdid != null;
			}
			
		});
		
		// 点击进入设置灯，或添加灯
		mLightGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The cell one past the last light is the add cell drawn by mLightAdapter, so with
				// two lights position 2 opens the light picker.
				if(position == mLightList.size()) {
					mDeviceType = 2;
					showDeviceDialog();
				} else {
					// An existing light is opened with its saved status, and its result comes back
					// to onActivityResult, where its udid matches and the entry is updated in
					// place.
					JSONObject object = mLightList.get(position);
					Intent it = new Intent(GetHomeActivity.this, SceneDeviceSettingActivity.class);
					it.putExtra("jid", object.optString("udid"));
					it.putExtra("name", object.optString("nickname"));
					it.putExtra("status", object.optString("status"));
					it.putExtra("model", "jd-l5c");
					
					startActivityForResult(it, 500);
				}
			}
		});
		
		// 长按时删除灯
		mLightGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The add cell is not a light, so only positions inside mLightList offer deletion.
				if(position < mLightList.size()) {
					
					new AlertDialog.Builder(GetHomeActivity.this).setTitle(R.string.scene_delete_light).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The position is captured when the dialog opens and used when OK is
							// pressed.
							mLightList.remove(position);
							mLightAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
				}
				
				return position < mLightList.size();
			}
		});
		
		// 点击进行更新场景
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Switches to edit mode, so the right button now sends an update for this scene's
				// id instead of a new scene.
				setRightButtonText(R.string.parkinglock_change);
				// Cleared first so the tapped scene's lights replace whatever was being edited
				// rather than being appended to it.
				mLightList.clear();
				mIsAdd = false;
				
				JSONObject object = mSceneList.get(position);
				mDoorLockUdid = object.optString("doorlockudid");
				mDoorLockName = object.optString("doorlocknickname");
				// A stored lock status of 0 becomes "true" and any other number becomes "false",
				// matching the string form used elsewhere in the editor.
				mDoorlockStatus = Boolean.toString(object.optInt("doorlockstatus") == 0);
				mSwitchButton.setChecked(object.optBoolean("enablevalue"));
				mDescTextView.setText(object.optString("description"));
				mSceneId = object.optString("id");
				
				mDoorlockNameTextView.setText(mDoorLockName);
				// "true" is shown with the unlocking label and "false" with the lock label.
				mDoorlockActionTextView.setText(mDoorlockStatus.equalsIgnoreCase("true") ? getString(R.string.door_unlocking) : getString(R.string.door_lock));
				mDoorlockIconImageView.setImageResource(R.drawable.ic_device_doorlock_online);
				
				JSONArray array = object.optJSONArray("lightservicelist");
				for(int i = 0; i < array.length(); i++) {
					mLightList.add(array.optJSONObject(i));
				}
				mLightAdapter.notifyDataSetChanged();
			}
		});
		
		// 长按删除场景
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The id is read now, because the list may be replaced before the user confirms.
				JSONObject object = mSceneList.get(position);
				final String sceneId = object.optString("id");
				
				new AlertDialog.Builder(GetHomeActivity.this).setTitle(R.string.scene_delete_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mPdialog = MyProgressDialog.show(GetHomeActivity.this);
						SceneClientApi.deleteScene(GetHomeActivity.this, mPdialog, sceneId);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
				// Always consumed, so a long press never also loads the scene for editing.
				return true;
			}
		});
		
		mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSwitchButton.setChecked(isChecked);
			}
		});
		
		// Static slot: the most recently created instance receives every scene callback.
		SceneClientApi.mSceneListener = this;
		
		// 获取场景列表
		SceneClientApi.getSceneList(this, SCENE_MODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		// The mode was set by onCreate, by tapping a saved scene, or by initview after a
		// successful request.
		if(mIsAdd) {
			addScene();
		} else {
			upDate();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case 500:// 设置灯的状态
				// The extras returned by the settings screen use the same key names that were sent
				// to it, and "version" is stored as the light's delay.
				String udid = data.getStringExtra("jid");
				String name = data.getStringExtra("name");
				String status = data.getStringExtra("status");
				String time = data.getStringExtra("version");

				// A light already in the list is updated in place, so picking the same udid twice
				// never adds a duplicate cell.
				if(SceneClientApi.isCurrentLight(mLightList, udid)) {	// 判断当前灯列表中是否有该灯
					for(int i = 0; i < mLightList.size(); i++) {
						if(mLightList.get(i).optString("udid").equalsIgnoreCase(udid)) {
							try {						// 更新该状态
								// Status and delay are stored as strings; the adapter later reads
								// them with optBoolean and optInt, which parse "true" and numeric
								// text.
								mLightList.get(i).put("status", status);
								mLightList.get(i).put("delaytime", time);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					mLightAdapter.notifyDataSetChanged();
				} else {
					try {
						JSONObject object = new JSONObject();
						object.put("udid", udid);
						object.put("nickname", name);
						object.put("status", status);
						object.put("delaytime", time);
						// Appending keeps cell order equal to the order of selection.
						mLightList.add(mLightList.size(), object);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					mLightAdapter.notifyDataSetChanged();
				}
				
				// The description is rebuilt only when both a lock and at least one light exist;
				// otherwise the current text stays.
				if(mDoorLockUdid != null && mLightList.size() > 0) {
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
		
		// Dismissed here so the dialog window does not outlive the activity that owns it.
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		// Cleared only if this instance is still registered, so a newer instance that took over
		// the slot keeps its callbacks.
		if(SceneClientApi.mSceneListener == this) {
			SceneClientApi.mSceneListener = null;
		}
	}
	
	/**
	 * Draws one cell per light plus a trailing add cell, until the list reaches five lights.
	 */
	private BaseAdapter mLightAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null) {
				convertView = LayoutInflater.from(GetHomeActivity.this).inflate(R.layout.item_scene_pattern_device_status, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Reached only when getCount added the extra cell, that is, while fewer than five
			// lights are chosen.
			if(position == mLightList.size()) {
				holder.iconImageView.setImageResource(R.drawable.ic_scene_add);
				holder.nameTextView.setText(R.string.add);
				holder.timeTextView.setText(R.string.scene_add_device);
			} else {
				JSONObject object = mLightList.get(position);
			
				holder.iconImageView.setImageResource(R.drawable.ic_device_rgb_light_online);
				holder.nameTextView.setText(object.optString("nickname"));
				
				String action;
				if(object.optBoolean("status")) {
					action = getString(R.string.timer_light_on);
				} else {
					action = getString(R.string.timer_light_off);
				}
				
				// A positive delay is shown as the delay label plus getTime text plus the on or
				// off action; a missing or zero delay shows the action alone.
				if(object.optInt("delaytime") > 0) {
					String time = SceneClientApi.getTime(object.optInt("delaytime"));
					holder.timeTextView.setText(getString(R.string.scene_delay_time) + time + action);
				} else {
					holder.timeTextView.setText(action);
				}
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return mLightList.get(position);
		}
		
		@Override
		public int getCount() {
			// With three lights the count is 4, the last being the add cell; at five lights the
			// count stays 5, so no add cell appears and no sixth light can be picked.
			return mLightList.size() == 5 ? mLightList.size() : mLightList.size() + 1;
		}
	};

	/**
	 * Shared by all three adapters; in the device and scene lists, timeTextView holds the jid
	 * localpart or the scene description.
	 */
	class ViewHolder {
		private ImageView iconImageView;	// 图标
		private TextView nameTextView;		// 名称
		private TextView timeTextView;		// 时间，或状态
	}
	
	// 新添加一个场景
	private void addScene() {
		// A lock is checked before lights, so with neither chosen only the lock message is shown.
		if(mDoorLockUdid == null) {
			Toast.makeText(this, R.string.scene_choose_doorlock_first, Toast.LENGTH_SHORT).show();
		} else if(mLightList.size() <= 0) {
			Toast.makeText(this, R.string.scene_choose_light_first, Toast.LENGTH_SHORT).show();
		} else {
			mPdialog = MyProgressDialog.show(this);
			
			// The request URL carries the lock, its status, every light, the enable switch, the
			// scene mode and the trimmed description text.
			String url = SceneClientApi.getaddUrl(this, mDoorLockUdid, mDoorLockName, mDoorlockStatus, mLightList, mSwitchButton.isChecked(), SCENE_MODE, mDescTextView.getText().toString().trim());
			SceneClientApi.addScene(this, mPdialog, url);
		}
	}
	
	// 点主更新场景
	private void upDate() {
		if(mDoorLockUdid == null) {
			Toast.makeText(this, R.string.scene_choose_doorlock_first, Toast.LENGTH_SHORT).show();
		} else if(mLightList.size() <= 0) {
			Toast.makeText(this, R.string.scene_choose_light_first, Toast.LENGTH_SHORT).show();
		} else {
			mPdialog = MyProgressDialog.show(this);
			// Same checks and fields as addScene, plus mSceneId so the server knows which scene to
			// overwrite.
			String url = SceneClientApi.getUpdateUrl(this, mSceneId, mDoorLockUdid, mDoorLockName, mDoorlockStatus, mLightList, mSwitchButton.isChecked(), SCENE_MODE, mDescTextView.getText().toString().trim());
			SceneClientApi.upDataScene(this, mPdialog, url);
		}
	}
	
	// 初始化数据
	private void initview() {
		// Puts the editor back into add mode with no lock, no lights and the switch on; the three
		// success callbacks call it.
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

	// 显示设备列表
	private void showDeviceDialog() {
		ListView listview = new ListView(this);
		if(mDeviceType == 1) {							// 显示门锁设备
			// Reloaded on every open, so the list reflects the devices known at that moment.
			mDevices = SceneClientApi.getDoorLockDevice(this);
		} else if(mDeviceType == 2) {						// 显示灯设备
			mDevices = SceneClientApi.getLightDevice(this);
		}
		
		// The same adapter instance is reused; it reads mDevices, which was just replaced.
		listview.setAdapter(mDeviceAdapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps that arrive after the dialog has already been closed.
				if(mDialog != null && mDialog.isShowing()) {
					Bundle info = mDevices.get(position);
					final String modle = info.getString("model");
					final String name = info.getString("name");
					// Only the localpart of the jid is kept, for example "abc" from
					// "abc@host/res", and that is what is stored as the udid.
					final String udid = XmppStringUtils.parseLocalpart(info.getString("jid"));
					
					Intent it = new Intent(GetHomeActivity.this, SceneDeviceSettingActivity.class);
					it.putExtra("name", name);
					it.putExtra("model", modle);
					it.putExtra("jid", udid);
					it.putExtra("status", "true");
					
					// A lock is applied at once with status "true" and does not open the settings
					// screen; the intent is only started for lights.
					if(mDeviceType == 1) {
						mDoorLockUdid = udid;
						mDoorLockName = name;
						mDoorlockStatus = "true";
						
						mDoorlockIconImageView.setImageResource(R.drawable.ic_device_doorlock_online);
						mDoorlockNameTextView.setText(mDoorLockName);
						mDoorlockActionTextView.setText(R.string.door_locked);
						
						// Rebuilds the description when a light was chosen before the lock.
						if(mDoorLockUdid != null && mLightList.size() > 0) {
							mDescTextView.setText(SceneClientApi.getDesc(mLightList, mDoorLockName, mDoorlockStatus));
						}
					} else if(mDeviceType == 2) {
						startActivityForResult(it, 500);
					}
					
					mDialog.dismiss();
				}
			}
		});
		
		mDialog.setTitle(R.string.scene_owner_device);
		mDialog.setContentView(listview);
		mDialog.show();
	}
	
	/**
	 * 设备列表适配器
	 */
	private BaseAdapter mDeviceAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null) {
				convertView = LayoutInflater.from(GetHomeActivity.this).inflate(R.layout.item_device, null);
				viewHolder = new ViewHolder();
				viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name);
				viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.message);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Bundle info = mDevices.get(position);
			
			// The model is upper-cased before it is used to look up the icon.
			viewHolder.iconImageView.setImageResource(DeviceUtil.getDeviceIcon(info.getString("model").toUpperCase()));
			viewHolder.nameTextView.setText(info.getString("name"));
			// The jid is lower-cased and cut to its localpart for the second line of each row.
			viewHolder.timeTextView.setText(XmppStringUtils.parseLocalpart(info.getString("jid").toLowerCase()));
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Bundle getItem(int position) {
			return mDevices.get(position);
		}
		
		@Override
		public int getCount() {
			return mDevices.size();
		}
	}; 

	@Override
	public void onSceneList(List<JSONObject> sceneList) {
		// Keeps the returned list itself; the scene adapter reads this field, so the notify call
		// redraws from the new list.
		mSceneList = sceneList;
		mSceneApapter.notifyDataSetChanged();
	}
	
	private BaseAdapter mSceneApapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(GetHomeActivity.this).inflate(R.layout.item_device, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.message);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject object = mSceneList.get(position);
			holder.nameTextView.setText(object.optString("scenename"));
			holder.timeTextView.setText(object.optString("description"));
			
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mSceneList.get(position);
		}

		@Override
		public int getCount() {
			return mSceneList.size();
		}
		
	};

	@Override
	public void onDeleteScene(final int code, final String msg) {
		// Only code 200 changes anything; any other code leaves the editor and the list as they
		// are.
		if(code == 200) {
			// The UI work is posted to the main thread, so it stays valid whatever thread delivers
			// the callback.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initview();
					Toast.makeText(GetHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
					SceneClientApi.getSceneList(GetHomeActivity.this, SCENE_MODE);
				}
			});
		}
	}

	@Override
	public void onUpdataScene(final int code, final String msg) {
		if(code == 200) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// After an update, the editor goes back to add mode and the list is fetched
					// again to show the changed scene.
					initview();
					Toast.makeText(GetHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
					SceneClientApi.getSceneList(GetHomeActivity.this, SCENE_MODE);
				}
			});
		}
	}

	@Override
	public void onAddScene(final int code, final String msg) {
		if(code == 200) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initview();
					mIsAdd = true;
					Toast.makeText(GetHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
					// Reloading the list shows the new scene, which can then be tapped to edit it.
					SceneClientApi.getSceneList(GetHomeActivity.this, SCENE_MODE);
				}
			});
		}
	}
}
