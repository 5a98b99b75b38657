/*
 * Lets the user choose an on/off value for one device's switch property and returns it as a
 * trimmed service description. onCreate loads the device row named by the id extra and takes the
 * first property of the "on" service from the device model. It shows that property in a one-row
 * list whose checkbox writes into mChecked. The right button rebuilds the property and its service
 * with only the chosen value, puts them on the launching intent and finishes with RESULT_OK.
 */
package com.dortevex.life.scene;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class DestDevicePropertyActivity extends NavigationBarActivity {

	private Bundle mProperty;
	/**
	 * Shared between the row's checkbox listener and onRightButtonClick; it stays false if the
	 * property is not boolean, because getView then never touches it.
	 */
	private boolean mChecked;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dest_device_property);
		setRightButtonText(android.R.string.ok);

		// A missing id extra becomes 0; if no row matches, queryDeviceByUri returns null and
		// getName() throws a NullPointerException.
		Uri uri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI,
				getIntent().getLongExtra("com.dortevex.EXTRA_ID", 0));
		Device device = queryDeviceByUri(uri);
		setTitle(device.getName());
		
		// Only the first property of the "com.dortevex.life.on" service is used, and get(0)
		// throws if the model lists none.
		mProperty = DeviceUtil.searchServicePropertys(device.getModel(), "com.dortevex.life.on").get(0);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Bundle getItem(int position) {
				return mProperty;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Bundle property = getItem(position);
				// Only a boolean property gets an inflated row; for any other dataType,
				// convertView is returned as it was passed in.
				if (property.getString("dataType").equals("boolean")) {
					// A fresh view is inflated on every call, ignoring convertView, so mChecked is
					// reset to the layout's default checkbox state whenever the row is redrawn.
					convertView = getLayoutInflater().inflate(
							R.layout.item_scene_property_boolean, null);
					TextView propertyTextView = (TextView) convertView
							.findViewById(R.id.propertyTextView);
					propertyTextView.setText(mProperty.getString("description"));
					CheckBox checkBox = (CheckBox) convertView
							.findViewById(R.id.switchButton);
					mChecked = checkBox.isChecked();
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                @Override
		                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                	mChecked = isChecked;
		                }
		            });
				}
				return convertView;
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRightButtonClick(View v) {
		List<Bundle> datas = mProperty.getParcelableArrayList("datas");
		Bundle data = new Bundle();
		data.putBoolean("value", mChecked);
		// The model's datas list keeps the "on" description at index 0 and the "off" one at index
		// 1, so checked picks datas.get(0), and the list needs at least two entries.
		if (mChecked) {
			data.putString("description", datas.get(0).getString("description"));
		} else {
			data.putString("description", datas.get(1).getString("description"));
		}
		
		// The property is copied field by field instead of reusing mProperty, so its datas list
		// holds only the single chosen value, and the new service nests just this one property.
		Bundle property = new Bundle();
		property.putString("name", mProperty.getString("name"));
		property.putString("dataType", mProperty.getString("dataType"));
		property.putString("description", mProperty.getString("description"));
		property.putString("permission", mProperty.getString("permission"));
		property.putString("propertyType", mProperty.getString("propertyType"));
		List<Bundle> newDatas = new ArrayList<Bundle>();
		newDatas.add(data);
		property.putParcelableArrayList("datas", (ArrayList<Bundle>) newDatas);
		
		Bundle service = mProperty.getBundle("service");
		Bundle newService = new Bundle();
		newService.putString("name", service.getString("name"));
		newService.putString("description", service.getString("description"));
		newService.putString("serviceType", service.getString("serviceType"));
		List<Bundle> newPropertys = new ArrayList<Bundle>();
		newPropertys.add(property);
		newService.putParcelableArrayList("propertys", (ArrayList<Bundle>) newPropertys);

		Log.e("scene", newService.toString());

		// The result rides on the launching intent itself, so its original extras, such as the id,
		// return alongside EXTRA_SERVICE.
		Intent intent = getIntent();
		intent.putExtra("com.dortevex.EXTRA_SERVICE", newService);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Fills a Device from the first cursor row only, mapping column "rgroup" to group, and returns
	 * null when the cursor is empty.
	 */
	protected Device queryDeviceByUri(Uri uri) {
        Device device = null;

        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            device = new Device();
            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setType(c.getString(c.getColumnIndex("type")));
            device.setGroup(c.getString(c.getColumnIndex("rgroup")));
        }
        c.close();
        return device;
    }

}
