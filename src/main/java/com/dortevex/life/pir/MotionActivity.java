/*
 * Shows one motion sensor's current alarm state and a paged, pull-to-refresh list of its past
 * trigger events. onCreate finds or inserts the sensor's row in the motion provider by jid, paints
 * the state from it and then watches that row, so each change repaints the state and, one second
 * later, reloads page 1 of events. loadEvents fetches one page over HTTP and merges it into
 * mEvents, which the inner adapter renders newest first. mLoadedPage records the highest page that
 * returned events, so pulling from the end asks for the page after it.
 */
package com.dortevex.life.pir;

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

public class MotionActivity extends MainDeviceActivity implements PullToRefreshBase.OnRefreshListener {
	
	/**
	 * Row URI of this device in the motion provider; set in onCreate before the first query or
	 * observer registration uses it.
	 */
	private Uri mMotionUri;
	/**
	 * Events merged from every loaded page, kept sorted by timestamp descending; the adapter reads
	 * this list directly, so each change is followed by notifyDataSetChanged.
	 */
	private List<JSONObject> mEvents = new ArrayList<JSONObject>();
	/**
	 * Highest page number that returned at least one event; stays 0 until the first non-empty
	 * response.
	 */
	private int mLoadedPage = 0;
	
	private ImageView mMotionImageView;
	private TextView mMessageTextView;
	private PullToRefreshListView mListView;
	
	/**
	 * Time-only format for events from today and date-and-time format for older ones; the 12-hour
	 * variants below are used when the system is not set to 24-hour time.
	 */
	private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private SimpleDateFormat todayFormat12 = new SimpleDateFormat("a h:mm:ss");
	private SimpleDateFormat dateFormat12 = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");
	
	/**
	 * onChange is delivered through a Handler bound to the thread that constructs the activity, so
	 * it can update views directly.
	 */
	private ContentObserver mMotionContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onMotionStatusChange();
		}
	};
	
	private BaseAdapter mMessageAdapter  = new BaseAdapter() {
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
			// View-holder reuse: a new row inflates the layout and caches its two text views in
			// the tag, while a recycled row reads them back.
			ViewHandler viewHandler = null;
			if(convertView==null){
				 convertView = MotionActivity.this.getLayoutInflater().inflate(R.layout.item_device_event, null);
				 viewHandler = new ViewHandler();
				 viewHandler.message = (TextView)convertView.findViewById(R.id.messageTextView);
				 viewHandler.time = (TextView)convertView.findViewById(R.id.timeTextView);
				 convertView.setTag(viewHandler);
			}
			else{
				viewHandler = (ViewHandler)convertView.getTag();
			}
			JSONObject item = getItem(position);
			try {
				// Every row shows the same fire message; only the time differs.
				viewHandler.message.setText(R.string.device_motion_fire);
				
				Date date = new Date(item.getLong("timestamp"));
				// today becomes the start of the current local day; an event before it shows the
				// full date, otherwise only the time. E.g. at 15:00 an event from 09:30 today
				// shows 09:30:00, while one from yesterday also shows its date.
				Date today = new Date();
				today.setHours(0);
				today.setMinutes(0);
				today.setSeconds(0);
				if(date.before(today)){
					viewHandler.time.setText(MotionActivity.this.is24Hour() ? dateFormat.format(date) : dateFormat12.format(date));
				}else{
					viewHandler.time.setText(MotionActivity.this.is24Hour() ? todayFormat.format(date) : todayFormat12.format(date));
				}
			} catch (JSONException e) {
				// An item without a timestamp keeps the message just set, but its time field keeps
				// whatever text the recycled view had.
				e.printStackTrace();
			}
			return convertView;
		}
		
		class ViewHandler{
			TextView message;
			TextView time;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mDevice is read right after super.onCreate, so it has to be set by then.
		setTitle(mDevice.getName());
		setRightButtonText(R.string.action_menu);
		setContentView(R.layout.activity_motion);
		// Looks up this device's row by jid; when none exists, a row holding only jid is inserted
		// so mMotionUri names a row to query and observe.
		Cursor c = this.getContentResolver().query(MotionMedaData.CONTENT_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
		if(c.moveToFirst()){
			long id = c.getLong(c.getColumnIndex("_id"));
			mMotionUri = ContentUris.withAppendedId(MotionMedaData.CONTENT_URI, id);
		}else{
			ContentValues values = new ContentValues();
			values.put("jid", mDevice.getJid());
			mMotionUri = this.getContentResolver().insert(MotionMedaData.CONTENT_URI, values);
		}
		c.close();
		mMotionImageView = (ImageView)this.findViewById(R.id.motionImageView);
		mMessageTextView = (TextView)this.findViewById(R.id.messageTextView);
		mListView = (PullToRefreshListView)this.findViewById(R.id.listView);
		// BOTH lets the list be pulled from the top (reload page 1) and from the bottom (next
		// page); the pull listener below swaps the label to match the direction.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mMessageAdapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_START:
					mListView.setPullLabel(MotionActivity.this.getString(R.string.pull_to_refresh_pull_label));
					break;
				case PULL_FROM_END:
					mListView.setPullLabel(MotionActivity.this.getString(R.string.pull_to_refresh_pull_last_label));
					break;
				default:
					break;
				}
				
			}
		});
		
		// Paints the stored state before observing. This call also schedules a page-1 load one
		// second later, on top of the immediate load below; the timestamp check in loadEvents
		// keeps the second reply from adding rows twice.
		this.onMotionStatusChange();
		this.getContentResolver().registerContentObserver(mMotionUri, false, mMotionContentObserver);
		this.loadEvents(mDevice.getUDID(), 1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.getContentResolver().unregisterContentObserver(mMotionContentObserver);
	}
	
	@Override
	public void onDeviceInfoChange(Device device) {
		this.setTitle(device.getName());
	}
	
	@Override
	protected void onRightButtonClick(View v) {
		Intent intent = new Intent(this,DeviceInfoActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Reads the fire column of this device's row: 1 selects the image and shows the fire text, and
	 * any other value shows the normal text. An empty cursor leaves the views unchanged. A page-1
	 * reload follows one second later, so the list is refreshed after each state change.
	 */
	private void onMotionStatusChange(){
		Cursor c = this.getContentResolver().query(mMotionUri, null, null, null, null);
		if(c.moveToFirst()){
			boolean fire = c.getInt(c.getColumnIndex(MotionMedaData.FIRE))==1;
			this.mMotionImageView.setSelected(fire);
			if(fire){
				this.mMessageTextView.setText(R.string.device_motion_fire);
			}else{
				this.mMessageTextView.setText(R.string.device_motion_normal);
			}
		}
		c.close();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MotionActivity.this.loadEvents(mDevice.getUDID(), 1);
			}
		}, 1000);
	}

	@Override
	public void onRefresh(final PullToRefreshBase refreshView) {
		switch (refreshView.getCurrentMode()) {
		case PULL_FROM_START:
			loadEvents(mDevice.getUDID() , 1);
			break;
		case PULL_FROM_END:
			int page = mLoadedPage + 1;
			loadEvents(mDevice.getUDID() , page);
			break;
		}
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
	
	/**
	 * Requests one page of 10 events for udid from the host named in resources and merges the
	 * reply into mEvents. Replies can arrive in any order: mLoadedPage only grows, and items whose
	 * timestamp is already held are dropped, so repeated or overlapping page loads do not repeat
	 * rows.
	 */
	public void loadEvents(String udid , final int page){
		String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/motion/events";
		
		RequestParams params = new RequestParams();
		params.put("udid", udid);
		params.put("page", page);
		params.put("size", 10);
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));

		asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("tag", response.toString());
				try {
					JSONArray events = response.getJSONArray("events");
					
					// An empty events array leaves mLoadedPage unchanged, so the next bottom pull
					// retries the same page; a reply without the array throws and is caught below.
					if (events != null && events.length() > 0) {
						if (page > mLoadedPage) {
							mLoadedPage = page;
						}
						List<JSONObject> newEvents = new ArrayList<JSONObject>();
						for (int i = 0; i < events.length(); i++) {
							JSONObject item = events.getJSONObject(i);
							JSONObject nextItem = null;
							
							// nextItem is the following element in server order, or null for the
							// last one, which this rule therefore never drops.
							if (i + 1 <= events.length() - 1) {
								nextItem = events.getJSONObject(i + 1);
							}
							boolean has = false;
							// An item is skipped when mEvents already holds one with exactly the
							// same millisecond timestamp.
							for(JSONObject event : mEvents){
								if (item.getLong("timestamp") == event.getLong("timestamp")) {
									has = true;
									break;
								}
							}
							
							// skip an event followed by another one within the same second
							if(nextItem!=null && item.getLong("timestamp") / 1000 == nextItem.getLong("timestamp") /1000){
								// E.g. neighbours at 5900 and 5100 ms both divide to second 5, so
								// the first is dropped, and the second is kept unless its own
								// successor also falls in second 5.
								has = true;
							}
							if(!has){
								newEvents.add(item);
							}
						}
						if(newEvents.size() > 0){
							mEvents.addAll(newEvents);
							// The whole list is re-sorted newest first after each merge, because
							// page-1 reloads and later pages can add items above or between
							// existing ones; an item without a timestamp compares as equal.
							Collections.sort(mEvents, new Comparator<JSONObject>() {
								@Override
								public int compare(JSONObject lhs, JSONObject rhs) {
									int i = 0;
									try {
										i = Long.compare(rhs.getLong("timestamp"), lhs.getLong("timestamp"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return i;
								}
							});
							mMessageAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failed request leaves mEvents and mLoadedPage untouched.
				throwable.printStackTrace();
			}
		});
	}
	
}
