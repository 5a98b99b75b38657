/*
 * Binds a doorbell camera to the signed-in account and keeps the camera SDK's device list in step
 * with the app's device provider. isConnection stores the request in static fields and starts
 * mConnectRunnable, which waits for an authenticated XMPP session and then calls getCamera.
 * getCamera registers unknown serials through registerCamera, and either path hands the udid to
 * addCamera, which adds a roster entry and waits for the local device row. The shared static state
 * means a new isConnection call replaces any bind still running. removeLinkBellSingelCamera prunes
 * rowless SDK devices but skips those in mBinding, while queryLinkBellList re-adds server-listed
 * cameras.
 */
package com.dortevex.life.linkbell;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dortevex.life.R;
import com.dortevex.life.core.DeviceAllow;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * All members are static, so there is one bind flow and one cached device list per process.
 */
public class LinkBellManager {

    /**
     * Context, camera details and handler are saved by isConnection so mConnectRunnable and
     * addCamera can read them later; each new call overwrites them.
     */
    private static Context mContext;
    /**
     * Last SDK list read by getLinkBellCameraList; isCurrentCamera checks against this copy
     * without refreshing it.
     */
    private static List<LinkBellSdk.DeviceItemInfo> mDeviceList;
    private static String mCmeraName;
    private static String mSn;
    private static String mPassword;
    private static String mUserName;
    private static String mLookid;
    private static Handler mHandler;
    /**
     * Set by isConnection; mConnectRunnable gives up once more than 60 seconds have passed since
     * this time.
     */
    private static long mStartTime;

    /**
     * Progress dialog owned by the caller, dismissed on each path that ends a bind attempt.
     */
    private static MyProgressDialog mDialog;

    /**
     * Scratch list reused by removeLinkBellSingelCamera and cleared at the start of each pass.
     */
    private static List<String> mUidsToDelete = new ArrayList<>();
    // Cameras whose binding to the account is under way: they have no device row yet, and the sync leaves them alone
    private static Set<String> mBinding = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Polls every 5 seconds for a connected, authenticated session. The first run is 0.5 s after
     * isConnection, and a retry is queued only while elapsed time is at most 60 s. The run after
     * that closes the dialog and shows the offline toast.
     */
    public static Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            XMPPConnection connection = LifeKit.getConnection();
            if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                getCamera(mContext, mCmeraName, mSn, mPassword, mLookid);
                // Drops any other queued copy so getCamera starts only once per request.
                mHandler.removeCallbacks(mConnectRunnable);
            } else if ((System.currentTimeMillis() - mStartTime) <= (60 * 1000)) {
                mHandler.postDelayed(this, 5 * 1000);
            } else {
                if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                Toast.makeText(mContext, R.string.linkbell_user_offline, Toast.LENGTH_SHORT).show();
                mHandler.removeCallbacks(this);
            }
        }

    };

    /**
     * Reads the SDK list afresh and caches it, turning a null list into an empty one; if the SDK
     * call throws, the previous cached value, possibly still null, is returned.
     */
    public static List<LinkBellSdk.DeviceItemInfo> getLinkBellCameraList() {

        try {
            if (LinkBellSdk.getInstance().getDeviceList() != null) {
                mDeviceList = LinkBellSdk.getInstance().getDeviceList();
            } else {
                mDeviceList = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDeviceList;
    }

    /**
     * Starts a bind attempt: records every argument in the shared fields, marks sn as binding so
     * the prune pass skips it, and schedules the first connection check 500 ms later.
     */
    public static void isConnection(Context context, Handler handler, String CameraName, String sn, String password, String userName, String lookid, MyProgressDialog dialog) {
        mStartTime = System.currentTimeMillis();
        mHandler = handler;
        // Cancels a poll left from an earlier call, since it would read the fields about to be
        // overwritten.
        mHandler.removeCallbacks(mConnectRunnable);
        mContext = context;
        mCmeraName = CameraName;
        mSn = sn;
        mPassword = password;
        mUserName = userName;
        mLookid = lookid;
        mDialog = dialog;
        mBinding.add(sn);
        mHandler.postDelayed(mConnectRunnable, 500);
    }

    /**
     * Asks the server whether the serial is known. Code 200 carries the udid; if no provider row
     * has this sn, addCamera binds it, otherwise the camera is already present and the attempt
     * ends. Any other code goes to registerCamera, while JSON or HTTP failures close the dialog
     * with a service error toast.
     */
    public static void getCamera(final Context context, final String nick, final String sn, final String password, final String lookid) {
        User mUser = User.get(context);
        String url = "http://" + mUser.getServerHost() + ":9090/plugins/thirdparty/service/camera";
        RequestParams params = new RequestParams();
        params.add("MAN", "rallaria");
        params.add("SN", sn);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(context));

        asyncHttpClient.get(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        String udid = response.getString("udid");

                        // Only whether some row exists matters, so the cursor is tested with
                        // moveToFirst and then closed.
                        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=?", new String[]{sn}, null);
                        if (!cursor.moveToFirst()) {
                            addCamera(context, nick, udid, password, lookid);
                        } else {
                            // The camera already has its row, so it no longer needs the binding
                            // guard.
                            mBinding.remove(sn);
                            if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                        }
                        cursor.close();
                    } else {
                        registerCamera(context, nick, sn, password, lookid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    Toast.makeText(context, R.string.linkbell_service_exception, Toast.LENGTH_SHORT).show();
                }
            }

            // The handler has one failure callback for a plain-text body and one for a JSON body;
            // both end the attempt the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(context, R.string.linkbell_service_exception, Toast.LENGTH_SHORT).show();
                if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                throwable.printStackTrace();
                Toast.makeText(context, R.string.linkbell_service_exception, Toast.LENGTH_SHORT).show();
                if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            }

        });
    }

    /**
     * Registers an unknown serial under the signed-in user's name with fixed type, model, category
     * and OS values. On code 200 the new udid goes to addCamera; other codes close the dialog and
     * show the server's message text.
     */
    private static void registerCamera(final Context context, final String nick, final String sn, final String password, final String lookid) {
        User mUser = User.get(context);
        String url = "http://" + mUser.getServerHost() + ":9090/plugins/thirdparty/service/camera/register";
        RequestParams params = new RequestParams();
        params.add("REGUSER", mUser.getUsername());
        params.add("SN", sn);
        params.add("MAN", "rallaria");
        params.add("TYPE", "camera");
        params.add("MODEL", "jd-dbl01");
        params.add("NAME", "IPCamera");
        params.add("VERSION", "1.0");
        params.add("CATEGORY", "DEVICE");
        params.add("OS", "Linux");
        params.add("TOKEN", "YOUR_SERVICE_TOKEN");

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(context));

        asyncHttpClient.post(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    String message = response.optString("message");
                    if (code == 200) {
                        String udid = response.getString("udid");
                        addCamera(context, nick, udid, password, lookid);
                    } else {
                        if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    Toast.makeText(context, R.string.linkbell_config_service_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                throwable.printStackTrace();
                Toast.makeText(context, R.string.linkbell_config_service_fail, Toast.LENGTH_SHORT).show();
                if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                throwable.printStackTrace();
                Toast.makeText(context, R.string.linkbell_config_service_fail, Toast.LENGTH_SHORT).show();
                if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            }

        });
    }

    /**
     * Builds the camera JID as udid@xmpp_service. With an authenticated session, the rest runs on
     * a new thread because the XMPP calls and the wait below block; without one, it stops with a
     * network error toast.
     */
    private static void addCamera(Context context, final String name, final String udid, final String password, final String lookid) {
        String jid = XmppStringUtils.completeJidFrom(udid, context.getString(R.string.xmpp_service));
        XMPPConnection connection = LifeKit.getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Load errors are only printed, and the flow still goes on to the isAllow
                    // check.
                    DeviceAllow deviceAllow = new DeviceAllow(jid, connection);
                    try {
                        deviceAllow.load();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    }
                    boolean bound = false;
                    if (deviceAllow.isAllow()) {
                        // Adds the camera to the roster in the group named by home_my_device;
                        // roster errors are printed and the wait below still runs.
                        Roster roster = Roster.getInstanceFor(connection);
                        try {
                            roster.createEntry(jid, name, new String[]{context.getString(R.string.home_my_device)});
                        } catch (SmackException.NotLoggedInException e) {
                            e.printStackTrace();
                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }

                        // Wait up to 40 seconds for the device to appear locally
                        int i = 0;
                        while (i < 40) {
                            // On a hit the bind is done. mSn, the serial stored by isConnection,
                            // leaves mBinding and the dialog closes. Both reports are then sent
                            // before the thread ends.
                            if (hasDeviceByJid(context, jid)) {
                                bound = true;
                                mBinding.remove(mSn);
                                if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                                // These reports use SyncHttpClient, which runs each request on the
                                // calling thread, so they must stay off the main thread as they
                                // are here.
                                updataCameraPassword(context, mUserName, udid, password);
                                updataLookId(context, mSn, lookid);
                                i = 40;
                                break;
                            } else {
                                i ++;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                    // Reached when the device is not allowed or no row appeared after the 40
                    // checks.
                    if (!bound) {
                        mBinding.remove(mSn);
                        if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                        // The toast is posted through mHandler because this code runs on the
                        // worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.linkbell_config_service_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        } else {
            if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            Toast.makeText( context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the provider holds at least one row with this jid.
     */
    private static boolean hasDeviceByJid(Context context, String jid) {
        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * Adds a server-listed camera to the SDK only when isCurrentCamera finds no match in the
     * cached list, so a repeated sync does not add it twice.
     */
    public static void addLinkBellCamera(Context context, final String uid, String name, final String password, final String lookid) {
        // only a camera that has its device row: an answer sent before a removal may still list the camera
        if (!isCurrentCamera(uid) && isExisCamera(context, uid)) {
            LinkBellSdk.getInstance().addDeviceToDevList(uid, name, password, lookid);
        }
    }

    /**
     * Prunes the SDK list by deleting each camera whose uid has no provider row for this
     * manufacturer and is not in mBinding. Uids are collected first and deleted after the scan, so
     * the loop over mDeviceList does not run alongside the deletions. For example, with SDK uids A
     * and B, only A in the provider, and B not binding, only B is deleted.
     */
    public static void removeLinkBellSingelCamera(Context context) {
        mDeviceList = getLinkBellCameraList();
        if (mDeviceList != null && mDeviceList.size() > 0) {
            mUidsToDelete.clear();
            for (int i = 0; i < mDeviceList.size(); i++) {
                boolean isExsis = isExisCamera(context, mDeviceList.get(i).mUid);
                if (!isExsis && !mBinding.contains(mDeviceList.get(i).mUid)) {
                    mUidsToDelete.add(mDeviceList.get(i).mUid);
                }
            }
            if (mUidsToDelete.size() > 0) {
                for (String uid : mUidsToDelete) {
                    LinkBellSdk.getInstance().deleteDevice(uid);
                }
            }
        }
    }

    /**
     * Deletes every camera from the SDK list, regardless of provider rows or binding state.
     */
    public static void removeLinkBellCamera() {
        mDeviceList = getLinkBellCameraList();
        if (mDeviceList != null && mDeviceList.size() > 0) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                LinkBellSdk.getInstance().deleteDevice(mDeviceList.get(i).mUid);
            }
        }
    }

    /**
     * Case-insensitive match against mDeviceList as last cached; queryLinkBellList refreshes it
     * before calling addLinkBellCamera.
     */
    private static boolean isCurrentCamera(String uid) {
        if (mDeviceList != null) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                if (uid.equalsIgnoreCase(mDeviceList.get(i).mUid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queries rows by sn and the fixed manufacturer value, then re-checks each returned sn
     * case-insensitively. Returns true on the first match and false when the cursor is empty.
     */
    private static boolean isExisCamera(Context context, String sn) {
        boolean result = false;
        Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "sn=? and manufacturer=?", new String[]{sn, "rallaria"}, null);
        while (cursor.moveToNext()) {
            if (sn.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("sn")))) {
                result = true;
                break;
            }
        }
        cursor.close();

        return result;
    }


    /**
     * Reports the camera password by placing user name, uid and password in the URL path. The
     * handler only forwards to its defaults, so the caller gets no outcome.
     */
    public static void updataCameraPassword(Context context, String userName, String uid, String password) {
        User mUser = User.get(context);
        String url = "http://" + mUser.getServerHost() + "/core/userdevice/vercode/report/" + userName + "/" + uid + "/" + password;
        SyncHttpClient syncHttpClient = new SyncHttpClient();
        syncHttpClient.post(context, url, null, new JsonHttpResponseHandler() {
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

    /**
     * Fetches the stored password for udid and, on code 200, saves the userdevice field under uid
     * in the user's settings; other codes and failures leave the setting unchanged.
     */
    public static void getLinkBellPassword(final Context context, final String userName, String udid, final String uid) {
        User mUser = User.get(context);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        String url = "http://" + mUser.getServerHost() + "/core/userdevice/vercode/load/" + userName + "/" + udid;
        asyncHttpClient.post(context, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int code = response.optInt("code");
                if (code == 200) {
                    String password = response.optString("userdevice");
                    User.get(context).setLinkBellPassword(uid, password);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Reports lookid with a serial rebuilt from uid in the path. Like updataCameraPassword, it
     * blocks the calling thread and ignores the result.
     */
    public static void updataLookId(Context context, String uid, String lookid) {
        User mUser = User.get(context);
        String url;
        String sn = null;
        // Rebuild the serial with its separators escaped as $40 and $2E
        if (uid.length() >= 30) {
            sn = uid.substring(0, 8) + "$40" + uid.substring(9, 19) + "$2E" + uid.substring(20, 26) + "$2E" + uid.substring(27, 30);
        }
        SyncHttpClient syncHttpClient = new SyncHttpClient();
        url = "http://" + mUser.getServerHost() + "/jdsmart/doorlockdoorbell/report/" + lookid + "/" + sn;
        syncHttpClient.post(context, url, null, new JsonHttpResponseHandler() {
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

    /**
     * Loads the account's camera list from the server. On code 200 with a non-empty
     * vuserdeviceList, it refreshes the cached SDK list once, so isCurrentCamera compares against
     * the SDK's current state, and then passes each entry to addLinkBellCamera.
     */
    public static void queryLinkBellList(final Context context, String userName) {
        User mUser = User.get(context);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        String url = "http://" + mUser.getServerHost() + "/core/vuserdevice/load/" + userName;
        asyncHttpClient.post(context, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int code = response.optInt("code");
                if (code == 200) {
                    JSONArray jsonArray = response.optJSONArray("vuserdeviceList");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        mDeviceList = getLinkBellCameraList();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            // Server fields map as sn to uid, nick to name, vercode to password
                            // and lockid to lookid.
                            addLinkBellCamera(context, jsonObject.optString("sn"), jsonObject.optString("nick"), jsonObject.optString("vercode"), jsonObject.optString("lockid"));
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
}
