/*
 * Screen for a single smoke sensor device, showing its current alarm state, a toggle that sends
 * alarm commands, and a pull-to-refresh list of past alarm events. On creation it makes sure a
 * local row exists for the device and registers an observer on that row's URI. Each row change
 * redraws the alarm icon and text and, one second later, reloads event page 1. Pulling from the
 * start reloads page 1, and pulling from the end requests the page after mLoadedPages. loadEvents
 * merges each response into mEvents, skipping duplicates, keeps it sorted newest first and
 * refreshes the adapter. The observer is registered in onCreate and removed in onDestroy.
 */
package com.dortevex.life.smokesensor;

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

public class SmokesensorActivity extends MainDeviceActivity implements PullToRefreshBase.OnRefreshListener {

    /**
     * URI of this device's single local row; set in onCreate before the first status read and
     * before the observer is registered.
     */
    private Uri mSmokesensorUri;

    private PullToRefreshListView mListView;
    private ImageView mSirenImageView;
    private TextView mMessageTextView;
    /**
     * All events shown so far, newest first. It is never cleared, so reloading page 1 only adds
     * events whose timestamps are not already present.
     */
    private List<JSONObject> mEvents = new ArrayList<JSONObject>();
    /**
     * Highest page number that has returned at least one event; 0 until the first non-empty
     * response.
     */
    private int mLoadedPages = 0;

    /**
     * Time-only formats are used for events since local midnight and date-and-time formats for
     * older ones; the 12-hour variants place the AM/PM marker first.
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

        setContentView(R.layout.activity_smokes_sensor);

        // Makes sure a row exists for this device, so mSmokesensorUri always names one row for the query
        // and the observer.
        Cursor c = getContentResolver().query(SmokesensorMedaData.CONTENT_URI, null, SmokesensorMedaData.JID + "=?", new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(SmokesensorMedaData._ID));
            mSmokesensorUri = ContentUris.withAppendedId(SmokesensorMedaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put(SmokesensorMedaData.JID, mDevice.getJid());
            mSmokesensorUri = getContentResolver().insert(SmokesensorMedaData.CONTENT_URI, values);
        }
        c.close();


        mSirenImageView = (ImageView) findViewById(R.id.sirenImageView);
        mMessageTextView = (TextView) findViewById(R.id.messageTextView);

        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH allows pulls from either end; onRefresh tells them apart by the mode current at
        // refresh time.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // The pull label is changed to match the direction being pulled; in BOTH mode it
                // is left as it is.
                switch (refreshView.getCurrentMode()) {
                    case BOTH:
                        break;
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

        mListView.setAdapter(mMessageAdapter);

        // Shows the stored state at once; this also schedules a delayed page-1 load in addition to
        // the immediate one below, and duplicates are skipped in loadEvents.
        onSmokesensorStatusChange();

        // With notifyForDescendants false, only notifications for this row's URI itself, not its
        // descendants, reach the observer.
        getContentResolver().registerContentObserver(mSmokesensorUri, false, mSmokesensorContentObserver);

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
        // Pairs with the registration in onCreate, so no callbacks reach this activity after it is
        // destroyed.
        getContentResolver().unregisterContentObserver(mSmokesensorContentObserver);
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
        // The view is flipped before the request is sent and is flipped back when the request
        // fails or returns a non-200 code.
        final boolean selected = !view.isSelected();

        view.setSelected(selected);

        // Only the local part of the jid is sent, e.g. "abc" from "abc@host/res".
        String cudid = XmppStringUtils.parseLocalpart(mDevice.getJid());
        // Turning the alarm on sends "boolean:alarm:true:0"; turning it off sends
        // "boolean:alarm:false:0".
        String status = "boolean:alarm:" + selected + ":0";
        WebService.sendControl(User.get(this).getUsername(), cudid, status, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // An HTTP success whose body code is not 200 is treated as a failure: the toggle
                // is reverted and the server's message is shown.
                if (response.optInt("code") != 200) {
                    view.setSelected(!selected);
                    Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                view.setSelected(!selected);
                Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON error variant delegates to the string variant, so both revert the
                // toggle and show the same toast; the cast selects that overload.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }


    /**
     * The Handler binds to the thread constructing the activity, normally the main thread, so
     * onChange runs where views may be touched.
     */
    private ContentObserver mSmokesensorContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onSmokesensorStatusChange();
        }
    };

    private void onSmokesensorStatusChange() {
        Cursor c = getContentResolver().query(mSmokesensorUri, null, null, null, null);
        // If the row is missing, the icon and text keep their current state, but the delayed
        // reload below is still scheduled.
        if (c.moveToFirst()) {
            boolean alarm = c.getInt(c.getColumnIndex(SmokesensorMedaData.ALARM)) == 1 ? true : false;
            mSirenImageView.setSelected(alarm);
            mMessageTextView.setText(alarm ? R.string.device_siren_alarm : R.string.device_siren_alarm_stop);
        }
        c.close();

        // After every status change, page 1 is requested again after 1000 ms so that the new event
        // can enter the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadEvents(mDevice.getUDID(), 1);
            }
        }, 1000);
    }


    @Override
    public void onRefresh(final PullToRefreshBase refreshView) {
        // Defaults to page 1; in BOTH or any other mode nothing is loaded, but the spinner is
        // still closed below.
        int page = 1;
        switch (refreshView.getCurrentMode()) {
            case BOTH:
                break;
            case PULL_FROM_END:
                // The next page after the highest page that has returned events.
                page = mLoadedPages + 1;
                loadEvents(mDevice.getUDID(), page);
                break;
            case PULL_FROM_START:
                loadEvents(mDevice.getUDID(), page);
                break;
            default:
                break;
        }

        // The refresh indicator is closed after a fixed 2000 ms, whether or not the request has
        // finished.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        }, 2000);
    }

    private BaseAdapter mMessageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The adapter reads mEvents directly, so every change to that list must be followed by
            // notifyDataSetChanged, as loadEvents does.
            return mEvents.size();
        }

        @Override
        public JSONObject getItem(int i) {
            return mEvents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, so IDs are not stable across re-sorting.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHandler viewHandler;
            // Inflate once per row view and cache its two text views in the tag, so recycled views
            // skip the lookups.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_device_event, null);
                viewHandler = new ViewHandler();
                viewHandler.message = (TextView) view.findViewById(R.id.messageTextView);
                viewHandler.time = (TextView) view.findViewById(R.id.timeTextView);
                view.setTag(viewHandler);
            } else {
                viewHandler = (ViewHandler) view.getTag();
            }

            JSONObject item = getItem(i);
            try {
                // A missing alarm or timestamp key throws; the exception is caught below, and a
                // recycled row then keeps the texts it showed before.
                final boolean alarm = item.getBoolean("alarm");
                viewHandler.message.setText(alarm ? R.string.device_siren_alarmed : R.string.device_siren_alarm_stoped);

                // The timestamp is taken as milliseconds since the epoch.
                Date timestamp = new Date(item.getLong("timestamp"));
                Date today = new Date();
                // Moves the date back to today's local midnight. Example: an event at 23:10
                // yesterday is earlier, so it is shown with the full date; an event at 08:05:05
                // today shows "08:05:05", or "AM 8:05:05" in 12-hour mode with an English locale.
                today.setHours(0);
                today.setMinutes(0);
                today.setSeconds(0);

                if (timestamp.before(today)) {
                    viewHandler.time.setText(is24Hour() ? dateFormat.format(timestamp) : dateFormat12.format(timestamp));
                } else {
                    viewHandler.time.setText(is24Hour() ? todayFormat.format(timestamp) : todayFormat12.format(timestamp));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHandler {
            TextView message;
            TextView time;
        }
    };

    private boolean is24Hour(){
        // Follows the system 24-hour setting each time it is called, so a change shows up on the
        // next row bind.
        return DateFormat.is24HourFormat(this);
    }


    /**
     * The page is 1-based and the size is fixed at 10.
     */
    public void loadEvents(String udid, int page) {
        // Captured for the callback so that mLoadedPages records the page this particular response
        // belongs to.
        final int requestedPage = page;
        String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/siren/events";
        RequestParams params = new RequestParams();
        params.put("udid", udid);
        params.put("page", page);
        params.put("size", 10);

        // A new client is created per request, using the scheme registry supplied by Util.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A response without "events" throws here and is caught below, leaving the
                    // list and page count unchanged.
                    JSONArray events = response.getJSONArray("events");
                    // An empty page does not advance mLoadedPages. Example: pages 1 and 2 have
                    // loaded and page 3 comes back empty; mLoadedPages stays 2, so the next pull
                    // from the end asks for page 3 again.
                    if (events != null && events.length() > 0) {
                        // Taking the maximum means that reloading page 1 never lowers the count.
                        mLoadedPages = Math.max(mLoadedPages, requestedPage);

                        List<JSONObject> newEvents = new ArrayList<JSONObject>();

                        for (int i = 0; i < events.length(); i++) {
                            JSONObject item = events.getJSONObject(i);
                            JSONObject nextItem = null;
                            // Only a non-last item has a neighbour to compare with; the last item
                            // of a page is never collapsed.
                            if (i + 1 <= events.length() - 1) {
                                nextItem = events.getJSONObject(i + 1);
                            }

                            boolean has = false;

                            // An event already shown with the same millisecond timestamp is
                            // skipped, whichever page it came from.
                            for (JSONObject event : mEvents) {
                                if (item.getLong("timestamp") == event.getLong("timestamp")) {
                                    has = true;
                                    break;
                                }
                            }

                            // Skip an event repeated by the next one within the same second
                            if(nextItem != null && item.getLong("timestamp")/1000 == (nextItem.getLong("timestamp")/1000) && item.getBoolean("alarm") == nextItem.getBoolean("alarm")){
                                // Only neighbours within one response are compared, and the
                                // earlier one in array order is dropped. Example: timestamps 5123
                                // and 5987 both divide to 5; if both have the same alarm value,
                                // the first is skipped and the second is kept.
                                has = true;
                            }

                            if (!has) {
                                newEvents.add(item);
                            }
                        }

                        if (newEvents.size() > 0) {
                            // Only the events that survived both checks are added before the whole
                            // list is re-sorted.
                            mEvents.addAll(newEvents);

                            // Newest first
                            Collections.sort(mEvents, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject first, JSONObject second) {
                                    int result = 0;
                                    try {
                                        long firstTime = first.getLong("timestamp");
                                        long secondTime = second.getLong("timestamp");
                                        result = secondTime > firstTime ? 1 : (secondTime < firstTime ? -1 : 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return result;
                                }
                            });

                            // Called only when something was added, so responses that add nothing
                            // do not redraw the list.
                            mMessageAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure is only logged, and the list and page count stay as they were.
                throwable.printStackTrace();
            }
        });
    }

}
