/*
 * Shows one light-switch device: three check boxes mirror the device's cached row in the
 * light-switch provider, and three pager tabs hold per-switch fragments. onCreate finds or creates
 * the row keyed by the device jid, fills the boxes from it, and registers an observer so that
 * later provider updates re-read the row. Tapping a box sends the new state through
 * LightSwitchService and does not write the row itself; the boxes change only when the row changes
 * and the observer fires. The selected page decides which fragment's timer count is checked and
 * which switch index goes to the timer screen.
 */
package com.dortevex.life.lightswitch;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.timer.TimerLightSwitchActivity;
import com.dortevex.life.widget.ActionSheet;

public class LightSwitchActivity extends MainDeviceActivity {
	/**
	 * Titles for the three pager tabs; its length also sets the page count.
	 */
	private static final String[] CONTENT = new String[] { "灯控一", "灯控二", "灯控三" };

	private PagerTabStrip mIndicator;
	private PagerAdapter mAdapter;
	private ViewPager mViewPager;
	
	/**
	 * Index of the selected page, passed as the "which" extra to the timer screen.
	 */
	private int mSwitch; //0,1,2
	private CheckBox mSwitch1;
	private CheckBox mSwitch2;
	private CheckBox mSwitch3;
	private Uri mLightSwitchUri;
	/**
	 * Fragment of the selected page; onAddTimingTaskClick reads its timer count.
	 */
	private LightSwitchBaseFragment mLightSwitchCurrentFragment;
    private LightSwitch1Fragment mLightSwitch1Fragment;
    private LightSwitch2Fragment mLightSwitch2Fragment;
    private LightSwitch3Fragment mLightSwitch3Fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lightswitch);
		setRightButtonText(R.string.action_menu);
		setTitle(mDevice.getName());
		mSwitch1 = (CheckBox) findViewById(R.id.switch_1);
		mSwitch2 = (CheckBox) findViewById(R.id.switch_2);
		mSwitch3 = (CheckBox) findViewById(R.id.switch_3);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mIndicator = (PagerTabStrip) findViewById(R.id.indicator);
		// Opaque green (alpha FF) underline under the selected tab.
		mIndicator.setTabIndicatorColor(0xFF4CD864);
		mIndicator.setBackgroundColor(Color.WHITE); // 白色
		mIndicator.setTextColor(getResources().getColor(R.color.light_switch_black_orange_selector));
		mIndicator.setDrawFullUnderline(false);
		mAdapter = new SlidingPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// Keeps mSwitch and the current fragment in step with the pager, e.g. swiping to position
		// 1 sets mSwitch to 1 and selects the second fragment.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position ==0 ) {
					mSwitch = 0;
					mLightSwitchCurrentFragment = mLightSwitch1Fragment;
				} else if (position == 1) {
					mSwitch = 1;
					mLightSwitchCurrentFragment = mLightSwitch2Fragment;
				} else if (position ==2) {
					mSwitch = 2;
					mLightSwitchCurrentFragment = mLightSwitch3Fragment;
				} else {
					mLightSwitchCurrentFragment = null;
				}
				mLightSwitchCurrentFragment.setDevice(mDevice);
			}

		});

		// Looks up this device's cached row; jid is UNIQUE in the table, so at most one row
		// matches.
		Cursor c = getContentResolver()
				.query(LightSwitchMedaData.CONTENT_URI, null, "jid=?", new String[] { mDevice.getJid() }, null);
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex(LightSwitchMedaData._ID));
			mLightSwitchUri = ContentUris.withAppendedId(LightSwitchMedaData.CONTENT_URI, id);
		} else {
			ContentValues values = new ContentValues();
			values.put(LightSwitchMedaData.JID, mDevice.getJid());
			mLightSwitchUri = getContentResolver().insert(LightSwitchMedaData.CONTENT_URI, values);
		}
		c.close();
		// Fills the boxes once before registering, so the first state shown comes from the row
		// rather than the layout.
		updateSwitchesView();
		// Watches only this row's URI, with descendants excluded.
		getContentResolver().registerContentObserver(mLightSwitchUri, false, mLightSwitchContentObserver);

		// Pages restored after a recreate skip getItem, so they are taken up here and given the
		// device before their views are made and before a restored page is selected again.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof LightSwitch1Fragment) {
				mLightSwitch1Fragment = (LightSwitch1Fragment) f;
			} else if (f instanceof LightSwitch2Fragment) {
				mLightSwitch2Fragment = (LightSwitch2Fragment) f;
			} else if (f instanceof LightSwitch3Fragment) {
				mLightSwitch3Fragment = (LightSwitch3Fragment) f;
			}
			if (f instanceof LightSwitchBaseFragment) {
				((LightSwitchBaseFragment) f).setDevice(mDevice);
			}
		}

		// Page 0 is shown first, so state starts on the first switch and its fragment. The
		// fragment is created here if none was restored, and getItem(0) later reuses this
		// instance.
		mSwitch = 0;
		if (mLightSwitch1Fragment == null) {
			mLightSwitch1Fragment = new LightSwitch1Fragment();
		}
		mLightSwitch1Fragment.setDevice(mDevice);
		mLightSwitchCurrentFragment = mLightSwitch1Fragment;

	}
	
	/**
	 * Re-reads the row and copies its three columns into the boxes, with a stored 1 meaning on.
	 * The first two are crossed: column switch_2 drives the first box and switch_1 the second,
	 * matching onSwitch1Click and onSwitch2Click. If the row is absent, the boxes are left
	 * unchanged.
	 */
	private void updateSwitchesView() {
		Cursor c = getContentResolver().query(mLightSwitchUri, null, null, null, null);
		if (c.moveToFirst()) {
			boolean switch1 = c.getInt(c.getColumnIndex(LightSwitchMedaData.SWITCH_1)) == 1;
			boolean switch2 = c.getInt(c.getColumnIndex(LightSwitchMedaData.SWITCH_2)) == 1;
			boolean switch3 = c.getInt(c.getColumnIndex(LightSwitchMedaData.SWITCH_3)) == 1;

			mSwitch1.setChecked(switch2);
			mSwitch2.setChecked(switch1);
			mSwitch3.setChecked(switch3);
		}
		c.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the observer registered in onCreate so it no longer calls updateSwitchesView
		// once the activity is gone.
		getContentResolver().unregisterContentObserver(mLightSwitchContentObserver);
	}

	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}

	@Override
	protected void onRightButtonClick(View v) {
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightSwitchActivity.this, DeviceInfoActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.show();
	}
	
	
	/**
	 * The Handler is built on the thread that creates the activity, so onChange runs where the
	 * check boxes may be touched.
	 */
	private ContentObserver mLightSwitchContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			updateSwitchesView();
		}
	};

	/**
	 * The first box sends switch_2, the same crossing updateSwitchesView uses. When this runs the
	 * box already shows its toggled state, so isChecked is the requested state. An offline device
	 * gets a toast and nothing is sent.
	 */
	public void onSwitch1Click(View v) {
		if (!mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.new_device_offline, Toast.LENGTH_SHORT).show();
			return;
		}

		LightSwitchService service = new LightSwitchService(mDevice.getJid());
		service.setSwitch_2(mSwitch1.isChecked());
		service.update();

		// Disables the box for 300 ms after sending, so rapid repeat taps are not sent.
		mSwitch1.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwitch1.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * The second box sends switch_1, crossed like the first.
	 */
	public void onSwitch2Click(View v) {
		if (!mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.new_device_offline, Toast.LENGTH_SHORT).show();
			return;
		}
		LightSwitchService service = new LightSwitchService(mDevice.getJid());
		service.setSwitch_1(mSwitch2.isChecked());
		service.update();

		mSwitch2.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwitch2.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * The third box maps straight to switch_3.
	 */
	public void onSwitch3Click(View v) {
		if (!mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.new_device_offline, Toast.LENGTH_SHORT).show();
			return;
		}

		LightSwitchService service = new LightSwitchService(mDevice.getJid());
		service.setSwitch_3(mSwitch3.isChecked());
		service.update();

		mSwitch3.setEnabled(false);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwitch3.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Opens the timer editor for the selected switch, passing mSwitch (0 to 2) as "which", when
	 * the device is online and the current fragment's timer count passes the check. For example, a
	 * count of 10 still opens the editor, while 11 shows the limit toast.
	 */
	public void onAddTimingTaskClick(View v) {
		if (mDevice.isOnline()) {
			if (mLightSwitchCurrentFragment.getTimerItems() <= 10) {
				Intent intent = new Intent(this, TimerLightSwitchActivity.class);
				intent.putExtra("which", mSwitch);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.timer_more_10, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplication(), R.string.new_device_offline, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds pages on demand and reuses a fragment field that is already set, from onCreate or a
	 * restore, so the activity's fields and the pager hold the same instance. Each page gets the
	 * device before it is returned.
	 */
	class SlidingPagerAdapter extends FragmentPagerAdapter {
		  public SlidingPagerAdapter(FragmentManager fm) {
		   super(fm);
		  }
		  @Override
		  public Fragment getItem(int position) {
			  Fragment f = null;
			  if (position == 0) {
				  if (mLightSwitch1Fragment == null) {
					  mLightSwitch1Fragment = new LightSwitch1Fragment();
				  }
				  mLightSwitch1Fragment.setDevice(mDevice);
				  f = mLightSwitch1Fragment;
			  } else if (1 == position) {
				  if (mLightSwitch2Fragment == null) {
					  mLightSwitch2Fragment = new LightSwitch2Fragment();
				  }
				  mLightSwitch2Fragment.setDevice(mDevice);
				  f = mLightSwitch2Fragment;
			  } else if (2 == position) {
				  if (mLightSwitch3Fragment == null) {
					  mLightSwitch3Fragment = new LightSwitch3Fragment();
				  }
				  mLightSwitch3Fragment.setDevice(mDevice);
				  f = mLightSwitch3Fragment;
			  }
		   return f;
		  }
		  @Override
		  public CharSequence getPageTitle(int position) {
		   // The modulo keeps the index inside CONTENT; since getCount equals its length, this is
		   // the position itself.
		   return CONTENT[position % CONTENT.length];
		  }
		  @Override
		  public int getCount() {
		   return CONTENT.length;
		  }
	}
}
