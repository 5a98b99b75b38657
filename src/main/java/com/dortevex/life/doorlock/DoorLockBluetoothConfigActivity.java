/*
 * Wi-Fi provisioning for a door lock over Bluetooth LE: the screen connects to the device passed
 * in the intent, locates one service and one characteristic, subscribes to its notifications, and
 * then sends the phone's current Wi-Fi SSID and the typed password. Each value goes out as a
 * "type:count" announcement followed by framed 14-byte chunks, written from a background thread
 * one second apart. Status notifications from the lock are read on a binder thread and handed to
 * the main-thread Handler as message 200, and a failure or timeout arrives as message 202. The
 * Handler drives the status text and the Next button. Two Runnables share mTimer: one counts it
 * down and the other animates three dots while it stays positive.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DoorLockBluetoothConfigActivity extends NavigationBarActivity {

    /**
     * Matched against UUID.toString(), which is lowercase, so these strings must stay lowercase
     * for the comparison in onServicesDiscovered to succeed.
     */
    private final String SERVICE_UDID= "000000ff-0000-1000-8000-00805f9b34fb";
    private final String CHARACTERISTICUUID= "0000ff01-0000-1000-8000-00805f9b34fb";
    private final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";//固定写死

    private ImageView mDeviceImage1;
    private ImageView mDeviceImage2;
    private ImageView mImageViewdot1;
    private ImageView mImageViewdot2;
    private ImageView mImageViewdot3;
    private TextView mInfoTextView;

    /**
     * Read once in onCreate from the intent extra, and used right away to connect, so the
     * launching screen must supply it.
     */
    private BluetoothDevice mBluetoothDevice;

    private TextView mTimeTextView;
    private TextView mStatusTextView;
    private LinearLayout mConnectionLinearLayout;
    private LinearLayout mTimeLinearLayout;
    /**
     * Both this and mBluetoothCharacteristic are filled in onServicesDiscovered; onNextStepClick
     * only sends when both are non-null.
     */
    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattCharacteristic mBluetoothCharacteristic;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Refreshed on each onResume; null means no current Wi-Fi, which blocks sending and is
     * dereferenced again when status 5 arrives.
     */
    private WifiInfo mWifiInfo;

    private TextView mWIFINameTextView;
    private EditText mWIFIPasswordEditText;
    private TextView mNextText;

    /**
     * Captured on the click so the same value that was sent is forwarded to the next screen on
     * status 5.
     */
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorlock_bluetooth_config);
        mWIFINameTextView = (TextView) findViewById(R.id.wifiEditText);
        mWIFIPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mNextText = (TextView) findViewById(R.id.nextButton);
        mStatusTextView = (TextView) findViewById(R.id.statusTextView);
        mTimeLinearLayout = (LinearLayout) findViewById(R.id.timeLinearLayout);
        mTimeTextView = (TextView) findViewById(R.id.add_device_connect_remain_time);
        mInfoTextView = (TextView) findViewById(R.id.infoTextView);
        mConnectionLinearLayout = (LinearLayout) findViewById(R.id.add_device_layout_connect_ani);
        mDeviceImage1 = (ImageView) findViewById(R.id.device_image_1);
        mDeviceImage2 = (ImageView) findViewById(R.id.device_image_2);
        mImageViewdot1= (ImageView) findViewById(R.id.connecting_dot01_image);
        mImageViewdot2= (ImageView) findViewById(R.id.connecting_dot02_image);
        mImageViewdot3= (ImageView) findViewById(R.id.connecting_dot3_image);
        mBluetoothDevice = getIntent().getParcelableExtra("com.dortevex.EXTRA_BLUETOOTH_DEVICE");
        // Kept disabled until the lock reports a final status (0, 2, 6 or 7) through the Handler.
        mNextText.setEnabled(false);
        showBluetoothConnection();
        // autoConnect false asks for a direct connection now; the 20-second countdown started just
        // above reports message 202 if no status arrives.
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Re-read on every resume so the SSID shown tracks the network the phone is on after
        // returning from settings.
        mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);
        if(mWifiInfo != null) {
            mWIFINameTextView.setText(WiFiUtil.getWifiSSID(mWifiInfo));
            mWIFIPasswordEditText.setText(User.get(this).getString("com.dortevex.EXTRA_PASSWORD"));
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Zeroing the timer makes mPointRunnable stop on its next run; the GATT client is
        // disconnected and then closed to release it, and any pending callbacks are dropped so
        // none touch views after destruction.
        mTimer = 0;
        mBluetoothCharacteristic = null;
        mBluetoothGattService = null;
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt= null;
        mHandler.removeCallbacks(mRunnable);
        mHandler.removeCallbacks(mPointRunnable);
    }

    /**
     * Three cases: no Wi-Fi gives a dialog, a found characteristic with a non-empty trimmed
     * password starts sending, and otherwise a toast is shown because discovery has not finished.
     */
    public void onNextStepClick(View v){
         if(mWifiInfo == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.config_wifi_name_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }else if(mBluetoothGattService != null && mBluetoothCharacteristic != null){
            if (TextUtils.isEmpty(mWIFIPasswordEditText.getText().toString().trim())) {
                Toast.makeText(DoorLockBluetoothConfigActivity.this.getApplication(), R.string.register_password_hint,
                        Toast.LENGTH_SHORT).show();
            } else {
                mPassword= mWIFIPasswordEditText.getText().toString().trim();
                showConnection();
                // sendValue sleeps between writes, so it runs off the main thread; the extra
                // one-second pause keeps the password announcement from overlapping the last SSID
                // chunk.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendValue(WiFiUtil.getWifiSSID(mWifiInfo), "wifi");
                            Thread.sleep(1000);
                            sendValue(mPassword, "password");
                        }catch (Exception e){e.printStackTrace();}
                    }
                }).start();
            }
        }else{
             Toast.makeText(DoorLockBluetoothConfigActivity.this.getApplication(), R.string.connected,
                     Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Bluetooth connect phase gets 20 ticks; the countdown starts after 1 s and the dots after
     * 400 ms.
     */
    private void showBluetoothConnection(){
        mTimer = 20;
        mDeviceImage1.setImageResource(R.drawable.ic_phone_big);
        mDeviceImage2.setImageResource(R.drawable.ic_device_bluebooth);
        mTimeLinearLayout.setVisibility(View.VISIBLE);
        mInfoTextView.setVisibility(View.GONE);
        mConnectionLinearLayout.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, 1000);
        mHandler.postDelayed(mPointRunnable, 400);
    }

    private void showConnection(){
        mNextText.setEnabled(false);
        // The Wi-Fi phase gets 60 ticks, and the label is set at once because the first countdown
        // tick comes one second later.
        mTimer = 60;
        mTimeTextView.setText(mTimer+"S");
        mDeviceImage1.setImageResource(R.drawable.ic_doorlock_normal);
        mDeviceImage2.setImageResource(R.drawable.ic_wifi_config_network);
        mTimeLinearLayout.setVisibility(View.VISIBLE);
        mInfoTextView.setVisibility(View.GONE);
        mConnectionLinearLayout.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mRunnable, 1000);
        mHandler.postDelayed(mPointRunnable, 400);
    }

    /**
     * Lights exactly one of the three dots; callers pass mPoint % 3, so only cases 0 to 2 occur,
     * for example mPoint 4 lights the second dot.
     */
    private void upDateDot(int dotIndex) {
        switch (dotIndex > 3 ? 0 : dotIndex) {
            case 0:
                mImageViewdot1.setBackgroundResource(R.drawable.connecting_shape_1);
                mImageViewdot2.setBackgroundResource(R.drawable.connecting_shape_2);
                mImageViewdot3.setBackgroundResource(R.drawable.connecting_shape_2);
                break;
            case 1:
                mImageViewdot1.setBackgroundResource(R.drawable.connecting_shape_2);
                mImageViewdot2.setBackgroundResource(R.drawable.connecting_shape_1);
                mImageViewdot3.setBackgroundResource(R.drawable.connecting_shape_2);
                break;
            case 2:
                mImageViewdot1.setBackgroundResource(R.drawable.connecting_shape_2);
                mImageViewdot2.setBackgroundResource(R.drawable.connecting_shape_2);
                mImageViewdot3.setBackgroundResource(R.drawable.connecting_shape_1);
                break;
        }
    }

    /**
     * Setting mTimer to 0 also makes the dot Runnable stop when it next checks; its callbacks are
     * removed here as well so the dots freeze at once.
     */
    private void showInfoText(String info){
        mTimer = 0;
        mPoint = 0;
        mHandler.removeCallbacks(mPointRunnable);
        mConnectionLinearLayout.setVisibility(View.GONE);
        mTimeLinearLayout.setVisibility(View.GONE);
        mInfoTextView.setVisibility(View.VISIBLE);
        mInfoTextView.setText(info);
    }

    /**
     * Shared by both Runnables and set by the show methods: the countdown decrements it and the
     * dot animation runs only while it is above zero.
     */
    private int mTimer;
    private int mPoint;

    /**
     * Created on the main thread during field initialisation, so GATT callbacks on binder threads
     * reach the views through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // The countdown is cancelled first because any status from the lock counts as a
                // reply.
                case 200:
                    try{
                        mHandler.removeCallbacks(mRunnable);
                        String status=(String)msg.obj;
                        // Expects text like "x=3"; a missing '=' or a non-numeric value throws and
                        // lands in the catch below.
                        String wifiStation = status.split("=")[1];
                        // Codes 1, 3 and 4 only update progress text; 0, 2, 6 and 7 are final
                        // states that re-enable Next; any other number changes nothing.
                        switch (Integer.valueOf(wifiStation)){
                            case 0:
                                showInfoText(getString(R.string.wifi_is_ready_to_connection_network));
                                mNextText.setEnabled(true);
                                break;
                            case 1:
                                mStatusTextView.setText(getString(R.string.wifi_successfully_receives));
                                break;
                            case 2:
                                showInfoText(getString(R.string.wifi_no_receives_ssid_and_password));
                                mNextText.setEnabled(true);
                                break;
                            case 3:
                                mStatusTextView.setText(getString(R.string.wifi_connect_router));
                                break;
                            case 4:
                                mStatusTextView.setText(getString(R.string.wifi_gets_router_ip));
                                break;
                            case 5:
                                mStatusTextView.setText(getString(R.string.wifi_connection_service));
                                // The activity is added to the application's list before the
                                // search screen is opened with the SSID, BSSID and sent password.
                                MyApplication.mListActivity.add(DoorLockBluetoothConfigActivity.this);

                                Intent it = new Intent(DoorLockBluetoothConfigActivity.this, DoorLockSearchActivity.class);
                                it.putExtra("com.dortevex.EXTRA_SSID", WiFiUtil.getWifiSSID(mWifiInfo));
                                it.putExtra("com.dortevex.EXTRA_BSSID", mWifiInfo.getBSSID());
                                it.putExtra("com.dortevex.EXTRA_PASSWORD", mPassword);
                                startActivity(it);
                                break;
                            case 6:
                                showInfoText(getString(R.string.wifi_disconnected_router));
                                mNextText.setEnabled(true);
                                break;
                            case 7:
                                showInfoText(getString(R.string.wifi_get_router_password_error));
                                mNextText.setEnabled(true);
                                break;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        showInfoText(getString(R.string.wrong_pairing_information));
                    }
                    break;
                // Sent on timeout, on any non-connected state change and on failed service
                // discovery.
                case 202:
                    mNextText.setEnabled(false);
                    showInfoText(getString(R.string.bluetooth_pairing_failed));
                    break;
            }
        }
    };

    /**
     * Counts down to below zero before failing, so with mTimer 20 the labels go 19S down to -1S
     * and the 22nd run sends message 202.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimer < 0) {
                mHandler.sendEmptyMessage(202);
                mHandler.removeCallbacks(this);
            } else {
                mTimer--;
                mTimeTextView.setText(mTimer+"S");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Advances the dot every 400 ms while the countdown is positive; showInfoText and onDestroy
     * end it by zeroing mTimer.
     */
    private Runnable mPointRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimer > 0) {
                mPoint++;
                upDateDot(mPoint%3);
                // 400毫秒
                mHandler.postDelayed(this, 400);
            } else {
                mPoint = 0;
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * These callbacks arrive on a Bluetooth binder thread, so results go through mHandler and do
     * not touch views here.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before getServices returns anything usable; the
                // result comes back in onServicesDiscovered.
                mBluetoothGatt.discoverServices();
            } else {
               mHandler.sendEmptyMessage(202);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Keeps the first service with the wanted UUID and the first matching
                // characteristic inside it; the outer loop stops once that service is found, even
                // if the characteristic is absent.
                List<BluetoothGattService> supportedGattServices = mBluetoothGatt.getServices();
                for (int i = 0; i < supportedGattServices.size(); i++) {
                    if (supportedGattServices.get(i).getUuid().toString().equals(SERVICE_UDID)) {
                        mBluetoothGattService = supportedGattServices.get(i);
                        List<BluetoothGattCharacteristic> listGattCharacteristic = mBluetoothGattService.getCharacteristics();
                        for (int j = 0; j < listGattCharacteristic.size(); j++) {
                            if (listGattCharacteristic.get(j).getUuid().toString().equals(CHARACTERISTICUUID)) {
                                mBluetoothCharacteristic = listGattCharacteristic.get(j);
                                break;
                            }
                        }
                    }
                    if (mBluetoothGattService != null) {
                        break;
                    }
                }
            } else {
                mHandler.sendEmptyMessage(202);
            }

            if (mBluetoothCharacteristic != null) {
                // Notifications are enabled first: GATT runs one operation at a time, and the read
                // value is not used.
                setCharacteristicNotification(mBluetoothCharacteristic,true);
                mBluetoothGatt.readCharacteristic(mBluetoothCharacteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is decoded with the platform default charset and passed on as the
            // status text for message 200.
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final String info = new String(data);
                mHandler.sendMessage(mHandler.obtainMessage(200, info));
            }
        }
    };

    /**
     * Enabling notifications locally is not enough: the client configuration descriptor must also
     * be written so the peripheral starts sending them.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            // When the characteristic has no such descriptor, only local notification is set and
            // nothing is written.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG	));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Sends "type:count" and then each chunk framed by getHeard. For example, a 30-byte value
     * gives count 2 + 1 = 3, with chunks of bytes 0-13, 14-27 and 28-29. An empty value sends
     * "type:0" and no chunks. Any failure, including an unset characteristic, is caught and
     * printed.
     */
    private void sendValue(String value, String type){
        try {
            byte[] valueBytes = value.getBytes();
            int packetCount = 0;
            // 判断有几包数据出去
            if (valueBytes.length >= 14) {
                packetCount = valueBytes.length / 14;
            }
            if (valueBytes.length % 14 != 0) {
                packetCount = packetCount + 1;
            }
            String wifiSend = type + ":" + packetCount;
            mBluetoothCharacteristic.setValue(wifiSend.getBytes());
            mBluetoothGatt.writeCharacteristic(mBluetoothCharacteristic);
            // GATT handles one write at a time, so each write is spaced a second apart instead of
            // waiting for onCharacteristicWrite.
            Thread.sleep(1000);
            // 发送真正的数据
            for (int i = 0; i < packetCount; i++) {
                byte[] packet = null;
                // Every chunk but the last is a full 14 bytes; the last takes whatever remains.
                if (i + 1 < packetCount) {
                    byte[] payload = Arrays.copyOfRange(valueBytes, i * 14, (i + 1) * 14);
                    packet = byteMerger(getHeard(i), payload);
                } else {
                    byte[] payload = Arrays.copyOfRange(valueBytes, i * 14, valueBytes.length);
                    packet = byteMerger(getHeard(i), payload);
                }
                Thread.sleep(1000);
                mBluetoothCharacteristic.setValue(packet);
                mBluetoothGatt.writeCharacteristic(mBluetoothCharacteristic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames a chunk index as byte 2, the ASCII digits of the index, then byte 3; index 0 gives
     * {2, '0', 3} and index 12 gives {2, '1', '2', 3}.
     */
    private byte[] getHeard(int i) {
        String digits = String.valueOf(i);
        byte[] header = new byte[digits.getBytes().length + 2];
        for (int j = 0; j < header.length; j++) {
            if (j == 0) {
                header[j] = 2;
            } else if (j == header.length - 1) {
                header[j] = 3;
            } else {
                header[j] = digits.getBytes()[j - 1];
            }
        }
        return header;
    }

    /**
     * 数组合并
     */
    public static byte[] byteMerger(byte[] byte1, byte[] byte2) {
        // Returns a new array holding byte1 followed by byte2, leaving both inputs unchanged.
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, byte3, 0, byte1.length);
        System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
        return byte3;
    }

}
