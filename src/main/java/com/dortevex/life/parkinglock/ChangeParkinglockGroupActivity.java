/*
 * Lets the user pick which phone holder a parking lock is grouped under. onCreate reads the lock's
 * jid and its current group jid from the intent extras. It then loads every phoneholder row from
 * the Bluetooth device provider, except the current group, into mDevices, which the inline adapter
 * renders. Tapping a row writes that device's jid into the rgroup column of the lock's row and
 * closes the screen.
 */
package com.dortevex.life.parkinglock;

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
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;

import java.util.ArrayList;
import java.util.List;

public class ChangeParkinglockGroupActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener{
	/**
	 * Replaced wholesale in onCreate; the adapter reads this field on every call, so it must match
	 * what the ListView was last notified about.
	 */
	private List<Bundle> mDevices = new ArrayList<>();	
	private ListView mListView;
	private String mJid;
	private String mGroupJid;
	private BaseAdapter mAdapter=new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated and its child views cached in a ViewHolder tag
			// only when convertView is null.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChangeParkinglockGroupActivity.this).inflate(R.layout.item_parkinglock, null);
				holder = new ViewHolder();
				holder.msg=(TextView)convertView.findViewById(R.id.message);
				holder.image=(ImageView)convertView.findViewById(R.id.icon);
				holder.name=(TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Bundle data=mDevices.get(position);
			// The message line shows the device jid, and every row gets the same online
			// phone-holder icon.
			holder.msg.setText(data.getString("jid"));
			holder.name.setText(data.getString("name"));
			holder.image.setBackgroundResource(R.drawable.ic_device_phoneholder_online);
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so onItemClick can index mDevices with the clicked
			// position.
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}
		
		@Override
		public int getCount() {
			return mDevices.size();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_parkinglock_group);
		setTitle(R.string.parkinglock_choose_group);
		
		mListView=(ListView)findViewById(R.id.listview);
		
		// These extras must be read before getDevices runs, since it filters on mGroupJid.
		mJid=getIntent().getStringExtra("jid");
		mGroupJid=getIntent().getStringExtra("rgroup");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mDevices=getDevices();
		// Needed because mDevices now points at a new list the ListView has not counted yet.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle data=mDevices.get(position);
		ContentValues contentValues=new ContentValues();
		contentValues.put("rgroup", data.getString("jid"));
		// Only the row whose jid equals mJid, the lock passed in, is updated; if none matches,
		// nothing changes and the screen still closes.
		getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, contentValues, "jid=?", new String[]{mJid});
		finish();
	}
	
    // Phone holders that can serve as group, except the current group
    private List<Bundle> getDevices() {
        List<Bundle> datas = new ArrayList<>();
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "type=?", new String[]{"phoneholder"}, null);
        while (cursor.moveToNext()) {
            Bundle data = new Bundle();
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            // When mGroupJid is null, equalsIgnoreCase returns false and every phone holder is
            // listed.
            if(!jid.equalsIgnoreCase(mGroupJid)){
                data.putString("jid",jid);
                data.putString("name", cursor.getString(cursor.getColumnIndex("name")));
                datas.add(data);
            }
        }
        cursor.close();
        return datas;
    }
	private class ViewHolder{
		TextView msg,name;
		ImageView image;
	}
}
