/*
 * Finds nearby Bluetooth LE devices advertising the set-up service and lists them by name and
 * address. startScan walks through three preconditions: an adapter, Bluetooth switched on and
 * fine-location permission. When one is missing it asks the system and returns, and
 * onActivityResult or onRequestPermissionsResult call startScan again once the user agrees, so the
 * chain resumes where it stopped. A scan runs until mStopRunnable fires after SCAN_TIME, or until
 * a tap, destroy or new search calls stopScan.
 */
package com.dortevex.life.doorlock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans for door locks waiting for Bluetooth Wi-Fi set-up (GATT service 0x00FF) and hands the
 * chosen one to DoorLockBluetoothConfigActivity.
 */
public class DoorLockBluetoothSearchActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {

    private static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("000000ff-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_CODE = 1;
    /**
     * Scan length in milliseconds: 10000 ms ends each scan after ten seconds.
     */
    private static final int SCAN_TIME = 10000;

    /**
     * Kept in step with mAdapter: row n of the list shows mDevices.get(n), which onItemClick
     * relies on.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mMessageTextView;
    private BluetoothLeScanner mScanner;
    private Handler mHandler = new Handler();

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device advertises many times during one scan; the contains check drops the repeats
            // so each device gets a single row.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                mAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock_bluetooth_search);
        setRightButtonText(R.string.action_search);
        mMessageTextView = (TextView) findViewById(R.id.messageTextView);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
    }

    @Override
    protected void onRightButtonClick(View v) {
        startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first requested permission resumes the chain; a refusal leaves the
        // screen idle until search is tapped again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            mMessageTextView.setText(R.string.device_search_none);
            return;
        }
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE);
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
            return;
        }
        // Ends any scan still running and cancels its pending stop, so a second search never
        // leaves two scans sharing mScanCallback or an earlier timer cutting the new scan short.
        stopScan();
        // Both lists are cleared together to keep their indexes aligned.
        mDevices.clear();
        mAdapter.clear();
        mMessageTextView.setText(R.string.device_searching);
        mScanner = adapter.getBluetoothLeScanner();
        mScanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build()),
                new ScanSettings.Builder().build(), mScanCallback);
        // stopScan runs after SCAN_TIME unless an earlier stopScan removes this callback first.
        mHandler.postDelayed(mStopRunnable, SCAN_TIME);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mStopRunnable);
        // Only a running scan is stopped and reported; with mScanner null the call just cancels
        // the timer, so onDestroy after a finished scan changes nothing on screen.
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
            if (mDevices.isEmpty()) {
                mMessageTextView.setText(R.string.device_search_none);
            } else {
                mMessageTextView.setText(getString(R.string.device_search_some, mDevices.size()));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops before the config screen opens, and the tapped row's device goes along as
        // a Parcelable extra.
        stopScan();
        Intent intent = new Intent(this, DoorLockBluetoothConfigActivity.class);
        intent.putExtra("com.dortevex.EXTRA_BLUETOOTH_DEVICE", mDevices.get(position));
        startActivity(intent);
    }
}
