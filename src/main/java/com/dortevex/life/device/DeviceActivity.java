/*
 * Base screen for a single device row: it resolves which device to show, loads it into a Device
 * object and keeps it current. The row id comes from the id extra or, failing that, from a jid
 * query parameter on the intent's data URI. A content observer on that row's URI reloads the
 * device, calls the two hooks subclasses override, and closes the screen if the row disappears.
 * Every activity started from here inherits the device id extra unless the intent already carries
 * one, and a device already upgrading is handed straight to DeviceUpgradeActivity.
 */
package com.dortevex.life.device;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.iot.UpgradeService;
import com.dortevex.life.widget.MyProgressDialog;

public class DeviceActivity extends NavigationBarActivity {

    private Uri mUri;

    /**
     * Latest snapshot of the row; null until loaded or once the row is gone.
     */
    protected Device mDevice;

    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Each change notification rereads the whole row rather than patching the old object.
            mDevice = queryDeviceByUri(mUri);

            if (mDevice != null) {
                // While the device is upgrading, changes are not passed to the subclass hooks.
                if (mDevice.getUpgradeStatus() != UpgradeService.STATUS_UPGRADING) {
                    onDeviceInfoChange(mDevice);
                    onDeviceStatusChange(mDevice.isOnline());
                }
            } else {
                // The row was deleted: the observer is dropped so no further changes arrive, the
                // hook is told the device is offline, and the screen closes.
                mUri = null;

                getContentResolver().unregisterContentObserver(this);

                onDeviceStatusChange(false);

                finish();
            }
        }
    };

    private MyProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks that no id was supplied; the same value still means no match after the jid
        // lookup.
        long id = getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1);
        if (id == -1) {
            // Fall back to looking up the device by the jid query parameter
            Uri uri = getIntent().getData();
            if (uri != null) {
                String jid = uri.getQueryParameter("jid");
                if (jid != null) {
                    Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
                    // Only the first matching row is used.
                    if (c.moveToFirst()) {
                        id = c.getLong(c.getColumnIndex("_id"));
                    }
                    c.close();
                }
            }
        }
        if (id == -1) {
            // finish() does not end onCreate, so the steps below still run with id -1.
            finish();
        }

        mUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);

        mDevice = queryDeviceByUri(mUri);

        if (mDevice != null) {
            // With descendants off, it fires for changes to this row's URI or to a parent such as
            // CONTENT_URI, not for URIs nested beneath it.
            getContentResolver().registerContentObserver(mUri, false, mContentObserver);
            // An upgrade already in progress sends the user straight to the upgrade screen, which
            // receives this device's id through the startActivity override.
            if (mDevice.getUpgradeStatus() == UpgradeService.STATUS_UPGRADING) {
                startUpgradeActivity();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    protected void setCurrentDevice(long id) {
        // Unregisters before switching so the observer keeps watching exactly one row URI.
        getContentResolver().unregisterContentObserver(mContentObserver);

        mUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        mDevice = queryDeviceByUri(mUri);

        // Subclasses are told about the new device right away instead of waiting for a change
        // notification.
        onDeviceInfoChange(mDevice);

        getContentResolver().registerContentObserver(mUri, false, mContentObserver);
    }

    protected Device queryDeviceByUri(Uri uri) {
        Device device = null;

        Cursor c = getContentResolver().query(uri, null, null, null, null);
        // Leaves the result null when the URI matches no row; otherwise only the first row is
        // read.
        if (c.moveToFirst()) {
            device = new Device();

            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            // Integer flags become booleans by comparing with 1: online 1 gives true, 0 gives
            // false.
            device.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setType(c.getString(c.getColumnIndex("type")));
            device.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
            device.setMac(c.getString(c.getColumnIndex("mac")));
            device.setVersion(c.getString(c.getColumnIndex("version")));
            device.setGroup(c.getString(c.getColumnIndex("rgroup")));
            device.setUpgradeStatus(c.getInt(c.getColumnIndex("upgrade")));
            device.setLastVersion(c.getString(c.getColumnIndex("last_ver")));
            device.setWifiSSID(c.getString(c.getColumnIndex("ssid")));
            device.setSerialNumber(c.getString(c.getColumnIndex("sn")));
            device.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
        }

        c.close();
        return device;
    }

    @Override
    public void startActivity(Intent intent) {
        // All six start overloads share this rule: an id the caller put on the intent wins,
        // otherwise the current device's id is added.
        if (mDevice != null && !intent.hasExtra("com.dortevex.EXTRA_ID")) {
            intent.putExtra("com.dortevex.EXTRA_ID", mDevice.getId());
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (mDevice != null && !intent.hasExtra("com.dortevex.EXTRA_ID")) {
            intent.putExtra("com.dortevex.EXTRA_ID", mDevice.getId());
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (mDevice != null && !intent.hasExtra("com.dortevex.EXTRA_ID")) {
            intent.putExtra("com.dortevex.EXTRA_ID", mDevice.getId());
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (mDevice != null && !intent.hasExtra("com.dortevex.EXTRA_ID")) {
            intent.putExtra("com.dortevex.EXTRA_ID", mDevice.getId());
        }
        super.startActivity(intent, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        if (mDevice != null && !intent.hasExtra("com.dortevex.EXTRA_ID")) {
            intent.putExtra("com.dortevex.EXTRA_ID", mDevice.getId());
        }
        return super.startActivityIfNeeded(intent, requestCode);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        if (mDevice != null && !intent.hasExtra("com.dortevex.EXTRA_ID")) {
            intent.putExtra("com.dortevex.EXTRA_ID", mDevice.getId());
        }
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    /**
     * Empty hook, called after each reload while not upgrading and when setCurrentDevice switches
     * rows.
     */
    public void onDeviceInfoChange(Device device) {

    }

    public void onDeviceStatusChange(boolean online) {
        // The default reaction shows a short offline toast; subclasses that override without
        // calling super lose it.
        if (!online) {
            Toast.makeText(this, R.string.new_device_offline, Toast.LENGTH_SHORT).show();
        }
    }

    public void startUpgradeActivity() {
        startActivity(new Intent(DeviceActivity.this, DeviceUpgradeActivity.class));
        // Closes this screen so going back from the upgrade screen does not return here.
        finish();
    }

    public void showProgressDialog() {
        // Dismisses any dialog already shown so at most one is tracked in mProgressDialog.
        dismissProgressDialog();
        mProgressDialog = MyProgressDialog.show(this);
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was shown or it is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
