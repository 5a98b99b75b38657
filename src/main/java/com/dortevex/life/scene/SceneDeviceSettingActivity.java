/*
 * Lets the user pick what a scene does to one device and returns that choice to the caller as an
 * activity result. onCreate reads the device's jid, name, status and model from the launching
 * intent, fills three spinners, and shows either the door-lock row or the light and timer rows,
 * depending on whether the model equals "jd-l5c" ignoring case. Spinner listeners keep mStatus and
 * mTime current as the user chooses, and onOnClick packs them into the result intent and closes
 * the screen.
 */
package com.dortevex.life.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class SceneDeviceSettingActivity extends NavigationBarActivity {
	private TextView mNameTextiew;
	private Spinner mDoorlockSpinner, mLightSpinner, mTimerSpinner;
	private LinearLayout mDoorlockLinearLayout, mLinghtLinearLayout, mTimerLinearLayout;
	private String mUdid, mName, mModel;
	/**
	 * These are defaults only: onCreate replaces mStatus with the "status" extra, which is null if
	 * the caller sent none. mTime keeps "10000" until the timer spinner reports a selection, which
	 * matches the timer's initial index 1.
	 */
	private String mStatus = "false", mTime = "10000";
	
	/**
	 * The door and light labels come from string resources, so these arrays are sized here but
	 * filled in onCreate, once the activity can resolve resources.
	 */
	private final String[] doorArr = new String[2];
	private final String[] lightArr = new String[1];
	/**
	 * Order matters: the timer listener maps each index to a value by position, so adding or
	 * reordering labels needs a matching case in that switch.
	 */
	private final String[] timeArr = {"0秒", "10秒", "20秒", "30秒", "40秒", "50秒",
			"1分", "2分", "5分", "10分"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_device_setting);
		doorArr[0] = this.getString(R.string.door_unlocking);
		doorArr[1] = this.getString(R.string.door_lock);
		lightArr[0] = this.getString(R.string.timer_light_off);
		
		mUdid = getIntent().getStringExtra("jid");
		mName = getIntent().getStringExtra("name");
		mStatus = getIntent().getStringExtra("status");
		mModel = getIntent().getStringExtra("model");
		mNameTextiew = (TextView) findViewById(R.id.nameTextView);

		mDoorlockSpinner = (Spinner) findViewById(R.id.doorlockSpinner);
		mLightSpinner = (Spinner) findViewById(R.id.linghtSpinner);
		mTimerSpinner = (Spinner) findViewById(R.id.timerSpinner);

		mDoorlockLinearLayout = (LinearLayout) findViewById(R.id.doorlockLinearLayout);
		mLinghtLinearLayout = (LinearLayout) findViewById(R.id.lightLinearLayout);
		mTimerLinearLayout = (LinearLayout) findViewById(R.id.timerLinearLayout);

		mNameTextiew.setText(mName);

		ArrayAdapter<String> doorAdapter = new ArrayAdapter<String>(this,
				R.layout.item_scene_spinner, doorArr);
		ArrayAdapter<String> lightAdapter = new ArrayAdapter<String>(this,
				R.layout.item_scene_spinner, lightArr);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,
				R.layout.item_scene_spinner, timeArr);

		mDoorlockSpinner.setAdapter(doorAdapter);
		mLightSpinner.setAdapter(lightAdapter);
		mTimerSpinner.setAdapter(timeAdapter);
		
		// The "model" extra must be present, since equalsIgnoreCase is called on it. Only "jd-l5c"
		// gets the light and timer rows; every other model gets the door-lock row.
		if (mModel.equalsIgnoreCase("jd-l5c")) {
			mDoorlockLinearLayout.setVisibility(View.GONE);
			mLinghtLinearLayout.setVisibility(View.VISIBLE);
			mTimerLinearLayout.setVisibility(View.VISIBLE);
			// Starts the timer on index 1, so the visible choice agrees with the default mTime of
			// "10000".
			mTimerSpinner.setSelection(1, true);
			
			mLightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The light spinner holds a single item, so any selection sets "false".
					mStatus = "false";
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		} else {
			mDoorlockLinearLayout.setVisibility(View.VISIBLE);
			mLinghtLinearLayout.setVisibility(View.GONE);
			mTimerLinearLayout.setVisibility(View.GONE);
			
			mDoorlockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Index 0 is the door_unlocking label and yields "true"; index 1, door_lock,
					// yields "false".
					if (position == 0) {
						mStatus = "true";
					} else if (position == 1) {
						mStatus = "false";
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		}
		
		mTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Turns the index into a numeric string, e.g. index 7 gives "120000" and index 9
				// gives "600000". An index outside 0 to 9 leaves mTime unchanged.
				switch (position) {
				case 0:
					mTime = Integer.toString(0);
					break;
				case 1:
					mTime = Integer.toString(10000);
					break;
				case 2:
					mTime = Integer.toString(20000);
					break;
				case 3:
					mTime = Integer.toString(30000);
					break;
				case 4:
					mTime = Integer.toString(40000);
					break;
				case 5:
					mTime = Integer.toString(50000);
					break;
				case 6:
					mTime = Integer.toString(60000);
					break;
				case 7:
					mTime = Integer.toString(120000);
					break;
				case 8:
					mTime = Integer.toString(300000);
					break;
				case 9:
					mTime = Integer.toString(600000);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	/**
	 * The timer value is sent under the "version" key, and only for "jd-l5c". setResult must run
	 * before onBackPressed so that the result is in place when the screen closes.
	 */
	public void onOnClick(View v) {
		Intent it = new Intent();
		it.putExtra("name", mName);
		it.putExtra("jid", mUdid);
		it.putExtra("status", mStatus);
		if (mModel.equalsIgnoreCase("jd-l5c")) {
			it.putExtra("version", mTime);
		}
		setResult(RESULT_OK, it);
		onBackPressed();
	}

}
