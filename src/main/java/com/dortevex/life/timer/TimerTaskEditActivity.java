/*
 * Presents the available timer actions as a single-choice list and returns the picked one. The
 * parallel arrays mTimerActions and mTimerLabels come from the intent, and mTimerAction marks the
 * current choice. The adapter shows a checkbox only on the row of the current choice. A tap sets
 * the result with the chosen action and its label, then finishes at once.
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

public class TimerTaskEditActivity extends NavigationBarActivity {
	private ListView mListView;
	private TimerTaskAdapter adapter;
	private String[] mTimerActions;
	private String[] mTimerLabels;
	private String mTimerAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the repeat editor's list layout, and below it the same row layout.
		setContentView(R.layout.activity_timer_repeat_edit);
		setTitle(R.string.add_timing_task_edit);
		mListView = (ListView) findViewById(R.id.listView);
		mTimerActions = getIntent().getStringArrayExtra("mTimerActions");
		mTimerLabels = getIntent().getStringArrayExtra("mTimerLabels");
		mTimerAction = getIntent().getStringExtra("timerAction");
		adapter = new TimerTaskAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both arrays are indexed by the same position, so mTimerActions must have at
				// least as many entries as mTimerLabels, which sets the row count.
				mTimerAction = mTimerActions[position];
				adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("timerAction", mTimerActions[position]);
				intent.putExtra("timerLabel", mTimerLabels[position]);
				// The caller receives both "timerAction" and "timerLabel".
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private class TimerTaskAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTimerLabels == null ? 0 : mTimerLabels.length;
		}

		@Override
		public Object getItem(int position) {
			return mTimerLabels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.timer_repeat_item, null);
			TextView nameText = (TextView) view.findViewById(R.id.text);
			CheckBox enable = (CheckBox) view.findViewById(R.id.weekCheckBox);
			// The comparison starts from the array side, so a null current action matches no row
			// and leaves every checkbox hidden.
			if (mTimerActions[position].equals(mTimerAction)) {
				enable.setChecked(true);
				enable.setVisibility(View.VISIBLE);
			} else {
				enable.setVisibility(View.GONE);
			}
			nameText.setText(mTimerLabels[position]);
			return view;
		}
	}
}
