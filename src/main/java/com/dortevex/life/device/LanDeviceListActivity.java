/*
 * Shows a pull-to-refresh list of devices read through cursors, and lets the user act on a row.
 * Tapping a row opens AddDeviceActivity with the row's name and jid, plus the group extra this
 * activity was started with, but only while the shared XMPP connection is connected and
 * authenticated; otherwise an offline toast appears. A long press shows the device's UDID, taken
 * from its jid. searchDevice reads the current Wi-Fi SSID and BSSID and sends them, with the
 * signed-in username, in a GET request to a device service on the XMPP host.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class LanDeviceListActivity extends NavigationBarActivity {
    private final static String TAG = LanDeviceListActivity.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * SQL ORDER BY clause for a device query: status first, then name, model and type as
     * tie-breakers.
     */
    private static final String SORT_ORDER = "status,name,model,type";

    private static final String[] from = {
            "name",
            "model",
            "status",
            "status"
    };

    private static final int[] to = {R.id.name, R.id.icon, R.id.message, R.id.test};

    /**
     * Assigned in onCreate and used by queryDeviceGroupByJid, so that helper must not run before
     * onCreate.
     */
    private ContentResolver mResolver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device_list);

        mResolver = getContentResolver();

        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is cast to a Cursor for the tapped row, and each column is
                // looked up by name in that row.
                Cursor c = (Cursor) parent.getAdapter().getItem(position);
                String name = c.getString(c.getColumnIndex("name"));
                String jid = c.getString(c.getColumnIndex("jid"));
                String ipv4 = c.getString(c.getColumnIndex("ipv4"));
                String ssid = c.getString(c.getColumnIndex("ssid"));

                XMPPConnection connection = LifeKit.getConnection();
                // Both checks are needed: a connection can be open but not yet logged in, and
                // AddDeviceActivity is opened only with an authenticated session.
                if (connection.isConnected() && connection.isAuthenticated()) {
                    Intent intent = new Intent(LanDeviceListActivity.this, AddDeviceActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_NAME", name);
                    intent.putExtra("com.dortevex.EXTRA_JID", jid);
                    // The group is passed through from the extra this activity was launched with,
                    // so it is null when the caller supplied none.
                    intent.putExtra("com.dortevex.EXTRA_GROUP", getIntent().getStringExtra("com.dortevex.EXTRA_GROUP"));
                    startActivity(intent);
                } else {
                    Toast.makeText(LanDeviceListActivity.this, R.string.new_device_offline, Toast.LENGTH_SHORT).show();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getAdapter().getItem(position);
                String jid = c.getString(c.getColumnIndex("jid"));

                // The UDID is the local part of the jid in upper case; for example,
                // "ab12cd@host/res" gives "AB12CD".
                String UDID = XmppStringUtils.parseLocalpart(jid).toUpperCase();
                new AlertDialog.Builder(LanDeviceListActivity.this).setTitle("UDID").setMessage(UDID).setNegativeButton(android.R.string.cancel, null).show();


                // Returning true consumes the long press, so the tap listener above does not also
                // fire for the same gesture.
                return true;
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Returns the rgroup column of the first device row whose jid matches, or null when no row
     * matches; the cursor is closed on both paths.
     */
    private String queryDeviceGroupByJid(String jid) {
        String group = null;
        Cursor c = mResolver.query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        if (c.moveToFirst()) {
            group = c.getString(c.getColumnIndex("rgroup"));
        }
        c.close();
        return group;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Nothing is sent when Wi-Fi is disabled or when no SSID can be read from the current
     * connection info.
     */
    private void searchDevice() {
        String ssid = null;
        String bssid = null;

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                // the SSID may be reported wrapped in double quotes
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    // Drops the first and last characters, so a reported SSID of "HomeNet" in
                    // quotes becomes HomeNet without them.
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

                bssid = wifiInfo.getBSSID();
            }

            if (ssid != null) {
                RequestParams params = new RequestParams();
                String username = User.get(LanDeviceListActivity.this).getUsername();
                params.put("username", username);
                params.put("wifi", ssid);
                params.put("bssid", bssid);
                Log.e("tag", params.toString());
                // The client is built with the scheme registry from Util.getDefaultSchemeRegistry,
                // so HTTPS connections follow that registry rather than the library's default.
                AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(LanDeviceListActivity.this));
                // The service URL uses the same host as the XMPP server, taken from the xmpp_host
                // string resource, and the query parameters are added to the GET request.
                client.get(LanDeviceListActivity.this, "https://" + getString(R.string.xmpp_host) + "/plugins/thirdparty/service/device/online", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.e("tag", response.toString());
                        try {
                            // getJSONArray throws JSONException when "devices" is missing or is
                            // not an array, and that case is only logged by the catch below.
                            JSONArray jsonArray = response.getJSONArray("devices");
                            if (jsonArray != null) {
                                jsonArray.length();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }


}
