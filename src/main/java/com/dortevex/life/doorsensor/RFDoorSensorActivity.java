/*
 * Shows one RF door sensor's alarm state and a paged, newest-first list of its events. The alarm
 * state comes from the sensor's row in the doorsensor content provider. An observer on that row
 * redraws the siren image and message on each change, then reloads the first event page one second
 * later. Event pages come from an HTTP endpoint on the XMPP host and are merged into mEvents,
 * which the adapter renders. Tapping the siren flips its selected state at once and sends a
 * control command, flipping it back if the request fails or the server rejects it.
 */
package com.dortevex.life.doorsensor;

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

public class RFDoorSensorActivity extends MainDeviceActivity implements PullToRefreshBase.OnRefreshListener {

    private ImageView mSirenImageView;
    private TextView mMessageTextView;
    private PullToRefreshListView mListView;
    private Uri mDoorsensorUri;
    /**
     * Shared by the adapter and loadEvents. It is re-sorted by descending timestamp after each
     * merge and is never cleared, so a reload only adds events whose timestamps are not already
     * present.
     */
    private List<JSONObject> mEvents= new ArrayList<>();
    /**
     * Highest page number that has returned at least one event. It starts at 0, so the first pull
     * from the end asks for page 1.
     */
    private int mLastPage = 0;
    /**
     * Events from before local midnight today show the date as well as the time; today's events
     * show only the time. The 12-hour variants are used when the system is not set to 24-hour
     * format.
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
        setContentView(R.layout.activity_rf_doorsensor);

        // Find this device's row by jid, or create one holding only the jid, so mDoorsensorUri always
        // points at a row before it is observed.
        Cursor c = getContentResolver().query(DoorsensorMetaData.CONTENT_URI,null,"jid=?",new String[]{mDevice.getJid()},null);
        if(c.moveToFirst()){
            long id = c.getLong(c.getColumnIndex("_id"));
            mDoorsensorUri = ContentUris.withAppendedId(DoorsensorMetaData.CONTENT_URI,id);
        }else{
            ContentValues values = new ContentValues();
            values.put("jid",mDevice.getJid());
            mDoorsensorUri = getContentResolver().insert(DoorsensorMetaData.CONTENT_URI,values);
        }
        c.close();

        mSirenImageView = (ImageView)findViewById(R.id.sirenImageView);
        mMessageTextView = (TextView)findViewById(R.id.messageTextView);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH enables pulling from the top and from the bottom; onRefresh and the pull listener
        // tell them apart by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.setAdapter(mMessageAdapter);
        // Gives the bottom pull its own label text, so the user can see whether older events or a
        // refresh will be loaded.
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


        // Fills the views from the stored row before the observer is registered. This call also
        // schedules a delayed page-1 load, in addition to the immediate one below.
        onDoorsensorStatusChange();
        // With notifyForDescendants set to false, only changes notified on this exact row URI
        // trigger the observer.
        getContentResolver().registerContentObserver(mDoorsensorUri,false,mDoorsensorContentObserver);
        loadEvents(mDevice.getUDID(),1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this device's model with DeviceServiceProvider under its jid each time the
        // activity returns to the foreground.
        DeviceServiceProvider.setModel(mDevice.getJid(),mDevice.getModel());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the observer is an inner object that holds a
        // reference to this activity.
        getContentResolver().unregisterContentObserver(mDoorsensorContentObserver);
    }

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
     * Optimistic toggle: the new state is shown before the server answers, and every failure path
     * below restores the previous state.
     */
    public void onSirenAlarmClick(View view){
        boolean bool = !view.isSelected();
        view.setSelected(bool);

        // The command targets the local part of the device jid; for example, "abc" from
        // "abc@host".
        String cudid = XmppStringUtils.parseLocalpart(mDevice.getJid());
        // Example: selecting the siren produces "boolean:alarm:true:0".
        String status = "boolean:alarm:"+bool+":0";
        WebService.sendControl(User.get(this).getUsername(), cudid, status, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int code = response.optInt("code");
                // A successful HTTP response can still carry a failing code in its body. Any code
                // other than 200, including a missing one that optInt reports as 0, reverts the
                // toggle and shows the server's message.
                if(code != 200){
                    view.setSelected(!bool);
                    Toast.makeText(getApplication(),response.optString("message"),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                view.setSelected(!bool);
                Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                view.setSelected(!bool);
                Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * The Handler is created during field initialisation on the main thread, so onChange runs
     * there and can touch views directly.
     */
    private ContentObserver mDoorsensorContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onDoorsensorStatusChange();
        }
    };

    /**
     * Reads the single observed row, where an alarm value of 1 means on and any other value shows
     * off. If the row is absent, the views are left unchanged.
     */
    private void onDoorsensorStatusChange(){
        Cursor c = getContentResolver().query(mDoorsensorUri,null,null,null,null);
        if(c.moveToFirst()){
            boolean alarm = c.getInt(c.getColumnIndex("alarm")) == 1 ;
            mSirenImageView.setSelected(alarm);
            mMessageTextView.setText(alarm ? R.string.doorsensor_on:R.string.doorsensor_off);

        }
        c.close();
        // Every status change also schedules a reload of page 1 one second later, so a new event
        // can appear in the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadEvents(mDevice.getUDID(), 1);
            }
        },1000);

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
            // Positions double as ids, so ids do not stay attached to an event once a merge
            // re-sorts the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHandler viewHandler;
            // Recycled rows keep their TextViews in the tag, so findViewById runs only when a row
            // is first inflated.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.item_device_event, null);
                viewHandler = new ViewHandler();
                viewHandler.message = (TextView)convertView.findViewById(R.id.messageTextView);
                viewHandler.time = (TextView)convertView.findViewById(R.id.timeTextView);

                convertView.setTag(viewHandler);
            }else{
                viewHandler = (ViewHandler)convertView.getTag();
            }
            JSONObject item = getItem(position);
            try {
                // A missing "alarm" or "timestamp" key throws, and the catch below leaves the
                // recycled row's old text in place.
                viewHandler.message.setText(item.getBoolean("alarm") ? R.string.device_siren_alarmed:R.string.device_siren_alarm_stoped);
                Date date = new Date(item.getLong("timestamp"));
                // This becomes today at 00:00:00 local time. For example, an event yesterday at
                // 23:59 is before it and shows with its date; one today at 00:00:05 shows only its
                // time.
                Date today = new Date();
                today.setHours(0);
                today.setMinutes(0);
                today.setSeconds(0);
                if(date.before(today)){
                    viewHandler.time.setText(is24Hour() ? dateFormat.format(date):dateFormat12.format(date));
                }else{
                    viewHandler.time.setText(is24Hour() ? todayFormat.format(date):todayFormat12.format(date));
                }
            } catch (JSONException e) {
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
    public void onRefresh(PullToRefreshBase refreshView) {

        // Other modes load nothing, but the spinner is still stopped below.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_END:
                // Pages are 1-based with 10 items; the page after the last one that returned
                // events is requested.
                int page = mLastPage + 1;
                loadEvents(mDevice.getUDID(), page);
                break;
            case PULL_FROM_START:
                loadEvents(mDevice.getUDID(), 1);
                break;
        }

        // The spinner is stopped after a fixed 2 seconds, whether or not the request has finished.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        }, 2000);
    }

    private boolean is24Hour(){
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Requests one page of 10 events for udid without blocking. Results are merged into mEvents in
     * the response callback, on the thread whose looper created the handler, which is the main
     * thread here.
     */
    public void loadEvents(String udid,int page){
        // The endpoint is plain HTTP on port 9090 of the host named by the xmpp_host string.
        String host = "http://"+getString(R.string.xmpp_host)+":9090";
        String path = "/plugins/thirdparty/service/siren/events";
        String url = host+path;
        RequestParams params = new RequestParams();
        params.put("udid",udid);
        params.put("page",page);
        params.put("size",10);

        // A new client is built for each call from the app's default scheme registry.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray events = response.getJSONArray("events");
                    // An empty page leaves mLastPage unchanged, so the next pull from the end asks
                    // for the same page again.
                    if(events != null && events.length() > 0){
                        // Using max keeps a page-1 refresh from moving the pager back. For
                        // example, after pages 1 to 3 have loaded, mLastPage is 3; reloading page
                        // 1 leaves it at 3.
                        mLastPage = Math.max(mLastPage, page);
                        List<JSONObject> newEvents = new ArrayList<>();
                        for(int i = 0 ;i < events.length() ;i++){
                            JSONObject item = events.getJSONObject(i);
                            JSONObject nextItem = null;
                            // For the last element, nextItem stays null, so it is never dropped by
                            // the same-second rule.
                            if(i+1 <= events.length() -1){
                                nextItem = events.getJSONObject(i+1);
                            }

                            boolean has = false;
                            // An event counts as already held when its timestamp matches a held
                            // event to the millisecond.
                            for(JSONObject event:mEvents){
                                if(item.getLong("timestamp") == event.getLong("timestamp")){
                                    has = true;
                                    break;
                                }
                            }
                            // Skip consecutive events with the same state within the same second
                            if(nextItem != null && item.getLong("timestamp")/1000 == nextItem.getLong("timestamp")/1000 && item.getBoolean("alarm") == nextItem.getBoolean("alarm")){
                                // Example: two adjacent items at 1500 ms and 1900 ms, both with
                                // alarm true, give 1500/1000 == 1900/1000 == 1. The first is
                                // dropped and only the later one is kept.
                                has = true;
                            }
                            if(!has){
                                newEvents.add(item);
                            }
                        }
                        if(newEvents.size() > 0 ){
                            mEvents.addAll(newEvents);
                            // Comparing rhs to lhs sorts newest first. A missing timestamp makes
                            // the pair compare as equal.
                            Collections.sort(mEvents, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject lhs, JSONObject rhs) {
                                    int value = 0;
                                    try {
                                        value = Long.compare(rhs.getLong("timestamp"), lhs.getLong("timestamp"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return value;
                                }
                            });
                            // The list is redrawn only when at least one new event was merged.
                            mMessageAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The failure is only logged, and mEvents is left as it was.
                throwable.printStackTrace();
            }
        });
    }
}
