/*
 * Lists the current device's timers stored under TimerMetaData.CONTENT_URI, keeping only rows
 * whose action matches the first two timer actions named in the device model's description.
 * onCreateView loads the action and label arrays, attaches the adapter, fills mItems and registers
 * an observer on the whole timer table so any change rebuilds the list. The list and the adapter
 * share mItems, which is cleared and refilled in place before notifyDataSetChanged. A checkbox
 * toggle sends the change through TimerService and writes the enable flag into the local row. A
 * long press sends a removal, and a tap opens TimerLightSwitchActivity with the row id.
 * Pull-to-refresh only ends its animation after two seconds.
 */
package com.dortevex.life.lightswitch;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.timer.TimerLightSwitchActivity;
import com.dortevex.life.timer.TimerMetaData;
import com.dortevex.life.timer.TimerService;
import com.dortevex.life.timer.TimerUtil;
import com.dortevex.life.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LightSwitch1Fragment extends LightSwitchBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PullToRefreshBase.OnRefreshListener<ListView>, SensorEventListener {

    private PullToRefreshListView mListView;
    /**
     * One list instance, refilled by updateTimerListView and read by the adapter. The adapter
     * therefore sees new contents after notifyDataSetChanged.
     */
    private List<TimerService.Item> mItems = new ArrayList<TimerService.Item>();
    /**
     * Action strings from the model description. Index i pairs with the label at index i of
     * mTimerLabels, and only entries 0 and 1 pass the list filter.
     */
    private String[] mTimerActions;
    private String[] mTimerLabels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_light_switch, container, false);
        // The description bundle holds array resource ids under "timerActions" and "timerLabels".
        // These must be loaded before updateTimerListView, which indexes mTimerActions.
        final Bundle description = DeviceUtil.getDeviceDescription(getDevice().getModel());
        mTimerActions = getActivity().getResources().getStringArray(description.getInt("timerActions"));
        mTimerLabels = getActivity().getResources().getStringArray(description.getInt("timerLabels"));
        mListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnRefreshListener(this);
        updateTimerListView();
        // The observer watches the whole table with descendants, so any timer change reloads this
        // list. The reload query itself is still limited to this jid.
        getActivity().getContentResolver().registerContentObserver(TimerMetaData.CONTENT_URI, true, mTimerContentObserver);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        getActivity().getContentResolver().unregisterContentObserver(mTimerContentObserver);
    }

    private ContentObserver mTimerContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateTimerListView();
        }
    };

    /**
     * Rows are read for this jid, sorted by the timestamp column in SQL's default ascending order.
     * Rows are kept only when their action equals action 0 or 1, ignoring case. For example, three
     * rows with actions matching entry 0, entry 1 and neither give two items, and setTimerItems
     * receives 2.
     */
    private void updateTimerListView() {
        mItems.clear();
        Cursor c = getActivity().getContentResolver().query(TimerMetaData.CONTENT_URI, null, "jid=?", new String[]{getDevice().getJid()}, "timestamp");
        TimerService.Item item;
        while (c.moveToNext()) {
            item = new TimerService.Item();
            item.setId(c.getLong(c.getColumnIndex("_id")));
            item.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
            item.setTime(c.getInt(c.getColumnIndex("time")));
            item.setAction(c.getString(c.getColumnIndex("action")));
            item.setEnable(c.getInt(c.getColumnIndex("enable")) == 1);
            item.setRepeat(c.getInt(c.getColumnIndex("repeat")));
            if (item.getAction().equalsIgnoreCase(mTimerActions[0]) || item.getAction().equalsIgnoreCase(mTimerActions[1])) {
                mItems.add(item);
            }
        }
        c.close();
        setTimerItems(mItems.size());
        mAdapter.notifyDataSetChanged();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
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
            // The id is the provider row _id, the value onItemClick passes on as timer_id.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // With no recycled view, a row is inflated and its holder stored as the tag, so later
            // reuse skips the lookups.
            if (null == convertView) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_lightswitch_timer, null);
                holder = new ViewHolder();
                holder.mCheckBox = (CheckBox) view.findViewById(R.id.timerCheckBox);
                holder.mTaskTime = (TextView) view.findViewById(R.id.taskTime);
                holder.mTaskName = (TextView) view.findViewById(R.id.taskName);
                holder.mRepeat = (TextView) view.findViewById(R.id.repeat);
                holder.mNarrow = (ImageView) view.findViewById(R.id.narrow_tag);
                holder.mNarrowLayout = (RelativeLayout) view.findViewById(R.id.narrowLayout);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            final TimerService.Item item = getItem(position);

            // The label is taken from mTimerLabels at the index of the first action that matches
            // exactly. When nothing matches, this code does not set the name text.
            for (int i = 0; i < mTimerActions.length; i++) {
                if (mTimerActions[i].equals(item.getAction())) {
                    holder.mTaskName.setText(mTimerLabels[i]);
                    break;
                }
            }

            // Repeat 0 shows today when Util.compareToTimer on the time returns above 0, and
            // tomorrow otherwise. Any other repeat value is formatted by TimerUtil.
            if (item.getRepeat() == 0) {
                if (Util.compareToTimer(item.getTime()) > 0) {
                    holder.mRepeat.setText(R.string.today);
                } else {
                    holder.mRepeat.setText(R.string.tomorrow);
                }
            } else {
                holder.mRepeat.setText(TimerUtil.convertToRepeatString(getActivity(), item.getRepeat()));
            }

            // 24-hour time is shown as is. 12-hour time is wrapped in the PM or AM template chosen
            // by isPM.
            holder.mTaskTime.setText(is24Hour() ? item.get24TimeString() : getString(item.isPM() ? R.string.timer_pm_12_hour : R.string.timer_am_12_hour, item.get12TimeString()));

            // Enabled rows use the action bar colour and ic_right_narrow; disabled rows use
            // text_color and ic_right_narrow2.
            if (item.isEnable()) {
                holder.mRepeat.setTextColor(getActivity().getResources().getColor(R.color.actionBarBackgroundColor));
                holder.mTaskTime.setTextColor(getActivity().getResources().getColor(R.color.actionBarBackgroundColor));
                holder.mTaskName.setTextColor(getActivity().getResources().getColor(R.color.actionBarBackgroundColor));
                holder.mNarrow.setBackgroundResource(R.drawable.ic_right_narrow);
            } else {
                holder.mRepeat.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                holder.mTaskTime.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                holder.mTaskName.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                holder.mNarrow.setBackgroundResource(R.drawable.ic_right_narrow2);
            }

            // drop the listener of a recycled row so binding does not toggle the previous item
            holder.mCheckBox.setOnCheckedChangeListener(null);
            holder.mCheckBox.setChecked(item.isEnable());
            // The listener keeps this position's item. A toggle sets enable, sends the item
            // through a TimerService on the LifeKit connection, then writes the flag into the
            // local row. That write fires the table observer, which rebuilds the list.
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setEnable(isChecked);
                    TimerService mTimerService = new TimerService(getDevice().getJid(), LifeKit.getConnection());
                    mTimerService.update(item);
                    long timestamp = item.getTimestamp();
                    ContentValues values = new ContentValues();
                    values.put("enable", item.isEnable());
                    // The local row is found by jid plus timestamp rather than by the item id, and
                    // only the first match is updated.
                    Cursor c = getActivity().getContentResolver().query(TimerMetaData.CONTENT_URI, null, "jid=?" + " and " + "timestamp" + "=" + timestamp, new String[]{getDevice().getJid()}, null);
                    if (c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        getActivity().getContentResolver().update(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, id), values, null, null);
                    }
                    c.close();
                }
            });

            holder.mNarrowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            return view;
        }
    };

    class ViewHolder {
        CheckBox mCheckBox;
        TextView mTaskTime;
        TextView mTaskName;
        TextView mRepeat;
        ImageView mNarrow;
        RelativeLayout mNarrowLayout;
    }

    /**
     * timer_id carries the provider row _id, and "which" is always 0 from this list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TimerService.Item item = (TimerService.Item) parent.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), TimerLightSwitchActivity.class);
        intent.putExtra("timer_id", item.getId());
        intent.putExtra("which", 0);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final TimerService.Item item = (TimerService.Item) parent.getAdapter().getItem(position);
        PopupMenu menu = new PopupMenu(getActivity(), view);
        // The menu has a single delete entry, with group, id and order all 1.
        menu.getMenu().add(1, 1, 1, R.string.action_delete);
        final TimerService mTimerService = new TimerService(getDevice().getJid(), LifeKit.getConnection());
        // The device version is set only on this delete path. The checkbox toggle in getView sends
        // updates without it.
        mTimerService.setVersion(getDevice().getVersion());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The item is marked for removal and sent. mItems is untouched here and changes
                // only when the observer reloads the timer rows.
                item.setType(TimerService.ItemType.remove);
                mTimerService.update(item);
                return false;
            }
        });
        menu.show();
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A refresh reloads nothing. It only ends the pull-to-refresh animation 2000 ms later, on
        // a Handler bound to the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
            }
        }, 2000);
    }
}
