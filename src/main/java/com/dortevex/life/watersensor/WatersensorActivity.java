/*
 * Shows one water sensor's alarm state and a paged list of its alarm events. On create it finds
 * the sensor's row in the watersensor content table by device JID, or inserts one, and observes
 * that row URI. Each change redraws the siren image and message, then reloads event page 1 a
 * second later. Events come over HTTP ten per page and are merged into mEvents, with repeats
 * dropped and newest first, for the list adapter. The siren button sends a control command and
 * reverts its selection when the server rejects it or the request fails.
 */
package com.dortevex.life.watersensor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.user.User;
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
import org.jxmpp.util.XmppStringUtils;

public class WatersensorActivity extends MainDeviceActivity  implements PullToRefreshBase.OnRefreshListener{

	private ImageView mSirenImageView;
	private Uri mWatersensorUri;
	private TextView mMessageTextView;
	private PullToRefreshListView mListView;
	/**
	 * Every event loaded so far across all pages. It is re-sorted by descending timestamp after
	 * each merge, and the adapter reads it directly.
	 */
	private List<JSONObject> mEvents = new ArrayList<>();
	/**
	 * Highest page that returned at least one event. Pulling from the end asks for the page after
	 * it, and loadEvents only ever raises it through Math.max.
	 */
	private int mLoadedPages = 0;
	/**
	 * Today's events show only the time and older ones also show the date. The 12-hour variants
	 * apply when the system is not in 24-hour mode, giving text such as "PM 3:07:09" in English.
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
        setContentView(R.layout.activity_waterseneor);
        
        // If the query finds no row, a row holding only the JID is inserted, so the observer and
        // the status query below always have a row URI to use.
        Cursor c = getContentResolver().query(WatersensorMedaData.CONTENT_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
       if (c.moveToFirst()) {
    	   long id = c.getLong(c.getColumnIndex(WatersensorMedaData._ID));
    	   mWatersensorUri = ContentUris.withAppendedId(WatersensorMedaData.CONTENT_URI, id);
       } else {
   		ContentValues values = new ContentValues();
		values.put(WatersensorMedaData.JID, mDevice.getJid());
    	    mWatersensorUri = getContentResolver().insert(WatersensorMedaData.CONTENT_URI, values);
       }
       
       c.close();
       
       mSirenImageView = (ImageView) findViewById(R.id.sirenImageView);
       mMessageTextView = (TextView) findViewById(R.id.messageTextView);
       
       mListView = (PullToRefreshListView) findViewById(R.id.listView);
       // In both directions pulling from the start reloads page 1 and pulling from the end loads
       // the next page (see onRefresh).
       mListView.setMode(PullToRefreshBase.Mode.BOTH);
       mListView.setAdapter(mMessageAdapter);
       mListView.setOnRefreshListener(this);
       mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
		
		@Override
		public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
			 switch (refreshView.getCurrentMode()) {
			 case PULL_FROM_END:
				 mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
				 break;
			 case PULL_FROM_START:
				 mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
				 break;
			 }
			
		}
	});
     // Shows the stored alarm state at once; this call also schedules a delayed page-1 load.
     // loadEvents skips timestamps already in mEvents, so the extra page-1 request below adds
     // nothing twice.
     onWatersensorStatusChange();
	// With notifyForDescendants false only this row's URI is observed; onDestroy unregisters the
	// observer.
	getContentResolver().registerContentObserver(mWatersensorUri, false, mWatersensorContentObserver);
	
	loadEvents(mDevice.getUDID() , 1);
}
    
    protected void onResume() {
    	super.onResume();
    	DeviceServiceProvider.setModel(mDevice.getJid(), mDevice.getModel());
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	getContentResolver().unregisterContentObserver(mWatersensorContentObserver);
    };
    
    @Override
    public void onDeviceInfoChange(Device device) {
    	setTitle(device.getName());
    }
    
    @Override
    protected void onRightButtonClick(View v) {
    	 Intent intent = new Intent(this,DeviceInfoActivity.class);
 	     startActivity(intent);
    }

    /**
     * The button flips before the request is sent, so the new state shows at once. The status
     * string takes the form boolean:alarm:<value>:0; switching on sends "boolean:alarm:true:0"
     * addressed to the local part of the device JID.
     */
    public void onSirenAlarmClick(final View view) {
    	final boolean value = !view.isSelected();
    	view.setSelected(value);
    	
    	//Send message to contoller the value , alarm
    	final String cudid = XmppStringUtils.parseLocalpart(mDevice.getJid());
    	final String status = "boolean:alarm:" + value + ":" + 0;
    	WebService.sendControl(User.get(this).getUsername(), cudid, status , new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// optInt gives 0 when "code" is absent, so a response without a code is also
				// reverted.
				if(response.optInt("code") != 200){
					view.setSelected(!value);
	    			Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
	    		}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				view.setSelected(!value);
				Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				view.setSelected(!value);
				Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
			}
    	});
    }
    
    /**
     * Its Handler is created when the activity is constructed on the main thread, so onChange runs
     * there and may touch views.
     */
    private ContentObserver mWatersensorContentObserver = new ContentObserver(new Handler()) {
    	public void onChange(boolean selfChange) {
    		 WatersensorActivity.this.onWatersensorStatusChange();
    	};
    };
    
    /**
     * An ALARM value of 1 means alarming. If the row is gone the views keep their current state,
     * but the reload 1000 ms later still runs.
     */
    private void onWatersensorStatusChange() {
    	Cursor c = getContentResolver().query(mWatersensorUri, null, null, null, null);
    	if (c.moveToFirst()) {
    		boolean alarm = c.getInt(c.getColumnIndex(WatersensorMedaData.ALARM)) == 1;
    		mSirenImageView.setSelected(alarm);
    		mMessageTextView.setText(alarm ? R.string.device_siren_alarm : R.string.device_siren_alarm_stop);
    	}
    	c.close();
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
			// Holder pattern: a recycled row view carries its TextViews in its tag, so
			// findViewById runs only when a row is first inflated.
			ViewHandler viewHandler = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_device_event, null);
				viewHandler = new ViewHandler();
				viewHandler.message = (TextView) convertView.findViewById(R.id.messageTextView);
				viewHandler.time = (TextView) convertView.findViewById(R.id.timeTextView);
				convertView.setTag(viewHandler);
			} else {
				viewHandler = (ViewHandler) convertView.getTag();
			}

			JSONObject item = getItem(position);
			try {
				viewHandler.message.setText(item.getBoolean("alarm") ? R.string.device_siren_alarmed : R.string.device_siren_alarm_stoped);
				Date date = new Date(item.getLong("timestamp"));
				// Midnight at the start of the local day marks the cutoff. Milliseconds are not
				// cleared, so the cutoff can fall up to 999 ms after midnight.
				Date today = new Date();
				today.setHours(0);
				today.setMinutes(0);
				today.setSeconds(0);
				if (date.before(today)) {
					viewHandler.time.setText(is24Hour() ? dateFormat.format(date) : dateFormat12.format(date));
				} else {
					viewHandler.time.setText(is24Hour() ? todayFormat.format(date) : todayFormat12.format(date));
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
		 switch (refreshView.getCurrentMode()) {
		 case PULL_FROM_END:
			 // 已返回事件的最大页数+1为要请求加载更多的页数
			 int page = mLoadedPages + 1;
			 loadEvents(mDevice.getUDID(), page);
			 break;
		 case PULL_FROM_START:
			 // 刷新则加载第一页
			 loadEvents(mDevice.getUDID(), 1);
			 break;
		 }
		 
		 // The spinner closes after a fixed 2000 ms whether or not the request has finished.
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
	
	public void loadEvents(String udid , final int page) {
		 // Host comes from the xmpp_host string resource; port 9090 and the path are fixed.
		 String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/siren/events";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        params.put("page", page);
        // Ten events per page. The server is expected to return them under "events".
        params.put("size", 10);
       	
        AsyncHttpClient asyncHttpClient=new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {

     			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
     				try {
						// getJSONArray throws rather than returning null when the key is missing,
						// which lands in the catch below and leaves the list unchanged.
						JSONArray events = response.getJSONArray("events");
						if (events != null && events.length() > 0) {
							// An empty page does not count as loaded, so the next pull from the
							// end asks for the same page again.
							mLoadedPages = Math.max(mLoadedPages, page);
							List<JSONObject> newEvents = new ArrayList<JSONObject>();
							
							for(int i = 0; i < events.length(); i++) {
								JSONObject item = events.getJSONObject(i);
								JSONObject nextItem = null;
								
								// Equivalent to i + 1 < length, so the last item of the response
								// has no successor.
								if (i + 1 <= events.length() -1) {
							      nextItem = events.getJSONObject(i + 1);
								}
								 boolean has = false;
								// Linear scan of all held events by exact millisecond timestamp,
								// run once per incoming item.
								for (JSONObject event : mEvents) {
									if (item.getLong("timestamp") == event.getLong("timestamp")) {
										has = true;
										break;
									}
								}

								// Drops an item when the next item in the same response falls in
								// the same whole second with the same alarm value. For 1000123 and
								// 1000987 ms, both alarm true, 1000123/1000 and 1000987/1000 are
								// both 1000, so only the second is kept.
								if(nextItem != null &&  item.getLong("timestamp")/1000 == nextItem.getLong("timestamp")/1000 &&  item.getBoolean("alarm")==  nextItem.getBoolean("alarm") ) {
									has = true;
								}
								
								if (!has) {
									newEvents.add(item);
								}
							}
							
							if (newEvents.size() > 0) {
								mEvents.addAll(newEvents);
									// 排序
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
     				// Failures are only logged; the list keeps its current events.
     				throwable.printStackTrace();
     			}});	
        
	}

}
