/*
 * Screen for creating or editing one timer task of a device. Its action list and labels come from
 * the device model's description, and the screen closes if the model has none. An existing task is
 * read from TimerMetaData by id; otherwise a new task is set up for every day, the first action,
 * enabled, and the current hour and minute. Time is held as seconds since midnight, and repeat as
 * a seven-bit mask with one bit per day. The repeat and action sub-screens return through
 * onActivityResult, and Done sends the item through TimerService while the device is online.
 */
package com.dortevex.life.timer;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.util.ToastUtil;

import java.util.Calendar;

public class TimerActivity extends DeviceActivity {
	/**
	 * Holds a TimerMetaData row id; a missing id or an id with no row means a new task.
	 */
	public static final String EXTRA_TIMER_ID = "timer_id";

	private TextView mRepeatView;
	private TextView mActionView;
	private CheckBox mTaskCheckBox;
	private TimePicker mTimePicker;

	/**
	 * Parallel to mTimerLabels: the label at index i names the action at index i.
	 */
	private String[] mTimerActions;
	private String[] mTimerLabels;
	private TimerService.Item mTimerItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_add);
		setRightButtonText(R.string.done);

		// The description bundle holds resource ids of the string arrays, not the arrays
		// themselves.
		Bundle description = DeviceUtil.getDeviceDescription(mDevice.getModel());
		if (description != null) {
			mTimerActions = getResources().getStringArray(description.getInt("timerActions"));
			mTimerLabels = getResources().getStringArray(description.getInt("timerLabels"));
		} else {
			// Returning right after finish stops the view setup below from running with null
			// arrays.
			finish();
			return;
		}
		mRepeatView = (TextView) findViewById(R.id.repeat);
		mActionView = (TextView) findViewById(R.id.action);
		mTaskCheckBox = (CheckBox) findViewById(R.id.taskCheckBox);
		mTimePicker = (TimePicker) findViewById(R.id.timePicker);
		// set is24HourView
		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// A new player is created for each change and releases itself when the click sound
				// completes.
				MediaPlayer mediaPlayer = MediaPlayer.create(TimerActivity.this, R.raw.numberpicker_value_change);
				mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    	mp.release();
                    }
                });
			}
		});

		if (getIntent().hasExtra(EXTRA_TIMER_ID)) {
			long id = getIntent().getLongExtra(EXTRA_TIMER_ID, 0);
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(TimerMetaData.CONTENT_URI, id), null, null, null, null);
			if (c.moveToFirst()) {
				mTimerItem = new TimerService.Item();
				mTimerItem.setId(c.getLong(c.getColumnIndex("_id")));
				mTimerItem.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
				mTimerItem.setTime(c.getInt(c.getColumnIndex("time")));
				mTimerItem.setAction(c.getString(c.getColumnIndex("action")));
				mTimerItem.setEnable(c.getInt(c.getColumnIndex("enable")) == 1);
				mTimerItem.setRepeat(c.getInt(c.getColumnIndex("repeat")));
				setTitle(R.string.timer_edit_task);
			} else {
				setTitle(R.string.timer_add_task);
				mTimerItem = new TimerService.Item();
				mTimerItem.setTimestamp(System.currentTimeMillis());
				// 127 is binary 1111111, with all seven day bits set, so the task repeats every
				// day.
				mTimerItem.setRepeat(127);
				mTimerItem.setAction(mTimerActions[0]);
				mTimerItem.setEnable(true);
				Calendar calendar = Calendar.getInstance();
				int h = calendar.get(Calendar.HOUR_OF_DAY);
				int m = calendar.get(Calendar.MINUTE);
				// Example: 14:30 gives 14*3600 + 30*60 = 52200 seconds.
				mTimerItem.setTime(h*60*60+m*60);
			}
			c.close();
		} else {
			setTitle(R.string.timer_add_task);
			mTimerItem = new TimerService.Item();
			mTimerItem.setTimestamp(System.currentTimeMillis());
			mTimerItem.setRepeat(127);
			mTimerItem.setAction(mTimerActions[0]);
			mTimerItem.setEnable(true);
			Calendar c = Calendar.getInstance();
			int h = c.get(Calendar.HOUR_OF_DAY);
			int m = c.get(Calendar.MINUTE);
			mTimerItem.setTime(h*60*60+m*60);
		}

		mRepeatView.setText(TimerUtil.convertToRepeatString(this,
				mTimerItem.getRepeat()));
		// If no action matches, the action view keeps its layout text.
		for (int i = 0;i < mTimerActions.length;i++) {
			if (mTimerActions[i].equals(mTimerItem.getAction())) {
				mActionView.setText(mTimerLabels[i]);
				break;
			}
		}
		
		int time = mTimerItem.getTime();
		Log.d("time", "time=" + time);
		// Reverses the encoding: 52200 / 3600 = 14 hours, and 52200 / 60 = 870, with 870 % 60 = 30
		// minutes.
		mTimePicker.setCurrentHour(time / 3600);
		mTimePicker.setCurrentMinute(time / 60 % 60);
		mTaskCheckBox.setChecked(mTimerItem.isEnable());
	}

	@Override
	protected void onRightButtonClick(View v) {
		// Offline returns before the picker is read, so nothing is sent and the screen stays open.
		if (!mDevice.isOnline()) {
			ToastUtil.showToast(R.string.new_device_offline, this);
			return;
		}
		int time = mTimePicker.getCurrentHour() * 60 * 60
				+ mTimePicker.getCurrentMinute() * 60;
		mTimerItem.setTime(time);
		mTimerItem.setEnable(mTaskCheckBox.isChecked());
		TimerService timerService = new TimerService(mDevice.getJid());
		timerService.update(mTimerItem);
		// The screen closes right after update is called, without waiting for the device.
		onBackPressed();
	}

	/**
	 * These codes tell onActivityResult which sub-screen is returning.
	 */
	public final int requestRepeatCode = 112;
	public final int requestTaskCode = 113;

	public void onShowRepeatClick(View view) {
		boolean[] checkeds = new boolean[7];
		for (int i = 0; i < 7; i++) {
			// Bit i maps to checkeds[i]; for example, repeat 5 (binary 101) checks indices 0 and
			// 2.
			if ((mTimerItem.getRepeat() >> i & 1) == 1) {
				checkeds[i] = true;
			}
		}
		Intent intent = new Intent(this, TimerRepeatEditActivity.class);
		intent.putExtra("checkeds", checkeds);
		startActivityForResult(intent, requestRepeatCode);
	}

	public void onShowTaskClick(View view) {
		Intent intent = new Intent(this, TimerTaskEditActivity.class);
		intent.putExtra("mTimerActions", mTimerActions);
		intent.putExtra("mTimerLabels", mTimerLabels);
		intent.putExtra("timerAction", mTimerItem.getAction());
		startActivityForResult(intent, requestTaskCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data or missing extra leaves the current repeat mask unchanged.
		if (requestCode == requestRepeatCode && data != null) {
			boolean[] checkeds = data.getBooleanArrayExtra("checkeds");
			if (checkeds == null) {
				return;
			}
			// Rebuilds the mask from the checked days: {true, false, true} gives 1 | 4 = 5, and
			// nothing checked gives 0.
			int repeat = 0;
			for (int i = 0; i < checkeds.length; i++) {
				if (checkeds[i]) {
					if (repeat == 0) {
						repeat = 1 << i;
					} else {
						repeat = repeat | (1 << i);
					}
				}
			}
			mTimerItem.setRepeat(repeat);
			mRepeatView.setText(TimerUtil.convertToRepeatString(this, repeat));
		} else if (requestCode == requestTaskCode && data != null) {
			// The action and its label are taken exactly as the task editor returned them.
			mTimerItem.setAction(data.getStringExtra("timerAction"));
			mActionView.setText(data.getStringExtra("timerLabel"));
		}
	}
}
