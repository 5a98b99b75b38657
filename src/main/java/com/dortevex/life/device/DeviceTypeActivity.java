/*
 * Loads the devices of the type named in the intent from DeviceMetaData, optionally limited to the
 * group extra, and re-queries them whenever that table changes, passing the new list to
 * onDeviceTypeChange for subclasses. Setup runs before super.onCreate, so the first device's id is
 * already in the intent when the base class starts. With no type the activity finishes and no
 * observer is registered.
 */
package com.dortevex.life.device;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeActivity extends DeviceActivity {
	/**
	 * online=1 rows first, then by name ascending, so the first row is an online device whenever
	 * one exists.
	 */
	private static final String SORT_ORDER = "online DESC,name";

    private String mDeviceType;

    /**
     * Replaced with a new list on each change, not edited, so a reference held elsewhere keeps the
     * old contents.
     */
    protected List<Device> mDevices = new ArrayList<Device>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        mDeviceType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
        if (mDeviceType != null) {
            mDevices = queryDevicesByType(mDeviceType);
            getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
            if (mDevices.size() > 0) {
                // Because of the sort order, this is the first online device when any exist; with
                // no devices no id is added.
                getIntent().putExtra("com.dortevex.EXTRA_ID", mDevices.get(0).getId());
            }
        } else {
            finish();
        }
		super.onCreate(savedInstanceState);
	}

    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mDevices = queryDevicesByType(mDeviceType);
            onDeviceTypeChange(mDeviceType, mDevices);
        }
    };

    public List<Device> queryDevicesByType(String type) {
		List<Device> devices = new ArrayList<Device>();
		Cursor c = getCursor(type);
		// moveToNext starting before the first row walks every row; an empty cursor gives an empty
		// list.
		while (c.moveToNext()) {
			Device dev = new Device();
			dev.setId(c.getLong(c.getColumnIndex("_id")));
			dev.setName(c.getString(c.getColumnIndex("name")));
			dev.setJid(c.getString(c.getColumnIndex("jid")));
			// Only the value 1 counts as online.
			dev.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
			dev.setModel(c.getString(c.getColumnIndex("model")));
			dev.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
			dev.setMac(c.getString(c.getColumnIndex("mac")));
			dev.setVersion(c.getString(c.getColumnIndex("version")));
			dev.setGroup(c.getString(c.getColumnIndex("rgroup")));
			// The type comes from the argument, not from a column.
			dev.setType(type);
			devices.add(dev);
		}
		c.close();
		return devices;
	}

	private Cursor getCursor(String type) {
        // The group is read from the intent on every query, so re-queries keep the same filter.
        String group = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
		return group == null ? getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=?", new String[] {type}, SORT_ORDER)
                : getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=? and rgroup=?", new String[] {type, group}, SORT_ORDER);
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}

    public void onDeviceTypeChange(String deviceType, List<Device> devices) {

    }

	@Override
	public void onDeviceInfoChange(Device device) {
	}

	@Override
	public void onDeviceStatusChange(boolean online) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
	}
}
