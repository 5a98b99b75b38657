/*
 * Shows one stored device's details and an upgrade progress bar for the row whose id comes from
 * the launching intent. onCreate reads the row through queryDeviceByUri, fills the labels, starts
 * a self-reposting one-second timer that advances the bar, and registers a content observer on the
 * same URI. When the row changes, the observer re-reads it and reacts to the upgrade status.
 * onDestroy clears the timer flag and unregisters the observer.
 */
package com.dortevex.life.device;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.iot.UpgradeService;

import org.jxmpp.util.XmppStringUtils;

public class DeviceUpgradeActivity extends NavigationBarActivity {

    protected Device mDevice;
    private ProgressBar mProgressBar;
    private TextView mUpgradeTextView;
    /**
     * Gates the timer runnable; clearing it (on success or destroy) stops the next tick from
     * reposting itself.
     */
    private boolean mFlag;
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);

        long id = getIntent().getLongExtra("com.dortevex.EXTRA_ID", 0);
        mUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);

        mDevice = queryDeviceByUri(mUri);

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(mDevice.getName());

        TextView modelTextView = (TextView) findViewById(R.id.modelTextView);
        modelTextView.setText(mDevice.getModel());

        TextView uuidTextView = (TextView) findViewById(R.id.udidTextView);
        uuidTextView.setText(XmppStringUtils.parseLocalpart(mDevice.getJid()));

        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        versionTextView.setText("v" + mDevice.getVersion());

        TextView lastVersionTextView = (TextView) findViewById(R.id.lastVersionTextView);
        lastVersionTextView.setText("v" + mDevice.getLastVersion());

        mUpgradeTextView = (TextView) findViewById(R.id.upgradeTextView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The bar starts at 5 and gains 2 per tick; with a max of 100, tick 48 sets 101, which
        // setProgress clamps to 100, and tick 49 then sees progress equal to max and leaves the
        // screen.
        mProgressBar.setProgress(5);

        mFlag = true;
        mProgressBar.postDelayed(new Runnable(){

            @Override
            public void run() {
                // A tick that fires after success, destroy or finish does nothing and posts no
                // successor, which ends the loop.
                if (mFlag && !isFinishing()) {
                    int progress = mProgressBar.getProgress();
                    int max = mProgressBar.getMax();

                    if (progress < max) {
                        mProgressBar.setProgress(progress + 2);
                        mProgressBar.postDelayed(this, 1000);
                    } else {
                        onBackPressed();
                    }
                }
            }
        }, 1000);

        getContentResolver().registerContentObserver(mUri, false, mContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mFlag = false;
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * The Handler binds to the thread creating the activity, so onChange runs on the UI thread and
     * may touch the views directly.
     */
    private ContentObserver mContentObserver=new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            mDevice = queryDeviceByUri(mUri);

            switch (mDevice.getUpgradeStatus()) {
            case UpgradeService.STATUS_SUCCESS:
                // Stopping the timer keeps the full bar on screen instead of letting the next tick
                // navigate away.
                mFlag = false;
                mProgressBar.setProgress(100);
                mUpgradeTextView.setText(R.string.device_info_upgarde_success);
                break;

            // mFlag stays set here, so the timer keeps adding 2 per second from 0.
            case UpgradeService.STATUS_FAIL:
                mProgressBar.setProgress(0);
                mUpgradeTextView.setText(R.string.device_upgarding_fail);
                break;

            default:
                break;
            }
        }
    };

    /**
     * Returns null when the cursor has no first row; otherwise maps the first row's columns into a
     * Device, turning online == 1 into a boolean. The cursor is closed in both cases.
     */
    protected Device queryDeviceByUri(Uri uri) {
        Device device = null;
        Cursor c = getContentResolver().query(uri, null, null, null, null);

        if (c.moveToFirst()) {
            device = new Device();
            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            device.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
            device.setMac(c.getString(c.getColumnIndex("mac")));
            device.setVersion(c.getString(c.getColumnIndex("version")));
            device.setGroup(c.getString(c.getColumnIndex("rgroup")));
            device.setUpgradeStatus(c.getInt(c.getColumnIndex("upgrade")));
            device.setLastVersion(c.getString(c.getColumnIndex("last_ver")));
        }

        c.close();

        return device;
    }

    @Override
    public void onBackPressed() {
        // Back goes to the root activity rather than the previous screen; the timer also calls
        // this when the bar fills.
        backToRootActivity();
    }

}
