/*
 * Shows the current device's timers, read from the timer provider by jid and sorted by timestamp.
 * A content observer reloads the list on any change under the timer URI. The right button opens
 * TimerActivity to add a task unless ten already exist, and a tap opens it with the row id. A long
 * press confirms deletion, sends a remove item to the device through TimerService and then deletes
 * the local row. Pull to refresh loads nothing and only ends the refresh animation.
 */
package com.dortevex.life.timer;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 插座定时器列表
 * 
 */
public class TimerListActivity extends DeviceActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

    private static final String TAG = TimerListActivity.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Action codes and labels are paired by index and come from the device description of the
     * current model.
     */
    private String[] mTimerActions;
    private String[] mTimerLabels;
    /**
     * Timers shown by the adapter; each reload replaces this with a new list.
     */
    private List<TimerService.Item> mItems;
    TimerAdapter mTimerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        setRightButtonText(R.string.add);
        Bundle bundle = DeviceUtil.getDeviceDescription(mDevice.getModel());
        if (bundle == null) {
            finish();
            return;
        }
        mTimerActions = getResources().getStringArray(bundle.getInt("timerActions"));
        mTimerLabels = getResources().getStringArray(bundle.getInt("timerLabels"));

        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnRefreshListener(this);
        mItems = new ArrayList<TimerService.Item>();
        mTimerAdapter = new TimerAdapter();
        listView.setAdapter(mTimerAdapter);
        // Runs after the adapter exists, because the reload ends with notifyDataSetChanged.
        updateTimerListView();

        // The true flag makes per-row URIs, such as an id appended to CONTENT_URI, also trigger a
        // reload.
        getContentResolver().registerContentObserver(TimerMetaData.CONTENT_URI, true, mTimerContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so the observer does not outlive the activity.
        getContentResolver().unregisterContentObserver(mTimerContentObserver);
    }

    /**
     * Builds a fresh list from this device's provider rows, oldest timestamp first, then redraws
     * the list.
     */
    private void updateTimerListView() {
        mItems = new ArrayList<TimerService.Item>();
        Cursor c = getContentResolver().query(TimerMetaData.CONTENT_URI, null, "jid=?", new String[] { mDevice.getJid() }, TimerMetaData.TIMESTAMP);
        while (c.moveToNext()) {
            TimerService.Item item = new TimerService.Item();
            item.setId(c.getLong(c.getColumnIndex(TimerMetaData._ID)));
            item.setTimestamp(c.getLong(c.getColumnIndex(TimerMetaData.TIMESTAMP)));
            item.setTime(c.getInt(c.getColumnIndex(TimerMetaData.TIME)));
            item.setAction(c.getString(c.getColumnIndex(TimerMetaData.ACTION)));
            // ENABLE is stored as an int, and only 1 counts as enabled.
            item.setEnable(c.getInt(c.getColumnIndex(TimerMetaData.ENABLE)) == 1 ? true : false);
            item.setRepeat(c.getInt(c.getColumnIndex(TimerMetaData.REPEAT)));
            mItems.add(item);
        }
        c.close();
        mTimerAdapter.notifyDataSetChanged();
    }

    class TimerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TimerService.Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the row id rather than the position, so the id given to onItemClick is the
            // timer's database id.
            return getItem(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TimerService.Item item = getItem(position);
            Log.d(TAG, item.toString());
            // A new row view is inflated on every call; convertView is not reused.
            View v = getLayoutInflater().inflate(R.layout.item_plug_timer, null);
            TextView taskName = (TextView) v.findViewById(R.id.taskName);
            TextView taskTime = (TextView) v.findViewById(R.id.taskTime);
            ImageView enableImageView = (ImageView) v.findViewById(R.id.enableImageView);
            // Uses the label at the index of the matching action; with no match, the name keeps
            // the layout's text.
            for (int i = 0; i < mTimerActions.length; i++) {
                if (mTimerActions[i].equals(item.getAction())) {
                    taskName.setText(mTimerLabels[i]);
                    break;
                }
            }

            
            TextView repeat = (TextView) v.findViewById(R.id.repeat);
            repeat.setText(TimerUtil.convertToRepeatString(TimerListActivity.this, item.getRepeat()));
            // The 24-hour string is used when the system is set to 24-hour time; otherwise the
            // 12-hour string is wrapped in the AM or PM resource.
            taskTime.setText(is24Hour() ? item.get24TimeString() : getString(item.isPM() ? R.string.timer_pm_12_hour : R.string.timer_am_12_hour, item.get12TimeString()));
            enableImageView.setBackgroundResource(DeviceUtil.getDeviceIcon(mDevice.getModel(), item.isEnable()));
            return v;
        }

    }

    /**
     * The Handler is made when the activity object is built, so onChange runs on that thread's
     * looper.
     */
    private ContentObserver mTimerContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            updateTimerListView();
        }

    };

    @Override
    protected void onRightButtonClick(View v) {
        // At most ten timers are allowed per device; the add screen opens only below that count.
        if (mItems != null && mItems.size() >= 10) {
            Toast.makeText(this, R.string.timer_more_10, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, TimerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TimerActivity.class);
        // The id comes from getItemId, and the key matches
        // TimerLightSwitchActivity.EXTRA_TIMER_ID.
        intent.putExtra("timer_id", id);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        // Final copies let the dialog callback reach the item and id after this method has
        // returned.
        final TimerService.Item item = (TimerService.Item) parent.getAdapter().getItem(position);
        new AlertDialog.Builder(TimerListActivity.this).setMessage(R.string.timer_delete).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The remove is sent to the device first, through a TimerService made with only
                // the jid, and then the local row with this id is deleted.
                item.setType(TimerService.ItemType.remove);
                TimerService timerService = new TimerService((mDevice.getJid()));
                timerService.update(item);
                getContentResolver().delete(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, id), null, null);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        final PullToRefreshBase<ListView> view = refreshView;
        // Does no work on the background thread; it only hops back to the UI thread, where the
        // refresh view is told to finish.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.onRefreshComplete();
                    }
                });

            }
        });
    }

    private boolean is24Hour() {
        return DateFormat.is24HourFormat(this);
    }

    /**
     * Bits 0–6 map to Sunday through Saturday. 0 returns null, and 62, 65 and 127 return fixed
     * words. Otherwise, e.g. 5 (bits 0 and 2) gives the week prefix followed by Sunday、Tuesday.
     */
    private String convertRepeat(int repeat) {
        String msg = null;
        if (repeat == 0) {
            return msg;
        } else if (repeat == 62) {
            return getResources().getString(R.string.weekday);
        } else if (repeat == 65) {
            return getResources().getString(R.string.weekend);
        } else if (repeat == 127) {
            return getResources().getString(R.string.everyday);
        }
        msg = getResources().getString(R.string.week);
        for (int i = 0; i < 7; i++) {
            if (((repeat >> i) & 1) == 1) {
                switch (i) {
                case 0:

                    msg += getResources().getString(R.string.sunday);
                    break;
                case 1:

                    msg += getResources().getString(R.string.monday);
                    break;
                case 2:

                    msg += getResources().getString(R.string.tuesday);
                    break;
                case 3:

                    msg += getResources().getString(R.string.wednesday);
                    break;
                case 4:

                    msg += getResources().getString(R.string.thursday);
                    break;
                case 5:

                    msg += getResources().getString(R.string.friday);
                    break;
                case 6:
                    msg += getResources().getString(R.string.saturday);
                    break;
                }
                msg += "、";
            }
        }
        // Drops the trailing separator appended after the last day.
        return msg.substring(0, msg.length() - 1);
    }
    
    /**
     * Linear search that returns the label paired with the action, or null when none matches, and
     * logs each comparison.
     */
    private String getActionName(String action) {
        for (int i = 0; i < mTimerActions.length; i++) {
            Log.e(TAG, "getActionName=" + action + ",action=" + mTimerActions[i]);
            if (mTimerActions[i].equals(action)) {
                return mTimerLabels[i];
            }
        }
        return null;
    }
    
    /**
     * Formats seconds after midnight as zero-padded HH:mm, e.g. 3900 gives hour 1 and minute 65 %
     * 60 = 5, so "01:05".
     */
    public String getTimeString(int time) {
        int hour = time / 60 / 60;
        int minute = time / 60 % 60;
        
        StringBuffer sb = new StringBuffer();
        if (hour > 9) {
            sb.append(hour);
        } else {
            sb.append("0" + hour);
        }
        sb.append(":");
        if (minute > 9) {
            sb.append(minute);
        } else {
            sb.append("0" + minute);
        }
        return sb.toString();
    }

}
