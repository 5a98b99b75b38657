/*
 * Sets up app-wide behaviour when the process starts. It tracks the resumed activity so that
 * dialogs have a window, installs a crash handler when debug is off, and registers two receivers
 * for broadcasts sent within the app. A conflict broadcast opens a dialog that either logs the
 * user out to the login screen or asks LifeKit to reconnect. Connection-failure broadcasts log in
 * again with the stored credentials and retry by rebroadcasting the same action. A success
 * broadcast starts a paged fetch of the user's devices, where each page is written to the device
 * provider and the Handler decides whether to request the next one.
 */
package com.dortevex.life.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.LifeService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.linkbell.LinkBellManager;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.MyUncaughtExceptionHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class MyApplication extends LinkBellApplication{
    private static final String TAG = "MyApplication";

    /**
     * Static copy of the application context, assigned in onCreate so code without its own Context
     * can reach one; it is null until then.
     */
    public static Context mContext;
    public static ArrayList<Activity> mListActivity=new ArrayList<Activity>();
    /**
     * The receiver shows its reconnect success and failure toasts only while this is true; it
     * starts false.
     */
    public static boolean mIsShow=false; //用于判断断网重连提示字符的显示

    private User mUser;
    private ConnectionChangeReceiver mReceiver ;
    /**
     * Next page to request, kept as a String because it goes straight into the request parameters;
     * the success branch resets it to "1" and the Handler increments it after each page.
     */
    private String mPage="1";
    /**
     * Holds the server's "total" field from the latest page, which the Handler compares with the
     * page number to stop paging.
     */
    private int mPagesize=0;
    /**
     * The most recently resumed activity, which showConflictDialog needs as the dialog's window.
     */
    private Activity mTopActivity;
    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before the receivers are registered, since both read its stored credentials.
        mUser = User.get(this);
        mContext=this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clear the field only when the destroyed activity is still the recorded one, so
                // destroying a background activity does not drop a newer top activity.
                if (mTopActivity == activity) {
                    mTopActivity = null;
                }
            }
        });
        InitializeService.start(this);
        LifeKit.setDebug(false);//正式版本此值应为false
        // Debug was set to false on the line above, so this branch runs on every start.
        if (!LifeKit.isDebug()) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        }
        /**
         * 注册用户冲突广播
         */
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showConflictDialog();
            }
        },new IntentFilter("com.dortevex.jdsmart.ACTION_CONDITION_CONFLICT"));
        /**
         * 注册网络重连广播，全局广播
         */
        mReceiver  =new ConnectionChangeReceiver();
        // All four actions go to one receiver; CONNECTFAIL is also rebroadcast by mRetryLogin to
        // retry a failed login.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL");
        filter.addAction("com.dortevex.jdsmart.ACTION_REMOVE_LUNCHERNO");
        filter.addAction("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION");
        filter.addAction("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL");
        registerReceiver(mReceiver, filter);
    }

   public  void showConflictDialog(){
        // An AlertDialog needs an activity window, so with no resumed activity the conflict is
        // dropped without any prompt.
        if (mTopActivity == null) return;
        new AlertDialog.Builder(mTopActivity)
                .setCancelable(true)
                .setTitle(R.string.home_user_logoff)
                .setMessage(R.string.home_logoff_msg)
                .setNegativeButton(R.string.home_logout, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the password cleared, later CONNECTFAIL broadcasts skip login,
                        // because both branches need a non-null password.
                        User.get(MyApplication.this).setPassword(null);
                        /**用户冲突清除数据**/
                        stopService(new Intent("com.dortevex.life.intent.KEEP_ALIVE").setPackage(getPackageName()));
                        NavigationBarActivity.stopApp();
                        // NEW_TASK is required because this starts an activity from the
                        // Application context, not from an activity.
                        startActivity(new Intent(MyApplication.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                })
                .setPositiveButton(R.string.home_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the stored credentials and only asks LifeKit to reconnect.
                        LifeKit.reconnect();
                    }
                }).show();
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files are loaded before onCreate touches
        // any class stored in them.
        MultiDex.install(this);
    }

    /**
     * 网络重连广播
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The two CONNECTFAIL branches differ only in teardown: with an existing connection,
            // the keep-alive service is stopped and the session logged out before the new login.
            if("com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL".equals(intent.getAction())){
                if(LifeKit.getConnection()!=null){
                    Intent it=new Intent("com.dortevex.life.intent.KEEP_ALIVE");
                    it.setPackage(getPackageName());
                    stopService(it);
                    LifeKit.logout();
                    // Login is tried only when both username and password are stored; otherwise
                    // nothing happens and no retry is scheduled.
                    if(mUser.getUsername()!=null && mUser.getPassword()!=null){
                        LifeKit.login(context,mUser.getUsername(), mUser.getPassword(),new LifeKit.OnLoginListener() {
                            @Override
                            public void logined() {
                                if(MyApplication.mIsShow){
                                    Toast.makeText(getApplicationContext(), R.string.account_connection_successful, Toast.LENGTH_SHORT).show();
                                }
                                // Sends the success broadcast that this same receiver handles by
                                // starting the device sync.
                                sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
                            }
                            @Override
                            public void failure(Exception e) {
                                // The next try comes 10 s later, as the service's reconnect does, not at once.
                                mHandler.postDelayed(mRetryLogin, 10000);
                                e.printStackTrace();
                            }
                        });
                    }
                }else{
                    if(mUser.getUsername()!=null && mUser.getPassword()!=null){
                        LifeKit.login(context,mUser.getUsername(), mUser.getPassword(),new LifeKit.OnLoginListener() {
                            @Override
                            public void logined() {
                                if(MyApplication.mIsShow){
                                    Toast.makeText(getApplicationContext(), R.string.account_connection_successful, Toast.LENGTH_SHORT).show();
                                }
                                sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
                            }
                            @Override
                            public void failure(Exception e) {
                                // The next try comes 10 s later, as the service's reconnect does, not at once.
                                mHandler.postDelayed(mRetryLogin, 10000);
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }else if("com.dortevex.jdsmart.ACTION_REMOVE_LUNCHERNO".equals(intent.getAction())){
                if( mUser.getUsername()!=null && mUser.getPassword()!=null){
                    // Exceptions from either call are caught and logged, so the counter and badge
                    // reset below still run.
                    try {
                        LinkBellManager.removeLinkBellSingelCamera(context);
                        LinkBellManager.queryLinkBellList(context, mUser.getUsername());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // These two lines run whatever the credentials and whether the calls above
                // succeeded.
                HomeActivity.showLuncherNO =0;
                ShortcutBadger.removeCount(context);
            }else if("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION".equals(intent.getAction())){
                if(MyApplication.mIsShow){
                    Toast.makeText(getApplicationContext(), R.string.account_connection_fail, Toast.LENGTH_SHORT).show();
                }
            }else if("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL".equals(intent.getAction())){
                if( mUser.getUsername()!=null && mUser.getPassword()!=null){
                    // Each successful connection starts the sync again from the first page.
                    mPage="1";
                    getUserDeviceDetails();
                }
            }
        }
    }

    /**
     * Posts username, page and a page size of 10, then on success writes each device's online flag
     * and passes the page's device count to the Handler, which decides whether to fetch more. A
     * failed request ends paging.
     */
    private void getUserDeviceDetails(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("username",  mUser.getUsername());
        params.add("page", mPage);
        params.add("pageSize","10"); //每次保存10条数据
        client.post("http://"+getString(R.string.xmpp_host)+"/core/loadvuserdevicedetail", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                 // Overwritten on every page, so the Handler always compares with the latest
                 // value.
                 mPagesize=response.optInt("total");
                JSONArray deviceArray=response.optJSONArray("vuserdevicedetails");
                if(deviceArray!=null && deviceArray.length()>0){
                    boolean online;
                    String jid;
                    for(int i = 0;i<deviceArray.length();i++){
                        // A dvsstatus of 1 means online; any other value, or a missing field
                        // (optInt gives 0), means offline.
                        online=deviceArray.optJSONObject(i).optInt("dvsstatus")==1?true:false;
                        // Joins the device's udid with the xmpp_service domain into a full JID,
                        // the key updateDeviceOnline matches rows on.
                        jid= XmppStringUtils.completeJidFrom(deviceArray.optJSONObject(i).optString("udid"), getString(R.string.xmpp_service));
                        updateDeviceOnline(jid,online);
                    }
                }
                // arg1 carries the page's device count, or 0 when the array is missing, which the
                // Handler uses to detect the last page.
                mHandler.sendMessage(mHandler.obtainMessage(1, deviceArray != null ? deviceArray.length() : 0, 0));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Rebroadcasts CONNECTFAIL so the receiver runs the whole reconnect path again after the
     * delay.
     */
    private Runnable mRetryLogin = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL"));
        }
    };

    /**
     * Created during construction of the application on the main thread, so its messages are
     * handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    int  page = Integer.valueOf(mPage);
                    page++;
                    mPage=String.valueOf(page);
                    // Example: with total 3, page 1 returns 10 devices, so page becomes 2, 2 <= 3
                    // and 10 >= 10, and page 2 is requested; if page 2 returns 4, page becomes 3
                    // and 4 < 10 ends paging.
                    if(page<=mPagesize && msg.arg1>=10){
                        getUserDeviceDetails();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void updateDeviceOnline(String jid,boolean online){
        ContentValues values=new ContentValues();
        // The query only tests whether a row exists for this JID with model "jd-dbl01"; if one
        // does, online is written as true whatever the server reported.
        Cursor c=getContentResolver().query(DeviceMetaData.CONTENT_URI,null, "jid=? and model=?",new String[]{jid,"jd-dbl01"},null);
        if (c.moveToFirst()){//存在鸡东芭铃对象，离线对象不更新
            values.put("online", true);
        }else{
            values.put("online", online);
        }
        c.close();
        // Updates every row with this JID, after the cursor has been closed.
        getContentResolver().update(DeviceMetaData.CONTENT_URI,values, "jid=?",new String[]{jid});
    }
}
