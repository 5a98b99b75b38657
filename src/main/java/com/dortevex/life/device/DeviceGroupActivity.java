package com.dortevex.life.device;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.doorlock.DoorlockMetaData;
import com.dortevex.life.doorlock.DoorlockService;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.linkbell.LinkBellManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupActivity extends NavigationBarActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Filter values read once in onCreate; getCursor builds its selection from whichever of them
	 * are non-null.
	 */
	private String model;
	private String type;
	private String group;
	/**
	 * The online column holds 1 or 0, so DESC lists online devices first, then sorts by type,
	 * model and name.
	 */
	private static final String SORT_ORDER = "online DESC,type,model,name";
	private String mGroup;
	private DeviceGroupCardAdapter mDeviceGroupCardAdapter;
	/**
	 * Each query replaces this whole list rather than editing it, and the adapter reads whatever
	 * list is current.
	 */
	private List<Device> mDevices = new ArrayList<Device>();
	private ContentResolver mResolver;
	/**
	 * Stays null when the manager has no camera list; getPosition then returns -1.
	 */
	private List<LinkBellSdk.DeviceItemInfo> mDeviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGroup = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
		setTitle(mGroup);
		setRightButtonText(R.string.device_group_manager);

		setContentView(R.layout.activity_device_group);

		mResolver = getContentResolver();

		model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
		type = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
		group = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");

		ListView listView = (ListView) findViewById(R.id.listView);

		mDeviceGroupCardAdapter = new DeviceGroupCardAdapter();
		listView.setAdapter(mDeviceGroupCardAdapter);
		listView.setOnItemClickListener(this);

		if (LinkBellManager.getLinkBellCameraList() != null) {
			mDeviceList = LinkBellManager.getLinkBellCameraList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The true flag also reports changes under descendant URIs of the device table.
		mResolver.registerContentObserver(DeviceMetaData.CONTENT_URI, true,
				mContentObserver);
		// Re-queries on resume because changes made while paused were not observed.
		mDevices = queryDevices();
		mDeviceGroupCardAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mResolver.unregisterContentObserver(mContentObserver);
	}

	/**
	 * The Handler is built when the activity is constructed, so onChange runs on that thread's
	 * looper and can notify the adapter directly.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mDevices = queryDevices();
			mDeviceGroupCardAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Copies each cursor row into a Device; an online value of 1 means online and anything else
	 * means offline.
	 */
	private List<Device> queryDevices() {
		List<Device> devices = new ArrayList<Device>();

		Cursor c = getCursor();
		while (c.moveToNext()) {
			Device device = new Device();
			device.setName(c.getString(c.getColumnIndex("name")));
			device.setJid(c.getString(c.getColumnIndex("jid")));
			device.setGroup(c.getString(c.getColumnIndex("rgroup")));
			device.setModel(c.getString(c.getColumnIndex("model")));
			device.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
			device.setType(c.getString(c.getColumnIndex("type")));
			devices.add(device);
		}
		c.close();

		return devices;
	}

	/**
	 * A model filter applies only when the type is not camera, so model "x" with type "camera"
	 * falls through to "type=?" and matches every camera. A null type fails equalsIgnoreCase, so a
	 * model with no type still uses the model branch.
	 */
	private Cursor getCursor() {
		Cursor c = null;
		if (model != null && !"camera".equalsIgnoreCase(type)) {
			if (group != null) {
				c = mResolver.query(DeviceMetaData.CONTENT_URI, null,
						"model=? and rgroup=?", new String[] {
								model, group }, SORT_ORDER);
			} else {
				c = mResolver.query(DeviceMetaData.CONTENT_URI, null,
						"model=?", new String[] { model },
						SORT_ORDER);
			}
		} else if (type != null) {
			if (group != null) {
				c = mResolver.query(DeviceMetaData.CONTENT_URI, null,
						"type=? and rgroup=?", new String[] { type, group }, SORT_ORDER);
			} else {
				c = mResolver.query(DeviceMetaData.CONTENT_URI, null,
						"type=?", new String[] { type },
						SORT_ORDER);
			}
		} else {
			if (group != null) {
				c = mResolver.query(DeviceMetaData.CONTENT_URI, null,
						"rgroup=?", new String[]{group}, SORT_ORDER);
			} else {
				c = mResolver.query(DeviceMetaData.CONTENT_URI, null, null,
						null, SORT_ORDER);
			}
		}
		return c;
	}

	@Override
	protected void onRightButtonClick(View v) {
		// Opens the group editor in edit mode for the group shown here.
		Intent intent = new Intent(this, CreateGroupActivity.class);
		intent.putExtra("com.dortevex.EXTRA_ACTION_EDIT", true);
		intent.putExtra("com.dortevex.EXTRA_GROUP", mGroup);
		startActivity(intent);
	}

	/**
	 * Only online devices in the current filter are switched, and only those whose model has a
	 * writable "com.dortevex.life.on" property; each device gets its own update.
	 */
	public void updateSwitchService(boolean on) {
		// Uses the same selection as the list, so the switch acts on the rows the filter matches
		// at the moment of the click.
		Cursor c = getCursor();
		while (c.moveToNext()) {
			boolean online = c.getInt(c.getColumnIndex("online")) == 1;
			if (online) {
				String model = c.getString(c.getColumnIndex("model"));
				String jid = c.getString(c.getColumnIndex("jid"));
				Bundle property = DeviceUtil.searchServiceProperty(model,
						"com.dortevex.life.on");
				// A property with no permission entry is not "readonly" and so is treated as
				// writable.
				if (property != null && !"readonly".equals(property.get("permission"))) {
					// Builds one service per device, so each device gets its own update.
					IoTService service = new IoTService(
							property.getString("serviceName"), jid,
							LifeKit.getConnection());
					service.putBoolean(property.getString("name"), on);
					service.update();
				}
			}
		}
		c.close();
	}

	public void onSwitchOnClick(View view) {
		updateSwitchService(true);
	}

	public void onSwitchOffClick(View view) {
		updateSwitchService(false);
	}

	public class DeviceGroupCardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDevices == null ? 0 : mDevices.size();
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
			// A new widget is inflated on every call, and convertView is not reused; the layout id
			// comes from the "widget" entry of the model's description.
			String deviceModel = mDevices.get(position).getModel();
			Bundle bundle = DeviceUtil.getDeviceDescription(deviceModel);
			DeviceWidgetView view = (DeviceWidgetView) LayoutInflater.from(
					DeviceGroupActivity.this).inflate(
					bundle.getInt("widget"), null);

			// All fields are set before updateView so the widget draws with this row's data.
			view.online = mDevices.get(position).isOnline();
			view.jid = mDevices.get(position).getJid();
			view.name = mDevices.get(position).getName();
			view.connection = LifeKit.getConnection();
			view.model = mDevices.get(position).getModel();
			view.updateView();
			return view;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Device device = ((Device) parent.getAdapter().getItem(position));
		String name = device.getName();
		// Lower-cased because type and model go into the URI path and MIME type below.
		String type = device.getType().toLowerCase();
		String jid = device.getJid();
		String model = device.getModel().toLowerCase();

		// A matching row marks the device as a camera from that manufacturer; its sn column
		// identifies the camera.
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI,
				null, "jid=?and manufacturer=?",
				new String[] { jid, "rallaria" }, null);
		if (c.moveToFirst()) {
			String sn = c.getString(c.getColumnIndex("sn"));
			// The sn is matched case-insensitively against the uid of each cached camera entry.
			int cameraPosition = getPosition(sn);
			if (cameraPosition > -1) {
				String devName = mDeviceList.get(cameraPosition).mDevName;
				String uid = mDeviceList.get(cameraPosition).mUid;
				String password = mDeviceList.get(cameraPosition).mPassword;
				String lockid = mDeviceList.get(cameraPosition).mLockId;

				LinkBellSdk.getInstance().startLiveView(this, devName, uid,
						password);

				// Each getDoorLockJid call is a separate door lock query; the command is sent only
				// when the lock id maps to a jid.
				if (getDoorLockJid(lockid) != null) {
					DoorlockService doorlockService = new DoorlockService(
							getDoorLockJid(lockid), LifeKit.getConnection());
					doorlockService.put("sub_cmd", 4);
					doorlockService.put("effect_param", 0);
					doorlockService.put("instruct_data", "0,0,0,0,0,0");
					doorlockService.update();
				}
			} else {
				// Builds the uid from the sn: "abcd1234xyz" becomes "ABCD1234xyz". An sn shorter
				// than 8 characters leaves uid null, and a fixed password is passed with it.
				String uid = null;
				if (sn != null && sn.length() >= 8) {
					String s1 = sn.substring(0, 8).toUpperCase();
					String s2 = sn.substring(8, sn.length());
					uid = s1 + s2;
				}
				LinkBellSdk.getInstance().startLiveView(this, name, uid,
						"12345678");
			}
			c.close();
		} else {
			c.close();
			try {
				Uri uri = Uri.parse("iot://" + getString(R.string.xmpp_service)
						+ "/" + model + "?jid=" + jid);
				Intent intent = new Intent();
				intent.setData(uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				try {
					// If no activity handles that URI, retries inside this app's package with the
					// MIME type "application/<type>" and the identifiers passed as extras; if this
					// fails too, the error is only printed.
					Intent intent = new Intent();
					intent.putExtra("com.dortevex.EXTRA_TYPE", type);
					intent.putExtra("com.dortevex.EXTRA_MODEL", model);
					intent.putExtra("com.dortevex.EXTRA_JID", jid);
					intent.setDataAndType(Uri.parse("iot://"
							+ getString(R.string.xmpp_service)), "application/"
							+ type);
					intent.setPackage(getPackageName());
					startActivity(intent);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

	}

	/**
	 * Linear search that returns the first matching index, or -1 when the list is null, empty or
	 * has no match.
	 */
	private int getPosition(String sn) {
		if (mDeviceList != null && mDeviceList.size() > 0) {
			for (int i = 0; i < mDeviceList.size(); i++) {
				if (mDeviceList.get(i).mUid.equalsIgnoreCase(sn)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns null when no door lock row has this lock id.
	 */
	private String getDoorLockJid(String lockid) {
		String jid = null;
		Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI,
				null, "lockid=?", new String[] { lockid },
				null);
		if (c.moveToFirst()) {
			jid = c.getString(c.getColumnIndex("jid"));
		}
		c.close();
		return jid;
	}
}
