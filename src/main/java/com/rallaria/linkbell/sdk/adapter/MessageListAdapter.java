/*
 * Supplies rows for a swipe-menu list of call records, one per FileEntry. The entry's name is
 * shown as the device name, size is read as a time in milliseconds and type as a call status code.
 * getView fills a new or recycled row and calls getStatusText to turn the code into text. The code
 * also picks the text color and the icon.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.FileEntry;
import com.rallaria.linkbell.sdk.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends BaseSwipListAdapter {

	private Context context;
	private List<FileEntry> messages;
	
	private class MessageViewHolder {
		public RoundImageView icon;

		public TextView devName;
		public TextView time;
		public TextView msg;
	}

	public MessageListAdapter(Context context, List<FileEntry> messages) {
		this.context = context;
		this.messages = messages;
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		if (null == convertView) {
			holder = new MessageViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
			holder.icon = (RoundImageView) convertView.findViewById(R.id.iv_message_list_item_img);
			holder.devName = (TextView) convertView.findViewById(R.id.tv_message_list_item_dev_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_message_list_item_msg_time);
			holder.msg = (TextView) convertView.findViewById(R.id.tv_message_list_item_msg);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		if (messages.get(position).icon != null) {
			holder.icon.setImageDrawable(messages.get(position).icon);
		}

		if (messages.get(position).name != null) {
			holder.devName.setText(messages.get(position).name);
		} else {
			holder.devName.setText("");
		}
		
		// -1 means no time is shown. Any other value is read as milliseconds since the epoch and
		// formatted as yyyy-MM-dd HH:mm:ss in the default time zone and locale.
		if (messages.get(position).size != -1) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date(messages.get(position).size);
			String time = sdf.format(date);
			holder.time.setText(time);
		}
		
		// Type -1 skips the status text, its color and the icon.
		if (messages.get(position).type != -1) {
			String msgText = getStatusText(messages.get(position).type);
			if (msgText != null) {
				holder.msg.setText(msgText);
			}

			// Refused (1) and missed (2) show in red; accepted (0) and any other code show dark
			// gray.
			if (messages.get(position).type == 1 || messages.get(position).type == 2) {
				holder.msg.setTextColor(Color.rgb(255, 0, 0));
			} else {
				holder.msg.setTextColor(Color.DKGRAY);
			}

			// Whenever type is not -1 this replaces the entry's own icon set above, with a
			// separate icon for missed calls.
			if (messages.get(position).type == 2) {
				holder.icon.setImageResource(R.mipmap.default_device_icon_missed_call);
			} else {
				holder.icon.setImageResource(R.mipmap.default_device_icon);
			}
		}

		return convertView;
	}
	
	/**
	 * Maps 0 to accepted, 1 to refused and 2 to missed; any other code gives null, and the caller
	 * then leaves the message text unchanged.
	 */
	private String getStatusText(int status) {
		String msgText = null;
		if (status == 0) {
			msgText = context.getString(R.string.message_accepted_call);
		} else if (status == 1) {
			msgText = context.getString(R.string.message_refuse_call);
		} else if (status == 2) {
			msgText = context.getString(R.string.message_missed_call);
		}
		return msgText;
	}
}
