/*
 * Shows the device groups stored in the device content provider as a grid and lets the user open,
 * edit or create a group. onResume loads the group names through queryDeviceGroups into the
 * adapter and registers an observer on the device URI, so any provider change reloads the grid
 * until onPause unregisters it. A click opens DeviceGroupActivity for the named group, and a long
 * click opens CreateGroupActivity in edit mode. The placeholder cell or the action sheet opens a
 * name dialog, which starts CreateGroupActivity only for a non-empty name that is not already in
 * use.
 */
package com.dortevex.life.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.CreateGroupActivity;
import com.dortevex.life.device.DeviceGroupActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.widget.ActionSheet;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends NavigationBarActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Placeholder item that queryDeviceGroups returns when no group exists; the adapter in
	 * GroupFragment compares items against its own constant with the same text, so the two strings
	 * must stay equal.
	 */
	private static final String CREATE_DEVICE_GROUP = "com.dortevex.life.create_device_group";
	private static final int REQUEST_CODE = 768;

	private GridView mGridView;
	private GroupFragment.GroupDeviceAdapter mAdapter;
	private ContentResolver mResolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		setRightButtonText(R.string.device_group_manager);
		mResolver = getContentResolver();
		mGridView = (GridView) findViewById(R.id.listView);
		// Starts with an empty list; the real items are set in onResume.
		mAdapter = new GroupFragment.GroupDeviceAdapter(this, null);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing true also reports changes on URIs below CONTENT_URI; the observer is live only
		// between onResume and onPause, so the list is reloaded right after to cover changes made
		// while paused.
		mResolver.registerContentObserver(DeviceMetaData.CONTENT_URI, true,
				mDevicesObserver);
		mAdapter.setItems(queryDeviceGroups(mResolver));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mResolver.unregisterContentObserver(mDevicesObserver);
	}

	@Override
	protected void onRightButtonClick(View v) {
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.create_group,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createDeviceGroup();
					}
				});
		actionSheet.show();

	}

	/**
	 * Built when the activity object is constructed, so its Handler uses that thread's looper and
	 * onChange updates the adapter there.
	 */
	private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			mAdapter.setItems(queryDeviceGroups(mResolver));
			mAdapter.notifyDataSetChanged();
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String group = (String) parent.getAdapter().getItem(position);
		if (group.equals(CREATE_DEVICE_GROUP)) {
			createDeviceGroup();
		} else {
			Intent intent = new Intent(this, DeviceGroupActivity.class);
			intent.putExtra("com.dortevex.EXTRA_GROUP", group);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean consumed = true;
		String group = (String) parent.getAdapter().getItem(position);
		// The placeholder has no group to edit, so the long press is left unconsumed.
		if (group.equals(CREATE_DEVICE_GROUP)) {
			consumed = false;
		} else {
			Intent intent = new Intent(this, CreateGroupActivity.class);
			intent.putExtra("com.dortevex.EXTRA_ACTION_EDIT", true);
			intent.putExtra("com.dortevex.EXTRA_GROUP", group);
			startActivity(intent);
		}
		return consumed;
	}

	/**
	 * Returns the distinct non-null rgroup values in name order, or a one-item list holding
	 * CREATE_DEVICE_GROUP when there are none; GroupFragment reuses this method.
	 */
	static List<String> queryDeviceGroups(ContentResolver resolver) {
		List<String> groups = new ArrayList<String>();
		Cursor cursor = resolver.query(
				DeviceMetaData.CONTENT_URI,
				new String[] { "rgroup" },
				"rgroup is not null", null,
				"rgroup");
		while (cursor.moveToNext()) {
			String group = cursor.getString(0);
			// Rows come one per device, sorted by rgroup, so equal names are adjacent; removing
			// before adding keeps a single copy in order, e.g. rows A, A, B give [A], then [A],
			// then [A, B].
			groups.remove(group);
			groups.add(group);
		}
		cursor.close();
		// With no groups yet, show a single "create group" entry
		if (groups.size() == 0) {
			groups.add(CREATE_DEVICE_GROUP);
		}
		return groups;
	}

	private void createDeviceGroup() {
		final EditText editText = new EditText(this);
		int padingV = getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		int padingH = getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin_32dp);
		editText.setPadding(padingH, padingV, padingH, 0);
		editText.setTextSize(18.0f);
		editText.setHint(R.string.device_group_hint);
		new AlertDialog.Builder(this)
				.setView(editText)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String group = editText.getText().toString();
								if (TextUtils.isEmpty(group)) {
									Toast.makeText(GroupActivity.this,
											R.string.device_group_cannt_null,
											Toast.LENGTH_SHORT).show();
								} else {
									// A name that any device already carries is rejected, so a new
									// group cannot reuse an existing one.
									if (hasGroup(group)) {
										Toast.makeText(GroupActivity.this,
												R.string.device_group_exist,
												Toast.LENGTH_SHORT).show();
									} else {
										Intent intent = new Intent(
												GroupActivity.this,
												CreateGroupActivity.class);
										intent.putExtra(
												"com.dortevex.EXTRA_GROUP", group);
										startActivity(intent);
									}
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private boolean hasGroup(String group) {
		Cursor cursor = getContentResolver().query(
				DeviceMetaData.CONTENT_URI,
				null,
				"rgroup=?",
				new String[] { group }, null);
		// moveToFirst is false on an empty cursor, so the result is true only when at least one
		// device row has exactly this rgroup.
		boolean has = cursor.moveToFirst();
		cursor.close();
		return has;
	}

}
