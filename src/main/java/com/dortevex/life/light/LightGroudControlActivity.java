/*
 * Drives a named group of lights from one screen by turning every user action into a status string
 * of the form key;;value;;type, such as "brightness;;40;;int", and sending it in one group-control
 * request. On creation the activity asks the server for the group's device ids, and control
 * requests are sent only once that list is non-empty. Two pager pages, a lamp switch page and a
 * colour palette page, share the on/off flag, the mute flag and the lamp picture through static
 * fields of the activity. Both pages reach the server by casting their host activity and calling
 * its controlDevice. Shaking the phone can also toggle the lights or pick a random hue, but only
 * while the accelerometer listener registered in onResume is active; onPause removes it.
 */
package com.dortevex.life.light;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.PalletTouchView;
import com.dortevex.life.widget.PalletView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own accelerometer listener, registered in onResume and removed in onPause.
 */
public class LightGroudControlActivity extends NavigationBarActivity implements
        SensorEventListener{
	private static final String TAG = LightActivity.class.getSimpleName();
	private static final boolean DEBUG = true;
    private String mGroupName;
    
    // Shared with the pages, which the support library takes only as public static classes; reset
    // with each screen.
    private static boolean mIsOn = false;
    private static boolean mIsSound = false;
    /**
     * Assigned only in SwitchLightFragment.onViewCreated; the palette page and the shake handler
     * draw into it, so they rely on the switch page's view having been created first.
     */
    private static ColorLightView mLightStatusView;
    
    /**
     * Replaced in the adapter's instantiateItem by the instance the FragmentManager actually
     * attaches, so the shake handler writes to the message text that is on screen.
     */
    private SwitchLightFragment mSwitchLightFragment;
    
    private Uri mLightUri;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    
 	SectionsPagerAdapter mSectionsPagerAdapter;
 	/**
 	 * The {@link ViewPager} that will host the section contents.
 	 */
 	ViewPager mViewPager;
    
    private String mGroupId;
    /**
     * Filled asynchronously by queryDevice and only checked for size; until the load reply
     * arrives, controlDevice refuses every command with a toast.
     */
    private List<String> mUdids = new ArrayList<String>();
    private User mUser;
    /**
     * Gates shake handling; false during the cooldown after a handled shake.
     */
    private boolean mShake = true;
    
    /**
     * Sends a GET with the group id to port 9090 of the user's server host. On success each
     * element of the "udids" array is added as a string; a missing array leaves the list
     * unchanged, and parse errors are only printed.
     */
    public void queryDevice(){
    	User mUser = User.get(this);
    	String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/devices/load";
    	RequestParams params = new RequestParams();
    	params.add("groupid", mGroupId);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler(){
    			@Override
        		public void onSuccess(int statusCode, Header[] headers,
        				JSONObject response) {
        			super.onSuccess(statusCode, headers, response);
        			try {
        				JSONArray array = response.optJSONArray("udids");
        				if(array != null){
        					for (int i = 0; i < array.length(); i++)
        					{
        						mUdids.add(array.get(i).toString());
        					}
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
    			
    			@Override
        		public void onFailure(int statusCode, Header[] headers,
        				String responseString, Throwable throwable) {
        			super.onFailure(statusCode, headers, responseString, throwable);
        			throwable.printStackTrace();
        		}
        	});
    }
    //team control
    private void controlDevice(String status){
    	// With no device ids loaded, nothing is sent and a toast tells the user there is no light
    	// to control.
    	if (mUdids.size() <= 0) {
			Toast.makeText(this.getApplication(), R.string.light_group_no_controlled_light, Toast.LENGTH_SHORT).show();
			return;
		}
    	User mUser = User.get(this);
    	String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/devices/control";
    	RequestParams params = new RequestParams();
    	params.add("groupid", mGroupId);
    	params.add("username", mUser.getUsername());
    	params.add("servicename", "light");
    	// The request carries the group id, user name, the fixed service name "light" and the
    	// status string; the reply is not inspected, so the screen never learns whether the lights
    	// obeyed.
    	params.add("status", status);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler(){
    			@Override
        		public void onSuccess(int statusCode, Header[] headers,
        				JSONObject response) {
        			super.onSuccess(statusCode, headers, response);
        		}
    			
    			@Override
        		public void onFailure(int statusCode, Header[] headers,
        				String responseString, Throwable throwable) {
        			super.onFailure(statusCode, headers, responseString, throwable);
        			throwable.printStackTrace();
        		}
        	});
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The statics live as long as the process, so every new screen starts with the lights
		// shown off and sound enabled. mIsSound true means muted, since sounds play only while it
		// is false.
		mIsOn = mIsSound = false;
		
		mUser = User.get(this);
		
		setContentView(R.layout.activity_lcw6s);
		
		setRightButtonText(R.string.action_menu);
		
		mGroupName = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
		// The group id comes from the starting intent and is sent with every load and control
		// request.
		mGroupId = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP_ID");
		setTitle(mGroupName);
		// Runs asynchronously, so a tap made right after opening may reach controlDevice before
		// any ids have arrived.
		queryDevice();
		
		final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.tab);
		
		// The switch page sits at index 0 and the palette at index 1, which must match the order
		// of the radio buttons inside the tab group.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mSwitchLightFragment = new SwitchLightFragment();
		mSectionsPagerAdapter.addFragment(mSwitchLightFragment);
		mSectionsPagerAdapter.addFragment(new PaletteFragment());
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab in step with swipes, taking radio child i as the tab for page i.
				radioGroup.check(radioGroup.getChildAt(position).getId());
			}
		});
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// The inverse mapping: the checked button's child index becomes the page index.
				int positon = radioGroup.indexOfChild((radioGroup.findViewById(checkedId)));
				mViewPager.setCurrentItem(positon);
			}
		});
		
		mViewPager.setCurrentItem(0);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only when either shake setting is on; onPause unregisters in every case.
		if(mUser.getBoolean("shake_switch") || mUser.getBoolean("shake_chameleon")){
			mSensorManager.registerListener(this, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	@Override
	protected void onRightButtonClick(View v) {
		ActionSheet actionSheet = new ActionSheet(this);
		// Editing opens the group editor with the same group name and id extras this screen
		// received.
		actionSheet.addMenuItem(R.string.title_activity_edit_group, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightGroudControlActivity.this, LightCreateGroupActivity.class);
				intent.putExtra("com.dortevex.EXTRA_GROUP", mGroupName);
				intent.putExtra("com.dortevex.EXTRA_GROUP_ID", mGroupId);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.effect_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String[] effects = getResources().getStringArray(R.array.light_effects);
                new AlertDialog.Builder(LightGroudControlActivity.this).setItems(effects, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog row picks the effect number: row 0 sends "effect;;1;;int",
						// rows 1 and 2 send 2 and 3. Any further rows in the array send nothing.
						switch(which){
						case 0:
							controlDevice("effect;;" + "1" + ";;" +"int");
							break;
						case 1:
							controlDevice("effect;;" + "2" + ";;" +"int");
							break;
						case 2:
							controlDevice("effect;;" + "3" + ";;" +"int");
							break;
						}
					}
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
                })
                .show();
            }
		});
		actionSheet.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		// values[0..2] are the x, y and z accelerations in m/s²; at rest gravity alone gives about
		// 9.8 on one axis, so the threshold needs a jolt beyond that.
		float x = values[0];
		float y = values[1];
		float z = values[2];
		// acceleration threshold that counts as a shake
		float medumValue = 16;
		if ((Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) && mShake) {
			// shake_switch wins when both settings are on. It flips the shared on flag, updates
			// the picture and message, and sends "on;;true;;boolean" or "on;;false;;boolean".
			if (mUser.getBoolean("shake_switch")) {
				mIsOn = !mIsOn;
				mLightStatusView.setOn(mIsOn);
				mSwitchLightFragment.mMessageText.setText(mIsOn ? R.string.light_group_light_open : R.string.light_group_light_close);
				String status = "on;;" + mIsOn + ";;boolean";
				controlDevice(status);
			} else if (mUser.getBoolean("shake_chameleon")) {
				// Math.random gives a hue in [0, 1), for example "hue;;0.42;;float".
				String status = "hue;;" + (float) Math.random() + ";;float";
				controlDevice(status);
			} else {
				// With neither setting on, it returns before the vibration, the sound and the
				// cooldown.
				return;
			}
			mVibrator.vibrate(200);
			if (!mIsSound) {
				// The player releases itself on completion, so each shake creates a fresh one.
				MediaPlayer player = MediaPlayer.create(this, R.raw.switch_sound);
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
			// ignore further shakes for two seconds
			mShake = false;
			// When the delay ends, shakes are accepted again; no shake during those two seconds
			// sends anything.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mShake = true;
				}
			}, 2000);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Pages come from this list, so getItem returns the stored instance instead of building a
		 * new one.
		 */
		private List<PlaceholderFragment> mFragments;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments = new ArrayList<PlaceholderFragment>();
		}
		public SectionsPagerAdapter(FragmentManager fm, List<PlaceholderFragment> fragments){
			super(fm);
			if(fragments == null){
				mFragments = new ArrayList<PlaceholderFragment>();
			}else{
				mFragments = fragments;
			}
		}
		public void addFragment(PlaceholderFragment fragment){
			mFragments.add(fragment);
			notifyDataSetChanged();
		}
		@Override
		public PlaceholderFragment getItem(int position) {
			return mFragments.get(position);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager may hand back a restored fragment rather than the one getItem
			// returned. Capturing it here keeps the activity's reference on the attached switch
			// page.
			Object item = super.instantiateItem(container, position);
			if (item instanceof SwitchLightFragment) {
				mSwitchLightFragment = (SwitchLightFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// pages are never destroyed
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// This is null unless setTitle was called on the page.
			return getItem(position).getTitle();
		}
	}
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		public CharSequence mTitle;
		/**
		 * Delegates to getView, so it works only after onCreateView has returned a view, as in
		 * onViewCreated.
		 */
		public View findViewById(int id){
			return getView().findViewById(id);
		}
		@Override
		public void startActivity(Intent intent){
			FragmentActivity lightActivity = getActivity();
			// The host's title is set to this page's title before the new screen is launched.
			lightActivity.setTitle(mTitle);
			lightActivity.startActivity(intent);
		}
		public CharSequence getTitle(){
			return mTitle;
		}
		public void setTitle(CharSequence title){
			mTitle = title;
		}
		public void setTitle(int resId){
			mTitle = getActivity().getString(resId);
		}
		public void runOnUiThread(Runnable runnable){
			getActivity().runOnUiThread(runnable);
		}
	}


	@SuppressLint("ValidFragment")
	public static class PaletteFragment extends PlaceholderFragment {
		/**
		 * Snapshot of the palette view's drawing cache; touch colours are read from its pixels.
		 */
		private Bitmap mPallet;

		private void controlDevice(String status) {
			((LightGroudControlActivity) getActivity()).controlDevice(status);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_palette, container,
					false);
			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			final PalletView palletView = (PalletView) findViewById(R.id.palletView);
			// If the cache is null here, the first touch-down reads it again.
			mPallet = palletView.getDrawingCache();
			
			final PalletTouchView palletTouchView = (PalletTouchView) findViewById(R.id.palletTouchView);
			palletTouchView.setOnTouchListener(new View.OnTouchListener() {
				private long time;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(mPallet == null) {
							mPallet = palletView.getDrawingCache();
						}
						// Touch-down always sends, and its time starts the throttle for moves.
						time = System.currentTimeMillis();
						// The touch view's coordinates are used directly as pixel coordinates in
						// the palette bitmap.
						updateLightColor(mPallet.getPixel(palletTouchView.getTouchLeft(), palletTouchView.getTouchTop()));
						break;
					case MotionEvent.ACTION_MOVE:
						// During a drag at most one colour is sent per 100 ms; with moves every 16
						// ms, roughly every seventh move sends. Release or cancel always sends the
						// final colour.
						if(System.currentTimeMillis() - time > 100){
							time = System.currentTimeMillis();
							updateLightColor(mPallet.getPixel(palletTouchView.getTouchLeft(), palletTouchView.getTouchTop()));
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						updateLightColor(mPallet.getPixel(palletTouchView.getTouchLeft(), palletTouchView.getTouchTop()));
						break;
					}
					
					return true;
				}
			});
		}
		public void updateLightColor(int color){
			// Fully transparent and opaque black pixels are ignored, so they neither repaint the
			// lamp picture nor send a command.
			if(color == 0 || color == 0xFF000000){
				return;
			}
			mLightStatusView.setColor(color);
			//统一控制
			String status =  "color;;" + Integer.toHexString(color) + ";;" +"int";
			controlDevice(status);
		}
		
	}
	
	/**
	 * 调光调色
	 *
	 */
	@SuppressLint("ValidFragment")
	public static class SwitchLightFragment extends PlaceholderFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
		private SeekBar mSeekbar;
		private TextView mProgressText;
		/**
		 * Also written by the activity's shake handler through mSwitchLightFragment.
		 */
		private TextView mMessageText;

		private void controlDevice(String status) {
			((LightGroudControlActivity) getActivity()).controlDevice(status);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_light, container,
					false);
			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Publishes the lamp picture into the shared static used by the palette page and the
			// shake handler.
			mLightStatusView = (ColorLightView) findViewById(R.id.lightStatusView);
			// Full brightness, on the same 0 to 1 scale the slider sets as progress / 100.
			mLightStatusView.setBrightness(1);
			mSeekbar = (SeekBar) findViewById(R.id.seekBar);
			mSeekbar.setOnSeekBarChangeListener(this);
			mLightStatusView.setOnClickListener(this);
			
			mProgressText = (TextView) findViewById(R.id.progressText);
			findViewById(R.id.mixLightButton).setOnClickListener(this);
			findViewById(R.id.whiteLightButton).setOnClickListener(this);
			findViewById(R.id.warmLightButton).setOnClickListener(this);
			findViewById(R.id.redLightButton).setOnClickListener(this);
			findViewById(R.id.greenLightButton).setOnClickListener(this);
			findViewById(R.id.blueLightButton).setOnClickListener(this);
			mMessageText = (TextView) findViewById(R.id.message);

			CheckBox muteCheck = (CheckBox) findViewById(R.id.muteCheck);
			// Reflects the shared mute flag, since the flag outlives this view.
			muteCheck.setChecked(mIsSound);
			muteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mIsSound = isChecked;
				}
			});
		}

		@Override
		public void onClick(View v) {
			// A click sound plays for every handled view unless muted.
			if(!mIsSound){
				MediaPlayer player = MediaPlayer.create(getActivity(),
						R.raw.switch_sound);
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
			switch(v.getId()){
			case R.id.lightStatusView:
				// Flips the shared flag; both branches update the picture and message and send the
				// matching on command.
				if (mIsOn) {
					mIsOn = false;
					mLightStatusView.setOn(mIsOn);
					mMessageText.setText(R.string.light_group_light_close);
					String status =  "on;;false;;boolean";
					controlDevice(status);
				} else {
					mIsOn = true;
					mLightStatusView.setOn(mIsOn);
					mMessageText.setText(R.string.light_group_light_open);
					String status =  "on;;true;;boolean";
					controlDevice(status);
				}
				mLightStatusView.setOn(mIsOn);
				break;

			case R.id.mixLightButton: {
				// The mode and colour buttons mark the lights as on locally but send only their
				// mode or colour, never an "on" command. Mix, white and warm send modes 3, 2 and
				// 1.
				mIsOn = true;
				mMessageText.setText(R.string.light_group_light_open);
				mLightStatusView.setMode(LightService.MODE_MIX);
				String status =  "mode;;" + "3" + ";;" +"int";
				controlDevice(status);
				break;
			}
			case R.id.whiteLightButton:
				mIsOn = true;
				mMessageText.setText(R.string.light_group_light_open);
				mLightStatusView.setMode(LightService.MODE_COLD);
				controlDevice("mode;;" + "2" + ";;" +"int");
				break;
			case R.id.warmLightButton:
				mIsOn = true;
				mMessageText.setText(R.string.light_group_light_open);
				mLightStatusView.setMode(LightService.MODE_WARM);
				controlDevice("mode;;" + "1" + ";;" +"int");
				break;
			case R.id.redLightButton:
				mIsOn = true;
				mMessageText.setText(R.string.light_group_light_open);
				mLightStatusView.setMode(LightService.MODE_RED);
				// Uses the same hex format as the palette, so red is sent as
				// "color;;ffff0000;;int".
				controlDevice("color;;" + Integer.toHexString(0xffff0000) + ";;" +"int");
				break;
			case R.id.greenLightButton:
				mIsOn = true;
				mMessageText.setText(R.string.light_group_light_open);
				mLightStatusView.setMode(LightService.MODE_GREEN);
				controlDevice("color;;" + Integer.toHexString(0xff00ff00) + ";;" +"int");
				break;
			case R.id.blueLightButton:
				mIsOn = true;
				mMessageText.setText(R.string.light_group_light_open);
				mLightStatusView.setMode(LightService.MODE_BLUE);
				controlDevice("color;;" + Integer.toHexString(0xff0000ff) + ";;" +"int");
				break;
			}

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Sent only when the thumb is released, so one drag gives one command. A progress of 0
			// is raised to 1: the command is then "brightness;;1;;int", the picture gets 0.01 and
			// the label reads "1%".
			int progress = seekBar.getProgress() > 0 ? seekBar.getProgress()  : 1;
			String status ="brightness;;" + progress + ";;" +"int";
			controlDevice(status);
			mIsOn = true;
			mMessageText.setText(R.string.light_group_light_open);
			mLightStatusView.setBrightness(progress / 100.0f);
			mProgressText.setText(progress + "%");
			
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}
	}	

}
