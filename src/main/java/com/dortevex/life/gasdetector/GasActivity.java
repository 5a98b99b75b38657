/*
 * Shows one gas detector: a siren icon and message that follow the device's row in the gas content
 * provider, and a newest-first list of alarm events fetched page by page from the server. onCreate
 * finds or creates that row and watches it with a ContentObserver, and each change redraws the
 * siren and reloads event page 1 one second later. Pulling the list down reloads page 1 and
 * pulling it up asks for the next page, and loadEvents merges each response into mEvents, dropping
 * timestamps already shown and same-second repeats. Tapping the siren sends an alarm on/off
 * control and restores the icon if the request fails.
 */
package com.dortevex.life.gasdetector;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class GasActivity extends MainDeviceActivity implements PullToRefreshBase.OnRefreshListener {
    private ImageView mSirenImageView;
    private PullToRefreshListView mListView;
    private TextView mMessageTextView;

    private Uri mGasUri;

    /**
     * Backs mMessageAdapter and is kept sorted newest first by timestamp; loadEvents only ever
     * adds to it, so reloading page 1 adds just the events not yet present.
     */
    private List<JSONObject> mEvents = new ArrayList<>();

    /**
     * Timestamps dropped as same-second repeats and never shown; onRefresh counts them together
     * with mEvents to work out the next page.
     */
    private Set<Long> mSkippedTimestamps = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mDevice.getName());
        setRightButtonText(R.string.action_menu);
        setContentView(R.layout.activity_gasdetector);

        // Finds this device's row by jid, or inserts one, so mGasUri always points at a single
        // row before it is read and observed below.
        Cursor c = getContentResolver().query(GasMedaData.CONTENT_URI, null, GasMedaData.JID + "=?", new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(GasMedaData._ID));
            mGasUri = ContentUris.withAppendedId(GasMedaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put(GasMedaData.JID, mDevice.getJid());
            mGasUri = getContentResolver().insert(GasMedaData.CONTENT_URI, values);
        }
        c.close();

        mSirenImageView = (ImageView) findViewById(R.id.sirenImageView);
        mMessageTextView = (TextView) findViewById(R.id.messageTextView);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH lets the top pull fetch the newest page and the bottom pull fetch older pages,
        // which onRefresh tells apart by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.setAdapter(mMessageAdapter);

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

        // Draws the stored alarm state before observing, since the observer fires only on later
        // changes; it also schedules a page-1 load, so page 1 is requested twice at start and the
        // duplicate-timestamp check keeps the second response from adding repeats.
        onGasStatusChange();
        // onGasStatusChange runs on each change to this row; the registration is paired with the
        // unregister in onDestroy.
        getContentResolver().registerContentObserver(mGasUri, false, mGasContentObserver);
        loadEvents(mDevice.getUDID(), 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DeviceServiceProvider.setModel(mDevice.getJid(), mDevice.getModel());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mGasContentObserver);
    }

    @Override
    public void onDeviceInfoChange(Device device) {
        setTitle(device.getName());
    }

    @Override
    protected void onRightButtonClick(View v) {
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        startActivity(intent);
    }

    public void onSirenAlarmClick(final View view) {
        // The selection flips before the request is sent, and the callbacks below change it back
        // when the request fails or the server reports an error.
        final boolean alarm = view.isSelected() ? false : true;
        view.setSelected(alarm);

        // The control call names the device by the local part of its jid, the text before '@'.
        String cudid = XmppStringUtils.parseLocalpart(mDevice.getJid());
        // When the icon was unselected, alarm is true and this sends "boolean:alarm:true:0"; from
        // the selected state it sends "boolean:alarm:false:0".
        String message = "boolean:alarm:" + alarm + ":0";
        WebService.sendControl(User.get(this).getUsername(), cudid, message, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // An HTTP success can still carry a rejection: any body code other than 200 shows
                // the server's message and returns the icon to its previous state.
                if (response.optInt("code") != 200) {
                    String message = response.optString("message");
                    Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                    view.setSelected(!alarm);
                }
            }

            // Both failure overloads roll back the same way, covering error bodies that are and
            // aren't JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
                view.setSelected(!alarm);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
                view.setSelected(!alarm);
            }
        });
    }

    /**
     * Reads the alarm column of this device's row (1 means alarmed) into the siren icon and
     * message, leaving them unchanged when the cursor is empty, then schedules a page-1 event
     * reload one second later.
     */
    private void onGasStatusChange() {
        Cursor c = getContentResolver().query(mGasUri, null, null, null, null);
        if (c.moveToFirst()) {
            boolean alarm = c.getInt(c.getColumnIndex(GasMedaData.ALARM)) == 1;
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

    /**
     * The Handler is created while the activity is constructed, on the main thread, so onChange
     * runs there and may update views.
     */
    private ContentObserver mGasContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onGasStatusChange();
        }
    };

    @Override
    public void onRefresh(final PullToRefreshBase refreshView) {
        // Only the two pull modes start a load; the spinner is still stopped by the timer below.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_END:
                // Next page from the count already loaded or skipped as repeats, 10 per page to match "size" in
                // loadEvents. For example, 20 events gives page 3 and 25 gives page 3. A partly
                // filled page is asked for again, and its known timestamps are dropped on merge.
                int page = (mEvents.size() + mSkippedTimestamps.size()) / 10 + 1;
                loadEvents(mDevice.getUDID(), page);
                break;
            case PULL_FROM_START:
                loadEvents(mDevice.getUDID(), 1);
                break;
        }

        // The spinner stops on a fixed 2 second timer, not when loadEvents answers, so it can
        // finish before or after the list changes.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        }, 2000);
    }

    /**
     * Read on every row bind, so a change to the system 12/24-hour setting shows on the next
     * redraw.
     */
    private boolean is24Hour() {
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Time-only formats serve events from today and date-and-time formats serve earlier days, each
     * in a 24-hour and an am/pm-first form; getView picks one per row.
     */
    private SimpleDateFormat todayFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat todayFormat12 = new SimpleDateFormat("a h:mm:ss");
    private SimpleDateFormat dateFormat12 = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");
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
            // Ids are positions, so they shift whenever a sort places new events above existing
            // ones.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHandler viewHandler;
            // A row is inflated only when none is recycled, and its two text views are cached in
            // the tag so reused rows skip findViewById.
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
                // A missing alarm or timestamp key throws JSONException, caught below, and the
                // recycled row keeps the text it had before.
                viewHandler.message.setText(item.getBoolean("alarm") ? R.string.device_siren_alarmed : R.string.device_siren_alarm_stoped);
                Date date = new Date(item.getLong("timestamp"));
                // today is turned into the start of the current local day; at 10:00, an event from
                // 23:30 the day before uses the date-and-time form and one from 08:00 shows the
                // time alone.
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

    public void loadEvents(String udid, int page) {
        // The events service is reached on port 9090 of the host named by the xmpp_host string
        // resource.
        String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/siren/events";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        params.put("page", page);
        // size 10 must match the divisor in onRefresh, which turns the loaded count into a page
        // number.
        params.put("size", 10);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getJSONArray throws when "events" is absent, and the catch below turns that
                    // into a logged no-op; an empty array also changes nothing.
                    JSONArray events = response.getJSONArray("events");
                    if (events != null && events.length() > 0) {
                        List<JSONObject> data = new ArrayList<JSONObject>();

                        for (int i = 0; i < events.length(); i++) {
                            JSONObject item = events.getJSONObject(i);
                            JSONObject next = null;
                            // next is the following item in this response and is null for the last
                            // one, so the last item of a page is never dropped as a repeat.
                            if (i + 1 <= events.length() - 1) {
                                next = events.getJSONObject(i + 1);
                            }

                            // has marks an item to leave out, because its timestamp is already in
                            // mEvents or because it repeats the next item; for example items 5300
                            // then 5800 with equal alarm values share second 5, so 5300 is left
                            // out and 5800 kept.
                            boolean has = false;
                            for (JSONObject event : mEvents) {
                                if (item.getLong("timestamp") == event.getLong("timestamp")) {
                                    has = true;
                                    break;
                                }
                            }

                            // skip an event repeated within the same second with the same state
                            if (next != null
                                    && item.getLong("timestamp") / 1000 == next.getLong("timestamp") / 1000
                                    && item.getBoolean("alarm") == next.getBoolean("alarm")) {
                                // Only a timestamp not already shown is added to the skipped set,
                                // so onRefresh never counts one event both as shown and as
                                // skipped.
                                if (!has) {
                                    mSkippedTimestamps.add(item.getLong("timestamp"));
                                }
                                has = true;
                            }

                            if (!has) {
                                data.add(item);
                                // A timestamp skipped on an earlier load but kept now, for
                                // instance when its same-second neighbour arrived on another page,
                                // leaves the set so it is counted once through mEvents.
                                mSkippedTimestamps.remove(item.getLong("timestamp"));
                            }
                        }

                        // Sorting and notifying happen only when this response brought something
                        // new.
                        if (data.size() > 0) {
                            mEvents.addAll(data);
                            // rhs minus lhs orders by descending timestamp, so the newest events
                            // come first wherever the page fell; an item without a timestamp
                            // compares as equal.
                            Collections.sort(mEvents, new Comparator<JSONObject>() {

                                @Override
                                public int compare(JSONObject lhs, JSONObject rhs) {
                                    int result = 0;
                                    try {
                                        long diff = rhs.getLong("timestamp") - lhs.getLong("timestamp");
                                        result = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return result;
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
                // Failures are only logged; the list keeps what it had and the spinner stops on
                // its own timer.
                throwable.printStackTrace();
            }
        });
    }

}
