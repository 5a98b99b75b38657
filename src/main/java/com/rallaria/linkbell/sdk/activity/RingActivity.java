/*
 * Shows either an incoming-ring screen or a live video view for one device, chosen by the "FROM"
 * intent extra. "DEVICE_LIST" opens the video fragment directly, "VIDEO_CALL" opens the call
 * fragment and swaps to video when the call is answered, and any other value hands off to
 * DoorBellMainActivity. Device details come from intent extras, plus a lock id read from
 * DeviceDatabase. The "END_RING" flag in the "LINKBELL" preferences is state shared across
 * launches: onDestroy and the home button set it, and a VIDEO_CALL launch that reads it as true
 * leaves at once instead of ringing. Back and volume keys go to whichever fragment currentFragment
 * points at.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

public class RingActivity extends FragmentActivity implements CallFragment.CallActionListener, VideoFragment.OnFragmentInteractionListener {

    private String fromScreen;
    private String devName;
    private String uid;
    private String username;
    private String password;
    private int lineId;

    private DeviceDatabase dbHelper;

    private VideoFragment videoFragment;
    private CallFragment ringFragment;
    private Fragment currentFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fromScreen = this.getIntent().getStringExtra("FROM");
        Log.i("LinkBell", "Ring activity comes from:" + fromScreen);
        // The theme has to be set before setContentView inflates the layout, or it would not apply
        // to this screen.
        if("DEVICE_LIST".equals(fromScreen)) {
            this.setTheme(android.R.style.Theme_Light_NoTitleBar);
            Log.d("LinkBell", "Set theme to Theme_Light_NoTitleBar");
        }
        else if("VIDEO_CALL".equals(fromScreen)) {
            this.setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
            Log.d("LinkBell", "Set theme to Theme_Wallpaper_NoTitleBar");
        } else {
            Log.d("LinkBell", "End ring activity, start to DoorBellMainActivity");
            // finish() does not leave onCreate. Because endRingActivity stays false here, the
            // block below still runs, and with no branch matching at the end it commits a
            // transaction that adds no fragment.
            finish();
            Intent intent = new Intent(this, DoorBellMainActivity.class);
            this.startActivity(intent);
        }

        boolean endRingActivity = false;
        if("VIDEO_CALL".equals(fromScreen)) {
            SharedPreferences sp = this.getSharedPreferences("LINKBELL", MODE_PRIVATE);
            // A missing key reads as false, so a first VIDEO_CALL launch rings normally.
            endRingActivity = sp.getBoolean("END_RING", false);
            if(endRingActivity) {
                Log.i("LinkBell", "End ring activity, start to DoorBellMainActivity");
                this.finish();

                Intent intent = new Intent(this, DoorBellMainActivity.class);
                this.startActivity(intent);
            }
        }

        if(!endRingActivity) {
            Window window = this.getWindow();
            // These flags let the ring screen appear over the lock screen and wake the display,
            // and keep it lit while the activity is visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            this.setContentView(R.layout.activity_ring);

            this.devName = this.getIntent().getStringExtra("DEV_NAME");
            this.uid = this.getIntent().getStringExtra("UID");
            this.username = this.getIntent().getStringExtra("USERNAME");
            this.password = this.getIntent().getStringExtra("PASSWORD");
            // -1 when the caller did not supply a line id.
            this.lineId = this.getIntent().getIntExtra("LINE_ID", -1);

            // lockId stays "" if there is no row for uid or the read fails. It is taken from column 7
            // of the device row.
            String lockId = "";
            Cursor cursor = null;
            dbHelper = new DeviceDatabase(this);
            try {
                cursor = dbHelper.queryByUid(uid);

                if (cursor != null) {
                    // The result of moveToFirst is not checked. An empty cursor makes getString
                    // throw, which the catch swallows, leaving lockId as "".
                    cursor.moveToFirst();
                    lockId = cursor.getString(7);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null)
                cursor.close();

            // Both fragments are built up front so onCallAction can switch to video without
            // reading the extras or the database again.
            this.ringFragment = CallFragment.newInstance(lineId, uid, devName);
            this.videoFragment = VideoFragment.newInstance(devName, uid, username, password, lockId);

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // currentFragment records which fragment is shown so onKeyDown can route keys to it.
            if("DEVICE_LIST".equals(fromScreen)) {
                transaction.replace(R.id.fragment_container, this.videoFragment);
                currentFragment = this.videoFragment;
            }
            else if("VIDEO_CALL".equals(fromScreen)) {
                transaction.replace(R.id.fragment_container, this.ringFragment);
                currentFragment = this.ringFragment;
            }
            transaction.commit();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dbHelper is null when onCreate took the end-ring path and never opened the database.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        //通知主界面结束Ring界面
        SharedPreferences sp = this.getSharedPreferences("LINKBELL", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Every destruction sets the flag, including a refused call. A later VIDEO_CALL launch
        // that reads it as true goes to DoorBellMainActivity instead of showing this screen.
        editor.putBoolean("END_RING", true);
        // commit() writes synchronously, so the flag is stored before the activity is gone.
        editor.commit();
        Log.d("LinkBell", "Set to need end ring activity");
    }

    // action 0: refuse the call, 1: answer it
    @Override
    public void onCallAction(int action) {
        // Values other than 0 and 1 are ignored.
        if (action == 0) {
            Log.i("LinkBell", "Refuse call");
            this.finish();
        }
        else if (action == 1) {
            Log.d("LinkBell", "Answer call");
            //Go into the video
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace removes the call fragment from the container, so it stops receiving key
            // routing once currentFragment is updated below.
            transaction.replace(R.id.fragment_container, this.videoFragment);
            transaction.commit();

            currentFragment = this.videoFragment;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                SharedPreferences sp = this.getSharedPreferences("LINKBELL", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Writes the same flag as onDestroy, and finish() then leads to onDestroy writing
                // it again.
                editor.putBoolean("END_RING", true);
                editor.commit();
                Log.d("LinkBell", "Set to need end ring activity");

                this.finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed only when a known fragment is current. If currentFragment is null,
            // as on the unknown-FROM path, the default handling runs.
            if(this.currentFragment instanceof VideoFragment) {
                ((VideoFragment)this.currentFragment).handleBack();
                return true;
            }
            else if(this.currentFragment instanceof CallFragment) {
                ((CallFragment)this.currentFragment).hangUpIfActive();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys silence the ring only on the call screen. During video they keep their
            // normal volume behaviour.
            if (this.currentFragment instanceof CallFragment) {
                CallFragment fragment = (CallFragment) currentFragment;
                fragment.stopRing();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
