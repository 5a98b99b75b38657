/*
 * Keeps one BluetoothServiceConnection per MAC address and drives them from a timer that polls the
 * content provider for rows whose type is phoneholder. On creation it drops any existing
 * connections and marks phoneholder rows offline. It also asks the web service whether the first
 * phoneholder is still current, and deletes its row and connection if it is not. The
 * Handler-posted runnable then starts a broadcast for each flagged, offline row and reposts
 * itself. It waits 8 s between normal runs and 1 s when there is no login or the Bluetooth adapter
 * is off. Clients reach the same instance through LocalBinder.
 */
package com.dortevex.life.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.api.WebService;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BluetoothService extends Service {

    public final static String ACTION_GATT_CONNECTED = "com.dortevex.life.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.dortevex.life.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dortevex.life.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_RSSI = "com.dortevex.life.ACTION_GATT_RSSI";
    public final static String ACTION_DATA_AVAILABLE = "com.dortevex.life.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_NAVIGATION = "com.dortevex.life.ACTION_DATA_NAVIGATION";
    public final static String ACTION_DATA_PASSWORD_ERROR = "com.dortevex.life.EXTRA_DATA_PASSWORD_ERROR";
    public final static String ACTION_DATA_MAC_ERROR = "com.dortevex.life.EXTRA_DATA_MAC_ERROR";

    public final static String EXTRA_DATA = "com.dortevex.life.EXTRA_DATA";
    public final static String EXTRA_DATA_ADDRESS = "com.dortevex.life.EXTRA_DATA_ADDRESS";
    public final static String EXTRA_DATA_RSSI = "com.dortevex.life.EXTRA_DATA_RSSI";
    public final static String BLUETOOTH_DATA_SEND_SOS = "com.dortevex.life.BLUETOOTH_DATA_SEND_SOS";
    public final static String BLUETOOTH_DATA_SHOWMAP = "com.dortevex.life.BLUETOOTH_DATA_SHOWMAP";

    /**
     * Passed as the connection type for every connection the polling runnable creates.
     */
    public final static String CONNECTION_TYPE = "con";

    /**
     * Created when the service object is constructed, so it posts to that thread's looper. Every
     * scheduling of the poll goes through it, which lets removeCallbacks cancel pending runs.
     */
    private Handler mHandler = new Handler();

    private Context mContext;

    /**
     * 按MAC地址保存的蓝牙连接对象
     */
    private Map<String, BluetoothServiceConnection> mBluetoothServiceConnection = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // Stopping first cancels a pending poll and empties the map, so the start below begins
        // from a clean state.
        stopPhoneholderBroadcast();
        startPhoneholderBroadcast();
        // The first poll runs on the same handler after 10 ms, so this offline reset finishes
        // before that poll reads the online column.
        upDataPhoneholderOffline();
    }

    @Override
    public void onDestroy() {
        stopPhoneholderBroadcast();
        super.onDestroy();
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands in-process clients this same service instance. getService is package-private, so only
     * callers in this package can use it.
     */
    public class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Does no setup and always returns true.
     */
    public boolean initialize() {
        return true;
    }

    /**
     * 把数据库中phoneholder类型的设备置为未连接状态
     */
    public void upDataPhoneholderOffline() {
        try {
            // Resets online to false and rssi to 0 on every phoneholder row. A resolver exception
            // is printed and swallowed, so onCreate still completes.
            ContentValues contentValues = new ContentValues();
            contentValues.put("online", false);
            contentValues.put("rssi", 0);
            mContext.getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI,
                    contentValues,
                    "type=?",
                    new String[] {"phoneholder"});
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a connection only when the MAC has no entry. A later call with another name or
     * password keeps the old object, so disConnection must come first to change them.
     */
    public void initBroadcast(Context context, String mac, String name, String password, String connectiontype) {
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(!isexit) {
            BluetoothServiceConnection bluetoothServiceConnection =
                    new BluetoothServiceConnection(context, mac, name, password, connectiontype);
            mBluetoothServiceConnection.put(mac, bluetoothServiceConnection);
        }
    }

    /**
     * Returns false when no connection is registered for the MAC; otherwise returns whatever the
     * connection's broadcast call reports.
     */
    public boolean sendBroadcast(String mac, BluetoothManager bluetoothManager) {
        boolean ret = false;
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(isexit) {
            ret = mBluetoothServiceConnection.get(mac).broadcastBluetooth(bluetoothManager);
        }
        return ret;
    }

    /**
     * False for an unknown MAC, otherwise the connection's own broadcasting state.
     */
    public boolean isBroadcast(String mac) {
        boolean ret = false;
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(isexit) {
            ret = mBluetoothServiceConnection.get(mac).isBroadcast();
        }
        return ret;
    }

    /**
     * Stops the broadcast before dropping the entry. An unknown MAC does nothing, and exceptions
     * are printed and swallowed.
     */
    public void disConnection(String mac) {
        try {
            boolean isexit = mBluetoothServiceConnection.containsKey(mac);
            if(isexit) {
                mBluetoothServiceConnection.get(mac).disConnectionBroadcast();
                mBluetoothServiceConnection.remove(mac);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the MAC has no connection.
     */
    public String getName(String mac) {
        String ret = null;
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(isexit) {
            ret = mBluetoothServiceConnection.get(mac).getName();
        }
        return ret;
    }

    /**
     * Returns null when the MAC has no connection.
     */
    public String getPassword(String mac) {
        String ret = null;
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(isexit) {
            ret = mBluetoothServiceConnection.get(mac).getPasswrd();
        }
        return ret;
    }

    /**
     * Stops every connection first and then clears the map in one step; removing keys inside the
     * keySet loop would throw ConcurrentModificationException.
     */
    public void clearAllBroadcast() {
        for(String mac : mBluetoothServiceConnection.keySet()) {
            mBluetoothServiceConnection.get(mac).disConnectionBroadcast();
        }
        mBluetoothServiceConnection.clear();
    }

    /**
     * Silently ignored when the MAC has no connection.
     */
    public void sendNotify(String mac, String msg) {
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(isexit) {
            mBluetoothServiceConnection.get(mac).sendNotify(msg);
        }
    }

    /**
     * False for an unknown MAC.
     */
    public boolean isConnection(String mac) {
        boolean ret = false;
        boolean isexit = mBluetoothServiceConnection.containsKey(mac);
        if(isexit) {
            ret = mBluetoothServiceConnection.get(mac).isConnection();
        }
        return ret;
    }

    /**
     * 启动phoneholder广播
     * @return true 启动成功
     */
    public boolean startPhoneholderBroadcast() {
        // Below API 21 it returns false without querying or scheduling. Otherwise it returns true
        // even if the query or the post throws.
        if(Build.VERSION.SDK_INT <
                Build.VERSION_CODES.LOLLIPOP) {
            return false;
        } else {
            try {
                queryPhoneholder();
                // The first poll runs after 10 ms; later runs reschedule themselves.
                mHandler.postDelayed(mPhoneholderRunnable, 10);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * 停止广播phoneholder设备
     */
    public void stopPhoneholderBroadcast() {
        try {
            // Cancels pending polls before clearing connections, so no poll can recreate entries
            // afterwards.
            mHandler.removeCallbacks(mPhoneholderRunnable);
            clearAllBroadcast();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor getPhoneholder() {
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null,
                "type=?", new String[] { "phoneholder" }, null);
        return cursor;
    }


    private void queryPhoneholder() {
        try {
            Cursor cursor = getPhoneholder();
            // Only the first phoneholder row is checked against the server; other rows are not
            // queried here.
            if(cursor.moveToFirst()) {
                String mac = cursor.getString(cursor.getColumnIndex("jid"));
                String rsid = cursor.getString(cursor.getColumnIndex("rsid"));
                queryHistory(rsid, mac);
            }
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous: the outcome is handled later in the callback, after queryPhoneholder has
     * already closed its cursor.
     */
    private void queryHistory(String rsid, final String mac) {
        WebService.queryRelationPhoneholder(rsid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only code 200 acts. Other codes and the failure callback leave the row and its
                // connection as they are.
                if(response.optInt("code") == 200) {
                    // A null record counts the same as a record with ishistory 1: the connection
                    // is dropped and the row with that jid is deleted.
                    if(!response.isNull("record")) {
                        JSONObject jsonObject = response.optJSONObject("record");
                        if(jsonObject.optInt("ishistory") == 1) {
                            disConnection(mac);
                            mContext.getContentResolver().delete(DeviceMetaData.CONTENT_BLUETOOTH_URI,
                                    "jid=?",
                                    new String[]{mac});
                        }
                    } else {
                        disConnection(mac);
                        mContext.getContentResolver().delete(DeviceMetaData.CONTENT_BLUETOOTH_URI,
                                "jid=?",
                                new String[]{mac});
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * 用于执行phoneholder的广播
     */
    private Runnable mPhoneholderRunnable  = new Runnable() {
        @Override
        public void run() {
            // Decides whether the 8 s repost happens. Each row that reaches an adapter check
            // overwrites it, so the last such row decides.
            boolean isRun = true;
            // Without a stored username and password, no rows are read and the poll retries after
            // 1 s.
            if(User.get(mContext).getUsername() != null &&
                    User.get(mContext).getPassword() != null) {
                Cursor cursor = getPhoneholder();
                while(cursor.moveToNext()) {
                    String mac = cursor.getString(cursor.getColumnIndex("jid"));
                    String password = cursor.getString(cursor.getColumnIndex("connection_pwd"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    boolean isBroadcast = false;
                    // Only the value 1 counts as true; 0 or any other number means false.
                    if(cursor.getInt(cursor.getColumnIndex("send_broadcast")) == 1) {
                        isBroadcast = true;
                    } else {
                        isBroadcast = false;
                    }
                    boolean isOnline = false;
                    if(cursor.getInt(cursor.getColumnIndex("online")) == 1) {
                        isOnline = true;
                    } else {
                        isOnline = false;
                    }
                    // Rows with send_broadcast other than 1 are skipped entirely.
                    if(isBroadcast) {
                        // Start branch: this MAC is not broadcasting yet and its row is offline.
                        if(!isBroadcast(mac) && !isOnline) {
                            BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                isRun = true;
                                initBroadcast(getApplication(), mac, name,
                                    password,CONNECTION_TYPE);
                                sendBroadcast(mac, bluetoothManager);
                            } else {
                                // The adapter is missing or disabled, so queued runs are cancelled
                                // and the poll retries after 1 s instead of 8 s.
                                isRun = false;
                                mHandler.removeCallbacks(this);
                                mHandler.postDelayed(this, 1000);
                            }
                        } else if(!isOnline && !isConnection(mac)) {
                            disConnection(mac);
                            BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                isRun = true;
                                initBroadcast(getApplication(), mac, name,
                                        password,CONNECTION_TYPE);
                                sendBroadcast(mac, bluetoothManager);
                            } else {
                                isRun = false;
                                mHandler.removeCallbacks(this);
                                mHandler.postDelayed(this, 1000);
                            }
                        }
                    }
                }
                cursor.close();
                // Normal cadence: the next poll runs 8 s later.
                if(isRun) {
                    mHandler.postDelayed(mPhoneholderRunnable, 8000);
                }
            } else {
                mHandler.postDelayed(mPhoneholderRunnable, 1000);
            }
        }
    };
}
