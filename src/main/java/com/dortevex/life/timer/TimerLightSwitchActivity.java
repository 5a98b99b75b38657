/*
 * Lets the user add or edit one scheduled on/off task for one of three channels of a light switch,
 * chosen by the "which" extra. onCreate reads the device's action and label arrays. It then loads
 * the timer row named by the timer_id extra from the timer provider, or builds defaults, and fills
 * the time picker, weekday grid and check boxes from it. Grid taps toggle flags in mWeekDataList.
 * The right button folds the picker, grid and boxes back into mTimerItem, which is sent through
 * TimerService before the screen closes.
 */
package com.dortevex.life.timer;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerLightSwitchActivity extends DeviceActivity {

    /**
     * Sends the edited timer to the device identified by its jid; it is created only once the
     * device description has been found.
     */
    private TimerService mTimerService;
    /**
     * One entry per weekday string, in array order; the entry at index i stands for bit i of the
     * repeat mask.
     */
    private List<TimeEntity> mWeekDataList = new ArrayList<TimeEntity>();
    /**
     * Action codes paired by index with mTimerLabels; each channel uses a pair, the even index
     * when the switch box is checked and the odd one when not.
     */
    private String[] mTimerActions;
    private String[] mTimerLabels;
    /**
     * Timer being added or edited; filled in onCreate and rewritten from the widgets in
     * onRightButtonClick.
     */
    private TimerService.Item mTimerItem;
    private CheckBox mRepeatCheckBox;
    private CheckBox mSwitchCheckBox;
    private TimePicker mTimePicker;
    private CheckBox mSwitchTagCheckBox;
    private GridTimeAdapter adapter;
    private GridView mGridView;
    /**
     * Channel index 0–2 from the launching intent; it chooses the heading text, the default action
     * and the action pair that is saved.
     */
    private int which;
    public static final String EXTRA_TIMER_ID = "timer_id";
    private TextView timerTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightswitch_timer_add);
        setRightButtonText(R.string.done);

        // Without a description for this model there are no action arrays to read, so the screen
        // closes before any widget is touched.
        Bundle bundle = DeviceUtil.getDeviceDescription(mDevice.getModel());
        if (bundle == null) {
            finish();
            return;
        }

        mTimerActions = getResources().getStringArray(bundle.getInt("timerActions"));
        mTimerLabels = getResources().getStringArray(bundle.getInt("timerLabels"));
        // Must exist before any save path runs, since onRightButtonClick calls update on it.
        mTimerService = new TimerService((mDevice.getJid()), LifeKit.getConnection());
        mTimerService.setVersion(mDevice.getVersion());

        mSwitchTagCheckBox = (CheckBox) findViewById(R.id.cbSwitchTag);
        timerTextView = (TextView) findViewById(R.id.timerTextView);
        mRepeatCheckBox = (CheckBox) findViewById(R.id.cb_repeat);
        mSwitchCheckBox = (CheckBox) findViewById(R.id.cbSwitch);
        mSwitchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSwitchCheckBox.setChecked(isChecked);
            }
        });

        mGridView = (GridView) findViewById(R.id.dateGridView);
        mTimePicker = (TimePicker) findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Plays a short click on every picker change; each call creates its own player,
                // and the completion listener releases it.
                MediaPlayer player = MediaPlayer.create(TimerLightSwitchActivity.this, R.raw.numberpicker_value_change);
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }

        });

        // Defaults to 0, so an intent without the extra edits channel one; values outside 0–2
        // leave the heading as the layout sets it.
        which=getIntent().getIntExtra("which", 0);
        switch (which) {
            case 0:
                timerTextView.setText(R.string.lightswitch_device_one);
                break;
            case 1:
                timerTextView.setText(R.string.lightswitch_device_tow);
                break;
            case 2:
                timerTextView.setText(R.string.lightswitch_device_three);
                break;
        }

        // With an id the stored row is loaded; if no row matches, the same defaults as a new task
        // are used, with all seven repeat bits set and the channel's on action.
        if (getIntent().hasExtra(EXTRA_TIMER_ID)) {
            long id = getIntent().getLongExtra(EXTRA_TIMER_ID, 0);
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, id), null, null, null, null);
            if (c.moveToFirst()) {
                mTimerItem = new TimerService.Item();
                mTimerItem.setId(c.getLong(c.getColumnIndex(TimerMetaData._ID)));
                mTimerItem.setTimestamp(c.getLong(c.getColumnIndex(TimerMetaData.TIMESTAMP)));
                mTimerItem.setTime(c.getInt(c.getColumnIndex(TimerMetaData.TIME)));
                mTimerItem.setAction(c.getString(c.getColumnIndex(TimerMetaData.ACTION)));
                // ENABLE is stored as an int, and only 1 counts as enabled.
                mTimerItem.setEnable(c.getInt(c.getColumnIndex(TimerMetaData.ENABLE)) == 1 ? true : false);
                mTimerItem.setRepeat(c.getInt(c.getColumnIndex(TimerMetaData.REPEAT)));
                setTitle(R.string.timer_edit_task);

            } else {
                setTitle(R.string.timer_add_task);
                mTimerItem = new TimerService.Item();
                mTimerItem.setTimestamp(System.currentTimeMillis());
                // 0x7f sets bits 0 to 6, so every weekday cell starts checked.
                mTimerItem.setRepeat(0x7f);
                if (which == 0) {
                    mTimerItem.setAction(mTimerActions[0]);
                } else if (which == 1) {
                    mTimerItem.setAction(mTimerActions[2]);
                } else {
                    mTimerItem.setAction(mTimerActions[4]);
                }
                mTimerItem.setEnable(true);
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // Time is stored as seconds after midnight with seconds dropped, e.g. 14:05 gives
                // 14*3600 + 5*60 = 50700.
                mTimerItem.setTime((hour * 60 * 60) + (minute * 60));
            }
            c.close();

        } else {

            setTitle(R.string.timer_add_task);
            mTimerItem = new TimerService.Item();
            mTimerItem.setTimestamp(System.currentTimeMillis());
            // 0x1f sets bits 0 to 4 only, so the first five weekday cells start checked for a new
            // task opened without an id.
            mTimerItem.setRepeat(0x1f);
            mTimerItem.setAction(mTimerActions[0]);
            mTimerItem.setEnable(true);
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            mTimerItem.setTime((hour * 60 * 60) + (minute * 60));
        }

        // Rebuilt here so the weekday flags set below start from unchecked.
        String[] weekStrs = getResources().getStringArray(R.array.weeks2);
        mWeekDataList = new ArrayList<TimeEntity>();
        for (int i = 0; i < weekStrs.length; i++) {
            TimeEntity week = new TimeEntity();
            week.text = weekStrs[i];
            mWeekDataList.add(week);
        }

        // Registered before the box is set from the timer, so that setting it can show or hide the
        // weekday grid through this listener.
        mRepeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.repeatLayout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.repeatLayout).setVisibility(View.GONE);
                }
            }
        });

        // A repeat of 0 means a one-time task, shown with the repeat box cleared.
        mRepeatCheckBox.setChecked(mTimerItem.getRepeat() != 0x00);
        // TimerUtil turns the mask into comma-separated list positions; each parsed number marks
        // that weekday entry, so it must be below the weekday array length.
        String dateIndex = TimerUtil.convertToRepeatStringIndex(this, mTimerItem.getRepeat());
        if (!TextUtils.isEmpty(dateIndex)) {
            String[] indexes = dateIndex.split(",");
            for (String index : indexes) {
                mWeekDataList.get(Integer.parseInt(index)).isChecked = true;
            }
        }

        adapter = new GridTimeAdapter();
        mGridView.setAdapter(adapter);
        // A tap flips the cell's flag and redraws the grid; the mask is built from these flags
        // only at save time.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mWeekDataList.get(position).isChecked = !mWeekDataList.get(position).isChecked;
                adapter.notifyDataSetChanged();
            }
        });

        // Finds the index of the stored action; if none matches, action ends equal to the array
        // length and the switch box is left unchanged.
        int action = 0;
        while (action < mTimerActions.length) {
            if (mTimerActions[action].equals(mTimerItem.getAction())) {
                break;
            }
            action++;
        }

        // Indexes 0, 2 and 4 are the on actions, so a stored on action checks the switch box.
        if (action == 0 || action == 2 || action == 4) {
            mSwitchCheckBox.setChecked(true);
        }
        mSwitchTagCheckBox.setChecked(mTimerItem.isEnable());
        int time = mTimerItem.getTime();
        // Splits seconds back into hour and minute, e.g. 50700 gives 50700/3600 = 14 and
        // (50700/60)%60 = 5.
        mTimePicker.setCurrentHour(time / 3600);
        mTimePicker.setCurrentMinute((time / 60) % 60);
    }

    /**
     * Labels and actions share indexes, so the chosen row's action code is stored directly on the
     * timer.
     */
    public void onTimeAddClick(View v) {
        new AlertDialog.Builder(this).setItems(mTimerLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTimerItem.setAction(mTimerActions[which]);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Draws mWeekDataList as grid cells, reusing a recycled view when one is given; each cell's
     * dot background follows its entry's flag.
     */
    public class GridTimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mWeekDataList == null ? 0 : mWeekDataList.size();
        }

        @Override
        public TimeEntity getItem(int position) {
            return mWeekDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_time_grid_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_time);
            tv.setText(mWeekDataList.get(position).text);
            if (mWeekDataList.get(position).isChecked) {
                tv.setBackgroundResource(R.drawable.ic_dot_blue);
            } else {
                tv.setBackgroundResource(R.drawable.ic_dot_gray);
            }
            return convertView;
        }

    }


    /**
     * One weekday cell: its display text and whether it belongs to the repeat mask.
     */
    public class TimeEntity {

        public String text;
        public boolean isChecked;
    }

    /**
     * Folds the widgets back into mTimerItem, then saves it through TimerService and leaves the
     * screen.
     */
    @Override
    protected void onRightButtonClick(View v) {
        // Picker values are converted to seconds after midnight, the same unit that onCreate
        // reads.
        int time = mTimePicker.getCurrentHour() * 60 * 60 + mTimePicker.getCurrentMinute() * 60;
        mTimerItem.setTime(time);
        int repeat = 0;

        // With the repeat box cleared the mask stays 0 whatever cells are checked; otherwise each
        // checked entry i sets bit i, e.g. entries 1 and 3 give 2 | 8 = 10.
        if (mRepeatCheckBox.isChecked()) {
            for (int i = 0; i < mWeekDataList.size(); i++) {
                if (mWeekDataList.get(i).isChecked) {
                    if (repeat == 0) {
                        repeat = 1 << i;
                    } else {
                        repeat = repeat | (1 << i);
                    }
                }
            }
        }

        mTimerItem.setRepeat(repeat);
        mTimerItem.setEnable(mSwitchTagCheckBox.isChecked());

        // For channels 0–2 the action comes from the switch box, replacing any choice made through
        // onTimeAddClick: the even index of the channel's pair when checked, the odd one when not.
        switch (which) {
            case 0:

                if (mSwitchCheckBox.isChecked()) {
                    mTimerItem.setAction(mTimerActions[0]);
                } else {
                    mTimerItem.setAction(mTimerActions[1]);
                }
                break;
            case 1:
                if (mSwitchCheckBox.isChecked()) {
                    mTimerItem.setAction(mTimerActions[2]);
                } else {
                    mTimerItem.setAction(mTimerActions[3]);
                }
                break;
            case 2:
                if (mSwitchCheckBox.isChecked()) {
                    mTimerItem.setAction(mTimerActions[4]);
                } else {
                    mTimerItem.setAction(mTimerActions[5]);
                }
                break;
        }
        // A one-time task whose time Util.compareToTimer ranks below zero is saved only after the
        // user confirms the tomorrow hint; cancel keeps the screen open and sends nothing.
        if (repeat == 0 && Util.compareToTimer(time) < 0) {
            new AlertDialog.Builder(this).setMessage(R.string.tomorrow_hint).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTimerService.update(mTimerItem);
                    onBackPressed();
                }
            }).show();
        } else {
            mTimerService.update(mTimerItem);
            onBackPressed();
        }

    }

}
