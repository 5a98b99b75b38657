/*
 * Base activity that resolves one Bluetooth device row from the content provider and keeps
 * subclasses told of its changes. onCreate takes the row id from an id extra or, failing that,
 * from a jid query parameter on the intent data. It loads the row into mDevice and registers an
 * observer on that row's URI. Each change reloads the row and calls the overridable
 * onDeviceInfoChange and onDeviceStatusChange hooks, and a deleted row closes the activity. Every
 * startActivity variant adds the current device id, so the next screen can load the same row.
 */
package com.dortevex.life.bluetooth;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUpgradeActivity;
import com.dortevex.life.widget.MyProgressDialog;

public class BluetoothDeviceActivity extends NavigationBarActivity {

    /**
     * Null when the row is missing. Subclasses read it right after super.onCreate returns.
     */
    protected Device mDevice;
    private Uri mUri;
    private MyProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means "no id", both for the extra and for the jid lookup below.
        long id = getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1);
        if (id == -1) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                // Fallback: data carrying jid=x is matched against rows whose jid equals x, and
                // the first match's _id is used.
                String jid = uri.getQueryParameter("jid");
                if (jid != null) {
                    Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{jid}, null);
                    if (c.moveToFirst()) {
                        id = c.getLong(c.getColumnIndex("_id"));
                    }
                    c.close();
                }
            }
        }
        if (id == -1) {
            finish();
        }
        // finish() only schedules the close, so this still runs with id -1. queryDeviceByUri then
        // decides whether an observer is registered.
        mUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_BLUETOOTH_URI, id);
        mDevice = queryDeviceByUri(mUri);
        if (mDevice != null) {
            // notifyForDescendants is false, so only changes to this exact row URI reach
            // mContentObserver.
            getContentResolver().registerContentObserver(mUri, false, mContentObserver);
            if (mDevice.getUpgradeStatus() == 1) {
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

    /**
     * Switches the observed row. It unregisters first so the old URI stops notifying, reloads,
     * passes the new device to the hook, then observes the new URI.
     */
    protected void setCurrentDevice(long id) {
        getContentResolver().unregisterContentObserver(mContentObserver);
        mUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_BLUETOOTH_URI, id);
        mDevice = queryDeviceByUri(mUri);
        onDeviceInfoChange(mDevice);
        getContentResolver().registerContentObserver(mUri, false, mContentObserver);
    }

    /**
     * Maps the first cursor row into a Device. The integer columns online and owner become true
     * only for the value 1. An empty result returns null.
     */
    protected Device queryDeviceByUri(Uri uri) {
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        Device device = null;
        if (c.moveToFirst()) {
            device = new Device();
            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            device.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setType(c.getString(c.getColumnIndex("type")));
            device.setVersion(c.getString(c.getColumnIndex("version")));
            device.setGroup(c.getString(c.getColumnIndex("rgroup")));
            device.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
        }
        c.close();
        return device;
    }

    /**
     * Each start variant adds mDevice's id unless the caller already set one, so screens opened
     * from here work on the same device.
     */
    @Override
    public void startActivity(Intent intent) {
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
     * The Handler is created on the thread that builds the activity, so onChange arrives on the
     * main thread and may touch views.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mDevice = queryDeviceByUri(mUri);
            if (mDevice != null) {
                // no updates are forwarded while an upgrade is running
                if (mDevice.getUpgradeStatus() != 1) {
                    onDeviceInfoChange(mDevice);
                    onDeviceStatusChange(mDevice.isOnline());
                }
            } else {
                // Row deleted: clearing mUri and unregistering stops further reloads. Subclasses
                // are told the device is offline, then the activity closes.
                mUri = null;
                getContentResolver().unregisterContentObserver(mContentObserver);
                onDeviceStatusChange(false);
                finish();
            }
        }
    };

    /**
     * Empty hook. Subclasses override it to refresh their views; it is called from
     * setCurrentDevice and the observer.
     */
    public void onDeviceInfoChange(Device device) {

    }

    /**
     * Empty hook. Subclasses receive online state from the observer, and false when the row
     * disappears.
     */
    public void onDeviceStatusChange(boolean isOnline) {

    }

    /**
     * The upgrade screen gets the device id through the overridden startActivity before this
     * activity closes.
     */
    public void startUpgradeActivity() {
        Intent intent = new Intent(BluetoothDeviceActivity.this, DeviceUpgradeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Dismisses any earlier dialog first, so the field always refers to the only dialog shown.
     */
    public void showProgressDialog(){
        dismissProgressDialog();
        mProgressDialog = MyProgressDialog.show(this);
    }

    /**
     * Does nothing when no dialog was shown or it is already closed. onDestroy calls it too.
     */
    public void dismissProgressDialog(){
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

}
