/*
 * Lists parking-lock rows from the Bluetooth device provider that are not yet linked to the group
 * whose jid arrives in the "com.dortevex.EXTRA_GROUP" extra, and links the tapped lock to that
 * group. onCreate reads the group id, loads the rows once through getDevices and hands them to the
 * anonymous adapter, which draws from the shared mDevices list. A tap first checks through
 * hasOwner that the group's own row is marked as owned. It then writes the group into the lock's
 * rgroup column, sends an "add:" notice through BluetoothControl and closes the screen.
 */
package com.dortevex.life.phoneholder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.bluetooth.BluetoothControl;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;

import java.util.ArrayList;
import java.util.List;

public class ParkinglockListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener{
	
	private ListView mListView;
	/**
	 * jid of the group device; it is also the value a linked lock stores in its rgroup column.
	 */
	private String mGroupId;
	
	/**
	 * Replaced as a whole by getDevices in onCreate; the adapter reads it by position.
	 */
	private List<Device> mDevices = new ArrayList<Device>();

	private class ViewHolder{
		ImageView mImage;
		TextView nameText;
		TextView messageText;
		TextView statusText;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parking_locklist);
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Must be read before getDevices, which filters rows against this id.
		mGroupId = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
		mDevices = getDevices();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(hasOwner()){
			Device device = (Device) parent.getAdapter().getItem(position);
			ContentValues values = new ContentValues();
			// Linking is done by storing the group jid in the lock's rgroup column, the same
			// column the group screen's list queries on.
			values.put("rgroup", mGroupId);
			getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "jid=?", new String[]{device.getJid()});
			
			// The jid is a colon-separated address; dropping the colons turns "AA:BB:CC" into
			// "AABBCC", so the notice sent is "add:AABBCC".
			String[] macParts = device.getJid().split(":");
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<macParts.length;i++){
				sb.append(macParts[i]);
			}
			String msg = "add:"+sb.toString();
			BluetoothControl.getInstance().getApplicationService().sendNotify(mGroupId, msg);
			finish();
		}
	}

	/**
	 * Builds one Device per row of type "parkinglock" whose rgroup differs from mGroupId, ignoring
	 * case; rows with a null rgroup or another group are kept, so a lock linked elsewhere still
	 * appears and can be moved here.
	 */
	private List<Device> getDevices() {
		List<Device> list = new ArrayList<Device>();
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI,
				null,"type=?",new String[]{"parkinglock"},null);
		while(c.moveToNext()){
			if(c.getString(c.getColumnIndex("rgroup"))!=null
					&&c.getString(c.getColumnIndex("rgroup")).equalsIgnoreCase(mGroupId)){
				continue;
			}else{
				Device device = new Device();
				device.setJid(c.getString(c.getColumnIndex("jid")));
				device.setName(c.getString(c.getColumnIndex("name")));
				device.setHost(c.getString(c.getColumnIndex("address")));
				// The rgroup value is itself a jid, so it is resolved to that row's name for the
				// status line, giving null when no row matches.
				device.setGroup(getGroupName(c.getString(c.getColumnIndex("rgroup"))));
				list.add(device);
			}
		}
		c.close();
		return list;
	}
	
	/**
	 * Looks up the row whose jid equals the given value and returns its name, or null when no row
	 * matches or the query throws.
	 */
	private String getGroupName(String jid) {
		try {
			Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI,
					null, "jid=?", new String[] { jid }, null);
			String name = null;
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex("name"));
			}
			c.close();
			return name;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * True only when the row for mGroupId exists and its owner column is 1; a missing row counts
	 * as not owned, and taps then do nothing.
	 */
	private boolean hasOwner(){
		boolean owner = false;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null,
				"jid=?", new String[]{mGroupId}, null);
		if(c.moveToFirst()){
			if(c.getInt(c.getColumnIndex("owner"))==1){
				owner = true;
			}else{
				owner = false;
			}
		}
		c.close();
		return owner;
	}

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            // Views are inflated once per recycled row and their children kept in a ViewHolder
            // tag, so reuse skips the findViewById lookups.
            if(convertView==null){
            	holder = new ViewHolder();
            	convertView = LayoutInflater.from(ParkinglockListActivity.this).inflate(R.layout.item_device, null);
            	holder.mImage = (ImageView) convertView.findViewById(R.id.icon);
            	holder.nameText = (TextView) convertView.findViewById(R.id.name);
            	holder.messageText = (TextView) convertView.findViewById(R.id.message);
            	holder.statusText = (TextView) convertView.findViewById(R.id.status);
            	convertView.setTag(holder);
            }else{
            	holder = (ViewHolder) convertView.getTag();
            }
            
            Device device = mDevices.get(position);
            holder.mImage.setImageResource(R.drawable.ic_device_parkinglock_online);
            // A null host and the literal text "null" in the column both show the not-filled
            // placeholder.
            holder.messageText.setText((device.getHost()==null||device.getHost().equalsIgnoreCase("null"))?
            		getString(R.string.customer_not_filled):device.getHost());
            holder.nameText.setText(device.getName());
            // The status line is hidden when the lock has no group name and otherwise shows that
            // name.
            holder.statusText.setVisibility(device.getGroup()==null||device.getGroup().equalsIgnoreCase(null)||
                    			device.getGroup().equalsIgnoreCase("")?View.GONE:View.VISIBLE);
            holder.statusText.setText(device.getGroup());
            
            return convertView;
        }
    };

}
