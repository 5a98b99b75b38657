/*
 * Supplies drawer menu rows from a list of ListItem, each showing an icon and a title. Recycled
 * views reuse a holder stored in their tag.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.ListItem;

import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {

	private Context context;
	private List<ListItem> items;
	
	private class DrawerViewHolder {
		public ImageView icon;
		public TextView label;
	}

	public DrawerMenuAdapter(Context context, List<ListItem> items) {
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item's own id field, not its position, so click handlers receive
		// that id.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerViewHolder holder;
		if (null == convertView) {
			holder = new DrawerViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_drawer_list_item_icon);
			holder.label = (TextView) convertView.findViewById(R.id.tv_drawer_list_item_menu);
			convertView.setTag(holder);
		} else {
			holder = (DrawerViewHolder) convertView.getTag();
		}

		// A null icon or title leaves that view unchanged, so a recycled row keeps what it showed
		// before.
		if (items.get(position).icon != null) {
			holder.icon.setImageDrawable(items.get(position).icon);
		}

		if (items.get(position).title != null) {
			holder.label.setText(items.get(position).title);
		}

		return convertView;
	}
}
