/*
 * Shows the devices in one server-side group and lets the user remove one device, remove all of
 * them, or open the picker to add more. onResume fetches the group's udid list from the server
 * into the static mDeviceList. The BaseAdapter draws each udid by looking up its jid in the local
 * device content provider. Row taps and the action sheet ask for confirmation and then send a
 * remove request, and the list changes only when the server answers with success. mDeviceList is
 * static so LightDeviceListActivity can read it and leave out devices already in the group.
 */
package com.dortevex.life.light;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightCreateGroupActivity  extends NavigationBarActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private String mGroupName;
	private String mGroupId;
	private static final String SORT_ORDER = "online DESC,model,type,name";

	private static final String[] from = {
		"name",
		"model",
		"model"
	};

	private static final int[] to = {
			R.id.name,
			R.id.message,
            R.id.icon
	};


	private SimpleCursorAdapter mCursorAdapter;
	/**
	 * Shared with LightDeviceListActivity.setValue, which reads it to exclude current members. It
	 * is cleared in onCreate, refilled by queryDevice, and edited by the remove handlers.
	 */
	public static List<String> mDeviceList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		setRightButtonText(R.string.action_edit);

		// The static list outlives this activity, so clearing it here drops members of a group
		// shown earlier. It stays empty until the load started in onResume answers.
		mDeviceList.clear();

		boolean mEdit = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_EDIT", false);
		if (mEdit) {
			setTitle(R.string.title_activity_edit_group);
		}

		// The group id from the caller is sent as "groupid" with every request this screen makes.
		mGroupName = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
		mGroupId = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP_ID");

		setTitle(mGroupName);

		TextView groupNameEditText = (TextView) findViewById(R.id.groupNameEditText);
		groupNameEditText.setText(mGroupName);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mGroupListAdapter);
		mListView.setOnItemClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means members added in LightDeviceListActivity show up when
		// that screen closes and this one comes back to the front.
		queryDevice(mGroupId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRightButtonClick(View v) {
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.light_group_remove_all, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(LightCreateGroupActivity.this)
						.setTitle(R.string.dialog_titile_remove_device)
						.setMessage(R.string.dialog_titile_remove_all_device_message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Passes the live static list, so the request names whatever
								// members are loaded at the moment the user confirms.
								deleteAllDevice(mGroupId, mDeviceList);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();

			}
		});
		actionSheet.addMenuItem(R.string.title_activity_choose_device, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker gets the same group name and id so it can add devices to this group
				// on the server.
				Intent intent = new Intent(LightCreateGroupActivity.this, LightDeviceListActivity.class);
				intent.putExtra("com.dortevex.EXTRA_GROUP", mGroupName);
				intent.putExtra("com.dortevex.EXTRA_GROUP_ID", mGroupId);
				startActivity(intent);
			}
		});
		actionSheet.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The udid is read now and is used to remove the row after the server confirms.
		final String udids = mDeviceList.get(position);

		new AlertDialog.Builder(this)
				.setMessage(R.string.device_group_remove_device_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Wraps the single udid in an array so it uses the same request format as
						// the bulk removal. The row is later removed by matching the udid string,
						// not by this position.
						deleteDevice(mGroupId, new String[]{udids}, position);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();

	}

	/**
	 * Backed directly by mDeviceList, so every change to that list is followed by
	 * notifyDataSetChanged.
	 */
	private BaseAdapter mGroupListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public String getItem(int position) {
			return mDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(LightCreateGroupActivity.this).inflate(R.layout.item_device, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.message = (TextView) convertView.findViewById(R.id.message);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Rebuilds the full jid that the provider stores from the bare udid; for example, udid
			// "abc" becomes "abc@" followed by the service name.
			String jid = mDeviceList.get(position) + "@" + getString(R.string.xmpp_service);

			try {
				// Runs one provider query per bound row. A udid with no local record falls to the
				// else branch, which shows the raw udid as offline. The icon model is fixed, and
				// only the online flag picks which variant is shown.
				Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
				if (c.moveToFirst()) {
					viewHolder.name.setText(c.getString(c.getColumnIndex("name")));
					boolean online = c.getInt(c.getColumnIndex("online")) == 1;
					viewHolder.message.setText(online ? R.string.my_online : R.string.my_offline);

					viewHolder.icon.setImageResource(DeviceUtil.getDeviceIcon("jd-l5c",online));
				} else {
					viewHolder.name.setText(mDeviceList.get(position));
					viewHolder.message.setText(R.string.my_offline);
					viewHolder.icon.setImageResource(DeviceUtil.getDeviceIcon("jd-l5c", false));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	};

	/**
	 * Caches the three child views of an inflated row, so getView skips findViewById when a row is
	 * recycled.
	 */
	private class ViewHolder {
		private TextView name;
		private TextView message;
		private ImageView icon;
	}

	/**
	 * 查询组下设备
	 */
	private void queryDevice(String groupid) {
		// Sends a GET to the load endpoint on the user's server host, port 9090. The reply is read
		// as a JSON object that may hold a "udids" array.
		final User mUser = User.get(this);
		String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/devices/load";
		RequestParams params = new RequestParams();
		params.add("groupid", groupid);

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		asyncHttpClient.get(LightCreateGroupActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The list is cleared before parsing so the reply replaces the old content rather
				// than adding to it. A reply without "udids" leaves the list empty.
				mDeviceList.clear();
				try {
					JSONArray array = response.optJSONArray("udids");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							// Each element is turned into a string, so numeric ids are stored as
							// text too.
							mDeviceList.add(array.get(i).toString());
						}
					}
					mGroupListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Failure is only logged, and the list keeps its earlier content, which after
				// onCreate is empty.
				throwable.printStackTrace();
			}
		});
	}


	/**
	 * 删除群成员
	 */
	private void deleteDevice(String groupid, final String[] udids, final int position) {
		final User mUser = User.get(this);
		String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/devices/remove";
		RequestParams params = new RequestParams();
		params.add("groupid", groupid);
		// Joins the ids into a bracketed, comma-separated list without quotes; for example,
		// {"a","b"} gives "[a,b]" and an empty array gives "[]".
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < udids.length; i++) {
			sb.append(udids[i]);
			if (i < udids.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");

		params.add("udids", sb.toString());
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		asyncHttpClient.get(LightCreateGroupActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				for (String udid : udids) {
					// Removes the first matching entry for each udid, and only on success; on
					// failure the rows stay in place.
					mDeviceList.remove(udid);
				}
				mGroupListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
			}
		});

	}


	/**
	 * 删除全部设备
	 */
	private void deleteAllDevice(String groupid, List<String> udids) {
		// The progress dialog is dismissed on success and in each of the three failure overloads
		// below.
		final MyProgressDialog progressDialog = MyProgressDialog.show(this);
		final User mUser = User.get(this);
		String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/devices/remove";
		RequestParams params = new RequestParams();
		params.add("groupid", groupid);

		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < udids.size(); i++) {
			sb.append(udids.get(i));
			if (i < udids.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("]");

		params.add("udids", sb.toString());
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		asyncHttpClient.get(LightCreateGroupActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				progressDialog.dismiss();
				// Clears the list locally instead of reloading it, on the basis of the server's
				// success reply.
				mDeviceList.clear();
				mGroupListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				progressDialog.dismiss();
			}
		});

	}
}
