/*
 * Shows the signed-in user's devices from the device content provider in a pull-to-refresh list,
 * narrowed by a model, type or group filter. The filter comes from the launch intent or from the
 * values saved on User. One query method, getCursor, feeds the adapter, the group list, the
 * online-status poll and the camera checks. Changes to the provider reach the list through a
 * content observer that is registered only while the screen is resumed. Tapping a row opens a
 * device screen or a LinkBell camera live view. A long press offers device info and removal, and
 * the add button starts the matching add or config flow. Camera, RF sensor and scanned QR codes
 * each take their own path through the LinkBell SDK, WebService or LifeKit.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.api.WebService;
import com.dortevex.life.config.ConfigConnectDeviceActivity;
import com.dortevex.life.config.ConfigWiFiActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.doorlock.DoorlockMetaData;
import com.dortevex.life.doorlock.DoorlockService;
import com.dortevex.life.light.LightGroudActivity;
import com.dortevex.life.linkbell.LinkBellManager;
import com.dortevex.life.scene.SceneMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;
import com.dortevex.life.videogo.Videogo;
import com.dortevex.life.videogo.VideogoAddDeviceActivity;
import com.dortevex.life.videogo.VideogoWiFiConfigActivity;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * List screen for one device category; it handles both row taps and long presses itself. It
 * overrides startActivity so that every screen it opens inherits the current filter.
 */
public class DeviceListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Request code for the QR scanner, matched in onActivityResult before the scan result is read.
     */
    private static final int REQUEST_CODE = 765;
    private static final String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * Cursor columns bound in order to the views in to: name to R.id.name, model to R.id.icon,
     * online to R.id.message. The view binder turns the model and online values into an icon and a
     * text.
     */
    private static final String[] from = new String[]{"name", "model", "online"};
    private static final int[] to = new int[]{R.id.name, R.id.icon, R.id.message};
    /**
     * Online devices sort first because online is 1 or 0. Ties then order by model, type and name.
     */
    private static final String SORT_ORDER = "online DESC,model,type,name";
    /**
     * Static so the filter survives when the LinkBell add flow relaunches this class as a new
     * instance. onDestroy clears these only when mLaunchState is 0 or 1.
     */
    private static String mModel;
    private static String mType;
    private static String mGroup;
    /**
     * Launch state for the LinkBell add flow. 0 means a normal launch that reads the intent
     * extras, and 2 means the SDK flow was just started from here. onResume moves 2 to 1, and
     * onDestroy resets 0 or 1 back to 0 along with the filter.
     */
    private static int mLaunchState = 0;
    private SimpleCursorAdapter mCursorAdapter;
    /**
     * Shared with other screens and filled with the jid of every row under the current filter. The
     * lamp group menu item only needs it to be non-empty.
     */
    public static final List<String> mDeviceGroupList = new ArrayList<String>();
    /**
     * Created on the main thread, so both the delayed refresh completion and the LinkBell
     * connection calls post back to the UI thread.
     */
    private Handler mHandler = new Handler();
    private User mUser;
    /**
     * Set after the LinkBell SDK confirms a camera delete, so that removeDevice does not call
     * removeDeviceResult a second time. Both removal callbacks reset it.
     */
    private boolean removeCanera = false;
    /**
     * Read in onResume and used by queryRFDevice to pass the current SSID to the add screen.
     */
    private WifiInfo mWifiInfo;
    /**
     * Cameras known to the LinkBell SDK. Refreshed from LinkBellManager in onResume and around
     * deletes, and searched by uid in getPosition.
     */
    private List<LinkBellSdk.DeviceItemInfo> mDeviceList;

    /**
     * Requeries with the current filter on any provider change; changeCursor swaps in the new
     * cursor and closes the old one.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mCursorAdapter.changeCursor(getCursor());
        }
    };
    /**
     * Static like the filter, so the instance relaunched by the SDK add flow sees it. When set and
     * the type is camera, onResume connects every camera that has no row yet.
     */
    private static boolean mIsCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = User.get(this);
        MyApplication.mIsShow = false;
        setContentView(R.layout.activity_device_list);
        setTitle(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));
        setRightButtonResource(R.drawable.ic_add_selector);
        // Cleared before refilling, because the list is static and would otherwise keep jids from
        // an earlier instance.
        mDeviceGroupList.clear();
        // Only a fresh launch (state 0) reads the extras. A relaunch from the LinkBell flow keeps
        // the static filter as it is.
        if (mLaunchState == 0) {
            mModel = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
            mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
            mGroup = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
            // No extras at all, as when the screen is reopened without a category. The filter and
            // title then fall back to the last ones saved on User, and in the other case the new
            // values are saved there.
            if (mModel == null && mType == null && mGroup == null) {
                mModel = mUser.getModel();
                mType = mUser.getType();
                mGroup = mUser.getGroup();
                setTitle(mUser.getTitle() + "");
            } else {
                mUser.setTitle(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));
                mUser.setModel(mModel);
                mUser.setType(mType);
                mUser.setGroup(mGroup);
            }
        }
        getDeviceGroupList();
        mCursorAdapter = new SimpleCursorAdapter(this, R.layout.item_device, getCursor(), from, to);
        // Every column goes through this binder, and it returns true for each one, so the default
        // text binding never runs.
        mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.icon:
                        ImageView imageView = (ImageView) view;
                        // The icon depends on the model string and on whether the online column of
                        // the same row is 1.
                        imageView.setImageResource(DeviceUtil.getDeviceIcon(cursor.getString(columnIndex), cursor.getInt(cursor
                                .getColumnIndex("online")) == 1));
                        break;
                    case R.id.name:
                        TextView textView = (TextView) view;
                        textView.setText(cursor.getString(columnIndex));
                        break;
                    case R.id.message:
                        TextView messageView = (TextView) view;
                        boolean online = cursor.getInt(columnIndex) == 1;
                        messageView.setText(online ? R.string.my_online : R.string.my_offline);
                        break;
                }
                return true;
            }

        });
        // Taken here so that the refresh callback has a camera list before onResume runs.
        mDeviceList = LinkBellManager.getLinkBellCameraList();
        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // A pull is handled on the UI thread after a post. For the camera type it tries to connect
        // each SDK camera that has no row under the current filter, and it stops the spinner after
        // 2000 ms. For any other type the spinner stops at once.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mType != null && mType.equalsIgnoreCase("camera")) {
                                        if (mDeviceList != null && mDeviceList.size() > 0) {
                                            for (int i = 0; i < mDeviceList.size(); i++) {
                                                // The camera uid is compared with the sn column,
                                                // ignoring case, so only cameras missing from the
                                                // list are connected. A null dialog means no
                                                // progress indicator is shown.
                                                if (!isCameraExit(mDeviceList.get(i).mUid)) {
                                                    LinkBellManager.isConnection(DeviceListActivity.this, mHandler, mDeviceList.get(i).mDevName, mDeviceList.get(i).mUid, mDeviceList.get(
                                                            i).mPassword, User.get(DeviceListActivity.this).getUsername(), mDeviceList.get(i).mLockId, null);
                                                }
                                            }
                                        }
                                        updataRFOnline();
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshView.onRefreshComplete();
                                            }
                                        }, 2000);
                                    } else {
                                        refreshView.onRefreshComplete();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Gathers the local parts of all listed jids into a comma-separated id list and asks for their
     * online state. It then reschedules itself on mHandler every 15000 ms until its callbacks are
     * removed.
     */
    private Runnable mUpdataOnlineRunnable = new Runnable() {
        @Override
        public void run() {
            Cursor c = getCursor();
            String cudids = "";
            while (c.moveToNext()) {
                cudids += XmppStringUtils.parseLocalpart(c.getString(c.getColumnIndex("jid"))) + ",";
            }
            c.close();
            // The length check skips the request when no rows matched, because cudids is then
            // empty.
            if (cudids.length() > 1) {
                String udids = cudids.substring(0, cudids.length() - 1);
                getRFOnline(udids);
            }
            mHandler.postDelayed(this, 15000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.mIsShow = false;
        mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);
        // The first resume after the SDK flow relaunched this class ends state 2. A later
        // onDestroy then clears the filter.
        if (mLaunchState == 2) {
            mLaunchState = 1;
        }
        // Registered here and removed in onPause, so that provider changes only requery while the
        // screen is visible.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
        // Requeried because the observer was off while paused, and changes made then would
        // otherwise stay hidden.
        mCursorAdapter.changeCursor(getCursor());
        setDeviceProviderModel();
        if (LinkBellManager.getLinkBellCameraList() != null) {
            mDeviceList = LinkBellManager.getLinkBellCameraList();
        }
        // Runs only after the camera config item set mIsCamera. Each SDK camera without a row gets
        // its own progress dialog, which is passed to the connection call.
        if (mType != null && mType.equalsIgnoreCase("camera") && mIsCamera) {
            setTitle(R.string.device_camera);
            for (int i = 0; mDeviceList != null && i < mDeviceList.size(); i++) {
                if (!isCameraExit(mDeviceList.get(i).mUid)) {
                    MyProgressDialog dialog = MyProgressDialog.show(this);
                    LinkBellManager.isConnection(this, mHandler, mDeviceList.get(i).mDevName, mDeviceList.get(i).mUid, mDeviceList.get(i).mPassword, User.get(this).getUsername(),
                            mDeviceList.get(i).mLockId, dialog);
                }
            }
        }
        updataRFOnline();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps requeries from running against an adapter that is off screen.
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter's last cursor. Cursors replaced through changeCursor were already
        // closed by the adapter.
        mCursorAdapter.getCursor().close();
        // State 2 means this instance started the SDK add flow, so the filter is kept for the
        // relaunched instance and only the state moves to 1.
        if (mLaunchState == 1 || mLaunchState == 0) {
            mGroup = null;
            mType = null;
            mModel = null;
            mLaunchState = 0;
            mIsCamera = false;
        } else if (mLaunchState == 2) {
            mLaunchState = 1;
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        ActionSheet actionSheet = new ActionSheet(this);
        if (mType != null && (mType.equalsIgnoreCase("lightswitch") || mType.equalsIgnoreCase("pir") || mType.equalsIgnoreCase("plug") || mType.equalsIgnoreCase("light")
                || mType.equalsIgnoreCase("curtain") || mType.equalsIgnoreCase("garagedoor"))) {
            actionSheet.addMenuItem(R.string.add_device_hotspot_configuration, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceListActivity.this, AddDeviceStep01Activity.class);
                    intent.putExtra("com.dortevex.EXTRA_TYPE", mType);
                    startActivity(intent);
                }
            });
        }
        // Camera devices are configured through the Videogo Wi-Fi flow, and every other type
        // through Wi-Fi config or a device access point.
        actionSheet.addMenuItem(R.string.title_activity_config_device, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType != null && mType.equalsIgnoreCase("camera")) {
                    Intent intent = new Intent(DeviceListActivity.this, VideogoWiFiConfigActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DeviceListActivity.this, ConfigWiFiActivity.class);
                    // A device's own access point in range: it is set up through it (SoftAP XMPP)
                    List<ScanResult> scan = ((WifiManager) getSystemService(WIFI_SERVICE)).getScanResults();
                    // The loop does not stop at the first match, so when several scanned SSIDs
                    // look like new devices, the last one is passed on.
                    for (int i = 0; scan != null && i < scan.size(); i++) {
                        if (DeviceUtil.isNewDevice(scan.get(i).SSID)) {
                            intent.setClass(DeviceListActivity.this, ConfigConnectDeviceActivity.class).putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID", scan.get(i).SSID)
                                    .putExtra("com.dortevex.EXTRA_NAME", DeviceUtil.getDeviceName(mModel));
                        }
                    }
                    // With a model the chosen screen always opens. With only a type it opens when
                    // DeviceUtil knows at least one device of that type, and otherwise a
                    // coming-soon toast is shown.
                    if (mModel != null) {
                        DeviceUtil.getDeviceDescription(mModel);
                        startActivity(intent);
                    } else if (mType != null) {
                        List<Bundle> infos = DeviceUtil.getDeviceInfos(mType);
                        if (infos.size() > 0) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(DeviceListActivity.this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DeviceListActivity.this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Only shown for the camera type; the check inside onClick repeats it for the same static
        // value.
        if (mType != null && mType.equalsIgnoreCase("camera")) {
            actionSheet.addMenuItem(R.string.doorlock_camera_config, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mType != null && mType.equalsIgnoreCase("camera")) {
                        // Set before starting the SDK flow, which is handed
                        // DeviceListActivity.class. With mLaunchState at 2, the relaunched instance
                        // skips the intent extras, and this instance's onDestroy keeps the static
                        // filter.
                        mLaunchState = 2;
                        mIsCamera = true;
                        LinkBellSdk.getInstance().startAddDevice(DeviceListActivity.this, DeviceListActivity.class);
                        MyApplication.mIsShow = true;
                    }
                }
            });
        }

        // The scan result comes back to onActivityResult under REQUEST_CODE.
        actionSheet.addMenuItem(R.string.my_scan_qr_code, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceListActivity.this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        if (mType != null && mType.equalsIgnoreCase("light")) {
            actionSheet.addMenuItem(R.string.lamp_group_control, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens lamp group control only when the current filter lists at least one
                    // device.
                    if (mDeviceGroupList.size() > 0) {
                        Intent intent = new Intent(DeviceListActivity.this, LightGroudActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        actionSheet.show();
    }

    @Override
    public void startActivity(Intent intent) {
        if (mModel != null && !intent.hasExtra("com.dortevex.EXTRA_MODEL")) {
            intent.putExtra("com.dortevex.EXTRA_MODEL", mModel);
        }
        if (mType != null) {
            intent.putExtra("com.dortevex.EXTRA_TYPE", mType);
        }
        if (mGroup != null) {
            intent.putExtra("com.dortevex.EXTRA_GROUP", mGroup);
        }
        super.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle scan qr code result
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            // The scanner returns its text in the result extra. A null value is ignored.
            String result = data.getStringExtra("result");
            if (result != null) {
                // Codes starting with jdsmart, compared ignoring case, are RF devices. The text
                // must be longer than the 7-character prefix.
                if (result.length() > 7 && result.substring(0, 7).equalsIgnoreCase("jdsmart")) {
                    final MyProgressDialog progressDialog = MyProgressDialog.show(this);
                    try {
                        // Fields are taken by position, not by key. For example,
                        // jdsmart&model=A&mac=B gives model A and mac B.
                        String[] args = result.split("&");
                        String cmodel = args[1].split("=")[1];
                        String cmac = args[2].split("=")[1];
                        queryRFDevice(progressDialog, cmodel, cmac);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                } else {
                    String group = mGroup;
                    // An Ezviz code whose model is present and differs from its serial number goes
                    // to the Videogo add screen. Any other code is opened as a URI.
                    Device device = Videogo.isEzvizResult(result);
                    if (device != null && device.getModel() != null && !device.getModel().equals(device.getSerialNumber())) {
                        Intent intent = new Intent(this, VideogoAddDeviceActivity.class);
                        intent.putExtra("com.dortevex.EXTRA_SERIAL_NO", device.getSerialNumber());
                        intent.putExtra("com.dortevex.EXTRA_VERIFY_CODE", device.getSerialVerifyCode());
                        intent.putExtra("com.dortevex.EXTRA_NAME", DeviceUtil.getDeviceName(device.getModel()));
                        intent.putExtra("com.dortevex.EXTRA_MODEL", device.getModel());
                        startActivity(intent);
                    } else {
                        if (group != null) {
                            result += "&group=" + group;
                        }
                        try {
                            // A code that no activity can open is dropped without a message.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the static jid list from the current filter. It must run after the filter is resolved
     * in onCreate.
     */
    private void getDeviceGroupList() {
        Cursor c = getCursor();
        while (c.moveToNext()) {
            String jid = c.getString(c.getColumnIndex("jid"));
            mDeviceGroupList.add(jid);
        }
        c.close();
    }

    /**
     * Builds the one device query used across the screen. A model takes priority over a type, and
     * the group is added to either. For example, model m1 with type camera and no group queries
     * model=? only, while no filter at all returns every device.
     */
    private Cursor getCursor() {
        String model = mModel;
        String type = mType;
        String group = mGroup;
        ContentResolver resolver = getContentResolver();
        if (model != null) {
            if (group != null) {
                return resolver.query(DeviceMetaData.CONTENT_URI, null, "model=? and rgroup=?", new String[]{model,
                        group}, SORT_ORDER);
            } else {
                return resolver.query(DeviceMetaData.CONTENT_URI, null, "model=?", new String[]{model}, SORT_ORDER);
            }
        } else if (type != null) {
            if (group != null) {
                return resolver.query(DeviceMetaData.CONTENT_URI, null, "type=? and rgroup=?", new String[]{type,
                        group}, SORT_ORDER);
            } else {
                return resolver.query(DeviceMetaData.CONTENT_URI, null, "type=?", new String[]{type}, SORT_ORDER);
            }
        } else {
            if (group != null) {
                return resolver.query(DeviceMetaData.CONTENT_URI, null, "rgroup=?", new String[]{group}, SORT_ORDER);
            } else {
                return resolver.query(DeviceMetaData.CONTENT_URI, null, null, null, SORT_ORDER);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        String jid = c.getString(c.getColumnIndex("jid"));
        // The model column must be non-null here, since it is lowercased before any check.
        String model = c.getString(c.getColumnIndex("model")).toLowerCase();
        String sn = c.getString(c.getColumnIndex("sn"));
        String name = c.getString(c.getColumnIndex("name"));
        // Looks for any rallaria row with this serial, regardless of the list filter.
        if (sn != null) {
            Cursor c1 = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=? and manufacturer=?",
                    new String[]{sn, "rallaria"}, null);
            if (c1.moveToFirst()) {
                // The serial is matched against the SDK camera uids, ignoring case; -1 means the
                // SDK does not know this camera.
                int cameraPosition = getPosition(sn);
                if (cameraPosition > -1) {
                    String devName = mDeviceList.get(cameraPosition).mDevName;
                    String uid = mDeviceList.get(cameraPosition).mUid;
                    String password = mDeviceList.get(cameraPosition).mPassword;
                    String lockid = mDeviceList.get(cameraPosition).mLockId;
                    LinkBellSdk.getInstance().startLiveView(this, devName, uid, password);
                    // Live view of a camera linked to a door lock also sends the lock an update
                    // with fixed sub_cmd, effect_param and instruct_data values. The lock jid is
                    // looked up by the camera's lockid.
                    if (getDoorLockJid(lockid) != null) {
                        DoorlockService doorlockService = new DoorlockService(getDoorLockJid(lockid), LifeKit.getConnection());
                        doorlockService.put("sub_cmd", 4);
                        doorlockService.put("effect_param", 0);
                        doorlockService.put("instruct_data", "0,0,0,0,0,0");
                        doorlockService.update();
                    }
                } else {
                    // The uid is the serial with its first 8 characters uppercased. For example,
                    // abcd1234xyz gives ABCD1234xyz, and a serial shorter than 8 leaves uid null.
                    String uid = null;
                    if (sn != null && sn.length() >= 8) {
                        String s1 = sn.substring(0, 8).toUpperCase();
                        String s2 = sn.substring(8, sn.length());
                        uid = s1 + s2;
                    }
                    LinkBellManager.getLinkBellPassword(this, User.get(this).getUsername(), XmppStringUtils.parseLocalpart(jid), uid);
                    String password = User.get(this).getLinkBellPassword(uid);
                    if (password == null) {
                        password = "12345678";
                    }
                    LinkBellSdk.getInstance().startLiveView(this, name, uid, password);
                }
                c1.close();
            } else {
                c1.close();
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
        } else {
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

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        final String jid = c.getString(c.getColumnIndex("jid"));
        final String sn = c.getString(c.getColumnIndex("sn"));
        final String model = c.getString(c.getColumnIndex("model"));
        String uid = null;
        // Same uid derivation as in onItemClick; it is used by the camera menu's settings entry.
        if (sn != null && sn.length() >= 8) {
            String s1 = sn.substring(0, 8).toUpperCase();
            String s2 = sn.substring(8, sn.length());
            uid = s1 + s2;
        }
        if (sn != null) {
            Cursor c1 = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=? and manufacturer=?",
                    new String[]{sn, "rallaria"}, null);
            if (c1.moveToFirst()) {
                linkbellDevice(id, jid, uid, model);
            } else {
                normalDevice(id, jid, model);
            }
            c1.close();
        } else {
            normalDevice(id, jid, model);
        }
        return true;

    }

    /**
     * Camera menu actions by index: 0 device info by row id, 1 SDK settings for uid, 3 SDK album,
     * 4 removal. Index 2 has no case here.
     */
    private void linkbellDevice(final long id, final String jid, final String uid, final String model) {
        new AlertDialog.Builder(this).setItems(R.array.my_device_camera_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(DeviceListActivity.this, DeviceInfoActivity.class);
                        intent.putExtra("com.dortevex.EXTRA_ID", id);
                        startActivity(intent);
                        break;
                    case 1:
                        LinkBellSdk.getInstance().startDevSetting(DeviceListActivity.this, uid);
                        break;
                    case 3:
                        LinkBellSdk.getInstance().startAlbum(DeviceListActivity.this);
                        break;
                    case 4:
                        removeDevice(jid, model);
                        break;
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Plain menu actions: 0 device info by row id, 1 removal.
     */
    private void normalDevice(final long id, final String jid, final String model) {
        new AlertDialog.Builder(this).setItems(R.array.my_device_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(DeviceListActivity.this, DeviceInfoActivity.class);
                        intent.putExtra("com.dortevex.EXTRA_ID", id);
                        startActivity(intent);
                        break;
                    case 1:
                        removeDevice(jid, model);
                        break;
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Checks scene links before removal. A jid used as a scene condition is checked first, and
     * only if it is not one is the scene action table checked.
     */
    private void prepareRemoveDevice(final String jid, final String model) {
        Cursor c = getContentResolver().query(SceneMetaData.IF_SERVICE_CONTENT_URI, null, "if_jid=?", new String[]{jid}, null);
        // The condition table is checked first, so a device used in both tables only ever gets the
        // first dialog.
        if (c.moveToFirst()) {
            new AlertDialog.Builder(this).setMessage("该设备已添加到情景中，如果删除该设备，将同时删除其关联情景").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
            c.close();
        } else {
            c.close();
            // A device used only as a scene action shows the warning, and OK continues to the
            // normal removal confirmation.
            c = getContentResolver().query(SceneMetaData.THEN_SERVICE_CONTENT_URI, null, "then_jid=?", new String[]{jid}, null);
            if (c.moveToFirst()) {
                new AlertDialog.Builder(this).setMessage("该设备已添加到情景中，如果删除该设备，将同时从情景中移除该设备").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDevice(jid, model);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
            c.close();
        }
    }

    /**
     * Asks for confirmation, then removes the device. A rallaria camera is first deleted through
     * the LinkBell SDK and then passed to removeDeviceResult. The progress dialog is owned by
     * whichever removal callback ends the flow.
     */
    private void removeDevice(final String jid, final String model) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_titile_remove_device).setMessage(R.string.dialog_titile_remove_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final MyProgressDialog progressDialog = MyProgressDialog.show(DeviceListActivity.this);
                        // Only a "rallaria" row supplies the sn used for the SDK delete. Any other
                        // device goes straight to removeDeviceResult.
                        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=? and manufacturer=?",
                                new String[]{jid, "rallaria"}, null);
                        String sn = null;
                        String uid = null;
                        // The sn column is read only from a rallaria row with this jid; for other
                        // rows sn stays null.
                        if (c.moveToFirst()) {
                            sn = c.getString(c.getColumnIndex("sn"));
                            if (sn != null && sn.length() >= 8) {
                                String s1 = sn.substring(0, 8).toUpperCase();
                                String s2 = sn.substring(8, sn.length());
                                uid = s1 + s2;
                            }
                        }
                        c.close();
                        // Without a serial, or with an empty SDK camera list, removal goes
                        // straight to the server or LifeKit.
                        if (sn != null) {
                            mDeviceList = LinkBellManager.getLinkBellCameraList();
                            if (mDeviceList != null && mDeviceList.size() > 0) {
                                for (int i = 0; i < mDeviceList.size(); i++) {
                                    // The derived uid is matched against SDK uids ignoring case.
                                    // The loop stops at the first match.
                                    if (uid != null && uid.equalsIgnoreCase(mDeviceList.get(i).mUid)) {
                                        boolean delete = LinkBellSdk.getInstance().deleteDevice(mDeviceList.get(i).mUid);
                                        mDeviceList = LinkBellManager.getLinkBellCameraList();
                                        if (delete) {
                                            // Marks the SDK delete as done, so the check after the
                                            // loop does not call removeDeviceResult again. This
                                            // click runs on the UI thread, so the runnable runs at
                                            // once.
                                            removeCanera = true;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDeviceResult(jid, model, progressDialog);
                                                }
                                            });
                                        } else {
                                            Toast.makeText(DeviceListActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                                            progressDialog.dismiss();
                                            return;
                                        }
                                        break;
                                    }
                                }
                                // Reached when no SDK camera matched the uid: the device is still
                                // removed through the normal path.
                                if (!removeCanera) {
                                    removeDeviceResult(jid, model, progressDialog);
                                }
                            } else {
                                removeDeviceResult(jid, model, progressDialog);
                            }
                        } else {
                            removeDeviceResult(jid, model, progressDialog);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Removes the device on its backend. RF models go through WebService by the jid's local part,
     * and all other models go through LifeKit. Both paths clear removeCanera and dismiss the
     * dialog, whatever the outcome.
     */
    private void removeDeviceResult(final String jid, String model, final MyProgressDialog progressDialog) {
        // A null model would throw here, because a switch on a String needs a non-null value.
        switch (model) {
            case "jd-rfsmk01":
            case "jd-rfpir01":
            case "jd-rfgas01":
            case "jd-rfwater01":
            case "jd-rfsiren01":
            case "jd-rfplug01":
            case "jd-rfdoor01":
                WebService.removeRFDevice(mUser.getUsername(), XmppStringUtils.parseLocalpart(jid), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                removeCanera = false;
                                progressDialog.dismiss();
                            }
                        });
                        // The dialog is already dismissed at this point. A code other than 200
                        // only adds the server's message; 200 drops the row, which no roster push will.
                        if (response.optInt("code") != 200) {
                            Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                removeCanera = false;
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
                break;
            default:
                // LifeKit success and failure are handled the same way here; the list row is not
                // deleted by this method.
                LifeKit.removeDevice(jid, new com.dortevex.life.core.Callback() {

                    @Override
                    public void onSuccess() {
                        removeCanera = false;
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        removeCanera = false;
                        progressDialog.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Reports whether any row under the current filter has an sn equal to the given value,
     * ignoring case. The cursor is closed on both exits.
     */
    private boolean isCameraExit(String sn) {
        Cursor c = getCursor();
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("sn")) != null && c.getString(c.getColumnIndex("sn")).equalsIgnoreCase(sn)) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Returns the index of the first SDK camera whose uid equals sn ignoring case, or -1 when the
     * list is null, empty or has no match.
     */
    private int getPosition(String sn) {
        if (mDeviceList != null && mDeviceList.size() > 0) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                if (mDeviceList.get(i).mUid.equalsIgnoreCase(sn)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the jid of the first door lock with this lockid, or null when none exists.
     */
    private String getDoorLockJid(String lockid) {
        String jid = null;
        Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "lockid=?", new String[]{lockid}, null);
        if (c.moveToFirst()) {
            jid = c.getString(c.getColumnIndex("jid"));
        }
        c.close();
        return jid;
    }

    /**
     * True when the device table has at least one row with exactly this jid.
     */
    private boolean hasDeviceExit(String jid) {
        boolean exit = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        if (c.moveToFirst()) {
            exit = true;
        }
        c.close();
        return exit;
    }

    /**
     * Registers every RF row under the current filter with DeviceServiceProvider, keyed by jid. It
     * runs on each resume, so newly added RF rows are included.
     */
    private void setDeviceProviderModel() {
        Cursor c = getCursor();
        while (c.moveToNext()) {
            String model = c.getString(c.getColumnIndex("model"));
            // The model column must be non-null for every row, because of the String switch.
            switch (model) {
                case "jd-rfsmk01":
                case "jd-rfpir01":
                case "jd-rfgas01":
                case "jd-rfwater01":
                case "jd-rfsiren01":
                case "jd-rfplug01":
                case "jd-rfdoor01":
                    DeviceServiceProvider.setModel(c.getString(c.getColumnIndex("jid")), c.getString(c.getColumnIndex("model")));
                    break;
                default:
                    break;
            }
        }
        c.close();
    }

    /**
     * Looks up a scanned RF device on the server by model and mac, and then opens the add screen
     * unless the returned cudid is already in the device table.
     */
    private void queryRFDevice(final MyProgressDialog dialog, final String model, final String mac) {
        WebService.queryRFDevice(model, mac, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The dialog is dismissed before the code is checked, so every response ends the
                // progress display.
                if (response.optInt("code") != 200) {
                    Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // A missing record leaves object null. The resulting exception is caught
                    // below, and the server message is shown.
                    JSONObject object = response.optJSONObject("record");
                    String cudid = object.optString("cudid");
                    // The full jid is cudid@<xmpp_service>, the same form that the device table
                    // stores.
                    if (!hasDeviceExit(cudid + "@" + getString(R.string.xmpp_service))) {
                        Intent it = new Intent(DeviceListActivity.this, AddDeviceActivity.class);
                        it.putExtra("com.dortevex.EXTRA_NAME", DeviceUtil.getDeviceName(model));
                        it.putExtra("com.dortevex.EXTRA_MODEL", model);
                        // The SSID comes from the Wi-Fi info read in the last onResume.
                        it.putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID", WiFiUtil.getWifiSSID(mWifiInfo));
                        it.putExtra("com.dortevex.EXTRA_JID", cudid);
                        it.putExtra("com.dortevex.EXTRA_TYPE", mType);
                        startActivity(it);
                    } else {
                        Toast.makeText(getApplication(), R.string.device_has_been_add, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Requests online states only for the RF sensor types listed, and only when the current filter
     * has rows.
     */
    private void updataRFOnline() {
        if (mType != null && (mType.equalsIgnoreCase("smokesensor") || mType.equalsIgnoreCase("pir") || mType.equalsIgnoreCase("gasdetector") || mType.equalsIgnoreCase("watersensor") || mType
                .equalsIgnoreCase("siren") || mType.equalsIgnoreCase("plug") || mType.equalsIgnoreCase("doorsensor"))) {
            Cursor c = getCursor();
            // Example: jids a1@s and b2@s build a1,b2, here, and the trailing comma is cut to
            // a1,b2 below.
            String cudids = "";
            while (c.moveToNext()) {
                cudids += XmppStringUtils.parseLocalpart(c.getString(c.getColumnIndex("jid"))) + ",";
            }
            c.close();
            if (cudids.length() > 1) {
                String udids = cudids.substring(0, cudids.length() - 1);
                getRFOnline(udids);
            }
        }
    }

    /**
     * Sends the comma-separated id list to the server. For a code 200 reply, it writes each
     * record's status into the online column of its row.
     */
    private void getRFOnline(String udids) {
        WebService.getChildStatus(udids, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") != 200) {
                    return;
                }
                JSONArray jsonArray = response.optJSONArray("records");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Rebuilds the stored jid from the returned udid, so the update matches
                        // rows the same way the query side builds ids.
                        String jid = jsonArray.optJSONObject(i).optString("udid") + "@" + getString(R.string.xmpp_service);
                        boolean online = jsonArray.optJSONObject(i).optString("status").equalsIgnoreCase("online");
                        ContentValues values = new ContentValues();
                        // True only for a status of online, ignoring case. Any other status,
                        // including an empty one, marks the row offline.
                        values.put("online", online);
                        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{jid});
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
}
