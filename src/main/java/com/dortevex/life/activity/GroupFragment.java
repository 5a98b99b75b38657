/*
 * Home pager page that shows the device groups as a grid and routes taps to the group screens in
 * the same way as GroupActivity. On resume it registers an observer on the device content URI and
 * triggers it once by hand, so the list loads at once and reloads on any provider change until
 * onPause. Group names come from GroupActivity.queryDeviceGroups. GroupDeviceAdapter then runs one
 * query per bound cell to show each group's device count and up to five device icons. The
 * groupManager button, and the placeholder cell shown when no group exists, open a dialog that
 * starts CreateGroupActivity with the entered name.
 */
package com.dortevex.life.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.device.CreateGroupActivity;
import com.dortevex.life.device.DeviceGroupActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupFragment extends HomeActivity.HomePagerFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Must keep the same text as the placeholder returned by GroupActivity.queryDeviceGroups,
	 * because items are compared against this constant.
	 */
	private static final String CREATE_DEVICE_GROUP = "com.dortevex.life.create_device_group";
	private static final int REQUEST_CODE = 768;

	private GridView mGridView;
	private GroupDeviceAdapter mAdapter;
	private Context mContext;
	private ContentResolver mResolver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The host activity serves as context for dialogs, toasts and intents; the resolver is
		// fetched once here and reused by the observer.
		mResolver = mContext.getContentResolver();
		setTitle(R.string.device_group);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mGridView = (GridView) findViewById(R.id.listView);
		// Empty until onResume fills it.
		mAdapter = new GroupDeviceAdapter(mContext, null);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		findViewById(R.id.groupManager).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onRightButtonClick();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		mResolver.registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
		// Calling onChange directly runs the same reload as a provider change, so the grid is
		// current whenever the page resumes.
		mDevicesObserver.onChange(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mResolver.unregisterContentObserver(mDevicesObserver);
	}

	/**
	 * The Handler is created with the fragment object, so onChange runs on that thread's looper
	 * and can update the adapter there.
	 */
	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mAdapter.setItems(GroupActivity.queryDeviceGroups(mResolver));
			mAdapter.notifyDataSetChanged();
		}
	};

	protected void onRightButtonClick() {
		ActionSheet actionSheet = new ActionSheet(mContext);
		actionSheet.addMenuItem(R.string.create_group,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createDeviceGroup();
					}
				});
		actionSheet.show();
	}

	private void createDeviceGroup() {
		final EditText editText = new EditText(mContext);
		int padingV = getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		int padingH = getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin_32dp);
		editText.setPadding(padingH, padingV, padingH, 0);
		editText.setTextSize(18.0f);
		editText.setHint(R.string.device_group_hint);
		new AlertDialog.Builder(mContext)
				.setView(editText)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only an empty name is rejected here; any other name goes
								// straight to CreateGroupActivity.
								String group = editText.getText().toString();
								if (TextUtils.isEmpty(group)) {
									Toast.makeText(mContext,
											R.string.device_group_cannt_null,
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent(mContext,
											CreateGroupActivity.class);
									intent.putExtra("com.dortevex.EXTRA_GROUP",
											group);
									startActivity(intent);
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String group = (String) parent.getAdapter().getItem(position);
		if (group.equals(CREATE_DEVICE_GROUP)) {
			createDeviceGroup();
		} else {
			Intent intent = new Intent(mContext, DeviceGroupActivity.class);
			intent.putExtra("com.dortevex.EXTRA_GROUP", group);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean consumed = true;
		String group = (String) parent.getAdapter().getItem(position);
		// Returning false leaves the long press on the placeholder unconsumed, since it has no
		// group to edit.
		if (group.equals(CREATE_DEVICE_GROUP)) {
			consumed = false;
		} else {
			Intent intent = new Intent(mContext, CreateGroupActivity.class);
			intent.putExtra("com.dortevex.EXTRA_ACTION_EDIT", true);
			intent.putExtra("com.dortevex.EXTRA_GROUP", group);
			startActivity(intent);
		}
		return consumed;
	}

	/**
	 * Grid adapter over group names, shared with GroupActivity; each item is a group name or the
	 * create-group placeholder.
	 */
	public static class GroupDeviceAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		private List<String> mItems;
		private Context mContext;

		public GroupDeviceAdapter(Context context, List<String> items) {
			// A null list becomes an empty one, so getItem and getCount work before setItems is
			// first called.
			if (items == null) {
				mItems = new ArrayList<String>();
			} else {
				mItems = items;
			}
			inflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		/**
		 * Only swaps the list reference; callers must call notifyDataSetChanged afterwards for the
		 * grid to redraw.
		 */
		public void setItems(List<String> items) {
			mItems = items;
		}

		@Override
		public String getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids do not follow a group across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// The Holder is stored in the view's tag, so findViewById runs only when a cell is
			// first inflated and recycled cells reuse it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_fragment_item,
						null);
				holder = new Holder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.text);
				holder.numView = (TextView) convertView.findViewById(R.id.num);
				holder.imageView = (CircularImageView) convertView
						.findViewById(R.id.imageView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String group = getItem(position);
			// The placeholder shows the create label, no count and a single group icon.
			if (group.equals(CREATE_DEVICE_GROUP)) {
				holder.numView.setVisibility(View.GONE);
				holder.textView.setText(R.string.create_group);
				Bitmap bmp = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.ic_group_icon);
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
				bitmaps.add(bmp);
				holder.imageView.setImageBitmaps(bitmaps);
			} else {
				// One query per bound cell, run on the thread calling getView; each row is one
				// device in this group.
				Cursor cursor = mContext.getContentResolver().query(
						DeviceMetaData.CONTENT_URI,
						new String[] { "model" },
						"rgroup=?",
						new String[] { group }, null);
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
				// The badge shows the full device count, not the number of icons, e.g. seven
				// devices give "7" with five icons; zero devices hide the badge and leave the icon
				// list empty.
				if (cursor.getCount() > 0) {
					holder.numView.setText("" + cursor.getCount());
					holder.numView.setVisibility(View.VISIBLE);
				} else {
					holder.numView.setVisibility(View.GONE);
				}
				// Collect at most five device icons for the group image
				while (cursor.moveToNext()) {
					String model = cursor.getString(cursor
							.getColumnIndex("model"));
					bitmaps.add(BitmapFactory.decodeResource(
							mContext.getResources(),
							DeviceUtil.getDeviceIcon(model)));
					// Stops after the fifth decoded icon, so at most five bitmaps are built per
					// cell.
					if (bitmaps.size() == 5) {
						break;
					}
				}
				cursor.close();
				holder.textView.setText(mItems.get(position));
				holder.imageView.setImageBitmaps(bitmaps);
			}
			return convertView;
		}

		/**
		 * Child views looked up once per inflated cell and reused through the view tag.
		 */
		class Holder {
			CircularImageView imageView;
			TextView textView, numView;
		}

	}
}
