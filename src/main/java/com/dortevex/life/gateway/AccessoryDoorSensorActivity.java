/*
 * Shows one door sensor accessory: its current open and low-battery state comes from a
 * content-provider row, and its event history comes from an HTTPS endpoint in pages of ten. The
 * row is read again whenever its URI changes. Each read refreshes the views, stores the accessory
 * id and type that the history request needs, and schedules a reload of page 1. Fetched events are
 * merged into a list with no repeated timestamps, sorted newest first, and shown through an
 * adapter that formats times for today or for earlier days.
 */
package com.dortevex.life.gateway;

import android.content.ContentUris;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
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

public class AccessoryDoorSensorActivity extends DeviceActivity implements PullToRefreshBase.OnRefreshListener {
    /**
     * Intent extra carrying the row id of the accessory in `AccessoryMetaData.CONTENT_URI`;
     * `AccessoryInfoActivity` reads the same key.
     */
    public static final String EXTRA_ACCESSSORY_ID = "com.dortevex.EXTRA_ACCESSSORY_ID";
    private CheckBox mDoorStateCheckBox;
    private ImageView mBatteryStatusImageView;
    private Uri mDoorsensorUri;
    private PullToRefreshListView mListView;
    private int mAccessoryId;
    private int mAccessoryType;
    /**
     * Every event fetched so far across pages, newest first, with no two entries sharing a
     * timestamp; `getCount` returns its size.
     */
    private List<JSONObject> mEvents = new ArrayList<>();
    /**
     * Time-only patterns are used for events from today and dated patterns for older ones; each
     * comes in a 24-hour and a 12-hour variant, chosen by the system setting.
     */
    private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat todayFormat12 = new SimpleDateFormat("a h:mm:ss");
    private SimpleDateFormat dateFormat12 = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_sensor);
        setTitle(R.string.device_door_sensor);
        setRightButtonText(R.string.action_menu);
        // A missing extra falls back to 0, which yields the URI for row 0.
        long id = getIntent().getLongExtra(EXTRA_ACCESSSORY_ID, 0);
        mDoorsensorUri = ContentUris.withAppendedId(AccessoryMetaData.CONTENT_URI, id);
        initView();
        // Must run after `initView`, because it writes into the views, and before the `loadEvents`
        // below, because it sets `mAccessoryId` and `mAccessoryType`.
        updateDoorsensorView();
        // Registered with `notifyForDescendants` false, so only changes to this exact row URI
        // trigger a refresh.
        getContentResolver().registerContentObserver(mDoorsensorUri, false, mDoorsensorContentObserver);
        // This request and the delayed one scheduled inside `updateDoorsensorView` both ask for
        // page 1; the timestamp check in `onSuccess` keeps repeated results out of the list.
        loadEvents(mDevice.getUDID(), mAccessoryId, mAccessoryType, 1);
    }

    @Override
    protected void onRightButtonClick(View v) {
        Intent intent = new Intent(this, AccessoryInfoActivity.class);
        intent.putExtra(EXTRA_ACCESSSORY_ID, getIntent().getLongExtra(EXTRA_ACCESSSORY_ID, 0));
        startActivity(intent);
    }

    /**
     * Runs on the main thread through the `Handler` it was created with, so it can update views
     * directly.
     */
    private ContentObserver mDoorsensorContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateDoorsensorView();
        }
    };



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering is needed so the resolver no longer calls back into this destroyed
        // activity.
        getContentResolver().unregisterContentObserver(mDoorsensorContentObserver);
    }

    private void initView() {
        mDoorStateCheckBox = (CheckBox) findViewById(R.id.doorStateCheckBox);
        mBatteryStatusImageView = (ImageView) findViewById(R.id.batteryStatusImageView);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        // `BOTH` enables pulling at the top, which reloads page 1, and at the bottom, which loads
        // the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setAdapter(mMessageAdapter);
        mListView.setOnRefreshListener(this);
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Label depends on which end of the list is being pulled
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
    }

    /**
     * Reads the row again each time and closes the cursor afterward. If the row no longer exists,
     * the screen closes.
     */
    private void updateDoorsensorView() {
        Cursor cursor = getContentResolver().query(mDoorsensorUri, null, null, null, null);
        if (cursor.moveToFirst()) {
            setTitle(cursor.getString(cursor.getColumnIndex(AccessoryMetaData.NAME)));
            // Cached here because every later `loadEvents` call passes these values as the
            // request's id and type.
            mAccessoryId = cursor.getInt(cursor.getColumnIndex(AccessoryMetaData.AID));
            mAccessoryType = cursor.getInt(cursor.getColumnIndex(AccessoryMetaData.TYPE));
            mDoorStateCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex(AccessoryMetaData.OPEN)) == 1);
            mBatteryStatusImageView.setVisibility(cursor.getInt(cursor.getColumnIndex(AccessoryMetaData.LOW)) == 1 ? View.VISIBLE : View.GONE);
            // After any change to the row, page 1 is reloaded one second later; new events are
            // merged in and events already listed are kept.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadEvents(mDevice.getUDID(), mAccessoryId, mAccessoryType, 1);
                }
            }, 1000);
        } else {
            finish();
        }
        cursor.close();
    }

    @Override
    public void onRefresh(final PullToRefreshBase refreshView) {
        // A pull of any other kind loads nothing, but the indicator below is still cleared.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                loadEvents(mDevice.getUDID(), mAccessoryId, mAccessoryType, 1);
                break;
            case PULL_FROM_END:
                // Assumes pages of 10, matching the "size" parameter. For example, 25 events give
                // 25 / 10 + 1 = 3, and 20 events also give page 3.
                int page = mEvents.size() / 10 + 1;
                loadEvents(mDevice.getUDID(), mAccessoryId, mAccessoryType, page);
                break;
        }
        // The refresh indicator is cleared after a fixed 2 seconds, whether or not the request has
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

    public void loadEvents(String udid, int aid, int type, int page) {
        // The host comes from the `xmpp_host` string resource; this same host serves the history
        // path.
        String url = "https://" + getString(R.string.xmpp_host) + "/plugins/thirdparty/service/gateway/accessory/history";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        params.put("id", aid);
        params.put("type", type);
        params.put("page", page);
        // Page size 10; `onRefresh` relies on this number to work out the next page.
        params.put("size", 10);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("tag", response.toString());
                try {
                    JSONArray events = response.getJSONArray("events");
                    // An empty array changes nothing. A response without an "events" key throws
                    // `JSONException`, which the catch below logs.
                    if (events != null && events.length() > 0) {
                        List<JSONObject> newEvents = new ArrayList<>();
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject item = events.getJSONObject(i);
                            boolean has = false;
                            for (JSONObject event : mEvents) {
                                // Two events count as duplicates when their timestamps are equal,
                                // and only incoming items whose timestamps are not already listed
                                // get added.
                                if (item.getLong("timestamp") == event.getLong("timestamp")) {
                                    has = true;
                                    break;
                                }
                            }
                            if (!has)
                                newEvents.add(item);
                        }
                        if (newEvents.size() > 0) {
                            mEvents.addAll(newEvents);
                            // Comparing rhs against lhs sorts in descending order, so timestamps
                            // 100, 300, 200 become 300, 200, 100. A pair whose timestamp cannot be
                            // read compares as equal.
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
                            // The list is redrawn only when at least one new event was added.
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
     * Adapter over `mEvents` for the history list; each row shows an event message and its time.
     */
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
            // The position is used as the id, since events carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHandler viewHandler;
            // A view handed back by the list is reused together with the holder in its tag, so the
            // `findViewById` lookups run only once per inflated row.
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
                // The message string is chosen from two flags: the low flag picks the low-battery
                // variant, and the open flag picks the on or off wording within it.
                if (item.getBoolean("low")) {
                    viewHandler.message.setText(item.getBoolean("open") ? R.string.doorsensor_low_on : R.string.doorsensor_low_off);
                } else {
                    viewHandler.message.setText(item.getBoolean("open") ? R.string.doorsensor_on : R.string.doorsensor_off);
                }
                Date date = new Date(item.getLong("timestamp"));
                // Builds today's midnight by zeroing the hour, minute and second of the current
                // time; events before it count as earlier days.
                Date today = new Date();
                today.setHours(0);
                today.setMinutes(0);
                today.setSeconds(0);
                // For example, with 24-hour time, an event today at 09:05:03 shows as "09:05:03",
                // while one from yesterday shows the full "yyyy-MM-dd HH:mm:ss" form.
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
            TextView message, time;
        }
    };
}
