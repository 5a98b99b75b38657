/*
 * Supplies rows for a swipe-menu settings list, one per AlertInfo. Each row shows the title as the
 * setting name and the content as its value, and the level decides whether a right arrow shows.
 * Rows are recycled through a holder stored in each view's tag.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.AlertInfo;

import java.util.List;

public class SettingListAdapter extends BaseSwipListAdapter {

	private Context context;
	private List<AlertInfo> settings;
	
	private class SettingViewHolder {
		public TextView name;
		public TextView value;
		public ImageView arrow;
	}

	public SettingListAdapter(Context context, List<AlertInfo> settings) {
		this.context = context;
		this.settings = settings;
	}
	
	@Override
	public int getCount() {
		return settings.size();
	}

	@Override
	public Object getItem(int position) {
		return settings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingViewHolder holder;
		if (null == convertView) {
			holder = new SettingViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.setting_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_doorbell_setting_item_name);
			holder.value = (TextView) convertView.findViewById(R.id.tv_doorbell_setting_item_value);
			holder.arrow = (ImageView) convertView.findViewById(R.id.iv_doorbell_setting_right_arrow);
			convertView.setTag(holder);
		} else {
			holder = (SettingViewHolder) convertView.getTag();
		}

		if (settings.get(position).title != null) {
			holder.name.setText(settings.get(position).title);
		}
		
		// A null content hides the value view with GONE. VISIBLE is set again for non-null content
		// because a recycled row may have been hidden.
		if (settings.get(position).content != null) {
			holder.value.setText(settings.get(position).content);
			holder.value.setVisibility(View.VISIBLE);
		} else {
			holder.value.setVisibility(View.GONE);
		}

		// Level 0 shows the arrow and level 1 hides it; any other level leaves the arrow as the
		// recycled row had it.
		if (settings.get(position).level == 0) {
			holder.arrow.setVisibility(View.VISIBLE);
		} else if(settings.get(position).level == 1){
			holder.arrow.setVisibility(View.GONE);
		}

		return convertView;
	}
}
