/*
 * Shows a siren device's alarm state and a paged list of its past alarm events. onCreate finds or
 * inserts the local Siren row for the device's jid, shows its ALARM value and observes that row.
 * It also fetches page 1 of events over HTTP from the xmpp host. Each row change re-reads the
 * state and reloads page 1 one second later. Pulling down reloads page 1, and pulling up requests
 * the page after the highest one loaded. Fetched events are merged into mEvents without
 * duplicates, sorted newest first, and shown through mMessageAdapter.
 */
package com.dortevex.life.siren;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.util.Util;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SirenActivity extends MainDeviceActivity implements PullToRefreshBase.OnRefreshListener {
	
	/**
	 * Provider row for this device. It is set in onCreate before the observer is registered and
	 * before any status query.
	 */
	private Uri mSirenUri;
	
	private PullToRefreshListView mListView;
	private ImageView mSirenImageView;
	private TextView mMessageTextView;
	/**
	 * Every event loaded across all pages, kept newest first. Both the adapter and loadEvents read
	 * and change this list.
	 */
	private List<JSONObject> mEvents = new ArrayList<JSONObject>();
	/**
	 * Highest page number that returned at least one event. A pull from the end requests the page
	 * after it.
	 */
	private int mLoadedPages = 0;
	
	/**
	 * Two pairs of formats: time only for today and full date for older events, each in 24-hour
	 * and 12-hour form. getView picks one per row.
	 */
	private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat todayFormat12 = new SimpleDateFormat("a h:mm:ss");
	private SimpleDateFormat dateFormat12 = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(mDevice.getName());
		
		setRightButtonText(R.string.action_menu);
		setContentView(R.layout.activity_siren);
		
		// Keeps one row per jid: an existing row is reused, and otherwise a row holding only JID
		// is inserted.
		Cursor cursor = getContentResolver().query(SirenMedaData.CONTENT_URI, null, 
				SirenMedaData.JID + "=?", new String[]{mDevice.getJid()}, null);
		if(cursor.moveToFirst()){
			long id = cursor.getLong(cursor.getColumnIndex(SirenMedaData._ID));
			mSirenUri = ContentUris.withAppendedId(SirenMedaData.CONTENT_URI, id);
		} else {
			ContentValues values = new ContentValues();
			values.put(SirenMedaData.JID, mDevice.getJid());
			mSirenUri = getContentResolver().insert(SirenMedaData.CONTENT_URI, values);
		}
		cursor.close();
		
		mSirenImageView = (ImageView) findViewById(R.id.sirenImageView);
		mMessageTextView = (TextView) findViewById(R.id.messageTextView);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mMessageAdapter);
		mListView.setOnRefreshListener(this);
		// Swaps the pull label by direction, so pulling from the end shows the last-page text.
		mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				switch(refreshView.getCurrentMode()) {
				case PULL_FROM_END:
					mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
					break;
				case PULL_FROM_START:
					mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
					break;
				default:
					break;
				}
			}
			
		});
		
		
		// Shows the stored state before observing. That call also schedules a second page-1 load,
		// which the timestamp check in loadEvents deduplicates.
		onSirenStatusChange();
		getContentResolver().registerContentObserver(mSirenUri, false, mSirenContentObserver);
		loadEvents(mDevice.getUDID(), 1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the observer does not outlive the activity.
		getContentResolver().unregisterContentObserver(mSirenContentObserver);
	}
	
	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}
	
	@Override
	protected void onRightButtonClick(View view) {
		Intent intent = new Intent(this, DeviceInfoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Flips the view's selected flag and sends that flag as the new alarm value.
	 * onSirenStatusChange sets the image from the row again whenever the row changes.
	 */
	public void onSirenAlarmClick(View view) {
		view.setSelected(!view.isSelected());
		boolean alarm = view.isSelected();
		SirenService sirenService = new SirenService(mDevice.getJid());
		sirenService.setAlarm(alarm);
		sirenService.update();
	}
	
	/**
	 * ALARM equal to 1 means alarming. If no row is found, the views are left unchanged.
	 */
	private void onSirenStatusChange(){
		Cursor cursor = getContentResolver().query(mSirenUri, null, null, null, null);
		if(cursor.moveToFirst()) {
			boolean alarm = cursor.getInt(cursor.getColumnIndex(SirenMedaData.ALARM)) == 1;
			mSirenImageView.setSelected(alarm);
			mMessageTextView.setText(alarm ? R.string.device_siren_alarm : R.string.device_siren_alarm_stop);
		}
		cursor.close();
		
		// A Handler created with no arguments posts to the current thread's looper. The reload of
		// page 1 runs one second after the status change.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadEvents(mDevice.getUDID(), 1);
			}
			
		}, 1000);
	}
	
	private BaseAdapter mMessageAdapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return mEvents.size();
		}
		
		@Override
		public JSONObject getItem(int position) {
			return mEvents.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHandler handler;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_device_event, null);
				
				handler = new ViewHandler();
				handler.message = (TextView) convertView.findViewById(R.id.messageTextView);
				handler.time = (TextView) convertView.findViewById(R.id.timeTextView);
				
				convertView.setTag(handler);
			} else {
				handler = (ViewHandler) convertView.getTag();
			}
			
			JSONObject event = getItem(position);
			try {
				// Events before local midnight get the full date, and later ones get only the
				// time. For example, 23:59:59 yesterday shows the full date, while 08:00 today
				// shows the time alone. Milliseconds are not cleared on today, so the boundary can
				// sit up to 999 ms after midnight.
				handler.message.setText(event.getBoolean("alarm") ? R.string.device_siren_alarmed : R.string.device_siren_alarm_stoped);
				Date date = new Date(event.getLong("timestamp"));
				Date today = new Date();
				today.setHours(0);
				today.setMinutes(0);
				today.setSeconds(0);
				if(date.before(today)) {
					handler.time.setText(is24Hour() ? dateFormat.format(date) : dateFormat12.format(date));
				} else {
					handler.time.setText(is24Hour() ? todayFormat.format(date) : todayFormat12.format(date));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		class ViewHandler {
			TextView message;
			TextView time;
		}
		
	};
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		int page = 1;
		// PULL_FROM_END sets the page and then falls through into the load. With mLoadedPages = 2
		// it requests page 3, while PULL_FROM_START keeps page 1.
		switch(refreshView.getCurrentMode()) {
		case PULL_FROM_END:
			page = mLoadedPages + 1;
		case PULL_FROM_START:
			loadEvents(mDevice.getUDID(), page);
			break;
		default:
			break;
		}
		
		// The refresh indicator is closed after a fixed 2 seconds, whether or not the request has
		// finished.
		refreshView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshView.onRefreshComplete();
			}
		}, 2000);
	}
	
	private boolean is24Hour() {
		return DateFormat.is24HourFormat(this);
	}
	
	public void loadEvents(String udid, final int page) {
		// Requests use port 9090 on the xmpp_host string with a page size of 10.
		String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/siren/events";
		RequestParams params = new RequestParams();
		params.put("udid", udid);
		params.put("page", page);
		params.put("size", 10);
		
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("tag", response.toString());
				try {
					JSONArray events = response.getJSONArray("events");
					// An empty page leaves mLoadedPages unchanged, so the next pull from the end
					// asks for the same page again. A missing "events" key throws and is caught
					// below.
					if (events != null && events.length() > 0) {
						mLoadedPages = Math.max(mLoadedPages, page);
						List<JSONObject> newEvents = new ArrayList<JSONObject>(); 
						for (int i = 0; i < events.length(); i++) {
							JSONObject event = events.getJSONObject(i);
							JSONObject next = null;
							// next is the following element in the same response. The last element
							// has none, so the same-second rule cannot drop it.
							if (i + 1 <= events.length() - 1) {
								next = events.getJSONObject(i + 1);
							}
							
							boolean repeated = false;
							// An event already loaded with the exact same timestamp is skipped.
							// The check scans the whole list for each incoming event.
							for (JSONObject mEvent : mEvents) {
								if (event.getLong("timestamp") == mEvent.getLong("timestamp")) {
									repeated = true;
									break;
								}
							}
							
							// Only the earlier element of a same-second pair is dropped, so the
							// later one in array order survives. For example, 1700000000123 and
							// 1700000000456 both divide to 1700000000; with equal alarm values,
							// the first is skipped.
							if (next != null && event.getLong("timestamp") / 1000 == next.getLong("timestamp") / 1000 &&
									event.getBoolean("alarm") == next.getBoolean("alarm")) { // 相邻两个事件在同一秒内且状态相同，视为同一个事件
								repeated = true;
							}
								
							if (!repeated) {
								newEvents.add(event);
							}
						}
						
						if (newEvents.size() > 0) {
							mEvents.addAll(newEvents);
							// Sorts descending by timestamp. A missing key makes the comparator
							// return 0.
							Collections.sort(mEvents, new Comparator<JSONObject>(){

								@Override
								public int compare(JSONObject lhs, JSONObject rhs) {
									int result = 0;
									try {
										result = Long.compare(rhs.getLong("timestamp"), lhs.getLong("timestamp"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return result;
								}
								
							});
							// The adapter is notified only when at least one new event was added.
							mMessageAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				throwable.printStackTrace();
			}
			
		});
	}
	
	/**
	 * notifyForDescendants was false at registration, so only changes to mSirenUri itself reach
	 * this observer.
	 */
	private ContentObserver mSirenContentObserver = new ContentObserver(new Handler()){

		@Override
		public void onChange(boolean selfChange) {
			onSirenStatusChange();
		}
		
	};

}
