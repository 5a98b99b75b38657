/*
 * Runs the phone as a Bluetooth LE GATT server that advertises one custom service, takes text
 * commands that a connected peer writes, and answers by notifying on char2. broadcastBluetooth
 * opens the server, builds the service, starts advertising and schedules a one-shot re-advertise.
 * Every characteristic write goes through onStatusChange, which parses "key:value" commands,
 * records which device passed the password check, and updates a content provider and app-wide
 * broadcasts. Three Handler runnables share the flags and counters: one resends a pending reply,
 * one counts ticks since the last heartbeat and disconnects past a limit, and one restarts
 * advertising. disConnectionBroadcast resets the flags, cancels the runnables, stops advertising
 * and closes the server.
 */
package com.dortevex.life.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.telephony.TelephonyManager;

import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.api.WebService;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.util.Async;
import com.dortevex.life.util.MailSender;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the location listener so that sendSOSMessage can attach the latest fix. All mutable
 * state is read and written from GATT callbacks and from mHandler's thread without any locking.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public  class BluetoothServiceConnection implements BluetoothLocationUtil.LocationChangerListener {

    /**
     * UUID of the primary service. It is also the key of the service data in the advertisement, so
     * a scanner can find the peripheral before it connects.
     */
    public final static String SERVICE_UUID = "00001000-0000-1000-8000-00805f9b34fb";

    public final static String CHAR_1_UUID = "00001001-0000-1000-8000-00805f9b34fb";

    public final static String CHAR_2_UUID = "00001002-0000-1000-8000-00805f9b34fb";

    public final static String CHAR_3_UUID = "00001003-0000-1000-8000-00805f9b34fb";

    public final static String CHAR_4_UUID = "00001004-0000-1000-8000-00805f9b34fb";

    public final static String CHAR_5_UUID = "00001005-0000-1000-8000-00805f9b34fb";

    private BluetoothDevice mSendBluetoothDevice;

    /**
     * Heartbeat watchdog counter. mTimeOutRunnable raises it once per 800 ms tick, and
     * heartbeat-type commands reset it to 0. A value above 5 ends the link.
     */
    private int mTimeOut = 0;

    /**
     * Values collected from "rel" commands. The list is cleared on each "ower" command and written
     * to the provider as a JSON array.
     */
    private List<String> mPhoneList = new ArrayList<>();

    /**
     * The only characteristic used for replies. It stays null until setupServices runs, which is
     * why sendNotify checks it first.
     */
    private BluetoothGattCharacteristic char2;

    private Context mContext;

    /**
     * Set true only by the advertise start-success callback, so it lags broadcastBluetooth.
     * mSendMsgRunnable stops resending while it is false.
     */
    private boolean mIsBroadcast;

    private boolean mIsConnection;

    private String mMac;

    private String mConnectionType;

    private String mName;

    private String mPwd;

    /**
     * True while a mTimeOutRunnable chain is running. The phone, rssi and sos commands use it to
     * avoid posting a second chain.
     */
    private boolean mIsRssiTimeOutRunnable;

    /**
     * Holds the raw newState from the server callback. The local STATE_* values 0, 1 and 2 match
     * the platform's profile connection-state constants.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    private BluetoothManager mBluetoothManager;

    private BluetoothGattServer mBluetoothGattServer;

    /**
     * Guards mBroadcastRunnable. A peer connection or one successful re-advertise sets it, so the
     * runnable acts at most once per broadcastBluetooth call unless restarting advertising throws.
     */
    private boolean hasConnection;

    /**
     * Created on the constructing thread, which needs a Looper. Every runnable in this class,
     * including the GATT follow-ups, runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Static, so every instance sends the same name. If it has not been set, getUserName yields
     * "user:null".
     */
    private static String mUserName;

    private BluetoothLeAdvertiser mBluetoothAdvertiser;

    /**
     * The last device that wrote any characteristic. sendNotify targets this device, not the
     * authenticated one.
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * The device that sent the correct password, compared by address. It gates ma1 to ma5, add,
     * rssi, sos, rel, the lock MAC reply and reads of char2.
     */
    private BluetoothDevice mAuthenticatedDevice;

    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            mIsBroadcast = true;
        }
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            mIsBroadcast = false;
            try {
                sendFailEmail(errorCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted 4000 ms after advertising starts. If no peer has connected by then, it stops and
     * restarts advertising once. If that throws, it clears the guard and retries every 100 ms
     * until a restart succeeds.
     */
    public Runnable mBroadcastRunnable = new Runnable() {
        @Override
        public void run() {
            if (!hasConnection) {
                hasConnection = true;
                try {
                    mBluetoothAdvertiser.stopAdvertising(mAdvCallback);
                    mBluetoothAdvertiser.startAdvertising(createAdvSettings(true, 0), createFMPAdvertiseData(), mAdvCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    hasConnection = false;
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };

    /**
     * Registers this instance as the static listener of BluetoothLocationUtil, so only the most
     * recently constructed connection receives location updates.
     */
    public BluetoothServiceConnection(Context context, String mac, String name, String pwd, String connectionType) {
        mContext = context;
        mMac = mac;
        mName = name;
        mPwd = pwd;
        mConnectionType = connectionType;
        mIsBroadcast = false;
        mIsConnection = false;
        mIsRssiTimeOutRunnable = false;
        hasConnection = false;
        BluetoothLocationUtil.mListener = this;
    }

    /**
     * Builds one primary service with five characteristics and adds it to the server. The result
     * arrives asynchronously in onServiceAdded. Throws IllegalArgumentException on a null server.
     */
    private void setupServices(BluetoothGattServer gattServer) throws InterruptedException {
        if (gattServer == null) {
            throw new IllegalArgumentException("gattServer is null");
        }
        mBluetoothGattServer = gattServer;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic char1 = new BluetoothGattCharacteristic(UUID.fromString(CHAR_1_UUID), BluetoothGattCharacteristic.PROPERTY_READ |
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Read and notify only, with no write property. Peers cannot write it, and the server
        // pushes replies through it.
        char2 = new BluetoothGattCharacteristic(UUID.fromString(CHAR_2_UUID), BluetoothGattCharacteristic.PROPERTY_READ |
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic char3 = new BluetoothGattCharacteristic(UUID.fromString(CHAR_3_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic char4 = new BluetoothGattCharacteristic(UUID.fromString(CHAR_4_UUID), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic char5 = new BluetoothGattCharacteristic(UUID.fromString(CHAR_5_UUID), BluetoothGattCharacteristic.PROPERTY_READ |
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(char1);
        service.addCharacteristic(char2);
        service.addCharacteristic(char3);
        service.addCharacteristic(char4);
        service.addCharacteristic(char5);
        if (mBluetoothGattServer != null && service != null) {
            mBluetoothGattServer.addService(service);
        }
    }

    /**
     * Returns true only when the adapter, the LE advertiser and the GATT server are all non-null
     * and setup plus the advertising start did not throw. Success still arrives later through
     * mAdvCallback.
     */
    public boolean broadcastBluetooth(BluetoothManager bluetoothManager) {
        boolean isRun = false;
        // Re-arms mBroadcastRunnable for this new advertising session.
        hasConnection = false;
        if (bluetoothManager != null) {
            mBluetoothManager = bluetoothManager;
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothGattServer = mBluetoothManager.openGattServer(mContext, mBluetoothGattServerCallback);
                mBluetoothAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
                if (mBluetoothAdvertiser != null && mBluetoothGattServer != null) {
                    try {
                        setupServices(mBluetoothGattServer);
                        // Stops any earlier advertising on the same callback first, because
                        // starting again on a callback that is already advertising is reported as
                        // a failure.
                        mBluetoothAdvertiser.stopAdvertising(mAdvCallback);
                        mBluetoothAdvertiser.startAdvertising(createAdvSettings(true, 0), createFMPAdvertiseData(), mAdvCallback);
                        mHandler.postDelayed(mBroadcastRunnable, 4000);
                        isRun = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mIsBroadcast = false;
                        mIsConnection = false;
                    }

                }
            }
        }
        return isRun;
    }

    public boolean isBroadcast() {
        return mIsBroadcast;
    }

    public boolean isConnection() {
        return mIsConnection;
    }

    public String getMac() {
        return mMac;
    }

    public String getName() {
        return mName;
    }



    public String getPasswrd() {
        return mPwd;
    }

    /**
     * Sends "discon:true" before closing the server so the peer can still receive it. Clearing the
     * flags also makes a running mSendMsgRunnable stop on its next tick.
     */
    public void disConnectionBroadcast() {
        mIsBroadcast = false;
        mIsConnection = false;
        hasConnection = false;
        mAuthenticatedDevice = null;
        sendNotify("discon:true");
        mHandler.removeCallbacks(mBroadcastRunnable);
        mHandler.removeCallbacks(mTimeOutRunnable);
        if (mBluetoothAdvertiser != null) {
            mBluetoothAdvertiser.stopAdvertising(mAdvCallback);
            mBluetoothAdvertiser = null;
        }
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.clearServices();
            mBluetoothGattServer.close();
        }


        // Marks every provider row of type phoneholder as offline with rssi 0. Failures are logged
        // and ignored, so teardown always finishes.
        try {
            ContentValues values = new ContentValues();
            values.put("rssi", 0);
            values.put("online", false);
            mContext.getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values,
                    "type=?", new String[]{"phoneholder"});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same numeric values as the platform's profile connection states, so they can be compared
     * directly with newState.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public BluetoothGattServerCallback getBluetoothGattServerCallback() {
        return mBluetoothGattServerCallback;
    }

    /**
     * Does nothing until some device has written a characteristic and setupServices has run. Any
     * exception is logged, so callers never see a failure.
     */
    public void sendNotify(String msg) {
        try {
            if (char2 != null && mBluetoothDevice != null) {
                char2.setValue(msg.getBytes());
                mBluetoothGattServer.notifyCharacteristicChanged(mBluetoothDevice, char2, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BluetoothGattServerCallback mBluetoothGattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // A failed service registration is reported as a disconnect of mMac. Advertising is
            // left running.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mIsConnection = false;
                broadcastUpdate("com.dortevex.life.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Every state other than connected, including connecting, takes the disconnect branch.
            mConnectionState = newState;
            if (mConnectionState == STATE_CONNECTED) {
                hasConnection = true;
            } else {
                mIsConnection = false;
                mIsRssiTimeOutRunnable = false;
                // Authentication is cleared only when the device that dropped is the authenticated
                // one, so another peer's drop does not revoke it.
                if (isAuthenticated(device)) {
                    mAuthenticatedDevice = null;
                }
                mHandler.removeCallbacks(mTimeOutRunnable);
                broadcastUpdate("com.dortevex.life.ACTION_GATT_DISCONNECTED");
            }


        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            // An unauthenticated device reading char2 gets an empty value. Every other read
            // returns the whole stored value with the request's offset echoed back.
            mBluetoothGattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    characteristic == char2 && !isAuthenticated(device) ? new byte[0] : characteristic.getValue());
        }


        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Records the writer first so that sendNotify and later replies go to it, even if
            // parsing fails.
            mBluetoothDevice = device;
            try {
                // The acknowledgement echoes the written bytes before the command is processed.
                if (responseNeeded) {
                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
                // Decodes the bytes with the platform default charset.
                String data = new String(value);
                onStatusChange(device, data);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Acknowledges descriptor writes, such as enabling notifications, without storing the
            // value.
            mBluetoothGattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    value);
        }
    };

    /**
     * Compares by address rather than by object, so a different BluetoothDevice instance for the
     * same peer still matches.
     */
    private boolean isAuthenticated(BluetoothDevice device) {
        return mAuthenticatedDevice != null && device != null
                && mAuthenticatedDevice.getAddress().equals(device.getAddress());
    }

    /**
     * Every broadcast from this class except broadcastWithoutAddress carries mMac, so receivers
     * can tell which connection it concerns.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.dortevex.life.EXTRA_DATA_ADDRESS", mMac);
        mContext.sendBroadcast(intent);

    }

    private void broadcastUpdate(final String action, final String data) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.dortevex.life.EXTRA_DATA_ADDRESS", mMac);
        intent.putExtra("com.dortevex.life.EXTRA_DATA", data);
        mContext.sendBroadcast(intent);

    }

    private void broadcastWithoutAddress(final String action) {
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }


    /**
     * A timeout of 0 means advertising runs until it is stopped explicitly.
     */
    private AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        builder.setConnectable(connectable);
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return builder.build();
    }

    /**
     * The payload holds manufacturer data under id 1 and service data keyed by SERVICE_UUID. The
     * service data is mMac after BluetoothLocationUtil.deleteMacColon, upper-cased. The device
     * name is left out.
     */
    private AdvertiseData createFMPAdvertiseData() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeDeviceName(false);
        String manufacturer = Build.MANUFACTURER;
        // One specific manufacturer value is replaced by another name before clipping. Otherwise
        // the actual Build.MANUFACTURER string is advertised.
        if (manufacturer.equalsIgnoreCase("OnePlus")) manufacturer = "Xiaomi";
        // Clips the name to 9 characters, for example "Manufacturer" becomes "Manufactu", which
        // keeps the advertisement small.
        if (manufacturer.length() > 9) manufacturer = manufacturer.substring(0, 9);
        builder.addManufacturerData(1, manufacturer.getBytes());
        builder.addServiceData(new ParcelUuid(UUID.fromString(SERVICE_UUID))
                , BluetoothLocationUtil.deleteMacColon(mMac).toUpperCase().getBytes());
        return builder.build();
    }

    /**
     * The reply that mSendMsgRunnable keeps resending. Each call to sendMsg replaces it, so only
     * one reply is pending at a time.
     */
    private String mSengMsg;

    /**
     * Resets the resend count to 10 and makes the first send after 10 ms. A pending reply is
     * cancelled and replaced rather than queued.
     */
    private void sendMsg(String msg, BluetoothDevice device ) {
        mSengMsg = msg;
        mSendBluetoothDevice = device;
        msgTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.postDelayed(mSendMsgRunnable, 10);
    }

    /**
     * The starting value 9 has no effect, because sendMsg sets the count to 10 before each run.
     */
    private int msgTimeOut = 9;
    /**
     * Notifies every 500 ms while broadcasting and decrements the count. After 10 sends the next
     * run tears the whole link down, about 5 s after sendMsg, unless an "ower" command or a new
     * sendMsg cancels it first. If broadcasting has already stopped, it just stops without
     * disconnecting.
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            if (msgTimeOut > 0) {
                if (!mIsBroadcast) {
                    mHandler.removeCallbacks(this);
                } else {
                    if (mSengMsg != null && mSendBluetoothDevice != null) {
                        char2.setValue(mSengMsg.getBytes());
                        mBluetoothGattServer.notifyCharacteristicChanged(mSendBluetoothDevice, char2, false);
                    }
                    msgTimeOut--;
                    mHandler.postDelayed(this, 500);
                }
            } else {
                mHandler.removeCallbacks(this);
                disConnectionBroadcast();
            }
        }
    };


    /**
     * Splits on ":", with strs[0] as the command and strs[1] as the argument. A write with no
     * colon, or with an empty argument such as "pwd:", throws on strs[1], and the outer catch
     * drops it. Extra colons cut the argument short, so "pwd:a:b" compares only "a".
     */
    private void onStatusChange(BluetoothDevice device, String data) {
        try {
            String[] strs = data.split(":");
            switch (strs[0]) {
                case "mac":
                    mIsConnection = true;
                    switch (strs[1]) {
                        case "null":
                            break;
                        default:
                            // restore the colons of a 12-digit MAC address
                            StringBuilder sb = new StringBuilder(strs[1]);
                            // Inserts from the highest index down so that earlier insertions do
                            // not shift later positions. For example, "AABBCCDDEEFF" becomes
                            // "AA:BB:CC:DD:EE:FF". Input shorter than 10 characters throws, and
                            // the outer catch drops it.
                            sb.insert(10, ':');
                            sb.insert(8, ':');
                            sb.insert(6, ':');
                            sb.insert(4, ':');
                            sb.insert(2, ':');
                            String macStr = sb.toString();
                            // Replies "code:400" when the peer's MAC matches mMac, otherwise
                            // "code:401" plus an error broadcast. Both replies are resent until
                            // cancelled.
                            if (macStr.equalsIgnoreCase(mMac)) {
                                sendMsg("code:400", device);
                            } else {

                                sendMsg("code:401", device);
                                broadcastUpdate("com.dortevex.life.EXTRA_DATA_MAC_ERROR");
                            }
                            break;
                    }
                    break;
                case "pwd":
                    mIsConnection = true;
                    // The correct password authenticates this device and cancels the pending
                    // re-advertise. A wrong password clears authentication for whichever device
                    // held it, not only this one.
                    if (strs[1].equals(mPwd)) {
                        mAuthenticatedDevice = device;
                        mHandler.removeCallbacks(mBroadcastRunnable);
                        sendMsg("conection:" + mConnectionType, device);
                    } else {
                        mAuthenticatedDevice = null;
                        broadcastUpdate("com.dortevex.life.EXTRA_DATA_PASSWORD_ERROR");
                        sendMsg("code:201", device);
                    }
                    break;
                // The command name is passed on so that getLockPassword can tag the reply with its
                // third character. The reply is notified once, not through the sendMsg resend
                // loop.
                case "ma1":
                case "ma2":
                case "ma3":
                case "ma4":
                case "ma5":
                    if (!isAuthenticated(device)) {
                        break;
                    }
                    switch (strs[1]) {
                        case "null":
                            break;
                        default:
                            StringBuilder sb = new StringBuilder(strs[1]);
                            sb.insert(10, ':');
                            sb.insert(8, ':');
                            sb.insert(6, ':');
                            sb.insert(4, ':');
                            sb.insert(2, ':');
                            String macStr = sb.toString();
                            char2.setValue(getLockPassword(strs[0], macStr).getBytes());
                            mBluetoothGattServer.notifyCharacteristicChanged(device, char2, false);
                            break;
                    }
                    break;
                // Also acts as the acknowledgement that stops the resent reply. It starts the
                // watchdog 1 s later with the count at 0. Without further heartbeats the link is
                // dropped about 5.8 s later, after six 800 ms ticks.
                case "ower":
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    broadcastUpdate("com.dortevex.life.ACTION_GATT_CONNECTED");
                    mIsConnection = true;
                    mTimeOut = 0;
                    mHandler.removeCallbacks(mTimeOutRunnable);
                    mHandler.postDelayed(mTimeOutRunnable, 1000);
                    mIsRssiTimeOutRunnable = true;
                    mPhoneList.clear();
                    // Boolean.valueOf is true only for "true" in any letter case. Any other text,
                    // including "null", counts as false.
                    boolean isOwner = Boolean.valueOf(strs[1]);
                    if (isOwner && isAuthenticated(device)) {
                        char2.setValue(getlockMAC().getBytes());
                        mBluetoothGattServer.notifyCharacteristicChanged(device, char2, false);
                    }
                    broadcastUpdate("com.dortevex.life.ACTION_DATA_AVAILABLE", data);
                    break;
                // Unlike ma1 to ma5, there is no "null" case here. "add:null" is too short for the
                // insert at 10, so it throws and is dropped by the outer catch.
                case "add":
                    if (!isAuthenticated(device)) {
                        break;
                    }
                    StringBuilder sb = new StringBuilder(strs[1]);
                    sb.insert(10, ':');
                    sb.insert(8, ':');
                    sb.insert(6, ':');
                    sb.insert(4, ':');
                    sb.insert(2, ':');
                    String macStr = sb.toString();
                    char2.setValue(getParkinglockPwd(macStr).getBytes());
                    mBluetoothGattServer.notifyCharacteristicChanged(device, char2, false);
                    break;
                // Needs no authentication. If no watchdog is running, it starts one at 3, so
                // without more heartbeats it ticks 4, 5, 6 and disconnects about 2.4 s later.
                case "phone":
                    mIsConnection = true;
                    mTimeOut = 0;
                    if (!mIsRssiTimeOutRunnable) {
                        mTimeOut = 3;
                        mHandler.postDelayed(mTimeOutRunnable, 10);
                    }
                    boolean nav = Boolean.valueOf(strs[1]);
                    if (nav) {
                        broadcastWithoutAddress("com.dortevex.life.BLUETOOTH_DATA_SHOWMAP");
                    } else {
                        broadcastUpdate("com.dortevex.life.ACTION_DATA_NAVIGATION");
                    }
                    broadcastUpdate("com.dortevex.life.ACTION_GATT_CONNECTED");
                    break;
                // A heartbeat. It resets the watchdog, answers "heartbeat:ok" once and stores the
                // reported signal value for mMac.
                case "rssi":
                    if (!isAuthenticated(device)) {
                        break;
                    }
                    mIsConnection = true;
                    mTimeOut = 0;
                    if (!mIsRssiTimeOutRunnable) {
                        mTimeOut = 3;
                        mHandler.postDelayed(mTimeOutRunnable, 10);
                    }
                    char2.setValue("heartbeat:ok".getBytes());
                    mBluetoothGattServer.notifyCharacteristicChanged(device, char2, false);
                    setRssi(strs[1]);
                    broadcastUpdate("com.dortevex.life.ACTION_GATT_CONNECTED");
                    break;
                // Keeps the link alive like a heartbeat, then announces the SOS locally and sends
                // it to the server after a short wait for a location fix.
                case "sos":
                    if (!isAuthenticated(device)) {
                        break;
                    }
                    mIsConnection = true;
                    mTimeOut = 0;
                    if (!mIsRssiTimeOutRunnable) {
                        mTimeOut = 3;
                        mHandler.postDelayed(mTimeOutRunnable, 10);
                    }
                    broadcastUpdate("com.dortevex.life.BLUETOOTH_DATA_SEND_SOS");
                    sendSOSMessage();
                    broadcastUpdate("com.dortevex.life.ACTION_GATT_CONNECTED");
                    break;
                // Each entry posts its own 1 s write of the whole list. After "rel:A" then "rel:B"
                // within a second, both writes store {"users":["A","B"]}.
                case "rel":
                    if (!isAuthenticated(device)) {
                        break;
                    }
                    mPhoneList.add(strs[1]);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject();
                                JSONArray jsonarray = new JSONArray();
                                for (int i = 0; i < mPhoneList.size(); i++) {
                                    jsonarray.put(mPhoneList.get(i));
                                }
                                object.put("users", jsonarray);
                                setRelUser(object.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                    break;
                // Replies "user:" plus the static user name, which is resent until cancelled.
                case "conection":
                    mIsConnection = true;
                    sendMsg(getUserName(), device);
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the last fix, then waits 3 s so a new fix from onLocationChange can arrive. Without
     * one, both coordinates are sent as "-1". The response handlers only call their superclass.
     */
    private void sendSOSMessage() {
        mLatLng = null;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String longitude = "-1";
                String latitude = "-1";
                if (mLatLng != null) {
                    longitude = BluetoothLocationUtil.getLocationNumber(mLatLng.longitude);
                    latitude = BluetoothLocationUtil.getLocationNumber(mLatLng.latitude);
                }

                WebService.sendSOS(BluetoothLocationUtil.deleteMacColon(mMac),longitude, latitude,  new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
            }
        }, 3000);

    }


    /**
     * Every 800 ms while the count is 5 or less, it marks the chain as running and counts up.
     * Above 5 it broadcasts a disconnect, clears the flags, does not repost itself, and asks the
     * application service to disconnect mMac.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimeOut > 5) {
                broadcastUpdate("com.dortevex.life.ACTION_GATT_DISCONNECTED");

                mIsConnection = false;
                mIsRssiTimeOutRunnable = false;
                mIsBroadcast = false;
                mHandler.removeCallbacks(this);
                try {
                    BluetoothControl.getInstance().getApplicationService().disConnection(mMac);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mIsRssiTimeOutRunnable = true;
                mTimeOut++;
                mHandler.postDelayed(this, 800);
            }
        }
    };

    /**
     * Returns the rel_user column of the row whose jid is mMac. A missing row, a query error, a
     * null value, the text "null" and an empty value all give null.
     */
    private String getRelUser() {
        String rel_mac = null;
        try {
            Cursor c = mContext.getContentResolver()
                    .query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{mMac}, null);
            if (c.moveToFirst()) {
                rel_mac = c.getString(c.getColumnIndex("rel_user"));
                if (rel_mac == null || rel_mac.equalsIgnoreCase("null") || rel_mac.equalsIgnoreCase("")) {
                    rel_mac = null;
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            rel_mac = null;
        }

        return rel_mac;
    }

    /**
     * Stores the given string, here the JSON built from "rel" commands, in rel_user of the row
     * whose jid is mMac.
     */
    private void setRelUser(String mac) {
        ContentValues values = new ContentValues();
        values.put("rel_user", mac);
        mContext.getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values,
                "jid=?", new String[]{mMac});
    }

    private String getUserName() {
        return "user:" + mUserName;
    }

    /**
     * Static, so it changes the name sent by every instance, including ones already connected.
     */
    public static void setUserName(String name){
        mUserName = name;
    }

    /**
     * Finds the first row whose rgroup is mMac and returns its jid without colons, tagged with the
     * counter. Because num starts at 0 in every call, the tag is always "ma1". For example, jid
     * "AA:BB:CC:DD:EE:FF" gives "ma1:AABBCCDDEEFF". With no row or an error it gives "ma1:null".
     */
    private String getlockMAC() {
        String mac = "null";
        int num = 0;
        try {
            Cursor c = mContext.getContentResolver()
                    .query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "rgroup=?", new String[]{mMac}, null);
            if (c.moveToFirst()) {
                String[] macParts = c.getString(c.getColumnIndex("jid")).split(":");
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < macParts.length; i++) {
                    sb.append(macParts[i]);
                }
                num++;
                mac = "ma" + num + ":" + sb.toString();
            } else if (num <= 5) {
                num++;
                mac = "ma" + num + ":null";
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (num <= 5) {
                num++;
                mac = "ma" + num + ":null";
            }
        }
        return mac;
    }


    /**
     * Returns "pwd:" plus the stored connection_pwd for the row whose jid is mac. With no row it
     * returns the bare default, without any prefix. Query exceptions propagate to onStatusChange's
     * catch.
     */
    private String getParkinglockPwd(String mac) {
        String pw = "000000";
        Cursor c = mContext.getContentResolver()
                .query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{mac}, null);
        if (c.moveToFirst()) {
            pw = c.getString(c.getColumnIndex("connection_pwd"));
            pw = "pwd:" + pw;
        }
        c.close();
        return pw;
    }

    /**
     * Uses the third character of num as the tag, so "ma3" with connection_pwd "123456" gives
     * "pw3:123456". With no matching row, the untagged default is returned.
     */
    private String getLockPassword(String num, String mac) {
        String num2 = num.toCharArray()[2] + "";
        String pw = "000000";
        Cursor c = mContext.getContentResolver()
                .query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{mac}, null);
        if (c.moveToFirst()) {
            pw = c.getString(c.getColumnIndex("connection_pwd"));
            pw = "pw" + num2 + ":" + pw;
        }
        c.close();
        return pw;
    }

    /**
     * Records the peer-reported signal as text, sets parking_time to -1 and marks the row for mMac
     * online.
     */
    private void setRssi(String rssi) {
        ContentValues values = new ContentValues();
        values.put("rssi", rssi);
        values.put("parking_time", -1);
        values.put("online", true);
        mContext.getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values,
                "jid=?", new String[]{mMac});
    }


    /**
     * Runs off the calling thread through Async. The report holds app version, build, OS,
     * telephony identifiers and the advertising error code. Only a missing package is caught here.
     */
    private void sendFailEmail(final int errorCode) {
        Async.run (new Runnable() {
            @Override
            public void run() {
                try {
                    String packageName = mContext.getPackageName();
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
                    CharSequence appName = mContext.getPackageManager().getApplicationLabel(info.applicationInfo);
                    String title = appName + ":" + packageName + ":" + info.versionName;
                    StringBuffer msg = new StringBuffer();
                    msg.append("AppInfo:\n");
                    msg.append("versionCode:").append(info.versionCode).append("\n");
                    msg.append("versionName:").append(info.versionName).append("\n");
                    msg.append("System Information:\n");
                    msg.append("product.name:").append(Build.PRODUCT).append("\n");
                    msg.append("product.device:").append(Build.DEVICE).append("\n");
                    msg.append("product.model:").append(Build.MODEL).append("\n");
                    msg.append("osVersion:").append(Build.VERSION.RELEASE).append("\n");
                    msg.append("SDK:").append(Build.VERSION.SDK_INT).append("\n");
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    msg.append("softwareVersion:").append(tm.getDeviceSoftwareVersion()).append("\n");
                    msg.append("imei:").append(tm.getDeviceId());
                    msg.append("手机品牌:").append(Build.MANUFACTURER);
                    msg.append("\n\n");
                    msg.append("errprcode:").append("错误码="+errorCode);
                    sendMyEmail(title, msg.toString());

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Sends synchronously over the network, so it must run off the main thread, as sendFailEmail
     * does. A send failure is logged and ignored.
     */
    private void sendMyEmail(final String titile, final String message) {
        MailSender sender = new MailSender("debug@mailer.example", "PASSWORD_PLACEHOLDER");
        try {
            sender.sendMail(titile, message, "debug@mailer.example", "debug@mailer.example");
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Latest fix from onLocationChange, which sendSOSMessage reads and clears.
     */
    private LatLng mLatLng;
    private long mFinalTime;
    /**
     * Receives updates through the static listener set in the constructor. It only stores the
     * value, which is read on the handler thread.
     */
    @Override
    public void onLocationChange(LatLng ll) {
            mLatLng = ll;
    }
}
