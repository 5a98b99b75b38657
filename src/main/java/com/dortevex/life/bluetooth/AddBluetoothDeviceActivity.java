/*
 * Runs the add-device screen for a Bluetooth device of type "phoneholder" or "parkinglock": it
 * takes a name, MAC and pairing password, typed in or filled from a QR scan, and refuses MACs
 * already stored in the bluetooth content provider. A parkinglock is connected through LeProxy;
 * once services are discovered the MAC is sent repeatedly until the device answers with a "code:"
 * reply, and success inserts the row and uploads a placeholder location. A phoneholder is reached
 * by LE advertising through the application service; its "ower" reply triggers a server call whose
 * success inserts the row. A shared countdown drops the connection after about 32 seconds, and
 * both receivers registered in initComponents are unregistered in onDestroy.
 */
package com.dortevex.life.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class AddBluetoothDeviceActivity extends NavigationBarActivity {


    private static final int REQUEST_CODE = 0x302;
    private static final int REQUEST_MAC_CODE = 0x370;

    private EditText mNameTextView;
    private EditText mGroupTextView;
    private EditText mMacTextView;
    private EditText mPasswordTextView;
    private LinearLayout mAddTipLinearLayout;

    private String mModel;
    /**
     * Colon-separated address built in onAddClick; both receivers match incoming addresses against
     * it case-insensitively, and it is sent to the device without colons.
     */
    private String mMAC;
    private String mType;
    private String mPassword;
    private String mName;
    /**
     * jid of the phoneholder row flagged send_broadcast when the screen opened; addPhoneholder
     * clears every flag of the type, so onDestroy writes this one back if no phoneholder was
     * added.
     */
    private String mSendMac;

    private MyProgressDialog mDialog;
    /**
     * Set from the device's "ower" reply; it picks the server role and the disconnect message in
     * disconnectionPhoneholder.
     */
    private boolean mIsOwner;
    private String mRsid;
    /**
     * Becomes true only when the server accepts the phoneholder, so onDestroy then leaves the new
     * row's flag in place instead of restoring mSendMac.
     */
    private boolean mIsPhoneholderAdd;
    /**
     * False on the first parkinglock connect attempt and true once the single retry runs, so a
     * second connect error or a disconnect ends the attempt.
     */
    private boolean mIsParkinglockFirst;
    /**
     * True once the phoneholder has reported its owner state; a GATT disconnect before that counts
     * as a failed add.
     */
    private boolean hasGetOwner;

    private final String CONNECTION_TYPE = "add";
    /**
     * Reset to 30 per attempt. The timeout first runs after 1 s and decrements on each run that
     * finds the value at 0 or more, so it sees -1 on its 32nd run, about 32 seconds after
     * starting.
     */
    private int mSecondsLeft = 30;

    private Handler mHandler = new Handler();

    /**
     * Set when the parkinglock answers code 400 or 401, which stops the MAC resend loop in
     * sendMac.
     */
    boolean mSend = false;

    // Counts down once per second; when time is up the pending connection is dropped.
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // On expiry the dialog is closed and the link dropped through whichever stack the type
            // used: LeProxy for parkinglocks, the application service otherwise.
            if(mSecondsLeft < 0) {
                dissDialog();
                mHandler.removeCallbacks(this);
                if(mType.equalsIgnoreCase("parkinglock")) {
                    LeProxy.getInstance().disconnect(mMAC);
                } else {
                    BluetoothControl.getInstance().getApplicationService().disConnection(mMAC);
                }
            } else {
                mSecondsLeft--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluebooth_add_device);
        initComponents();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the MAC scan are handled. The text must exceed 28 characters and hold
        // "key:MAC,key:PASSWORD"; a missing comma or colon throws and is caught as a scanning
        // error.
        if(resultCode == RESULT_OK && requestCode == REQUEST_MAC_CODE) {
            String result = data.getStringExtra("result");
            if (result != null && result.length() > 28) {
                try {
                    String[] rst = result.split(",");
                    String macs[] = rst[0].split(":");
                    String password[] = rst[1].split(":");
                    if(mType.equalsIgnoreCase("phoneholder")) {
                        // Everything before the last 12 characters is the type prefix, e.g. a
                        // 14-character value keeps its first 2. Phoneholders need "MJ", other
                        // types "DS"; a value shorter than 12 makes substring throw.
                        if(macs[1].substring(0, macs[1].length() - 12).equalsIgnoreCase("MJ")) {
                            mMacTextView.setText(macs[1]);
                            mPasswordTextView.setText(password[1]);
                        } else {
                            Toast.makeText(getApplication(), R.string.no_phoneholder_device, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(macs[1].substring(0, macs[1].length() - 12).equalsIgnoreCase("DS")) {
                            mMacTextView.setText(macs[1]);
                            mPasswordTextView.setText(password[1]);
                        } else {
                            Toast.makeText(getApplication(), R.string.no_parkinglock_device, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), R.string.scanning_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplication(), R.string.scanning_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dissDialog();
        // Restores the broadcast flag cleared by addPhoneholder when the phoneholder was not
        // accepted by the server.
        if(!mIsPhoneholderAdd && mType.equalsIgnoreCase("phoneholder")) {
            setSendMac();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mBluetoothReceiver);
        // Stops the countdown so it cannot run against the dialog or connection after the screen
        // is gone.
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    private void initComponents() {
        // The type extra is dereferenced right away by equalsIgnoreCase, so the caller must supply
        // it.
        mModel =  getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
        mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
        mNameTextView = (EditText) findViewById(R.id.name);
        mNameTextView.setText(mType.equalsIgnoreCase("phoneholder")
                ? getString(R.string.phoneholder_name) : getString(R.string.parkinglock_name));
        mGroupTextView = (EditText) findViewById(R.id.groupTextView);
        mPasswordTextView = (EditText) findViewById(R.id.password);
        mMacTextView = (EditText) findViewById(R.id.mac);
        mAddTipLinearLayout = (LinearLayout) findViewById(R.id.addTipLinearLayout);

        String groupId = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
        // An empty or absent group extra falls back to the default group label.
        if(TextUtils.isEmpty(groupId)) {
            groupId = getString(R.string.home_my_device);
        }
        mGroupTextView.setText(groupId);

        // LeProxy events arrive as local broadcasts, phoneholder events as system broadcasts; each
        // receiver is paired with an unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        registerReceiver(mBluetoothReceiver, makeGattUpdateIntentFilter());

        mIsOwner = false;
        mRsid = "";
        mIsPhoneholderAdd = false;
        // Must run before any add attempt, because addPhoneholder resets every send_broadcast flag
        // of this type.
        if(mType.equalsIgnoreCase("phoneholder")) {
            getSendMac();
        }
        mAddTipLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip();
            }
        });
    }

    public void onAddClick(View view) {
        // Name and password are stored before validation so the later flows and addDevice read the
        // values actually submitted.
        String name = mNameTextView.getText().toString();
        String password = mPasswordTextView.getText().toString();
        String mac = mMacTextView.getText().toString();
        mName = name;
        mPassword = password;
        if(TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.device_edit_name_hint, Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(mac)) {
            Toast.makeText(this, R.string.input_bluetooth_mac, Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.input_bluetooth_pairing_password, Toast.LENGTH_SHORT).show();
        } else if(mac.length() < 12) {
            Toast.makeText(this, R.string.bluetooth_add_mac_error, Toast.LENGTH_SHORT).show();
        } else {
            // Only the last 12 characters are kept, so a prefixed scan value such as 14 characters
            // drops its first 2 before addMacColon formats the address.
            mMAC = BluetoothLocationUtil.addMacColon(mac.substring(mac.length() - 12, mac.length()));
            // Stored jids are upper case (see addDevice), so the lookup upper-cases too.
            if(!hasBind(mMAC.toUpperCase())) {
                mDialog = MyProgressDialog.show(this);
                if(mType != null) {
                    if (mType.equalsIgnoreCase("parkinglock")) {
                        addParkinglock(mMAC);
                    } else {
                        addPhoneholder(mMAC, mName, mPassword);
                    }
                    // The countdown starts after the connect or advertise call, even when that
                    // call has already closed the dialog for a disabled adapter.
                    mSecondsLeft = 30;
                    mHandler.postDelayed(mTimeoutRunnable, 1000);
                } else {
                    Toast.makeText(getApplication(), R.string.add_bluetooth_fail, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplication(), R.string.bluetooth_has_add, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onScanMacClick(View view) {
        Intent intent = new Intent(this, ScanQRActivity.class);
        startActivityForResult(intent, REQUEST_MAC_CODE);
    }

    public void onScanClick(View view) {
        Intent intent = new Intent(this, ScanQRActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void updateUnOnline() {
        // Marks every stored row of this type offline with rssi 0 and no broadcast flag before a
        // new phoneholder is advertised.
        ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("rssi", 0);
        values.put("send_broadcast", false);
        getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "type=?",
                new String[] {mType});
    }

    private void addParkinglock(String mac) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A disabled or absent adapter closes the dialog and asks the user to turn Bluetooth on.
        if(adapter != null && adapter.isEnabled()) {
            boolean isConnect = LeProxy.getInstance().isConnected(mac);
            // Resets the retry and resend flags so each attempt gets one reconnect retry and a
            // fresh MAC resend loop.
            mIsParkinglockFirst = false;
            mSend = false;
            if(!isConnect) {
                boolean success = LeProxy.getInstance().connect(mac, false);
                if(success) {
                    LeProxy.getInstance().setDecode(false);
                }
            } else {
                // An existing link is dropped and reopened so service discovery fires again and
                // sendMac runs for this attempt.
                LeProxy.getInstance().disconnect(mac);
                boolean success = LeProxy.getInstance().connect(mac, false);
                if(success) {
                    LeProxy.getInstance().setDecode(false);
                }
            }
        } else {
            dissDialog();
            Toast.makeText(getApplication(), R.string.bluetooth_open, Toast.LENGTH_SHORT).show();
        }
    }

    private void addPhoneholder(String mac, String name, String password) {
        // Allows one server registration per attempt and requires a fresh owner reply before a
        // disconnect stops counting as failure.
        mUpDataPhoneholder = false;
        hasGetOwner = false;
        BluetoothControl.getInstance().getApplicationService().clearAllBroadcast();
        updateUnOnline();
        // If this MAC is already being advertised nothing new is started and the attempt waits on
        // the existing broadcast.
        if(!BluetoothControl.getInstance().getApplicationService().isBroadcast(mac)) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if(adapter != null && adapter.isEnabled()) {
                // Phoneholders are reached by advertising, so an adapter without an LE advertiser
                // cannot add one.
                if(adapter.getBluetoothLeAdvertiser() == null) {
                    dissDialog();
                    Toast.makeText(getApplication(), R.string.bluetooth_not_support, Toast.LENGTH_SHORT).show();
                }else {
                    BluetoothControl.getInstance().getApplicationService().
                            initBroadcast(this, mac, name, password, CONNECTION_TYPE);
                    BluetoothControl.getInstance().getApplicationService().sendBroadcast(mac, bluetoothManager);
                }
            } else {
                dissDialog();
            }
        }
    }

    private void addDevice() {
        // Shared by both flows: stores the device online with broadcast enabled, -1 as the unset
        // location and parking time, share type 0, then closes the dialog and finishes the screen.
        ContentValues values = new ContentValues();
        // Upper-cased so hasBind finds it on later attempts whatever case the MAC was typed in.
        values.put("jid", mMAC.toUpperCase());
        values.put("name", mName);
        values.put("type", mType);
        values.put("model", mModel);
        values.put("owner", mIsOwner);
        values.put("rsid", mRsid);
        values.put("connection_pwd", mPassword);
        values.put("online", true);
        values.put("rssi", 0);
        values.put("longitude", -1);
        values.put("latitude", -1);
        values.put("parking_time", -1);
        values.put("share_type", 0);
        values.put("send_broadcast", true);

        getContentResolver().insert(DeviceMetaData.CONTENT_BLUETOOTH_URI, values);
        dissDialog();
        Toast.makeText(getApplication(), R.string.bluetooth_add_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    private boolean hasBind(String jid) {
        // True when any row of the bluetooth table already has this jid.
        boolean isExit = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI,
                null,
                "jid=?",
                new String[]{jid}, null);
        if (c.moveToFirst()) {
            isExit = true;
        }
        c.close();
        return isExit;
    }

    private void sendPassword() {
        // Sent only in reply to code 400 and only while LeProxy still reports the link up; the
        // payload is "pwd:" followed by the entered password.
        if(LeProxy.getInstance().isConnected(mMAC)) {
            String pwd = "pwd:" + mPassword;
            LeProxy.getInstance().send(mMAC, pwd.getBytes(), false);
        }
    }

    private void sendMac() {
        String address = "mac:";
        // Colons are stripped, e.g. "AA:BB:CC:DD:EE:FF" becomes "mac:AABBCCDDEEFF".
        String[] macParts = mMAC.split(":");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < macParts.length; i++) {
            sb.append(macParts[i]);
        }
        address += sb.toString();
        final String mac = address;
        LeProxy.getInstance().send(mMAC, address.getBytes(), false);
        // Keep resending the MAC until the device answers or the timeout runs low.
        if(!mSend && mSecondsLeft > 1) {
            // The resend starts 500 ms after the first send and repeats each second; it stops once
            // mSend is set or at most 1 second of the countdown is left.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LeProxy.getInstance().send(mMAC, mac.getBytes(), false);
                    if (!mSend && mSecondsLeft > 1) {
                        mHandler.postDelayed(this, 1000);
                    } else {
                        mHandler.removeCallbacks(this);
                    }
                }
            }, 500);
        }
    }

    private void dissDialog() {
        // Safe to call repeatedly; the dialog is cleared after dismissal so later calls do
        // nothing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void getSendMac() {
        // Keeps the jid of the first phoneholder row with its broadcast flag stored as 1, if any.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null,
                "type=? and send_broadcast=?",
                new String[]{mType, "1"}, null);
        if(c.moveToFirst()) {
            mSendMac = c.getString(c.getColumnIndex("jid"));
        }
        c.close();
    }

    private void setSendMac() {
        // Does nothing when no row was flagged at start; a failing update is only logged.
        if(mSendMac != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("send_broadcast", true);
                getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values,
                        "jid=?",
                        new String[]{mSendMac});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updataParkinglock(String longitude, String latitude, String address, String name) {
        // Sends the MAC without colons plus the current username; both callbacks only call super,
        // so the outcome does not affect the already finished add.
        WebService.updataParkinglockAddress(BluetoothLocationUtil.deleteMacColon(mMAC),
                User.get(this).getUsername(), name, longitude, latitude, address, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                });
    }

    /**
     * Guards updataPhoneholderUser so repeated owner replies send only one server request per
     * attempt; addPhoneholder resets it.
     */
    private boolean mUpDataPhoneholder = false;

    private void updataPhoneholderUser(String mac, String type) {
        if(!mUpDataPhoneholder) {
            mUpDataPhoneholder = true;
            WebService.updataPhoneholderUser(mac, User.get(this).getUsername(), type, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Server code 200 carries the record's rsid, stored before addDevice so it
                    // lands in the inserted row; any other code undoes the device-side pairing and
                    // shows the server's message.
                    if (response.optInt("code") == 200) {
                        mRsid = response.optJSONObject("record").optString("rsid");
                        AddBluetoothDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsPhoneholderAdd = true;
                                addDevice();
                            }
                        });
                    } else {
                        disconnectionPhoneholder();
                        dissDialog();
                        Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // A network failure also undoes the pairing on the device before reporting the
                    // error.
                    AddBluetoothDeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disconnectionPhoneholder();
                            dissDialog();
                            Toast.makeText(getApplication(), R.string.bluetooth_network_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void disconnectionPhoneholder() {
        // An owner is told "list:del", a guest "clear:" with the username, so the device forgets
        // this pairing.
        String message;
        if (mIsOwner) {
            message = "list:del";
            BluetoothControl.getInstance().getApplicationService().sendNotify(mMAC, message);
        } else {
            message = "clear:" + User.get(this).getUsername();
            BluetoothControl.getInstance().getApplicationService().sendNotify(mMAC, message);
        }
        // The disconnect is delayed 200 ms so the notify can go out before the link drops.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.getInstance().getApplicationService().disConnection(mMAC);
            }
        }, 200);
    }

    private void showTip() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_add_tip, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        // Session cookies and the WebView cache are cleared before loading, so the tip page is
        // fetched fresh; the page depends on the type.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if(mType.equalsIgnoreCase("phoneholder")) {
            webView.loadUrl("http://app.example/bluetooth/mjtip");
        }else {
            webView.loadUrl("http://app.example/bluetooth/dstip");
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.bluetooth_add_tip)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private IntentFilter makeFilter() {
        // Actions sent by LeProxy over LocalBroadcastManager for the parkinglock flow.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // Events for other addresses are ignored, so other LeProxy links do not affect this
            // attempt.
            if(address.equalsIgnoreCase(mMAC)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_GATT_CONNECTED":
                        break;
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        // Service discovery is the point where the parkinglock can receive writes,
                        // so the MAC handshake starts here.
                        sendMac();
                        break;
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        dissDialog();
                        Toast.makeText(getApplication(), R.string.bluetooth_add_fail_and_open_bluetooth, Toast.LENGTH_SHORT).show();
                        break;
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        // The first connect error schedules one reconnect 3 seconds later; the
                        // retry sets mIsParkinglockFirst, so a further error fails the add.
                        if (mIsParkinglockFirst) {
                            dissDialog();
                            Toast.makeText(getApplication(), R.string.add_bluetooth_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isConnect = LeProxy.getInstance().isConnected(mMAC);
                                    mIsParkinglockFirst = true;
                                    if (!isConnect) {
                                        boolean success = LeProxy.getInstance().connect(mMAC, false);
                                        if (success) {
                                            LeProxy.getInstance().setDecode(false);
                                        }
                                    } else {
                                        LeProxy.getInstance().disconnect(mMAC);
                                        boolean success = LeProxy.getInstance().connect(mMAC, false);
                                        if (success) {
                                            LeProxy.getInstance().setDecode(false);
                                        }
                                    }
                                }
                            }, 3000);
                        }
                        break;
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        try {
                            // Replies are "key:value" text. For "code", 200 adds the device and
                            // uploads the placeholder location, 201 is a wrong password, 400 asks
                            // for the password, and 401 rejects the MAC. "lock" and unknown codes
                            // are ignored, and a non-numeric code is caught.
                            String[] data = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA")).split(":");
                            switch (data[0]) {
                                case "code":
                                    switch (Integer.valueOf(data[1])) {
                                        case 200:   // 校验成功
                                            addDevice();
                                            updataParkinglock("-1", "-1",
                                                    getString(R.string.customer_no), mName);
                                            break;
                                        case 201:   // 校验失败
                                            dissDialog();
                                            Toast.makeText(getApplication(), R.string.bluetooth_add_password_error, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 400:
                                            mSend = true;
                                            sendPassword();
                                            break;
                                        case 401:
                                            mSend = true;
                                            dissDialog();
                                            Toast.makeText(getApplication(), R.string.bluetooth_add_mac_error, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                    break;
                                case "lock":
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        // A disconnect ends the attempt only after the retry; before it, the
                        // pending reconnect is left to run.
                        if (mIsParkinglockFirst) {
                            dissDialog();
                        }
                        break;
                }
            }
        }
    };

    private final static IntentFilter makeGattUpdateIntentFilter() {
        // Actions raised by the application service for the phoneholder flow; unlike the local
        // receiver, each case checks the address itself.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dortevex.life.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dortevex.life.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dortevex.life.EXTRA_DATA_PASSWORD_ERROR");
        intentFilter.addAction("com.dortevex.life.EXTRA_DATA_MAC_ERROR");
        intentFilter.addAction("com.dortevex.life.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String address = intent.getStringExtra("com.dortevex.life.EXTRA_DATA_ADDRESS");
            switch (action) {
                case "com.dortevex.life.ACTION_GATT_CONNECTED":
                    break;
                case "com.dortevex.life.ACTION_GATT_DISCONNECTED":
                    // Losing the link before the owner reply fails the add; after it, the server
                    // call decides the outcome.
                    if (address.equalsIgnoreCase(mMAC) && !hasGetOwner) {
                        dissDialog();
                        BluetoothControl.getInstance().getApplicationService().disConnection(mMAC);
                        Toast.makeText(getApplication(), R.string.add_bluetooth_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.dortevex.life.EXTRA_DATA_MAC_ERROR":
                    // A MAC or password rejection from the phoneholder drops the link and reports
                    // the matching error.
                    if (address.equalsIgnoreCase(mMAC)) {
                        dissDialog();
                        BluetoothControl.getInstance().getApplicationService().disConnection(mMAC);
                        Toast.makeText(getApplication(), R.string.bluetooth_add_mac_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.dortevex.life.EXTRA_DATA_PASSWORD_ERROR":
                    if (address.equalsIgnoreCase(mMAC)) {
                        dissDialog();
                        BluetoothControl.getInstance().getApplicationService().disConnection(mMAC);
                        Toast.makeText(getApplication(), R.string.bluetooth_add_password_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.dortevex.life.ACTION_DATA_AVAILABLE":
                    if (address.equalsIgnoreCase(mMAC)) {
                        try {
                            String[] data = intent.getStringExtra("com.dortevex.life.EXTRA_DATA").split(":");
                            switch (data[0]) {
                                case "ower":
                                    hasGetOwner = true;
                                    // Boolean.valueOf accepts only "true" in any case, e.g.
                                    // "ower:true" registers as master and "ower:false" or any
                                    // other value as guest.
                                    mIsOwner = Boolean.valueOf(data[1]);
                                    String type = mIsOwner ? "master" : "guest";
                                    updataPhoneholderUser(BluetoothLocationUtil.deleteMacColon(mMAC), type);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
}
