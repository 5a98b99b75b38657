/*
 * Shows the user's owned devices that can still be picked for the scene being edited, and opens
 * the property screen for the tapped one. onCreate reads a boolean extra and fills mDevices once,
 * from queryDevicesForDest when true or queryDevicesForWhen when false. The query methods drop
 * devices already used by the current scene, read from SceneActivity, or by other scenes in the
 * local scene tables through hasSceneDevice and hasSceneAccessoryDevice. On a click the incoming
 * intent is forwarded so its extras reach the next screen.
 */
package com.dortevex.life.scene;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.gateway.AccessoryMetaData;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.IoTService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SceneDeviceListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = SceneDeviceListActivity.class.getSimpleName();

    private ContentResolver mResolver;
    private List<Device> mDevices;
    private static final String[] from = { "name", "model", "rgroup" };
    private static final int[] to = { R.id.name, R.id.icon, R.id.message };

    /**
     * Orders rows by room group, then model, type and name, so the list appears grouped by room.
     */
    private static final String SORT_ORDER = "rgroup,model,type,name";

    /**
     * True when the caller passed the source flag; it picks the query in onCreate and changes
     * which lock and switch models queryDevicesForDest skips.
     */
    private boolean mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_device_list);

        mResolver = getContentResolver();
        // A missing extra defaults to false, which selects queryDevicesForWhen.
        mSource=getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_SOURCE",false);
        if(mSource){
        	mDevices = queryDevicesForDest();
        }else{
        	mDevices =queryDevicesForWhen();
        }


		// The device list is fixed after onCreate; nothing in this class queries it again.
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setAdapter(new BaseAdapter() {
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
			
			// Inflates a new row each time without reusing convertView, then fills name, room
			// group and an icon chosen by model.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
    			Device device = getItem(position);
    			View view = getLayoutInflater().inflate(R.layout.item_device, null);
    			TextView nameTextView = (TextView) view.findViewById(R.id.name);
    			nameTextView.setText(device.getName());
    			TextView groupTextView = (TextView) view.findViewById(R.id.message);
    			groupTextView.setText(device.getGroup());
    			ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
    			iconImageView.setImageResource(DeviceUtil.getDeviceIcon(device.getModel()));
    			return view;
    		}
    	});
		listView.setOnItemClickListener(this);
    }

    /**
     * Lists owned devices for the source side: a smart gateway expands into its accessories, each
     * given the gateway's room group, and a PIR1 sensor is kept only if DeviceUtil reports the on
     * property reachable and neither the current scene's then side nor another scene uses it. Rows
     * of any other model are left out.
     */
    public List<Device> queryDevicesForSource() {
    	List<Device> devices = new ArrayList<Device>();
    	Cursor c = mResolver.query(DeviceMetaData.CONTENT_URI, null, "owner=1", null, SORT_ORDER);
    	while (c.moveToNext()) {
    		String jid = c.getString(c.getColumnIndex("jid"));
    		String model = c.getString(c.getColumnIndex("model"));
            if (model.equalsIgnoreCase("SMARTGATEWAY01")) {
            	List<Device> ds = queryAccessoryDevices(jid);
            	for (Device device : ds) {
            		device.setGroup(c.getString(c.getColumnIndex("rgroup")));
            	}
            	devices.addAll(ds);
            } else if ("PIR1".equalsIgnoreCase(model) 
            		&& DeviceUtil.hasReabchablePropertyType(model, "com.dortevex.life.on")) {
            	DeviceTigger.Item scene = SceneActivity.getScene();
                // continue leaves this row out while the cursor keeps advancing.
                if (scene.containThenDevice(jid) || hasSceneDevice(jid)) {
                	continue;
                }
                long id = c.getLong(c.getColumnIndex("_id"));
        		Device device = new Device();
        		device.setId(id);
        		device.setJid(jid);
        		device.setModel(model);
                device.setName(c.getString(c.getColumnIndex("name")));
                device.setGroup(c.getString(c.getColumnIndex("rgroup")));
        		devices.add(device);
            }
    	}
        c.close();
        return devices;
    }
    
    /**
     * Returns each accessory of the gateway jid as a Device with model fixed to DOORSENSOR01,
     * skipping any accessory whose id and type appear on another scene's if side. The group is
     * left for the caller to set.
     */
    private List<Device> queryAccessoryDevices(String jid) {
    	List<Device> devices = new ArrayList<Device>();
    	Cursor c = mResolver.query(AccessoryMetaData.CONTENT_URI, null, "jid=?", new String[] {jid}, null);
    	while (c.moveToNext()) {
    		int aid = c.getInt(c.getColumnIndex("aid"));
    		int type = c.getInt(c.getColumnIndex("type"));
            if (hasSceneAccessoryDevice(jid, aid, type)) {
            	continue;
            }
    		Device device = new Device();
    		device.setId(c.getLong(c.getColumnIndex("_id")));
    		device.setJid(jid);
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setModel("DOORSENSOR01");
    		devices.add(device);
    	}
    	c.close();
        return devices;
    }

    /**
     * Walks every device row and keeps owned ones with a writable on, cSta or switch_1 property,
     * except those already on the current scene's if side and the jd-dlplus and jd-dlrj45 models.
     */
    public List<Device> queryDevicesForWhen() {
        List<Device> devices = new ArrayList<Device>();
        Cursor c = mResolver.query(DeviceMetaData.CONTENT_URI, null, null, null, SORT_ORDER);
        while (c.moveToNext()) {
            // Ownership is checked inside the loop rather than in the selection, so rows that are
            // not owned are still read and then skipped.
            boolean owner = c.getInt(c.getColumnIndex("owner")) == 1;
            if (!owner) {
                continue;
            }
            String jid = c.getString(c.getColumnIndex("jid"));
            String model = c.getString(c.getColumnIndex("model"));
            if (DeviceUtil.hasWriteablePropertyType(model, "com.dortevex.life.on") 
            		|| DeviceUtil.hasWriteablePropertyType(model, "com.dortevex.life.cSta")
            		|| DeviceUtil.hasWriteablePropertyType(model, "com.dortevex.life.switch_1")) {
            	DeviceTigger.Item scene = SceneActivity.getScene();
                if (scene.containIfDevice(jid) || model.equalsIgnoreCase("jd-dlplus") || model.equalsIgnoreCase("jd-dlrj45")) {
                    continue;
                }
                long id = c.getLong(c.getColumnIndex("_id"));
        		Device device = new Device();
        		device.setId(id);
        		device.setJid(jid);
        		device.setModel(model);
                device.setName(c.getString(c.getColumnIndex("name")));
                device.setGroup(c.getString(c.getColumnIndex("rgroup")));
        		devices.add(device);
        	}
        }
        c.close();
        return devices;
    }
    

    /**
     * Like queryDevicesForWhen, but which model is excluded depends on mSource (the two lock
     * models when false, jd-ltswh01 when true), and devices used by other scenes are dropped as
     * well.
     */
    public List<Device> queryDevicesForDest() {
        List<Device> devices = new ArrayList<Device>();
        Cursor c = mResolver.query(DeviceMetaData.CONTENT_URI, null, null, null, SORT_ORDER);
        while (c.moveToNext()) {
        	
            boolean owner = c.getInt(c.getColumnIndex("owner")) == 1;
            if (!owner) {
                continue;
            }
            String jid = c.getString(c.getColumnIndex("jid"));
            String model = c.getString(c.getColumnIndex("model"));

            //源和目标端分别进行处理
            if(!mSource && (model.equalsIgnoreCase("jd-dlplus") || model.equalsIgnoreCase("jd-dlrj45")))
        	{
            	continue;
            }
            else if(mSource && model.equalsIgnoreCase("jd-ltswh01"))
            {
            	continue;
            }

            if (DeviceUtil.hasWriteablePropertyType(model, "com.dortevex.life.on") 
            		|| DeviceUtil.hasWriteablePropertyType(model, "com.dortevex.life.cSta")
            		|| DeviceUtil.hasWriteablePropertyType(model, "com.dortevex.life.switch_1")) {
            	DeviceTigger.Item scene = SceneActivity.getScene();
                // A jd-dlplus lock can still be offered when another scene already uses it; every
                // other model is hidden once any other scene lists it.
                if (scene.containIfDevice(jid) || (hasSceneDevice(jid) && !model.equalsIgnoreCase("jd-dlplus"))) {
                    continue;
                }
                long id = c.getLong(c.getColumnIndex("_id"));
        		Device device = new Device();
        		device.setId(id);
        		device.setJid(jid);
        		device.setModel(model);
                device.setName(c.getString(c.getColumnIndex("name")));
                device.setGroup(c.getString(c.getColumnIndex("rgroup")));
        		devices.add(device);
        	}
        }
        c.close();
        return devices;
    }
    
    /**
     * Checks whether any scene other than the one in EXTRA_ID uses jid on its if side and, only if
     * none does, on its then side. Without the extra sid is -1, so every scene counts.
     */
    private boolean hasSceneDevice(String jid) {
    	boolean result = false;
    	long sid = getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1);
    	// sid is concatenated into the selection as a number, while jid is passed as a bound
    	// argument.
    	Cursor c = mResolver.query(SceneMetaData.IF_SERVICE_CONTENT_URI, null, "scene_id!=" + sid + " and if_jid=?", new String[] {jid}, null);
    	result = c.getCount() > 0;
    	c.close();
    	if (!result) {
    		c = mResolver.query(SceneMetaData.THEN_SERVICE_CONTENT_URI, null, "scene_id!=" + sid + " and then_jid=?", new String[] {jid}, null);
    		result = c.getCount() > 0;
    		c.close();
    	}
    	return result;
    }
    
    /**
     * Scans the if rows of other scenes for this gateway and parses each stored service XML,
     * returning true on the first whose id and type match the accessory.
     */
    private boolean hasSceneAccessoryDevice(String jid, int aid, int type) {
    	long sid = getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1);
    	Cursor c = mResolver.query(SceneMetaData.IF_SERVICE_CONTENT_URI, null, "scene_id!=" + sid + " and if_jid=?", new String[] {jid}, null);
        while (c.moveToNext()) {
        	String service = c.getString(c.getColumnIndex("service"));
            try {
				IoTService ifService = IoTService.parseXMLString(service);
				if (ifService.getInt("id") == aid && ifService.getInt("type") == type) {
					// The cursor is closed here because the early return skips the close after the
					// loop.
					c.close();
					return true;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		c.close();
		return false;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reuses the intent this activity received, so the source flag and the other extras travel
		// on to SourceDevicePropertyActivity, with EXTRA_ID replaced by the chosen device's id and
		// its jid, name and model added.
		Intent intent = getIntent();
		Device device=(Device) parent.getAdapter().getItem(position);
		intent.setClass(this, SourceDevicePropertyActivity.class);
		intent.putExtra("com.dortevex.EXTRA_ID", device.getId());
		intent.putExtra("com.dortevex.EXTRA_JID", device.getJid());
		intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
		intent.putExtra("com.dortevex.EXTRA_MODEL", device.getModel());
		startActivity(intent);
	}

}
