/*
 * Lists the Bluetooth devices stored under DeviceMetaData.CONTENT_BLUETOOTH_URI, filtered by the
 * model, type and group passed in the starting intent, and runs the parking-lock unlock flow. Each
 * row's share_type picks its look and actions: 0 is a device of the user's own, 1 a share the user
 * gave, 2 a share the user received. Share rows are rebuilt from WebService.queryShare, and a
 * ContentObserver requeries the list after every change. An unlock goes showCodeDialog, then
 * getPassword, then a LeProxy connect, then replies in mBluetoothReceiver ("mac" calls sendMac,
 * code 400 calls sendPassword, code 200 sends "open:true"), all bounded by a 30-second timeout.
 * mMac, mSid and mIsSendBroadcast hold the unlock in progress, and every branch that ends an
 * unlock clears them.
 */
package com.dortevex.life.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.parkinglock.ParkinglockAddShareActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as both the click and the long-click listener of the pull-to-refresh list, so
 * onItemClick and onItemLongClick receive cursor rows from mCursorAdapter.
 */
public class BluetoothDeviceListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Static, so one value is shared by every instance. It is set true only in getPassword once
     * the adapter is on, and cleared in onCreate, onDestroy and every branch that ends an unlock.
     */
    public static boolean mIsSendBroadcast=false;

    /**
     * Rows with online = 1 sort first; rows with equal online values are then ordered by model,
     * type and name.
     */
    private static final String SORT_ORDER = "online DESC,model,type,name";
    /**
     * Paired by index with `to`: share_type feeds the row layout, name the name, model the icon,
     * online the message and rssi the status. The ViewBinder handles every view, so these pairs
     * only decide which column index setViewValue receives.
     */
    private static final String[] from = new String[]{"share_type", "name", "model", "online", "rssi"};
    private static final int[] to = new int[]{R.id.deviceRelativeLayout,R.id.name, R.id.icon, R.id.message, R.id.status};
    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The only action mBluetoothReceiver is registered for in onCreate; it carries the LeProxy
     * address and data extras.
     */
    public static final String BLUETOOTH_PARKINGLOCK_SHARE_INFO="com.dortevex.jdsmart.bluetooth_info";
    private final String SHARE_OWMER="1";  //共享码用户
    private final String SHARE_SHARE="2";//被共享用户

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Read from the intent in onCreate and used by getCursor, updataParkinglockShare and the
     * startActivity override. Being static, a newer instance replaces the values for all.
     */
    private static String mModel, mType, mGroup;

    private SimpleCursorAdapter mCursorAdapter;
    /**
     * Digits produced by getSurePassword from the server password; sendPassword sends them as
     * "pwd:<digits>".
     */
    private String mPassword;
    /**
     * MAC without colons of the lock being unlocked. It is non-null only between the positive
     * button of the code dialog and the end of that unlock, and mBluetoothReceiver ignores every
     * broadcast while it is null.
     */
    private String mMac;

    /**
     * jid of the received-share row being unlocked; updataOpenSuccess reports it to the server
     * after a successful open.
     */
    private String mSid;
    private boolean mIsSend;
    /**
     * Progress dialog of the current unlock; dissDialog dismisses it and sets it to null.
     */
    private MyProgressDialog mDialog;

    /**
     * Seconds left before the "acquire code" button is usable again. mTimeOutRunnable counts it
     * down, and getCode sets it to -1 when the server refuses, which ends the countdown.
     */
    private int mDelay;
    /**
     * The acquire button of the code dialog shown most recently; mTimeOutRunnable writes its
     * countdown label here.
     */
    private TextView mCodeTextView;

    /**
     * Seconds left for the current unlock. It is set to 30 when the user confirms a code, and the
     * reconnect loop in getPassword and the retry loop in sendMac stop once it reaches 0.
     */
    private int mOpenTime;
    /**
     * Guard for updataOpenSuccess: false while a report is in flight, and set true again by both
     * its success and failure callbacks, so only one report runs at a time.
     */
    private boolean mIsUpdata;

    /**
     * True until the first onResume, which asks once to turn Bluetooth on.
     */
    private boolean mIsFirstShow;
    /**
     * Created when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread. onDestroy removes the three named runnables from it.
     */
    private Handler mHandler = new Handler();

    /**
     * Registered with notifyForDescendants true, so any insert, update or delete under the
     * Bluetooth URI, including this class's own, requeries the list. changeCursor closes the
     * cursor it replaces.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            mCursorAdapter.changeCursor(getCursor());
        }
    };

    /**
     * Runs every 5.5 seconds from onCreate until onDestroy. For parking-lock lists it walks the
     * own-device rows (share_type 0): a lock that is not connected gets its mac-sent and
     * first-connection flags cleared and a new connect, and a connected lock whose row is online
     * gets setDecode(false). Share rows are skipped because their jid holds a server sid, not a
     * MAC.
     */
    private Runnable mConnectionBluetoothRunnable=new Runnable() {
        @Override
        public void run() {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                // A fresh query on each tick; it is closed below whatever the list type, and it is
                // only read when Bluetooth is on.
                Cursor c = getCursor();
                if (mType.equalsIgnoreCase("parkinglock")) {
                    while (c.moveToNext()) {
                        String address = c.getString(c.getColumnIndex("jid"));
                        int type = c.getInt(c.getColumnIndex("share_type"));
                        if (type == 0) {
                            boolean online;
                            if (c.getInt(c.getColumnIndex("online")) == 1) {
                                online = true;
                            } else {
                                online = false;
                            }
                            // LeProxy is always called with the uppercased address here, matching
                            // the uppercase MAC that removeParkinglock uses when it deletes a row.
                            boolean connect = LeProxy.getInstance().isConnected(address.toUpperCase());
                            if (!connect){
                                LeProxy.getInstance().setMacSend(address.toUpperCase(),false);
                                LeProxy.getInstance().setFirstConnection(address.toUpperCase(),false);
                                LeProxy.getInstance().connect(address.toUpperCase(), false);
                            }else {
                                if (online) {
                                    LeProxy.getInstance().setDecode(false);
                                }
                            }
                        }
                    }
                }
                c.close();
            }
            // Reposted unconditionally, including when Bluetooth is off, so the polling continues
            // after Bluetooth is turned back on; only the removeCallbacks in onDestroy stops it.
            mHandler.postDelayed(this,5500);
        }
    };

    /**
     * One-second tick for the acquire button. Starting from mDelay 60, the first tick shows "(59)"
     * and a later tick shows "(0)". The tick after that finds mDelay <= 0, restores the plain
     * label, makes the button clickable and stops posting. If no dialog has set mCodeTextView, the
     * chain stops without reposting.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDelay <= 0) {
                if (mCodeTextView != null) {
                    mCodeTextView.setClickable(true);
                    mCodeTextView.setText(R.string.register_acquire);
                    mHandler.removeCallbacks(this);
                }
            } else {
                mDelay -= 1;
                if (mCodeTextView != null) {
                    mCodeTextView.setClickable(false);
                    mCodeTextView.setText(getString(R.string.register_acquire) + "(" + (mDelay >= 0 ? mDelay : 0) + ")");
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * One-second tick bounding an unlock. With mOpenTime 30 posted after one second, it decrements
     * on 30 runs and times out on the 31st, about 31 seconds in. It then closes the progress
     * dialog, shows the timeout toast and clears the unlock state, which also stops the reconnect
     * and sendMac loops that check mOpenTime or mMac.
     */
    private Runnable mOpenTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenTime <= 0) {
                dissDialog();
                Toast.makeText(BluetoothDeviceListActivity.this.getApplication(), R.string.bluetooth_open_parking_time_out, Toast.LENGTH_SHORT).show();
                mHandler.removeCallbacks(this);
                mIsSendBroadcast=false;
                mMac = null;
                mSid=null;
            } else {
                mOpenTime -= 1;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // BluetoothManager and Bluetooth LE need API 18 (JELLY_BEAN_MR2). Older devices finish
        // here, and all setup, including receiver and observer registration, is in the else
        // branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            finish();
            Toast.makeText(getApplication(), getString(R.string.bluetooth_compatible), Toast.LENGTH_SHORT).show();
        } else {
            mIsFirstShow = true;
            setTitle(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));
            setRightButtonResource(R.drawable.ic_add_selector);
            mModel = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
            mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
            mGroup = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
            // Built over an initial cursor that is replaced at the end of onCreate, after
            // updateUnOnline has changed rows.
            mCursorAdapter = new SimpleCursorAdapter(this, R.layout.item_bluetooth_device, getCursor(), from, to);
            // Returns true for every view, so SimpleCursorAdapter never applies its default
            // binding. share_type is read once per bound view to choose the branch.
            mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    int type=cursor.getInt(cursor.getColumnIndex("share_type"));
                    switch (view.getId()) {
                        case R.id.name:
                            TextView v = (TextView) view;
                            v.setText(cursor.getString(columnIndex));
                            break;
                        case R.id.icon:
                            ImageView iv = (ImageView) view;
                            boolean online;
                            if (cursor.getInt(cursor.getColumnIndex("online")) == 1) {
                                online = true;
                            } else {
                                online = false;
                            }
                            // Own devices take a model- and online-dependent icon from DeviceUtil,
                            // using the model column passed in; share rows always show the online
                            // parking-lock icon.
                            if (type==0){
                                iv.setImageResource(DeviceUtil.getDeviceIcon(cursor.getString(columnIndex), online));
                            }else {
                                iv.setImageResource(R.drawable.ic_device_parkinglock_online);
                            }
                            break;
                        case R.id.message:
                            TextView tv = (TextView) view;
                            // For own devices the online column picks the online or offline text.
                            // Share rows show a label plus the other party: type 1 shows
                            // share_user, and any other share type shows share_owner.
                            if (type==0){
                                boolean onlineMessage;
                                if (cursor.getInt(columnIndex) == 1) {
                                    onlineMessage = true;
                                } else {
                                    onlineMessage = false;
                                }
                                if (onlineMessage) {
                                    tv.setText(R.string.my_online);

                                } else {
                                    tv.setText(R.string.my_offline);

                                }
                            }else {
                                String shareName;
                                if (type==1){
                                    shareName=getString(R.string.bluetooth_user);
                                }else{
                                    shareName=getString(R.string.bluetooth_authorized_person);
                                }
                                tv.setText(shareName+"："+(type==1?cursor.getString(cursor.getColumnIndex("share_user")):cursor.getString(cursor.getColumnIndex("share_owner"))));
                            }
                            break;
                        case R.id.status:
                            TextView state= (TextView) view;
                            state.setVisibility(View.VISIBLE);
                            // The status view is forced visible for every row. Own devices show
                            // the rssi column followed by "dbm"; share rows show shared only when
                            // share_status equals 1.
                            if (type ==0){
                                state.setText(cursor.getString(cursor.getColumnIndex("rssi"))+"dbm");
                            }else {
                                int status=cursor.getInt(cursor.getColumnIndex("share_status"));
                                state.setText(status==1?getString(R.string.bluetooth_share):getString(R.string.bluetooth_no_share));
                            }
                            break;
                        case R.id.deviceRelativeLayout:
                            RelativeLayout layout= (RelativeLayout) view;
                            // Own parking locks always use the plain background. Own devices in
                            // other lists are highlighted when send_broadcast is 1, which marks
                            // the default device chosen in phoneholderDevice. Types 1 and 2 have
                            // fixed backgrounds, and any other value leaves the background as it
                            // was.
                            switch (type){
                                case 0:
                                    if (mType!=null && mType.equalsIgnoreCase("parkinglock")){
                                        layout.setBackgroundResource(R.drawable.table_row_bg);
                                    }else {
                                        boolean send;
                                        if (cursor.getInt(cursor.getColumnIndex("send_broadcast")) == 1) {
                                            send = true;
                                        } else {
                                            send = false;
                                        }
                                        if (send){
                                            layout.setBackgroundResource(R.drawable.table_row_bluetooth_share_shared_bg);
                                        }else {
                                            layout.setBackgroundResource(R.drawable.table_row_bg);
                                        }
                                    }
                                    break;
                                case 1:
                                    layout.setBackgroundResource(R.drawable.table_row_bluetooth_share_owner_bg);
                                    break;
                                case 2:
                                    layout.setBackgroundResource(R.drawable.table_row_bluetooth_share_shared_bg);
                                    break;
                            }
                    }
                    return true;
                }
            });
            PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
            listView.setAdapter(mCursorAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            // On pull, parking-lock lists re-sync their share rows from the server. The refresh
            // indicator is ended after a fixed 2 seconds whether or not queryShare has answered.
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!BluetoothDeviceListActivity.this.isFinishing()) {
                                BluetoothDeviceListActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mType!=null && mType.equalsIgnoreCase("parkinglock")){
                                            queryShare();
                                        }
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshView.onRefreshComplete();
                                            }
                                        }, 2000);
                                    }
                                });
                            }
                        }
                    });
                }
            });

            // Phone-holder lists need API 21 (LOLLIPOP) and finish below it. Every other list type
            // marks its rows offline and stops the phone-holder broadcast, which onDestroy
            // restarts for parking-lock lists.
            if (mType.equalsIgnoreCase("phoneholder")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finish();
                    Toast.makeText(getApplication(), getString(R.string.bluetooth_compatible), Toast.LENGTH_SHORT).show();
                }
            }else {
                updateUnOnline();
                BluetoothControl.getInstance().getApplicationService().stopPhoneholderBroadcast();
            }
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The first connection pass runs 10 ms after creation, before onResume has set
            // mBluetoothAdapter; that pass finds the adapter null and only reposts.
            mHandler.postDelayed(mConnectionBluetoothRunnable,10);
            mIsSendBroadcast=false;
            mIsUpdata = true;
            // The countdown starts at 60, so showCodeDialog creates the acquire button as not
            // clickable until a tick brings the value to 0.
            mDelay = 60;

            IntentFilter filter = new IntentFilter();
            filter.addAction(BLUETOOTH_PARKINGLOCK_SHARE_INFO);
            // Receives LeProxy replies for the lock being unlocked; unregistered in onDestroy.
            registerReceiver(mBluetoothReceiver, filter);
            getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_BLUETOOTH_URI, true, mDevicesObserver);
            // Requery after updateUnOnline, so the rows just marked offline show from the start.
            mCursorAdapter.changeCursor(getCursor());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, because Bluetooth may have been switched on or off while
        // paused.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Asks only on the first resume. Refusing the request finishes the activity in
        // onActivityResult, so later resumes never ask again.
        if (mIsFirstShow) {
            mIsFirstShow = false;
            // If BT is not on, request that it be enabled.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        // Re-syncs share rows on every resume, so returning from the add-share screen shows its
        // changes.
        if (mType!=null && mType.equalsIgnoreCase("parkinglock")){
            queryShare();
        }
        //6.0需要去请求地理位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {//没有获得权限
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All cleanup runs inside one try block, so an exception at any step skips the steps after
        // it and is only printed.
        super.onDestroy();
        try {
            mIsSend=false;
            mIsSendBroadcast=false;
            getContentResolver().unregisterContentObserver(mDevicesObserver);
            unregisterReceiver(mBluetoothReceiver);
            mHandler.removeCallbacks(mConnectionBluetoothRunnable);
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.removeCallbacks(mOpenTimeOutRunnable);
            // Parking-lock lists disconnect every connected lock before the rows are marked
            // offline, and restart the phone-holder broadcast that onCreate stopped for
            // non-phone-holder types.
            if (mType.equalsIgnoreCase("parkinglock")){
                dissConnectionDevice();
            }
            updateUnOnline();
            // Closes the cursor the adapter currently holds; cursors replaced earlier were closed
            // by changeCursor.
            mCursorAdapter.getCursor().close();
            if (mType.equalsIgnoreCase("parkinglock")){
                BluetoothControl.getInstance().getApplicationService().startPhoneholderBroadcast();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
         // Re-read here because the add screen is opened only when Bluetooth is on now; otherwise
         // the user only gets a toast.
         mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this,getString(R.string.bluetooth_open),Toast.LENGTH_SHORT).show();
        }else {
            Intent it = new Intent(this, AddBluetoothDeviceActivity.class);
            it.putExtra("com.dortevex.EXTRA_TYPE", mType);
            it.putExtra("com.dortevex.EXTRA_MODEL", mModel);
            startActivity(it);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled. Accepting re-reads the adapter; refusing
        // finishes the list, since none of its actions work without Bluetooth.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                    Toast.makeText(this,getString(R.string.bluetooth_has_open),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.bluetooth_no_open), Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, which is fine location in the array requested by onResume,
        // decides; a denial finishes the activity. An empty result array, as from a cancelled
        // request, changes nothing.
        if (grantResults.length > 0) {
            if (grantResults[0]!=PackageManager.PERMISSION_GRANTED){
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(),getString(R.string.bluetooth_location_failed),Toast.LENGTH_SHORT).show();
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every activity started from here inherits the list's filter. The model is added only when
     * the intent has none, while type and group replace any value the caller already set.
     */
    @Override
    public void startActivity(Intent intent) {
        if (mModel != null && !intent.hasExtra("com.dortevex.EXTRA_MODEL"))
            intent.putExtra("com.dortevex.EXTRA_MODEL", mModel);
        if (mType != null)
            intent.putExtra("com.dortevex.EXTRA_TYPE", mType);
        if (mGroup != null)
            intent.putExtra("com.dortevex.EXTRA_GROUP", mGroup);
        super.startActivity(intent);
    }

    /**
     * The branch is chosen by share_type. For received shares (2), jid holds the server sid and
     * share_sid the lock MAC with colons, so mSid takes the jid and the dialog gets the MAC
     * without colons. For given shares (1) the add-share editor opens in edit mode. For own
     * devices (0) the device screen is opened by URI.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        String jid = c.getString(c.getColumnIndex("jid"));
        String model = c.getString(c.getColumnIndex("model")).toLowerCase();
        String sid=c.getString(c.getColumnIndex("share_sid"));
        int shareType=c.getInt(c.getColumnIndex("share_type"));
        int status=c.getInt(c.getColumnIndex("share_status"));
        int number=c.getInt(c.getColumnIndex("share_number"));
        if (shareType==2) {
            // A received share can be unlocked only when it is enabled (status >= 1) and has uses
            // left (number >= 1); otherwise a tip dialog is shown.
            if (status>=1 && number>=1){
                mSid=jid;
                showCodeDialog(BluetoothLocationUtil.deleteMacColon(sid));
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(R.string.bluetooth_share_tip)
                        .setMessage(R.string.bluetooth_no_share_or_no_numbers)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }else if (shareType==1){
            String phone=c.getString(c.getColumnIndex("share_user"));
            String address=c.getString(c.getColumnIndex("address"));
            // A null address, an empty one or the literal text "null" from the server is replaced
            // by a placeholder string.
            if (address==null || address.equalsIgnoreCase("") || address.equalsIgnoreCase("null")){
                address=getString(R.string.customer_no);
            }
            Intent it=new Intent(this, ParkinglockAddShareActivity.class);
            // The names look swapped but follow updataParkinglockShare: EXTRA_JID gets the lock
            // MAC from share_sid, and EXTRA_SID gets the server sid stored in jid.
            it.putExtra("com.dortevex.EXTRA_JID",sid);
            it.putExtra("com.dortevex.EXTRA_ACTION_ADD",true);
            it.putExtra("com.dortevex.EXTRA_HOST",address);
            it.putExtra("com.dortevex.EXTRA_NAME",phone);
            it.putExtra("com.dortevex.EXTRA_SID",jid);
            it.putExtra("com.dortevex.EXTRA_NUMBER",number);
            it.putExtra("com.dortevex.EXTRA_STATUS",status);
            startActivity(it);
        }else if (shareType==0){
            Uri uri = Uri.parse("iot://" + getString(R.string.xmpp_service) + "/" + model + "?jid=" + jid);
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setPackage(getPackageName());
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true so a long press never also fires onItemClick. Own devices open the menu for the
     * list type, given shares (1) ask before deleting the share by its sid, and received shares
     * (2) show a read-only detail dialog.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        final String jid = c.getString(c.getColumnIndex("jid"));
        int shareType=c.getInt(c.getColumnIndex("share_type"));
        String sid=c.getString(c.getColumnIndex("share_sid"));
        String rsid=c.getString(c.getColumnIndex("rsid"));
        boolean isOwner;
        if (c.getInt(c.getColumnIndex("owner"))==1){
            isOwner=true;
        }else{
            isOwner=false;
        }
        if (shareType==0){
            if (mType.equalsIgnoreCase("parkinglock")){
                parkinglockDevice(id,jid,rsid,isOwner);
            }else{
                phoneholderDevice(id,jid,rsid,isOwner);
            }
        }else if (shareType==1){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bluetooth_delete_share)
                    .setMessage(R.string.bluetooth_delete_share_tip)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyProgressDialog progressDialog = MyProgressDialog.show(BluetoothDeviceListActivity.this);
                            removeParkingShare(jid, progressDialog);
                        }
                    }).setNegativeButton(android.R.string.cancel,null).show();
        }else if (shareType==2){
            String address=c.getString(c.getColumnIndex("address"));
            int number=c.getInt(c.getColumnIndex("share_number"));
            int status=c.getInt(c.getColumnIndex("share_status"));
            String phone=c.getString(c.getColumnIndex("share_owner"));
            if (address==null || address.equalsIgnoreCase("") || address.equalsIgnoreCase("null")){
                address=getString(R.string.customer_no);
            }
            String shareStatus=(status==1?getString(R.string.bluetooth_share):getString(R.string.bluetooth_no_share));
            showShareDetailDialog(BluetoothLocationUtil.addMacColon(sid),address,phone,number,shareStatus);
        }
        return true;
    }

    /**
     * Each call returns a new cursor that the caller must close. The model filter takes precedence
     * over the type filter, and rgroup is added when a group is set. For example model "m" with
     * group "g" selects "model=? and rgroup=?" with args {"m","g"}, while all three null selects
     * every row.
     */
    private Cursor getCursor() {
        String model = mModel;
        String type = mType;
        String group = mGroup;
        ContentResolver resolver = getContentResolver();
        if (model != null) {
            if (group != null)
                return resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "model=? and rgroup=?", new String[]{model, group}, SORT_ORDER);
            else
                return resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "model=?", new String[]{model}, SORT_ORDER);
        } else if (type != null) {
            if (group != null)
                return resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "type=? and rgroup=?", new String[]{type, group}, SORT_ORDER);
            else
                return resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "type=?", new String[]{type}, SORT_ORDER);
        } else {
            if (group != null)
                return resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "rgroup=?", new String[]{group}, SORT_ORDER);
            else
                return resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, null, null, SORT_ORDER);
        }
    }

    /**
     * Items of phoneholder_menu by position: 0 opens the device info screen for the row id, 1
     * makes this device the default, 2 removes it.
     */
    private void phoneholderDevice(final long id,final String jid,final String rsid,final boolean isOwner){
        new AlertDialog.Builder(this)
                .setItems(R.array.phoneholder_menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0://edit
                                Intent intent = new Intent(BluetoothDeviceListActivity.this, BluetoothDeviceInfoActivity.class);
                                intent.putExtra("com.dortevex.EXTRA_ID", id);
                                startActivity(intent);
                                break;
                            case 1://Default
                                try{
                                    // Setting a new default clears send_broadcast on every row of
                                    // this type and stops the broadcast, marks the rows offline,
                                    // flags this jid, then starts the broadcast again, so it
                                    // restarts only after exactly one row is flagged. Choosing the
                                    // current default does nothing.
                                    if (!hasSendBroadcast(jid)){
                                        ContentValues values=new ContentValues();
                                        values.put("send_broadcast",false);
                                        getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "type=?", new String[]{mType});
                                        BluetoothControl.getInstance().getApplicationService().stopPhoneholderBroadcast();
                                        updateUnOnline();
                                        updataSendBroadcast(jid);
                                        BluetoothControl.getInstance().getApplicationService().startPhoneholderBroadcast();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                break;
                            case 2://Remove
                                removeDevice(jid,rsid,isOwner);
                                break;
                        }
                    }

                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Items of bluetooth_menu by position: 0 opens the device info screen, 1 opens the share
     * editor for this lock's MAC, 2 removes the lock.
     */
    private void parkinglockDevice(final long id,final String jid,final String rsid,final boolean isOwner){
        new AlertDialog.Builder(this)
                .setItems(R.array.bluetooth_menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0://edit
                                Intent intent = new Intent(BluetoothDeviceListActivity.this, BluetoothDeviceInfoActivity.class);
                                intent.putExtra("com.dortevex.EXTRA_ID", id);
                                startActivity(intent);
                                break;
                            case 1://Attached to Parkinglock Share
                                Intent it=new Intent(BluetoothDeviceListActivity.this, ParkinglockAddShareActivity.class);
                                it.putExtra("com.dortevex.EXTRA_JID",jid);
                                it.putExtra("com.dortevex.EXTRA_TYPE",false);
                                startActivity(it);
                                break;
                            case 2://Remove
                                removeDevice(jid,rsid,isOwner);
                                break;
                        }
                    }

                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The progress dialog created on confirmation is handed to the web call, whose callbacks
     * dismiss it.
     */
    private void removeDevice(final String jid,final String rsid,final boolean isOwner){
        new AlertDialog.Builder(BluetoothDeviceListActivity.this)
                .setTitle(R.string.dialog_titile_remove_device)
                .setMessage(R.string.dialog_titile_remove_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MyProgressDialog progressDialog = MyProgressDialog.show(BluetoothDeviceListActivity.this);
                        removeDeviceResult(jid,rsid,isOwner,progressDialog);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The list type alone decides which server call removes the device.
     */
    private void removeDeviceResult(final String jid,final String rsid,final boolean isOwner,final MyProgressDialog progressDialog){
        if (mType.equalsIgnoreCase("parkinglock")){
            removeParkinglock(jid,progressDialog);
        }else{
            removePhoneholder(jid,rsid,isOwner,progressDialog);
        }
    }

    /**
     * Reads only the first row matching the jid; when no row matches it returns false.
     */
    private boolean hasSendBroadcast(String jid){
        boolean send=false;
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{jid}, null);
        if (c.moveToFirst()){
            if (c.getInt(c.getColumnIndex("send_broadcast"))==1){
                send=true;
            }else {
                send=false;
            }
        }
        c.close();
        return send;
    }

    /**
     * Only the row for this MAC is set; phoneholderDevice clears every other row of the type
     * first, so at most one row stays flagged.
     */
    private void updataSendBroadcast(String mac){
        ContentValues values=new ContentValues();
        values.put("send_broadcast",true);
        getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "jid=?", new String[]{mac});
    }

    /**
     * Walks every row of the current filter and disconnects the ones LeProxy reports as connected.
     * Connection state is checked with the stored address, while disconnect gets it uppercased.
     */
    private void dissConnectionDevice(){
        Cursor c=getCursor();
        while (c.moveToNext()){
            String address=c.getString(c.getColumnIndex("jid"));
            boolean connect=LeProxy.getInstance().isConnected(address);
            if (connect){
                LeProxy.getInstance().disconnect(address.toUpperCase());
            }
        }
        c.close();
    }

    /**
     * Applies to every row whose type equals the list type, share rows included; the observer then
     * requeries the list.
     */
    private void updateUnOnline() {
        ContentValues values = new ContentValues();
        values.put("online", false);
        getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "type=?", new String[]{mType});
    }

    /**
     * The server gets the MAC without colons. A body code of 200, 204 or 202 counts as success:
     * shares are re-synced, the lock is disconnected and its row is deleted by uppercased MAC. The
     * progress dialog is dismissed whatever the code, and a refused request shows no message.
     */
    private void removeParkinglock(final String mac,final MyProgressDialog progressDialog){
        WebService.removeParkinglock(BluetoothLocationUtil.deleteMacColon(mac), User.get(this).getUsername(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") == 200 || response.optInt("code") == 204 || response.optInt("code") == 202) {
                    BluetoothDeviceListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queryShare();
                            LeProxy.getInstance().disconnect(mac.toUpperCase());
                            getContentResolver().delete(DeviceMetaData.CONTENT_BLUETOOTH_URI, "jid=?", new String[]{mac.toUpperCase()});
                        }
                    });
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // The JSON-error overload forwards to the string overload, so the dialog is dismissed
            // in one place.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Removal goes through rsid on the server. Only a body code of 200 changes local state; any
     * other code or a failure dismisses the dialog and shows the delete-failed toast.
     */
    private void removePhoneholder(final String mac,String rsid,final boolean isOwner,final MyProgressDialog progressDialog){
        WebService.removePhoneholderUser(rsid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code")==200){
                    BluetoothDeviceListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ContentValues values=new ContentValues();
                            values.put("rgroup","");
                            // Devices grouped under the removed one lose their rgroup value, so
                            // they no longer match a list opened with this group.
                            getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI,values,"rgroup=?", new String[]{mac});
                            String msg;
                            // An owner sends "list:del"; any other user sends "clear:" followed by
                            // their own username to the device before it is disconnected.
                            if (isOwner){
                                msg="list:del";
                            }else{
                                msg="clear:"+User.get(BluetoothDeviceListActivity.this).getUsername();
                            }
                            BluetoothControl.getInstance().getApplicationService().sendNotify(mac,msg);
                            try {
                                // Blocks the UI thread for 200 ms between sending the notify and
                                // disconnecting.
                                Thread.sleep(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            BluetoothControl.getInstance().getApplicationService().disConnection(mac);
                            getContentResolver().delete(DeviceMetaData.CONTENT_BLUETOOTH_URI, "jid=?", new String[]{mac});
                            if (progressDialog!=null){
                                progressDialog.dismiss();
                            }
                        }
                    });
                }else{
                    if (progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(BluetoothDeviceListActivity.this.getApplication(),R.string.bluetooth_delete_device_fail,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
                Toast.makeText(BluetoothDeviceListActivity.this.getApplication(),R.string.bluetooth_delete_device_fail,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * A body code of 200 makes the server's records the full set of share rows. All local share
     * rows are deleted and then each record is inserted, so an empty records array leaves none.
     * Any other code or a failure leaves the current rows in place. Each delete and insert
     * triggers the observer's requery.
     */
    private void queryShare(){
        WebService.queryShare(User.get(this).getUsername(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code")==200){
                    removeParkinglockShare();
                    JSONArray array=response.optJSONArray("records");
                    if (array.length()>0){
                        for (int i=0;i<array.length();i++){
                            updataParkinglockShare(array.optJSONObject(i));
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Removes both given (1) and received (2) share rows; rows of the user's own devices (0) are
     * kept.
     */
    private void removeParkinglockShare(){
        getContentResolver().delete(DeviceMetaData.CONTENT_BLUETOOTH_URI, "share_type=?", new String[]{"1"});
        getContentResolver().delete(DeviceMetaData.CONTENT_BLUETOOTH_URI, "share_type=?", new String[]{"2"});
    }

    /**
     * Records whose type is "owner" are skipped. Type "share" becomes share_type 1 named "my
     * share", and any other type becomes 2. jid stores the server sid and share_sid the MAC with
     * colons added. type and model are copied from this list so getCursor's model or type filter
     * keeps matching the new rows.
     */
    private void updataParkinglockShare(JSONObject object){
        try {
            if (!object.optString("type").equalsIgnoreCase("owner")) {//共享码用户
                ContentValues values = new ContentValues();
                values.put("jid", object.optString("sid"));
                values.put("share_sid", BluetoothLocationUtil.addMacColon(object.optString("mac")));
                values.put("share_type", (object.optString("type").equalsIgnoreCase("share")?1:2));//1:代表共享用户；2：代表授权用户
                values.put("share_user", object.optString("shared"));
                values.put("share_owner", object.optString("owner"));
                values.put("name",object.optString("type").equalsIgnoreCase("share") ? getString(R.string.bluetooth_my_share) : getString(R.string.bluetooth_to_share));
                values.put("address", object.optString("address"));
                values.put("share_number",object.optInt("sharenumber"));
                values.put("share_status",object.optInt("sharestatus"));
                values.put("online",0);
                values.put("type",mType);
                values.put("model",mModel);
                getContentResolver().insert(DeviceMetaData.CONTENT_BLUETOOTH_URI, values);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Receives the lock MAC without colons. The acquire button validates the phone number,
     * restarts the 60-second countdown only if the last one has ended, and requests a code. The
     * positive button records mMac, shows progress, starts the 30-second open timer and fetches
     * the password. An empty code only shows a toast, and the dialog closes either way.
     */
    private void showCodeDialog(final String mac){
        View view= LayoutInflater.from(this).inflate(R.layout.layout_parkinglock_share, null);
        final EditText edit= (EditText) view.findViewById(R.id.edit);
        final EditText phoneEdit= (EditText) view.findViewById(R.id.phoneTextView);//手机输入框
        mCodeTextView = (TextView) view.findViewById(R.id.acquireButton);
        if (mDelay <= 0) {
            mCodeTextView.setClickable(true);
        } else {
            mCodeTextView.setClickable(false);
        }
        mCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(BluetoothDeviceListActivity.this.getApplication(), R.string.bluetooth_input_phone_number, Toast.LENGTH_SHORT).show();
                } else if (!Util.validationPhoneNumber(phone)) {
                    Toast.makeText(BluetoothDeviceListActivity.this.getApplication(), R.string.bluetooth_input_right_phone_number, Toast.LENGTH_SHORT).show();
                } else {
                    if (mDelay <= 0) {
                        mDelay = 60;
                    }
                    // The countdown tick is posted as soon as the request is sent; getCode ends it
                    // early by setting mDelay to -1 if the server refuses.
                    mHandler.postDelayed(mTimeOutRunnable, 1000);
                    getCode(mac, phone);
                }
            }
        });
        edit.setHint(R.string.register_ver_code_hint);
        new AlertDialog.Builder(BluetoothDeviceListActivity.this)
                .setTitle(R.string.register_ver_code)
                .setView(view)
                .setPositiveButton(R.string.door_unlocking, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String code = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            Toast.makeText(BluetoothDeviceListActivity.this.getApplication(), R.string.register_ver_code_hint, Toast.LENGTH_SHORT).show();
                        } else {
                            mMac=mac;
                            mDialog = MyProgressDialog.show(BluetoothDeviceListActivity.this);
                            mDialog.setMessage(getString(R.string.bluetooth_open_parking_tip));
                            mOpenTime=30;
                            mHandler.postDelayed(mOpenTimeOutRunnable,1000);
                            getPassword(mac,code,mDialog);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the target lock, so mBluetoothReceiver ignores any late reply.
                mMac = null;
                mSid=null;
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * On body code 200 the password is decoded into mPassword before the lock is connected, so it
     * is ready when the lock replies with code 400. The connect runs on the UI thread with the MAC
     * uppercased and colons added. Any other code ends the unlock and shows the server's message.
     */
    private void getPassword(final String mac,String code, final MyProgressDialog myProgressDialog){
        WebService.getParkinglockPassword(mac, code, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) { super.onSuccess(statusCode, headers, response);
                if (response.optInt("code")==200){
                    // Keeps the six characters at indexes 3 to 8 of the server value; for example
                    // "abc123456def" gives "123456" before decoding.
                    String password=response.optString("password").substring(3,9);
                    mPassword=getSurePassword(password);
                    BluetoothDeviceListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            // The adapter is re-read here because Bluetooth may have been switched
                            // off since the dialog opened; if it is off, the unlock ends at once.
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                                // Set before connecting, and both LeProxy flags for this lock are
                                // reset, so the lock's replies are handled from a clean state.
                                mIsSendBroadcast=true;
                                LeProxy.getInstance().setMacSend(BluetoothLocationUtil.addMacColon(mac.toUpperCase()), false);
                                LeProxy.getInstance().setFirstConnection(BluetoothLocationUtil.addMacColon(mac.toUpperCase()),false);
                                boolean connect=LeProxy.getInstance().connect(BluetoothLocationUtil.addMacColon(mac.toUpperCase()), false);
                                if (connect){
                                    LeProxy.getInstance().setDecode(false);
                                }else {
                                    // retry the connection every second until connected or the open timeout runs out
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean connection=LeProxy.getInstance().isConnected(BluetoothLocationUtil.addMacColon(mac.toUpperCase()));
                                            // Retries once a second until LeProxy reports the lock
                                            // connected or the open timer reaches 0. A successful
                                            // connect ends the loop without reposting.
                                            if (!connection && mOpenTime > 0) {
                                                boolean connect=LeProxy.getInstance().connect(BluetoothLocationUtil.addMacColon(mac.toUpperCase()), false);
                                                if (!connect){
                                                    mHandler.postDelayed(this, 1000);
                                                }
                                            } else {
                                                mHandler.removeCallbacks(this);
                                            }
                                        }
                                    },1000);
                                }
                            }else {
                                dissDialog();
                                mMac = null;
                                mSid=null;
                                mIsSendBroadcast=false;
                                mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                Toast.makeText(BluetoothDeviceListActivity.this.getApplication(),R.string.bluetooth_open,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else {
                    dissDialog();
                    mMac = null;
                    mSid=null;
                    mIsSendBroadcast=false;
                    mHandler.removeCallbacks(mOpenTimeOutRunnable);
                    Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Cleanup runs only while the progress dialog is still showing, so a failure
                // arriving after the timeout or another ending does not repeat it.
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                    mMac = null;
                    mSid=null;
                    mIsSendBroadcast=false;
                    mHandler.removeCallbacks(mOpenTimeOutRunnable);
                    Toast.makeText(getApplication(), R.string.bluetooth_open_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * The server gets the MAC in lower case. Any body code other than 200 sets mDelay to -1, so
     * the next tick restores the button; the server's message is shown in both cases. A transport
     * failure shows a toast and lets the countdown run on.
     */
    private void getCode(String mac,String username){
        WebService.getParkinglockCode(mac.toLowerCase(), username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code")!=200){
                    mDelay=-1;
                }
                Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(getApplication(), R.string.bluetooth_get_verification_code_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog is dismissed before the result is checked; only a body code of 200 re-syncs the
     * share rows, which removes the deleted share from the list.
     */
    private void removeParkingShare(String sid,final MyProgressDialog myProgressDialog){
        WebService.removeParkinglockShare(sid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (myProgressDialog!=null && myProgressDialog.isShowing()){
                    myProgressDialog.dismiss();
                }
                if (response.optInt("code")==200){
                    BluetoothDeviceListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queryShare();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (myProgressDialog!=null && myProgressDialog.isShowing()){
                    myProgressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Reports a successful open for mSid. The request is built when this is called, so the
     * receiver must call it before it clears mSid. The success callback re-syncs shares so use
     * counts refresh; both callbacks set mIsUpdata true again.
     */
    private void updataOpenSuccess(){
        if (mIsUpdata) {
            mIsUpdata = false;
            WebService.updataOpenParkinglockSuccess(mSid, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    BluetoothDeviceListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsUpdata = true;
                            queryShare();
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    mIsUpdata = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    }

    private void showShareDetailDialog(String mac,String address,String phone,int number,String status){
        View view= LayoutInflater.from(this).inflate(R.layout.layout_parkinglock_share_details, null);
        TextView macText= (TextView) view.findViewById(R.id.macTextView);
        TextView addressText= (TextView) view.findViewById(R.id.addressTextView);
        TextView phoneText= (TextView) view.findViewById(R.id.phoneTextView);
        TextView numberText= (TextView) view.findViewById(R.id.numberTextView);
        TextView statusText= (TextView) view.findViewById(R.id.statusTextView);
        macText.setText(mac);
        addressText.setText(address);
        phoneText.setText(phone);
        // Concatenation with an empty string turns the count into text, because setText with a
        // bare int would be treated as a resource id.
        numberText.setText(""+number);
        statusText.setText(status);
        new AlertDialog.Builder(BluetoothDeviceListActivity.this)
                .setTitle(R.string.bluetooth_share_details)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel,null).show();
    }

    private void dissDialog() {
        // Clearing the field makes later calls no-ops, so each ending branch can call this without
        // checking whether the dialog was already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    // Each hex digit of the password minus 6, concatenated as decimal.
    private String getSurePassword(String password){
        String pwd="";
        for (int i=0;i<password.length();i++){
            if (i+1<=password.length()){
                // For example "7a9" gives 7-6=1, 10-6=4, 9-6=3, so the result is "143".
                int pwdInt=Integer.parseInt(password.substring(i,i+1),16)-6;
                pwd+=Integer.toString(pwdInt);
            }
        }
        return pwd;
    }

    /**
     * Sends "mac:" plus mMac without colons to the lock, addressed by the uppercased MAC with
     * colons. From 500 ms on it resends once a second while LeProxy reports the mac not yet sent,
     * mMac is still set and the open timer has time left.
     */
    private void sendMac(){
        // The message is captured once, so later changes to mMac only affect the loop's checks and
        // not what is resent.
        final String address="mac:"+mMac;
        LeProxy.getInstance().send(BluetoothLocationUtil.addMacColon(mMac.toUpperCase()),address.getBytes(),false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMac!=null && !LeProxy.getInstance().isSend(BluetoothLocationUtil.addMacColon(mMac.toUpperCase())) && mOpenTime>0) {
                    LeProxy.getInstance().send(BluetoothLocationUtil.addMacColon(mMac.toUpperCase()), address.getBytes(), false);
                    mHandler.postDelayed(this, 1000);
                }else{
                    mHandler.removeCallbacks(this);
                }
            }
        },500);
    }

    private void sendPassword(){
        // The password is sent only when LeProxy reports the lock connected; otherwise this reply
        // produces nothing.
        if (LeProxy.getInstance().isConnected(BluetoothLocationUtil.addMacColon(mMac.toUpperCase()))) {
            String msg="pwd:" + mPassword;
            LeProxy.getInstance().send(BluetoothLocationUtil.addMacColon(mMac.toUpperCase()),msg.getBytes(),false);
        }
    }

    /**
     * Handles only broadcasts from the lock being unlocked, compared case-insensitively after
     * colons are added to mMac. The data has the form "<kind>:<value>": "code" replies drive the
     * handshake, "open" ends the unlock successfully, "openlock" ends it as failed, "mac" sends
     * the MAC, "battery" is ignored, and "error" may reconnect. Any parse failure is caught and
     * printed.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String address=intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mMac!=null && BluetoothLocationUtil.addMacColon(mMac).equalsIgnoreCase(address)){
                switch (intent.getAction()) {
                    case BLUETOOTH_PARKINGLOCK_SHARE_INFO://车位锁
                        try {
                            String[] msg = intent.getStringExtra(".LeProxy.EXTRA_DATA").split(":");
                            String type=msg[0];
                            switch (type){
                                case "code":
                                    // Code 200 answers with "open:true". Codes 201 and 401 end the
                                    // unlock with the password-error or mac-error toast and
                                    // disconnect the lock. Code 400 sends the password. A
                                    // non-numeric value throws and is caught below, and any other
                                    // number is ignored.
                                    switch (Integer.valueOf(msg[1])){
                                        case 200:
                                            if (LeProxy.getInstance().isConnected(address)) {
                                                String message="open:true";
                                                LeProxy.getInstance().send(address,message.getBytes(),false);
                                            }
                                            break;
                                        case 201:
                                            dissDialog();
                                            mMac = null;
                                            mSid = null;
                                            mIsSendBroadcast = false;
                                            mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                            Toast.makeText(getApplication(), R.string.bluetooth_open_fail_password_error, Toast.LENGTH_SHORT).show();
                                            if (LeProxy.getInstance().isConnected(address)) {
                                                LeProxy.getInstance().disconnect(address.toUpperCase());//断开设备
                                            }
                                            break;
                                        case 401:
                                            dissDialog();
                                            mMac = null;
                                            mSid = null;
                                            mIsSendBroadcast = false;
                                            mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                            Toast.makeText(getApplication(), R.string.bluetooth_open_fail_mac_error, Toast.LENGTH_SHORT).show();
                                            if (LeProxy.getInstance().isConnected(address)) {
                                                LeProxy.getInstance().disconnect(address.toUpperCase());//断开设备
                                            }
                                            // Marks the mac as sent for this address even after
                                            // disconnecting.
                                            LeProxy.getInstance().setMacSend(address,true);
                                            break;
                                        case 400:
                                            sendPassword();
                                            if (LeProxy.getInstance().isConnected(address)){
                                                // Marking the mac as sent makes LeProxy.isSend true,
                                                // which ends the sendMac resend loop.
                                                LeProxy.getInstance().setMacSend(address,true);//设置mac返回Ture，
                                            }
                                            break;
                                    }
                                    break;
                                case "open":
                                    // Called while mSid still holds the share's jid; mSid is
                                    // cleared a few lines later.
                                    updataOpenSuccess();
                                    dissDialog();
                                    Toast.makeText(getApplication(), R.string.bluetooth_open_sussess, Toast.LENGTH_SHORT).show();
                                    mIsSendBroadcast = false;
                                    mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                    mMac = null;
                                    mSid=null;
                                    if (LeProxy.getInstance().isConnected(address)) {
                                        LeProxy.getInstance().disconnect(address);//断开设备
                                    }
                                    break;
                                case "mac":
                                    sendMac();
                                    break;
                                case "battery":
                                    break;
                                case "error":
                                    boolean connected=LeProxy.getInstance().isConnected(address);
                                    // Reconnects only when the lock is not connected and no
                                    // earlier error has already set the flag; since the flag is
                                    // set true right after, later errors do not reconnect until
                                    // getPassword or the polling runnable resets it.
                                    if (!connected && !LeProxy.getInstance().isFirstConnection(address)){
                                        LeProxy.getInstance().connect(address,false);
                                    }
                                    LeProxy.getInstance().setFirstConnection(address,true);
                                    break;
                                case "openlock":
                                    dissDialog();
                                    mMac = null;
                                    mSid = null;
                                    mIsSendBroadcast = false;
                                    mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                    Toast.makeText(getApplication(), R.string.bluetooth_open_fail, Toast.LENGTH_SHORT).show();
                                    if (LeProxy.getInstance().isConnected(address)) {
                                        LeProxy.getInstance().disconnect(address.toUpperCase());//断开设备
                                    }
                                    break;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };
}
