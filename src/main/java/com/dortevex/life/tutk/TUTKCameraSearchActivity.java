/*
 * Finds TUTK cameras the phone can set up and leads the user to either Wi-Fi setup or device
 * binding. A background search fills the list from two sources, Wi-Fi scan results whose SSID
 * matches a camera access-point pattern and the SDK's LAN search, then swaps the result into
 * mCameras on the UI thread. Tapping an access-point entry joins that network and searches inside
 * it. Tapping a LAN camera while on a camera access point opens TUTKCameraWiFiSettingActivity.
 * Otherwise the camera is checked for reachability, looked up and if needed registered on the
 * server, and AddDeviceActivity is then opened with a JID built from the returned udid.
 */
package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.util.WiFiUtil;
import com.dortevex.life.widget.MyProgressDialog;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class TUTKCameraSearchActivity extends NavigationBarActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Refilled on the UI thread, with notifyDataSetChanged, from what a background search found: a list
     * changed behind the adapter's back makes the ListView throw when it lays out.
     */
    private List<Device> mCameras = new ArrayList<Device>();

    /**
     * Backs the pull-to-refresh list with mCameras; item ids are simply the positions.
     */
    private BaseAdapter mAapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mCameras.size();
        }

        @Override
        public Device getItem(int position) {
            return mCameras.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_select_device, null);
            TextView titleTv = (TextView) view.findViewById(R.id.name);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            TextView messageTv = (TextView) view.findViewById(R.id.message);

            Device device = getItem(position);
            titleTv.setText(device.getName());
            iconView.setImageResource(DeviceUtil.getDeviceIcon("IPCAM"));
            // Access-point entries from the Wi-Fi scan show their SSID under the name, while LAN
            // entries show the camera's IP address.
            if (device.isAccessPoint()) {
                messageTv.setText(device.getAccessPointSSID());
            } else {
                messageTv.setText(device.getHost());
            }
            return view;
        }

    };

    private PullToRefreshListView mListView;

    /**
     * True while a background search is running; refreshCameraSearch checks it so that a pull and
     * an onResume cannot start two searches at once, and the search task clears it when it ends.
     */
    private boolean mRefreshing;

    /**
     * Held in a field because the reachability check, queryCamera and registerCamera each dismiss
     * it from a different callback.
     */
    private MyProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mAapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshCameraSearch();
            }
        });
        // Initialises the TUTK SDK here, before onResume triggers the first Camera.SearchLAN.
        Camera.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Searches again every time the activity comes back to the foreground, for example on
        // returning from the Wi-Fi setting screen.
        refreshCameraSearch();
    }

    // 摄像头AP的SSID匹配规则
    private static final String[] sSSID = {
            "IPCAMAP_.*",
            "PTCAM",
            "CAM",
            "IPCAM-AP-.*",
            "IPCAM"
    };

    /**
     * Each pattern must match the whole SSID because String.matches anchors at both ends:
     * IPCAMAP_12 and IPCAM-AP-3 match, while CAM and IPCAM match only exactly, so MYCAM or IPCAM2
     * do not. A null SSID matches nothing.
     */
    private boolean matchesSSID(String SSID) {
        if (SSID != null) {
            for (String ssid : sSSID) {
                if (SSID.matches(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String SSID = WiFiUtil.getCurrentWiFiSSID(this);
        // Every branch below needs a current Wi-Fi network, whether to join a camera AP, to be on
        // one, or to reach a LAN host, so without one the stale entries are just dropped.
        if (!WiFiUtil.isWifiEnabled(this) || SSID == null) {
            mCameras.clear();
            mAapter.notifyDataSetChanged();
            return;
        }
        // The item is read through the ListView's own adapter, which accounts for any header views
        // the list places in front of mAapter's rows.
        final Device device = (Device) parent.getAdapter().getItem(position);
        // Three cases: an access-point entry from the scan, a LAN camera seen while the phone is
        // on a camera AP, and a LAN camera on an ordinary network.
        if (device.isAccessPoint()) {
            // 摄像头处于AP模式，先连接到摄像头的AP
            addAccessPointDevice(device);
        } else if (matchesSSID(SSID)) {
            // 直接进入摄像头联网配置
            Intent intent = new Intent(this, TUTKCameraWiFiSettingActivity.class);
            // For LAN entries this is the SSID the phone was on when the search ran, as set in
            // refreshCameraSearch.
            intent.putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID", device.getAccessPointSSID());
            intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
            intent.putExtra("com.dortevex.EXTRA_SERIAL_NO", device.getSerialNumber());
            intent.putExtra("com.dortevex.EXTRA_HOST", device.getHost());
            intent.putExtra("com.dortevex.EXTRA_PORT", device.getPort());
            startActivity(intent);
        } else {
            // The dialog stays up through the reachability check and any server lookup and
            // registration; each way out of that chain dismisses it.
            mProgressDialog = MyProgressDialog.show(this);
            runOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    // The network check runs on the background thread, and queryCamera is posted
                    // back because it and its callbacks touch mProgressDialog and the list. An
                    // unreachable host only closes the dialog and leaves the entry listed.
                    if (Util.isReachableHost(device.getHost(), 6000)) {
                        // 去服务器查询摄像头是否已注册
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                queryCamera(device);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Device device = (Device) parent.getAdapter().getItem(position);
        // Returning false leaves the long press unconsumed for access-point entries; LAN cameras
        // instead show their serial number in a dialog titled UID.
        if (device.isAccessPoint()) {
            return false;
        } else {
            new AlertDialog.Builder(this).setTitle("UID")
                    .setMessage(device.getSerialNumber())
                    .setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
    }

    public void refreshCameraSearch() {
        // A skipped refresh still ends the pull-to-refresh animation, so the spinner does not stay
        // on screen.
        if (!WiFiUtil.isWifiEnabled(this) || mRefreshing) {
            if (mListView.isRefreshing()) {
                mListView.onRefreshComplete();
            }
            return;
        }
        mRefreshing = true;
        runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                // Results collect in a local list and replace mCameras only on the UI thread; a
                // search that finds nothing therefore clears the list.
                final List<Device> found = new ArrayList<Device>();
                String SSID = WiFiUtil.getCurrentWiFiSSID(TUTKCameraSearchActivity.this);
                // Camera access points are looked for in the scan results only when the phone is
                // not already connected to one.
                if (!matchesSSID(SSID)) {
                    // 当前未连接摄像头AP，从WiFi扫描结果中查找摄像头的AP
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> results = wifiManager.getScanResults();
                    for (ScanResult result : results) {
                        if (matchesSSID(result.SSID)) {
                            Device device = new Device();
                            device.setName(DeviceUtil.getDeviceName("IPCAM"));
                            device.setModel("IPCAM");
                            device.setType("camera");
                            device.setAccessPoint(true);
                            device.setAccessPointSSID(result.SSID);
                            device.setAccessPointBSSID(result.BSSID);
                            device.setPassword("123456");
                            device.setManufacturer("TUTK");
                            found.add(device);
                        }
                    }
                }
                // 在当前WiFi的局域网中搜索摄像头
                st_LanSearchInfo[] arrResp = Camera.SearchLAN();
                if (arrResp != null && arrResp.length > 0) {
                    for (st_LanSearchInfo info : arrResp) {
                        Device device = new Device();
                        device.setName(DeviceUtil.getDeviceName("IPCAM"));
                        device.setModel("IPCAM");
                        device.setType("camera");
                        // The UID bytes are turned into a String with the platform default charset
                        // and then trimmed; trim() strips leading and trailing characters up to
                        // U+0020, which includes NUL bytes left over in a fixed-size array. The IP
                        // bytes are not trimmed.
                        device.setSerialNumber(new String(info.UID).trim());
                        device.setHost(new String(info.IP));
                        device.setPort(info.port);
                        device.setPassword("123456");
                        device.setManufacturer("TUTK");
                        // Recording the current SSID lets onItemClick pass it on as the
                        // access-point SSID when the phone is on a camera AP.
                        device.setAccessPointSSID(SSID);
                        // The provider check needs all four fields to match, so a camera with
                        // serial X already stored as TUTK, camera, IPCAM is hidden from the list,
                        // while on a camera AP the same camera would still be listed.
                        if (!matchesSSID(SSID)) {
                            // 当前不是摄像头AP，检查摄像头是否已经绑定过
                            if (!hasDeviceByTypeAndSerialNo(device.getManufacturer(),
                                    device.getType(), device.getModel(), device.getSerialNumber())) {
                                found.add(device); // 如果没有绑定过加入到列表
                            }
                        } else {
                            // 当前是摄像头AP，将搜索到的所有设备加入列表
                            found.add(device);
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pull-to-refresh animation ends here on the UI thread, together with
                        // the list update, rather than when the search itself finishes.
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                        }
                        mCameras.clear();
                        mCameras.addAll(found);
                        mAapter.notifyDataSetChanged();
                    }
                });
                // Cleared once this search's work is done, which lets refreshCameraSearch start a
                // new one.
                mRefreshing = false;
            }
        });
    }

    // 连接到摄像头的AP，并在其中搜索摄像头
    private void addAccessPointDevice(final Device device) {
        // Runs on the UI thread from onItemClick: the connection requests are issued here, and the
        // wait for the connection happens on a background thread.
        final MyProgressDialog progress = MyProgressDialog.show(this);
        WifiConfiguration wifiConfiguration = WiFiUtil.getConfig(this,
                device.getAccessPointSSID(), null);
        WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
        // The saved entry of the network the phone is on now is disabled before joining, and it is
        // kept, not removed.
        if (wifiinfo != null) {
            wifimanager.disableNetwork(wifiinfo.getNetworkId());
        }
        // 进行连接wifi操作
        int nId = wifimanager.addNetwork(wifiConfiguration);
        // addNetwork returns -1 when it cannot add the entry, and enabling that id fails; in that
        // case the same configuration goes through updateNetwork, is enabled again and is followed
        // by reassociate.
        boolean enabled = wifimanager.enableNetwork(nId, true);
        if (!enabled) {
            nId = wifimanager.updateNetwork(wifiConfiguration);
            wifimanager.enableNetwork(nId, true);
            wifimanager.reassociate();
        }

        runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // Polls about once a second for up to 40 seconds. Each pass sleeps 1000 ms, checks
                // that the current SSID is the tapped AP and runs a LAN search; a pass whose
                // search finds nothing just waits for the next one. An interrupt only cuts one
                // sleep short, because the wall-clock limit still ends the loop.
                while (System.currentTimeMillis() - time < 40000L) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 检测是否已连接到摄像头的AP
                    if (WiFiUtil.isCurrentConnectWiFi(TUTKCameraSearchActivity.this,
                            device.getAccessPointSSID())) {
                        // 在摄像头AP中搜索摄像头
                        st_LanSearchInfo[] arrResp = Camera.SearchLAN();
                        if (arrResp != null && arrResp.length > 0) {
                            final List<Device> found = new ArrayList<Device>();
                            for (st_LanSearchInfo info : arrResp) {
                                final Device d = new Device();
                                d.setName(DeviceUtil.getDeviceName("IPCAM"));
                                d.setModel("IPCAM");
                                d.setType("camera");
                                d.setSerialNumber(new String(info.UID).trim());
                                d.setHost(new String(info.IP));
                                d.setPort(info.port);
                                d.setPassword("123456");
                                d.setManufacturer("TUTK");
                                // Every camera found inside the AP carries the tapped entry's
                                // SSID, which is passed on later as the access-point SSID.
                                d.setAccessPointSSID(device.getAccessPointSSID());
                                found.add(d);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCameras.clear();
                                    mCameras.addAll(found);
                                    mAapter.notifyDataSetChanged();
                                    progress.dismiss();
                                    // 只找到一个摄像头时直接进入联网配置
                                    if (mCameras.size() == 1) {
                                        // With exactly one camera the list is skipped: serial,
                                        // host and port come from the found camera, the name comes
                                        // from the tapped entry, and this activity finishes.
                                        String serialNo = mCameras.get(0).getSerialNumber();
                                        Intent intent = new Intent(TUTKCameraSearchActivity.this,
                                                TUTKCameraWiFiSettingActivity.class);
                                        intent.putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID",
                                                device.getAccessPointSSID());
                                        intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
                                        intent.putExtra("com.dortevex.EXTRA_SERIAL_NO", serialNo);
                                        intent.putExtra("com.dortevex.EXTRA_HOST", mCameras.get(0).getHost());
                                        intent.putExtra("com.dortevex.EXTRA_PORT", mCameras.get(0).getPort());
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                            // Returning ends the task, so the code below runs only when no camera
                            // was found within the 40 seconds.
                            return;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout the tapped entry is removed through List.remove(Object),
                        // which depends on Device.equals.
                        mCameras.remove(device);
                        mAapter.notifyDataSetChanged();
                        progress.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Returns true when the device provider has at least one row matching all four columns; only
     * the row count is used.
     */
    private boolean hasDeviceByTypeAndSerialNo(String man, String type, String model,
            String seriNo) {
        String selection = "manufacturer=? and type=? and model=? and sn=?";
        String[] selectionArgs = {
                man, type, model, seriNo
        };
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, selection,
                selectionArgs, null);
        boolean has = false;
        if (c.moveToFirst()) {
        }
        has = c.getCount() > 0 ? true : false;
        c.close();
        return has;
    }

    /**
     * Asks the server by GET, with MAN and SN, whether a camera with this serial is registered. A
     * code of 200 means it is and supplies the udid used for binding. Any other code goes on to
     * registerCamera with the progress dialog still open, while a JSON error or an HTTP failure
     * only closes the dialog.
     */
    private void queryCamera(final Device device) {
        User mUser = User.get(this);
        String url = "https://" + mUser.getServerHost() + "/plugins/thirdparty/service/camera";

        RequestParams params = new RequestParams();
        params.add("MAN", "tutk");
        params.add("SN", device.getSerialNumber());
        Log.e("query", url + "?" + params.toString());

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("register", response.toString());
                try {
                    if (response.getInt("code") == 200) {// 摄像头已注册
                        mProgressDialog.dismiss();
                        device.setUDID(response.getString("udid"));
                        startBindActivity(device);
                    } else {
                        registerCamera(device);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                mProgressDialog.dismiss();
            }
        });
    }

    // 搜索到设备，发送服务器注册
    private void registerCamera(final Device device) {
        // Registers the camera under the current user's name by POST. On code 200 the returned
        // udid is used for binding; on any other code the camera is dropped from the list;
        // failures only close the dialog.
        User mUser = User.get(this);
        String url = "https://" + mUser.getServerHost() + "/plugins/thirdparty/service/camera/register";

        RequestParams params = new RequestParams();
        params.add("REGUSER", mUser.getUsername());
        params.add("SN", device.getSerialNumber());
        params.add("MAN", "tutk");
        params.add("TYPE", "camera"); // 设备类型
        params.add("MODEL", "IPCAM");
        params.add("NAME", "IPCamera");
        params.add("VERSION", "1.0");
        params.add("CATEGORY", "DEVICE");
        params.add("KEY", "admin/123456");
        params.add("OS", "Linux");
        params.add("TOKEN", "YOUR_TOKEN");
        Log.e("register", url);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.post(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("register", response.toString());
                try {
                    if (response.getInt("code") == 200) {// 注册成功
                        mProgressDialog.dismiss();
                        device.setUDID(response.getString("udid"));
                        startBindActivity(device);
                    } else {
                        // As in addAccessPointDevice, the removal relies on Device.equals to find
                        // the entry.
                        mCameras.remove(device);
                        mAapter.notifyDataSetChanged();
                        mProgressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                mProgressDialog.dismiss();
            }
        });
    }

    public void startBindActivity(Device device) {
        String jid = XmppStringUtils.completeJidFrom(device.getUDID(),
                getString(R.string.xmpp_service));
        // 跳转到绑定设备页面，传入摄像头名称和JID
        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.putExtra("com.dortevex.EXTRA_NAME", device.getName());
        intent.putExtra("com.dortevex.EXTRA_JID", jid);
        startActivity(intent);
        // Finishing takes the search screen off the back stack, so Back from AddDeviceActivity
        // does not come back here.
        finish();
    }
}
