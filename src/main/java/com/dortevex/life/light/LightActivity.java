/*
 * Main control screen for a light. onCreate finds or creates this device's row in the
 * LightMetaData content provider, keyed by jid, and fills a new row from a LightService load. It
 * then sets up a two-page ViewPager with the switch and palette fragments, kept in step with a
 * RadioGroup. While the screen is resumed and either shake preference is on, strong accelerometer
 * readings toggle the light or pick a random hue, with vibration, an optional sound and a
 * two-second lockout. The right button opens an action sheet for device info, music, timers, shake
 * settings and effects.
 */
package com.dortevex.life.light;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.timer.TimerListActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.ActionSheet;

import java.util.ArrayList;
import java.util.List;

public class LightActivity extends DeviceActivity implements SensorEventListener{
    private static final String TAG = LightActivity.class.getSimpleName();
    private static final boolean DEBUG = true;

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    private Uri mLightUri;

    private User mUser;
    private SwitchLightFragment mSwitchLightFragment;
    private PaletteFragment mPaletteFragment;

    private SensorManager mSensorManager;
    private Vibrator mVibrator;

    /**
     * Shake gate. It is cleared after each handled shake and set again 2000 ms later, so one shake
     * gesture sends only one command.
     */
    private boolean mShake = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = User.get(this);
        // Looks up the stored row by jid. The first match supplies the _id that is appended to
        // CONTENT_URI to form mLightUri.
        Cursor c = getContentResolver().query(LightMetaData.CONTENT_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mLightUri = ContentUris.withAppendedId(LightMetaData.CONTENT_URI, id);
        }else {
            // No row exists yet. One is inserted holding just the jid, so mLightUri is valid at
            // once; the remaining columns are filled when the device state arrives.
            ContentValues values = new ContentValues();
            values.put("jid", mDevice.getJid());
            mLightUri = getContentResolver().insert(LightMetaData.CONTENT_URI, values);
            LightService lightService = new LightService(mDevice.getJid());
            lightService.load(new IoTService.Callback() {
                @Override
                public void complete(IoTService response) {
                    // Writes on, hue, saturation, brightness, effect and mode from the response
                    // into the row just created, stamped with the local time the response arrived.
                    ContentValues values = new ContentValues();
                    values.put("lightOn", response.getBoolean("on"));
                    values.put("hue", response.getInt("hue"));
                    values.put("saturation", response.getInt("saturation"));
                    values.put("brightness", response.getInt("brightness"));
                    values.put("effect", response.getInt("effect"));
                    values.put("mode", response.getInt("mode"));
                    values.put("timestamp", System.currentTimeMillis());
                    getContentResolver().update(mLightUri, values, null, null);
                }

                @Override
                public void exception(Exception ex) {

                }
            });
        }
        c.close();
        setContentView(R.layout.activity_lcw6s);
        setRightButtonText(R.string.action_menu);

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.tab);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Both fragments receive the device now; later changes reach them through
        // onDeviceInfoChange.
        mSwitchLightFragment = SwitchLightFragment.newInstance(mDevice);
        mPaletteFragment = PaletteFragment.newInstance(mDevice);
        mSectionsPagerAdapter.addFragment(mSwitchLightFragment);
        mSectionsPagerAdapter.addFragment(mPaletteFragment);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Page positions equal the radio buttons' child indexes, so each of these two listeners
        // maps one to the other.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                radioGroup.check(radioGroup.getChildAt(position).getId());
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Converts the checked button's id into its index among the group's children,
                // which is the page to show.
                int positon = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
                mViewPager.setCurrentItem(positon);
            }
        });
        mViewPager.setCurrentItem(0);

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE); //获取震动服务
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(mDevice.getName());
        // The accelerometer is registered only when a shake feature is enabled. onPause
        // unregisters this listener whether or not it was registered.
        if (mUser.getBoolean("shake_switch") || mUser.getBoolean("shake_chameleon")) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onDeviceInfoChange(Device device) {
        setTitle(mDevice.getName());
        if (mSwitchLightFragment != null) {
            mSwitchLightFragment.setDevice(device);
        }
        if (mPaletteFragment != null) {
            mPaletteFragment.setDevice(device);
        }
    }


    @Override
    protected void onRightButtonClick(View v) {
        final ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightActivity.this, DeviceInfoActivity.class);
                startActivity(intent);
            }
        });
        actionSheet.addMenuItem(R.string.title_activity_music_light, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightActivity.this, MusicLightActivity.class);
                startActivity(intent);
            }
        });
        actionSheet.addMenuItem(R.string.alarm_activity_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightActivity.this, TimerListActivity.class);
                startActivity(intent);
            }
        });
        actionSheet.addMenuItem(R.string.shake_activity_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightActivity.this, LightShakeSetting.class);
                startActivity(intent);
            }
        });
        actionSheet.addMenuItem(R.string.effect_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] effects = getResources().getStringArray(R.array.light_effects);
                new AlertDialog.Builder(LightActivity.this)
                    .setItems(effects, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Online status is checked when the effect is tapped. An offline
                            // device gets a toast and no command.
                            if (!mDevice.isOnline()) {
                                ToastUtil.showToast(R.string.new_device_offline, LightActivity.this);
                                return;
                            }
                            LightService lightService = new LightService(mDevice.getJid());
                            // Positions 0, 1 and 2 of the light_effects list map to breathing,
                            // chameleon and breathing chameleon. Any other position sends nothing.
                            switch (which) {
                                case 0:
                                    lightService.setEffect(LightService.EFFECT_BREATHING);
                                    lightService.update();
                                    break;
                                case 1:
                                    lightService.setEffect(LightService.EFFECT_CHAMELEON);
                                    lightService.update();
                                    break;
                                case 2:
                                    lightService.setEffect(LightService.EFFECT_BREATHING_CHAMELEON);
                                    lightService.update();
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

    /**
     * Reads the cached lightOn column, where 1 means on. A missing row counts as off.
     */
    private boolean isOn() {
        boolean on = false;
        Cursor c = getContentResolver().query(mLightUri, null, null, null, null);
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("lightOn")) == 1) {
                on = true;
            } else {
                on = false;
            }
        }
        c.close();
        return on;
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pages are served from this list in the order they were added. addFragment calls
         * notifyDataSetChanged so the pager picks up the new count.
         */
        private List<PlaceholderFragment> mFragments;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<PlaceholderFragment>();
        }

        public SectionsPagerAdapter(FragmentManager fm, List<PlaceholderFragment> fragments) {
            super(fm);
            if (fragments == null) {
                mFragments = new ArrayList<PlaceholderFragment>();
            } else {
                mFragments = fragments;
            }
        }

        public void addFragment(PlaceholderFragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public PlaceholderFragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * This override is empty, so the adapter does not detach pages that scroll out of view.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getItem(position).getTitle();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer values are accelerations in m/s², one per axis.
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        // The threshold is 16 m/s² on any single axis, well above gravity's roughly 9.8, so a
        // phone lying still does not count as a shake.
        float medumValue = 16.0f;
        if ((Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) && mShake) {
            // Toggling takes precedence when both preferences are on. With neither on, the reading
            // is dropped without vibration, sound or lockout.
            if (mUser.getBoolean("shake_switch")) {
                // The new state is the inverse of the cached one, so it relies on the provider row
                // being current.
                boolean on = isOn();
                LightService lightService = new LightService(mDevice.getJid());
                lightService.setOn(!on);
                lightService.update();
            }else if (mUser.getBoolean("shake_chameleon")) {
                LightService lightService = new LightService(mDevice.getJid());
                // Random hue in degrees, [0, 360).
                lightService.setHue((float)Math.random() * 360);
                lightService.update();
            }else {
                return;
            }
            // Feedback is a 200 ms vibration, then the switch sound unless muted. Each player
            // releases itself once playback completes.
            mVibrator.vibrate(200);
            if (!mUser.getBoolean("mute")) {
                MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.switch_sound);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            // Blocks further shakes for 2000 ms. The Handler posts the reset to the looper of the
            // thread delivering sensor events.
            mShake = false;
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
}
