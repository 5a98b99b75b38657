/*
 * Supplies rows for a swipe-menu list of devices, one per AppInfo in the given list, showing its
 * icon, label and the UID stored in packageName. The adapter keeps the caller's list rather than a
 * copy. Rows are recycled through a holder kept in each view's tag.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.AppInfo;
import com.rallaria.linkbell.sdk.widget.RoundImageView;

import java.util.List;

public class DeviceListAdapter extends BaseSwipListAdapter {

	private Context context;
	private List<AppInfo> devices;
	
	private class DeviceViewHolder {
		public RoundImageView icon;

		public TextView name;
		public TextView uid;
	}

	public DeviceListAdapter(Context context, List<AppInfo> devices) {
		this.context = context;
		this.devices = devices;
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		// A row is inflated only when no recycled view is offered; the holder saves the
		// findViewById lookups on later reuse.
		if (null == convertView) {
			holder = new DeviceViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
			holder.icon = (RoundImageView) convertView.findViewById(R.id.iv_device_list_item_img);
			holder.name = (TextView) convertView.findViewById(R.id.tv_device_list_item_name);
			holder.uid = (TextView) convertView.findViewById(R.id.tv_device_list_item_uid);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		// Null icon and label are replaced by explicit defaults so a recycled row does not keep
		// the previous device's values.
		if (devices.get(position).icon != null) {
			holder.icon.setImageDrawable(devices.get(position).icon);
		} else {
			holder.icon.setImageResource(R.mipmap.default_device_icon);
		}

		if (devices.get(position).label != null) {
			holder.name.setText(devices.get(position).label);
		} else {
			holder.name.setText("");
		}

		if (devices.get(position).packageName != null) {
			if (devices.get(position).packageName != null) {
				String uid = devices.get(position).packageName;
				// Show only the part of the UID before '@'
				int index = uid.indexOf('@');
				String p2pUid = uid;
				if (index != -1) {
					p2pUid = uid.substring(0, index);
				}
				holder.uid.setText(p2pUid);
			}
		} else {
			holder.uid.setText("");
		}

		return convertView;
	}
}
