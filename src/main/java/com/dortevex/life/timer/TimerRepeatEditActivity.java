/*
 * Lets the user toggle a set of per-weekday repeat flags and hands the edited array back to the
 * caller. The boolean array arrives in the "checkeds" extra. The adapter renders one checkbox row
 * per flag, using the weekday names from the weeks resource. A row tap flips that flag and redraws
 * the list. Both the Done button and Back end in finish(), which returns the array under the same
 * "checkeds" key with RESULT_OK.
 */
package com.dortevex.life.timer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class TimerRepeatEditActivity extends NavigationBarActivity {
	private ListView mListView;
	private TimerRepeatAdapter adapter;
	private String[] mItems;
	/**
	 * Flags are edited in place, and index i pairs with mItems[i], so the array must be no longer
	 * than the weeks resource; a null extra gives an empty list.
	 */
	private boolean[] checkeds;

	private String[] mTimerActions;
	private String[] mTimerLabels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_repeat_edit);
		setTitle(R.string.add_timing_task_repeat_edit);
		setRightButtonText(R.string.done);
		mListView = (ListView) findViewById(R.id.listView);
		mItems = getResources().getStringArray(R.array.weeks);
		checkeds = getIntent().getBooleanArrayExtra("checkeds");
		mTimerActions = getIntent().getStringArrayExtra("mTimerActions");
		mTimerLabels = getIntent().getStringArrayExtra("mTimerLabels");
		adapter = new TimerRepeatAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flipping in place and then notifying makes getView re-read the flag, so tapping
				// row 2 while it is false redraws it ticked.
				checkeds[position] = !checkeds[position];
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onRightButtonClick(View v) {
		finish();
	}

	/**
	 * Overridden so Back and Done both report the edited flags.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("checkeds", checkeds);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	private class TimerRepeatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return checkeds == null ? 0 : checkeds.length;
		}

		@Override
		public Object getItem(int position) {
			return checkeds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and sets the checkbox from checkeds, so a row's
			// checkbox always follows the current flag.
			View view = getLayoutInflater().inflate(R.layout.timer_repeat_item, null);
			TextView nameText = (TextView) view.findViewById(R.id.text);
			CheckBox enable = (CheckBox) view.findViewById(R.id.weekCheckBox);
			nameText.setText(mItems[position]);
			enable.setChecked(checkeds[position]);
			return view;
		}

	}
}
