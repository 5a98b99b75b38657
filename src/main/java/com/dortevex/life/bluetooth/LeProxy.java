/*
 * Keeps one shared LeProxy that starts and binds BleService, then routes device operations
 * (connect, send, read, notifications, registers, OAD) to the bound service. The service reference
 * only exists after onServiceConnected passes the binder to setBleService, so every call before
 * binding falls back to false, null, an empty list or no action. Service events arrive through
 * mBleCallBack and are re-sent as local broadcasts that carry the device address in EXTRA_ADDRESS.
 * After service discovery, a short timer sequence enables notifications and only then broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED. Two static maps keep per-MAC flags for callers.
 */
package com.dortevex.life.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.adaption.OnResultListener;
import com.ble.ble.constants.BleUUIDS;
import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADManager;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.ble.ble.util.GattUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LeProxy {
    private static final String TAG = "LeProxy";



    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String ACTION_OPEN_LOCK = ".LeProxy.ACTION_OPEN_LOCK";
    public static final String ACTION_RSSI_AVAILABLE = ".LeProxy.ACTION_RSSI_AVAILABLE";
    public static final String ACTION_REG_DATA_AVAILABLE = ".LeProxy.ACTION_REG_DATA_AVAILABLE";
    public static final String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";

    public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";
    public static final String EXTRA_REG_DATA = ".LeProxy.EXTRA_REG_DATA";
    public static final String EXTRA_REG_FLAG = ".LeProxy.EXTRA_REG_FLAG";
    public static final String EXTRA_UUID = ".LeProxy.EXTRA_UUID";
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";
    public static final String EXTRA_RSSI = ".LeProxy.EXTRA_RSSI";

    private static LeProxy mInstance;
    private static Context mContext;
    private static Intent mServiceIntent;
    private BleService mBleService;

    /**
     * Per-MAC flags keyed by the address string; put replaces any earlier value for the same MAC,
     * and unknown MACs read as false.
     */
    private static Map<String, Boolean> mSend=new HashMap<String, Boolean>();
    private static Map<String, Boolean> mConnection=new HashMap<String, Boolean>();

    /**
     * 初始化
     */
    public void initBluetoothControl(Context context) {
        mContext = context;
        mServiceIntent = new Intent(context, BleService.class);
        // Starts the service and then binds with BIND_AUTO_CREATE. The binder arrives later, on
        // the main thread, through mServiceConn, so mBleService is still null right after this
        // returns.
        mContext.startService(mServiceIntent);
        mContext.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    /**
     * 反初始化
     */
    public void unInitBluetoothControl(Context context) {
        // Undoes only the bind; a service started with startService keeps running under Android
        // rules until it is stopped.
        context.unbindService(mServiceConn);
    }

    private LeProxy() {
    }

    public static LeProxy getInstance() {
        if (mInstance == null) {
            mInstance = new LeProxy();
        }
        return mInstance;
    }

    public void setBleService(IBinder service) {
        // The callback is handed over while the service is fetched, so every later event from this
        // service goes to mBleCallBack. Decoding is turned off and the connect timeout is set to 3
        // * 1000 = 3000 before initialize() runs.
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setDecode(false);
        mBleService.setConnectTimeout(3 * 1000);    // 设置连接超时
        mBleService.initialize();

    }

    public void setMacSend(String mac,boolean b){
        mSend.put(mac,b);
    }

    public boolean isSend(String mac){
        // Returns the stored flag for a known MAC and false for one never set.
        boolean b=false;
        if(mSend.containsKey(mac)){
            b=mSend.get(mac);
            return b;
        }else{
            return false;
        }
    }

    public void setFirstConnection(String mac,boolean b){
        mConnection.put(mac,b);
    }

    public boolean isFirstConnection(String mac){
        // Same lookup as isSend, but against the first-connection map.
        boolean b=false;
        if(mConnection.containsKey(mac)){
            b=mConnection.get(mac);
            return b;
        }else{
            return false;
        }
    }

    /**
     * Null until the service is bound; callers must check the result.
     */
    public OADProxy getOADProxy(OADListener listener, OADType type) {
        if (mBleService != null) {
            return OADManager.getOADProxy(mBleService, listener, type);
        }
        return null;
    }

    public boolean connect(String address, boolean autoConnect) {
        if (mBleService != null) {
            return mBleService.connect(address, autoConnect);
        }
        return false;
    }

    public void setDecode(boolean flag){
        if (mBleService != null) {
            mBleService.setDecode(flag);
        }
    }

    public void disconnect(String address) {
        if (mBleService != null) {
            // Auto-connect is turned off for this address before the disconnect is requested.
            mBleService.setAutoConnect(address, false);
            mBleService.disconnect(address);
        }
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        if (mBleService != null) {
            return mBleService.getBluetoothGatt(address);
        }
        return null;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        if (mBleService != null) {
            return mBleService.getConnectedDevices();
        }
        // Before binding, this returns a fresh empty list, not null, so callers can iterate it
        // without a check.
        return new ArrayList<BluetoothDevice>();
    }

    public boolean send(String address, byte[] cmds, boolean encode) {
        if (mBleService != null) {
            return mBleService.send(address, cmds, encode);
        }
        return false;
    }

    public boolean send(String address, UUID serviceUUID, UUID charUUID, byte[] cmds, boolean encode) {
        if (mBleService != null) {
            // Finds the device's GATT and the characteristic by service and characteristic UUID,
            // then sends to that characteristic instead of the service's default target.
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic chr = GattUtil.getGattCharacteristic(gatt, serviceUUID, charUUID);
            return mBleService.send(gatt, chr, cmds, encode);
        }
        return false;
    }

    public boolean isConnected(String address) {
        // Short-circuits, so a null address or an unbound service gives false without querying the
        // connection state.
        return mBleService != null
                && address != null
                && mBleService.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean enableNotification(String address, UUID serviceUUID, UUID charUUID) {
        // Looks up the characteristic the same way as the UUID-based send and enables its
        // notification; ServicesDiscoveredTask uses this for the primary service's second
        // characteristic.
        BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
        BluetoothGattCharacteristic chr = GattUtil.getGattCharacteristic(gatt, serviceUUID, charUUID);
        return setCharacteristicNotification(gatt, chr, true);
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBleService != null) {
            return mBleService.setCharacteristicNotification(gatt, characteristic, enabled);
        }
        return false;
    }

    public void readReg(String address, int regFlag) {
        if (mBleService != null) {
            mBleService.readReg(address, regFlag);
        }
    }

    public void setReg(String address, int regFlag, int value) {
        if (mBleService != null) {
            mBleService.setReg(address, regFlag, value);
        }
    }

    public boolean readCharacteristic(String address, UUID serviceUUID, UUID charUUID) {
        if (mBleService != null) {
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic chr = GattUtil.getGattCharacteristic(gatt, serviceUUID, charUUID);
            // A successful read comes back through onCharacteristicRead as an
            // ACTION_DATA_AVAILABLE broadcast.
            return mBleService.read(gatt, chr);
        }
        return false;
    }

    private void updateBroadcast(String address, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        // mBleService is used as the Context here, so these broadcasts need a bound service; they
        // are only sent from service callbacks.
        LocalBroadcastManager.getInstance(mBleService)
                .sendBroadcast(intent);
    }

    private void updateBroadcast(String address, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_ADDRESS, address);
        // The UUID travels as a string and the value as the characteristic's current raw bytes.
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        LocalBroadcastManager.getInstance(mBleService)
                .sendBroadcast(intent);
    }

    /**
     * Runs on the timer started in onServicesDiscovered (first run after 50 ms, then every 20 ms).
     * Step 0 (about 50 ms) enables notification, step 1 (about 70 ms) does nothing, and step 2
     * (about 90 ms) broadcasts discovery and stops. The gaps spread the notification setup and the
     * broadcast over separate runs.
     */
    private class ServicesDiscoveredTask extends TimerTask {
        int step;
        String address;
        Timer timer;

        ServicesDiscoveredTask(String address, Timer timer) {
            this.address = address;
            this.timer = timer;
        }

        /**
         * Cancels both this task and its own Timer, so the timer thread started for this discovery
         * ends here.
         */
        void cancelTask() {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    boolean ret = enableNotification(address,
                            BleUUIDS.PRIMARY_SERVICE,
                            BleUUIDS.CHARACTERS[1]);
                    // A false result triggers exactly one more attempt; the second result is not
                    // checked.
                    if (!ret) {
                        // 如果异常 则再做一次
                        enableNotification(address,
                                BleUUIDS.PRIMARY_SERVICE,
                                BleUUIDS.CHARACTERS[1]);
                    }
                    break;
                case 1:
                    break;
                default:
                    cancelTask();
                    break;
            }
            // The step advances after every run, including step 1, so the third run always reaches
            // the default branch.
            step++;
        }
    }

    private final BleCallBack mBleCallBack = new BleCallBack() {

        @Override
        public void onConnected(String address) {
            // RSSI reading starts with 1000 as its argument before connected listeners are told.
            mBleService.startReadRssi(address, 1000);
            updateBroadcast(address, ACTION_GATT_CONNECTED);
        }


        @Override
        public void onConnectTimeout(String address) {
            updateBroadcast(address, ACTION_CONNECT_TIMEOUT);
        }

        @Override
        public void onConnectionError(String address, int error, int newState) {
            updateBroadcast(address, ACTION_CONNECT_ERROR);
        }

        @Override
        public void onDisconnected(String address) {
            updateBroadcast(address, ACTION_GATT_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(String address) {
            // Each discovery gets its own Timer, which its task cancels when it finishes.
            Timer timer = new Timer();
            timer.schedule(new ServicesDiscoveredTask(address, timer),
                    50,
                    20);
        }

        @Override
        public void onServicesUndiscovered(String address, int status) {

        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            updateBroadcast(address, characteristic);
        }

        @Override
        public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so listeners get no broadcast for them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateBroadcast(address, characteristic);
            }
        }

        @Override
        public void onRegRead(String address, String result, int regFlag, int status) {
            // A successful register read is broadcast with the reg flag, so listeners can tell
            // which register the result string belongs to.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_REG_DATA_AVAILABLE);
                intent.putExtra(EXTRA_ADDRESS, address);
                intent.putExtra(EXTRA_REG_FLAG, regFlag);
                intent.putExtra(EXTRA_REG_DATA, result);
                LocalBroadcastManager.getInstance(mBleService)
                        .sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onReadRemoteRssi(String address, int rssi, int status) {
            // Only successful RSSI reads are broadcast, as an int in EXTRA_RSSI.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final Intent intent = new Intent(ACTION_RSSI_AVAILABLE);
                intent.putExtra(EXTRA_ADDRESS, address);
                intent.putExtra(EXTRA_RSSI, rssi);
                LocalBroadcastManager.getInstance(mBleService)
                        .sendBroadcast(intent);
            }
        }
    };

    private final ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Goes through getInstance(), which returns this same singleton, to finish setup once
            // the binder is available.
            LeProxy.getInstance().setBleService(service);
        }
    };

    /**
     * Success and error both send the same services-discovered broadcast.
     */
    private OnResultListener mAdaptionResultListener = new OnResultListener() {

        @Override
        public void onSuccess(String address) {
            updateBroadcast(address, LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onError(String address, com.ble.ble.adaption.Error error) {
            updateBroadcast(address, LeProxy.ACTION_GATT_SERVICES_DISCOVERED);

            switch (error.getErrorCode()) {

            }
        }
    };



}
