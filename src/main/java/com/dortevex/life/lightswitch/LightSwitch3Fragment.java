/*
 * Lists the stored timers of the current device whose action is entry 4 or 5 of the model's
 * timer-action array, and lets the user toggle, open or delete them. onCreateView loads the
 * model's action and label arrays, fills mItems from the timer content provider and registers a
 * ContentObserver, so later changes under TimerMetaData.CONTENT_URI rebuild mItems and refresh the
 * BaseAdapter. A row's checkbox sends its new enable state through TimerService and also writes it
 * to the provider. A tap opens TimerLightSwitchActivity, and a long press offers deletion through
 * TimerService.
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

public class LightSwitch3Fragment extends LightSwitchBaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, SensorEventListener {

    private PullToRefreshListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_light_switch, container, false);
        // The description bundle for the device model gives resource ids, as ints under
        // "timerActions" and "timerLabels", for two parallel string arrays. The action array needs
        // at least six entries, because updateTimerListView reads indexes 4 and 5.
        Bundle bundle = DeviceUtil.getDeviceDescription(getDevice().getModel());
        mTimerActions = getActivity().getResources().getStringArray(bundle.getInt("timerActions"));
        mTimerLabels = getActivity().getResources().getStringArray(bundle.getInt("timerLabels"));

        mListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnRefreshListener(this);

        // Has to follow the loading of mTimerActions, which the filter indexes; since the observer
        // is registered just after, this initial fill is called directly.
        updateTimerListView();
        // notifyForDescendants is true, so a change to any URI under CONTENT_URI, including a
        // single row's id URI, calls onChange; onDestroyView removes this registration.
        getActivity().getContentResolver().registerContentObserver(TimerMetaData.CONTENT_URI, true, mTimerContentObserver);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(mTimerContentObserver);
    }

    private List<TimerService.Item> mItems = new ArrayList<TimerService.Item>();

    private String[] mTimerActions;

    private String[] mTimerLabels;

    /**
     * The Handler is created with the fragment, so onChange is delivered on that thread's looper,
     * where the adapter also reads mItems.
     */
    private ContentObserver mTimerContentObserver = new ContentObserver(new Handler()){

        @Override
        public void onChange(boolean selfChange) {
            updateTimerListView();
        }
    };

    /**
     * Empties mItems, then queries the current device's rows by jid, sorted by timestamp, builds a
     * TimerService.Item from each, and keeps it only when its action matches mTimerActions[4] or
     * [5] without regard to case. For example, a row whose action is mTimerActions[5] written in
     * another case is kept, while one matching mTimerActions[2] is skipped. If nothing matches,
     * mItems is empty and 0 is reported.
     */
    private void updateTimerListView() {
        mItems.clear();
        Cursor cursor = getActivity().getContentResolver().query(TimerMetaData.CONTENT_URI, null,
                "jid=?", new String[]{getDevice().getJid()}, "timestamp");
        while (cursor.moveToNext()) {
            TimerService.Item item = new TimerService.Item();
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            item.setTime(cursor.getInt(cursor.getColumnIndex("time")));
            item.setAction(cursor.getString(cursor.getColumnIndex("action")));
            // Only an enable value of exactly 1 is read as enabled.
            item.setEnable(cursor.getInt(cursor.getColumnIndex("enable")) == 1);
            item.setRepeat(cursor.getInt(cursor.getColumnIndex("repeat")));

            // only the timers of the third switch are listed here
            if (item.getAction().equalsIgnoreCase(mTimerActions[4]) ||
                    item.getAction().equalsIgnoreCase(mTimerActions[5]) ) {
                mItems.add(item);
            }
        }
        cursor.close();
        // The base class receives the count after filtering, not the query's row count.
        setTimerItems(mItems.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the child views of one row, kept in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        CheckBox mCheckBox;
        TextView mTaskTime;
        TextView mTaskName;
        TextView mRepeat;
        ImageView mNarrow;
        RelativeLayout mNarrowLayout;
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
            return getItem(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_lightswitch_timer, null);
                vh = new ViewHolder();
                vh.mCheckBox = (CheckBox) convertView.findViewById(R.id.timerCheckBox);
                vh.mTaskTime = (TextView) convertView.findViewById(R.id.taskTime);
                vh.mTaskName = (TextView) convertView.findViewById(R.id.taskName);
                vh.mRepeat = (TextView) convertView.findViewById(R.id.repeat);
                vh.mNarrow = (ImageView) convertView.findViewById(R.id.narrow_tag);
                vh.mNarrowLayout = (RelativeLayout) convertView.findViewById(R.id.narrowLayout);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final TimerService.Item item = getItem(position);

            // Finds the first action equal to the item's, with case counting, and shows the label
            // at that index of mTimerLabels, which must follow the same order.
            for (int i = 0; i < mTimerActions.length; i++) {

                if (mTimerActions[i].equals(item.getAction())) {
                    vh.mTaskName.setText(mTimerLabels[i]);
                    break;
                }
            }


            // A repeat of 0 is a one-off timer, shown as today when Util.compareToTimer returns a
            // positive value for its time and as tomorrow otherwise. Other repeat values are
            // rendered by TimerUtil.convertToRepeatString.
            if (item.getRepeat() == 0) {
                if (Util.compareToTimer(item.getTime()) > 0) {
                    vh.mRepeat.setText(R.string.today);
                } else {
                    vh.mRepeat.setText(R.string.tomorrow);
                }
            } else {
                vh.mRepeat.setText(TimerUtil.convertToRepeatString(getActivity(), item.getRepeat()));
            }


            if (is24Hour()) {
                vh.mTaskTime.setText(item.get24TimeString());
            } else {
                vh.mTaskTime.setText(getString(item.isPM() ? R.string.timer_pm_12_hour : R.string.timer_am_12_hour,
                        item.get12TimeString()));
            }

            // Enabled timers are drawn in actionBarBackgroundColor with ic_right_narrow, disabled
            // ones in text_color with ic_right_narrow2. Each branch sets all three colors and the
            // arrow, so recycled rows carry over none of them.
            if (item.isEnable()) {
                vh.mRepeat.setTextColor(getActivity().getResources().getColor(R.color.actionBarBackgroundColor));
                vh.mTaskTime.setTextColor(getActivity().getResources().getColor(R.color.actionBarBackgroundColor));
                vh.mTaskName.setTextColor(getActivity().getResources().getColor(R.color.actionBarBackgroundColor));
                vh.mNarrow.setBackgroundResource(R.drawable.ic_right_narrow);
            } else {
                vh.mRepeat.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                vh.mTaskTime.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                vh.mTaskName.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                vh.mNarrow.setBackgroundResource(R.drawable.ic_right_narrow2);
            }

            // Because setChecked calls an attached listener, leaving the old one on a recycled row
            // would send the previous item an update; the listener for this item is set only after
            // the box shows its state.
            vh.mCheckBox.setOnCheckedChangeListener(null);
            vh.mCheckBox.setChecked(item.isEnable());
            vh.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is updated before sending, so TimerService.update sees the new
                    // enable value.
                    item.setEnable(isChecked);
                    TimerService mTimerService = new TimerService(getDevice().getJid(), LifeKit.getConnection());
                    mTimerService.update(item);

                    // The provider row is looked up by jid and timestamp, not the item's _id; the
                    // jid is a bound argument but the timestamp is concatenated into the
                    // selection. Only the first match is updated, and nothing is written when no
                    // row matches.
                    long timestamp = item.getTimestamp();
                    ContentValues values = new ContentValues();
                    values.put("enable", item.isEnable());
                    Cursor c = getActivity().getContentResolver().query(TimerMetaData.CONTENT_URI, null,
                            "jid=? and timestamp=" + timestamp,
                            new String[]{getDevice().getJid()}, null);
                    if (c.moveToFirst()) {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        getActivity().getContentResolver().update(
                                ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, id), values, null, null);
                    }
                    c.close();
                }
            });

            convertView.findViewById(R.id.narrowLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            return convertView;
        }
    };

    /**
     * Opens the timer editor for the tapped row, passing its provider _id as timer_id and 2 as
     * which.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        TimerService.Item item = (TimerService.Item) adapterView.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), TimerLightSwitchActivity.class);
        intent.putExtra("timer_id", item.getId());
        intent.putExtra("which", 2);
        startActivity(intent);
    }

    /**
     * Returning true consumes the long press. The delete entry sets the item's type to
     * ItemType.remove and sends it via a TimerService given the device's version.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
        final TimerService.Item item = (TimerService.Item) adapterView.getAdapter().getItem(position);
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.getMenu().add(1, 1, 1, R.string.action_delete);

        final TimerService mTimerService = new TimerService(getDevice().getJid(), LifeKit.getConnection());
        mTimerService.setVersion(getDevice().getVersion());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                item.setType(TimerService.ItemType.remove);
                mTimerService.update(item);
                return false;
            }
        });
        menu.show();
        return true;
    }

    /**
     * No reload happens here: the indicator is simply dismissed after 2000 ms, and list contents
     * change only through the content observer.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
            }
        }, 2000);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
