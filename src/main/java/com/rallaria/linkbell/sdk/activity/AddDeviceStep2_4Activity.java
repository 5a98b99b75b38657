/*
 * Runs the last step of adding a device, after the earlier steps have gathered the UID, the device
 * password and optionally the home Wi-Fi credentials. In the network-config path, the phone must
 * already be on the device's access point. A UDP setup task broadcasts the Wi-Fi settings, and the
 * phone then waits to rejoin the home network and for the service to come online before connecting
 * to the peer with the credentials the device returned. Otherwise it connects to the peer
 * directly. Background threads, Wi-Fi receivers and peer callbacks never touch views; they post
 * numbered messages to one Handler, which drives the UI and the dialogs. Shared state such as
 * lineId, retryCount, cancelled and responseReceived decides whether a new connect may start, and
 * success ends in message 5, which opens the next step.
 */
package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.norvevia.c2c.CommandDispatcher;
import com.rallaria.linkbell.sdk.norvevia.c2c.DevInfoParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.DevInfoRequest;
import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.SmartEZParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.UdpEzSetupTask;
import com.rallaria.linkbell.sdk.norvevia.c2c.WifiConnector;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.util.IniFile;
import com.rallaria.linkbell.sdk.util.ToastUtil2;
import com.rallaria.linkbell.sdk.util.WifiHelper;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.io.File;
import java.net.UnknownHostException;
import java.util.TimeZone;

/**
 * Final step of adding a device: configures the device's network with Smart EZ
 * by UDP, or connects to the peer directly when no network config is needed.
 */
public class AddDeviceStep2_4Activity extends BaseActivity {
    /**
     * Shared singleton that opens peer lines. This activity registers connectListener with it in
     * onCreate and removes it in onDestroy, so every connect result below arrives through that
     * listener.
     */
    private PeerConnectionManager connectManager;
    private TextView remainTimeView;
    private TextView connectingText1;
    private TextView connectingText2;
    private LinearLayout remainTimeLayout;
    private LinearLayout connectAnimLayout;
    private ImageView linkbellLogo;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    /**
     * UID from the intent. onCreate cuts it at the first "@", so it must contain one, or
     * substring(0, -1) throws.
     */
    private String deviceUid;
    private String wifiSsid;
    private String wifiPassword;
    /**
     * SSID the device broadcasts as its access point, built in onCreate as APP_NAME + "_" + the
     * UID part before "@". For example, UID "ABC123@x" gives APP_NAME + "_ABC123".
     */
    private String apName;
    private String devicePassword;
    /**
     * Filled from the device-info reply, and only for the zjt brand. Case 5 turns a null value
     * into "" before passing it on as LOCK_ID.
     */
    private String lockId;
    /**
     * Counts automatic reconnects after connect errors. onConnectError allows ten of them, and the
     * retry button of the setup-fail dialog resets it to 0.
     */
    private int retryCount;
    /**
     * Current UDP setup task. onDestroy stops it, and startConnecting replaces it on each
     * network-config attempt.
     */
    private UdpEzSetupTask smartEzCommander;
    private SmartEZParam smartEzParam;
    /**
     * Sequence number given to each new UDP setup task; it is incremented after use, so the first
     * task gets 0.
     */
    private int commanderSeq = 0;
    /**
     * Two receivers: apConnector targets the device AP and wifiConnector the home Wi-Fi. Only
     * failures on the AP target raise dialogs (see onConnectFailed).
     */
    private WifiConnectListener apConnector;
    private WifiConnectListener wifiConnector;
    private WifiHelper wifiSsidReader;
    private DeviceDatabase helper;
    private DevInfoParam devInfo;
    /**
     * Set once the first UDP success is handled. Later success callbacks are then ignored, and
     * failure callbacks no longer raise a dialog.
     */
    private boolean responseReceived;
    private C2CManager lineManager;
    private Peer peer;
    /**
     * Id of the open peer line, or -1 when none is open. A new connect starts only while it is
     * negative and connectManager is not connecting, and TerminateConnectTask puts it back to -1.
     */
    private int lineId = -1;
    private Toolbar toolbar;
    private ProgressDialog scanningDialog;
    /**
     * Seconds left before the setup times out. It is decremented by the timer thread and shown by
     * case 0.
     */
    private int countdown = 180;
    private Thread timerThread;
    /**
     * Loop flag for the countdown thread. It is volatile because the UI thread clears it (cases 5,
     * 1/6, onDestroy) while the timer thread reads it.
     */
    private volatile boolean timerRunning = true;
    /**
     * Set only by the OK button of the cancel dialog. It stops both wait loops in the UDP success
     * callback and blocks any new peer connect.
     */
    private boolean cancelled = false;
    /**
     * NET_CONFIG extra, default true. It chooses between the UDP Wi-Fi setup and a direct peer
     * connect, and it also chooses the prompt shown in case 8.
     */
    private boolean netConfig;
    /**
     * Which of the three dots is lit next; it cycles 0, 1, 2.
     */
    private int dotFrame = 0;
    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread. Every case below therefore runs on the UI thread, while the timer thread, the
     * UDP callbacks and the peer listener only post message codes here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shown when the ten automatic reconnects are used up (status 2 in
                // TerminateConnectTask). Retry connects again without resetting retryCount, so a
                // further error comes straight back to this dialog.
                case 9:// Connect device fail
                    if (!isFinishing()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(AddDeviceStep2_4Activity.this);
                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                        dialog.setTitle(R.string.Unfortunately);
                        dialog.setMessage(getString(R.string.Connect_Fail));
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A new line id replaces the old one; the old line was already
                                // torn down and reset to -1 before this message was sent.
                                lineId = connectManager.connect(peer);
                            }
                        })
                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AddDeviceStep2_4Activity.this.finish();
                                    }
                                }).show();
                    }
                    break;

                // Sent when the peer connect phase begins. It swaps the first prompt for the
                // network-config text, with the zjt variant, or for the direct-connect text.
                case 8:// Config network start
                    if (netConfig) {
                        if (BrandConfig.brand.equals(BrandConfig.zjtBrand))
                            connectingText1.setText(String.format(getString(R.string.add_device_step2_2_prompt1_2_zjt), BrandConfig.displayName));
                        else
                            connectingText1.setText(String.format(getString(R.string.add_device_step2_2_prompt1_2), BrandConfig.displayName));
                    } else
                        connectingText1.setText(String.format(getString(R.string.add_device_step2_2_prompt1_3), BrandConfig.displayName));
                    break;

                // Sent by the timer thread on most 300 ms ticks. Each frame gives one dot
                // connecting_shape_1 and the other two connecting_shape_2, so the highlight walks
                // dot1, dot2, dot3 and back.
                case 7:// Connecting animation
                    if (dotFrame == 0) {
                        dot1.setBackgroundResource(R.drawable.connecting_shape_1);
                        dot2.setBackgroundResource(R.drawable.connecting_shape_2);
                        dot3.setBackgroundResource(R.drawable.connecting_shape_2);
                    } else if (dotFrame == 1) {
                        dot1.setBackgroundResource(R.drawable.connecting_shape_2);
                        dot2.setBackgroundResource(R.drawable.connecting_shape_1);
                        dot3.setBackgroundResource(R.drawable.connecting_shape_2);
                    } else if (dotFrame == 2) {
                        dot1.setBackgroundResource(R.drawable.connecting_shape_2);
                        dot2.setBackgroundResource(R.drawable.connecting_shape_2);
                        dot3.setBackgroundResource(R.drawable.connecting_shape_1);
                    }
                    dotFrame++;
                    if (dotFrame >= 3)
                        dotFrame = 0;
                    break;

                // Reached from every success path: the device-info reply, its error, a failed
                // submit, or a non-zjt connect result. Clearing timerRunning lets the countdown
                // thread leave its loop without a join, and this activity stays open under the
                // next step.
                case 5:// Config network success
                    timerRunning = false;
                    if (lockId == null)
                        lockId = "";
                    Log.d("LinkBell", "Config network success");
                    Intent intent = new Intent(AddDeviceStep2_4Activity.this, AddDeviceStep3_2Activity.class);
                    intent.putExtra("UID", deviceUid);
                    // The account is always "admin" and the password is the one passed into this
                    // step, not the credentials returned by the UDP reply.
                    intent.putExtra("USERNAME", "admin");
                    intent.putExtra("PASSWORD", devicePassword);
                    intent.putExtra("LOCK_ID", lockId);
                    startActivity(intent);
                    break;

                // Sent when connecting to the device AP fails with reason -6. The scanning dialog
                // is closed first, because it was shown before the connect attempt.
                case 4:// Device ap is not found
                    if (!isFinishing()) {
                        scanningDialog.dismiss();
                        CustomDialog.Builder dialog = new CustomDialog.Builder(AddDeviceStep2_4Activity.this);
                        dialog.setTitle(String.format(getString(R.string.add_device_step2_2_ap_not_exist_title), BrandConfig.displayName));
                        dialog.setMessage(String.format(getString(R.string.add_device_step2_2_ap_not_exist), BrandConfig.displayName));
                        dialog.setPositiveButton(R.string.add_device_step2_2_red_led_blinking, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Re-runs the permission check, which shows the scanning dialog
                                // again and asks apConnector to join the AP.
                                checkPermissionAndScan();
                            }
                        });

                        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // CLEAR_TOP returns to an existing add-complete activity in the
                                // task if one is there, closing the activities above it, this one
                                // included.
                                Intent it = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                            }
                        });

                        CustomDialog ad = dialog.create();
                        ad.setCancelable(false);
                        ad.setCanceledOnTouchOutside(false);
                        ad.show();
                    }
                    break;

                // Sent for any other failure reason while joining the device AP; Retry scans again
                // and Cancel closes only this screen.
                case 3:// Device ap exists, but the app can't connect to it
                    if (!isFinishing()) {
                        CustomDialog.Builder dialog = new CustomDialog.Builder(AddDeviceStep2_4Activity.this);
                        dialog.setTitle(
                                String.format(getString(R.string.add_device_step2_2_ap_connect_fail_title), BrandConfig.displayName));
                        dialog.setMessage(
                                String.format(getString(R.string.add_device_step2_2_ap_connect_fail_message), BrandConfig.displayName));
                        dialog.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkPermissionAndScan();
                            }
                        });
                        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AddDeviceStep2_4Activity.this.finish();
                            }
                        });

                        CustomDialog ad = dialog.create();
                        ad.setCancelable(false);
                        ad.setCanceledOnTouchOutside(false);
                        ad.show();
                    }
                    break;

                case 2:// Start config network
                    // Reached both from onCreate and when the phone joins the device AP. An
                    // arrival while a countdown thread is still running starts nothing new.
                    scanningDialog.dismiss();
                    if (timerThread != null && timerThread.isAlive())
                        break;
                    connectingText1.setVisibility(View.VISIBLE);
                    connectingText2.setVisibility(View.VISIBLE);
                    remainTimeLayout.setVisibility(View.VISIBLE);
                    connectAnimLayout.setVisibility(View.VISIBLE);
                    // The countdown starts before connecting, so the thread is alive by the time a
                    // second message 2 arrives, and the guard above drops it.
                    startCountdown();
                    startConnecting();
                    break;

                // A timeout and a setup failure share one dialog. arg1 picks the reason, and a
                // timeout comes from sendEmptyMessage, so its arg1 is 0 and it shows the same
                // first reason as a failure to rejoin the home Wi-Fi.
                case 1:// Countdown timeout
                case 6:// Config network fail
                    connectingText1.setVisibility(View.GONE);
                    connectingText2.setVisibility(View.GONE);
                    remainTimeLayout.setVisibility(View.GONE);
                    connectAnimLayout.setVisibility(View.GONE);
                    // Joins the timer thread on the UI thread. For a timeout the thread has
                    // already left its loop, and for a failure it sees the cleared flag after at
                    // most one 100 ms sleep.
                    stopCountdown();
                    if (!isFinishing()) {
                        CustomDialog.Builder dialog = new CustomDialog.Builder(AddDeviceStep2_4Activity.this);
                        String reason = "";
                        // arg1 0 means the home Wi-Fi was not joined, 1 that the service never
                        // came online, 4 a UDP setup failure with its status in arg2, and 5 that
                        // no broadcast address was found; any other value leaves the reason empty.
                        if (msg.arg1 == 0)
                            reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_1);
                        else if (msg.arg1 == 1)
                            reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_2);
                        else if (msg.arg1 == 2)
                            reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_3);
                        else if (msg.arg1 == 3)
                            reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_4);
                        else if (msg.arg1 == 4) {
                            reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_5) + "(";
                            // For example, arg2 -32771 adds the timeout text inside the brackets,
                            // and an unlisted code adds "Unknown reason(code)".
                            reason += wifiSetupErrorText(msg.arg2);
                            reason += ")";
                        } else if (msg.arg1 == 5)
                            reason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);
                        dialog.setTitle(R.string.add_device_step2_2_wifi_setup_fail_title);
                        dialog.setMessage(String.format(getString(R.string.add_device_step2_2_wifi_setup_fail_message), reason));
                        dialog.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Starts a full new attempt: the countdown goes back to 180 and,
                                // in the network-config path, a new UDP task is created with the
                                // next sequence number.
                                retryCount = 0;
                                startCountdown();
                                startConnecting();
                            }
                        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent it = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                            }
                        });

                        CustomDialog ad = dialog.create();
                        ad.setCancelable(false);
                        ad.setCanceledOnTouchOutside(false);
                        ad.show();
                    }
                    break;

                // Sent once a second by the timer thread; for example, countdown 179 is shown as
                // "179S".
                case 0:
                    String time = countdown + "";
                    time += "S";
                    remainTimeView.setText(time);
                    break;

                default:
                    break;
            }
        }
    };

    private String intToIp(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    private String getBroadcastAddress(Context mContext) throws UnknownHostException {
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiMgr.getDhcpInfo();
        if (dhcp == null) {
            return "255.255.255.255";
        } else {
            int bcastAddr = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            return intToIp(bcastAddr);
        }
    }

    /**
     * Joins the device AP again. Scanning for Wi-Fi needs coarse location on Android 6.0 and
     * above, so the permission is checked first. Request code 0 is the one
     * onRequestPermissionsResult looks for, and that method continues with the same
     * show-and-connect steps once the permission is granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // After an earlier denial, a rationale dialog is shown first. Allow repeats the
                // request and Deny closes this screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    new CustomDialog.Builder(this)
                            .setTitle(R.string.authority_request_title)
                            .setMessage(getString(R.string.authority_access_location))
                            .setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(AddDeviceStep2_4Activity.this, new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                                }
                            }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            } else { // Permission granted
                // The scanning dialog stays up until case 4 or case 2 dismisses it. Cancelling it
                // by back press finishes the activity through the listener set in onCreate.
                scanningDialog.show();
                apConnector.connect(apName, true);
            }
        } else { // Below 6.0 no runtime permission needed
            scanningDialog.show();
            apConnector.connect(apName, true);
        }
    }

    /**
     * Tears down a peer line off the UI thread, then acts on the status passed to execute().
     * Status 0 opens the add-complete page, 2 shows the connect-fail dialog, 3 reconnects, 4 does nothing more because success is
     * posted separately, and 5 reports an authorization failure and closes.
     */
    private class TerminateConnectTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Status passed to execute(), read in doInBackground and acted on in onPostExecute.
         */
        private int terminateResult = 0;
        /**
         * Line captured at construction. A later change to the outer lineId field does not change
         * which line this task ends.
         */
        private int lineIdToTerminate = -1;

        public TerminateConnectTask(int lineId) {
            lineIdToTerminate = lineId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            terminateResult = params[0];
            // The blocking teardown call runs here, off the UI thread, because it must not stall
            // the screen.
            int ret = lineManager.terminateConnection2(lineIdToTerminate);
            Log.d("LinkBell", "terminate connection, return = " + ret + ", lineId = " + lineId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the teardown. Clearing lineId first lets the reconnect
            // below, or a later connect, pass its lineId < 0 check.
            lineId = -1;
            if (terminateResult == 0) { // Skip to add device complete page
                Intent it = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            } else if (terminateResult == 3) { // Retry connect
                // Status 3 comes from onConnectError while fewer than ten retries have been used;
                // the new line's result again arrives through connectListener.
                lineId = connectManager.connect(peer);
            } else if (terminateResult == 2) {
                handler.sendEmptyMessage(9);
            } else if (terminateResult == 4) { // Get dev info complete and success connect
            } else if (terminateResult == 5) { // Authorization fail
                ToastUtil2.show2(AddDeviceStep2_4Activity.this, getString(R.string.add_device_step2_2_auth_fail));
                AddDeviceStep2_4Activity.this.finish();
            }
        }
    }

    /**
     * Registers push notification for the device with the server. When serverArea equals TYPE_C2C
     * a fixed token is used; otherwise the token is read from the GCM_INFO preferences, keyed by
     * the current domain.
     */
    private void setNotification(String uid, String password) {
        String gcmToken = "";

        if (GlobalConfig.serverArea == C2CManager.TYPE_C2C)
            gcmToken = "LinkBell";
        else {
            SharedPreferences pref = getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
            gcmToken = pref.getString("GCM_TOKEN_" + GlobalConfig.currentDomain, "");
            Log.e("LinkBell", "GCM token:" + gcmToken);
        }
        String packageName = getPackageName();
        if (gcmToken.length() == 0)
            Log.e("LinkBell", "GCM token is empty");
        if (packageName == null || packageName.length() == 0)
            Log.e("LinkBell", "PackageName is null or empty");
        // The send is skipped when the token or the package name is empty, so a missing stored
        // token leaves only the log lines.
        if (gcmToken.length() > 0 && packageName != null && packageName.length() > 0) {
            Log.e("LinkBell", "setNotification:" + uid + ", type:" + GlobalConfig.serverArea
                    + ",token:" + gcmToken);
            lineManager.sendNotification(GlobalConfig.serverArea, gcmToken, uid,
                    4, password, packageName);
        }
    }

    /**
     * Turns the status of a failed UDP setup into text for the fail dialog (case 6 with arg1 4);
     * unlisted codes are shown as their number.
     */
    private String wifiSetupErrorText(int errCode) {
        String errText = "";
        if (errCode == -32769)
            errText = getString(R.string.add_device_step2_2_wifi_setup_fail_deny);
        else if (errCode == -32770)
            errText = getString(R.string.add_device_step2_2_wifi_setup_fail_interrupted);
        else if (errCode == -32771)
            errText = getString(R.string.add_device_step2_2_wifi_setup_fail_timeout);
        else if (errCode == -32772)
            errText = getString(R.string.add_device_step2_2_wifi_setup_fail_cmd_error);
        else if (errCode == -32773)
            errText = getString(R.string.add_device_step2_2_wifi_setup_fail_match_fail);
        else
            errText = "Unknown reason(" + errCode + ")";
        return errText;
    }

    /**
     * Reads the setup data from the intent, builds the device AP name, starts both Wi-Fi receivers
     * and registers the peer listener. It then posts message 2, or, in the network-config path,
     * finishes when the phone is not on one of the device's SSIDs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole setup, which can run for the full 180-second
        // countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_device_step2_4);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        remainTimeView = (TextView) findViewById(R.id.tv_connect_remain_time);
        connectingText1 = (TextView) findViewById(R.id.tv_conneting1);
        connectingText2 = (TextView) findViewById(R.id.tv_conneting2);
        remainTimeLayout = (LinearLayout) findViewById(R.id.layout_time_remain);
        connectAnimLayout = (LinearLayout) findViewById(R.id.layout_connect_ani);
        linkbellLogo = (ImageView) findViewById(R.id.iv_add_device_step2_4_linkbell);
        dot1 = (ImageView) findViewById(R.id.iv_connecting_dot1);
        dot2 = (ImageView) findViewById(R.id.iv_connecting_dot2);
        dot3 = (ImageView) findViewById(R.id.iv_connecting_dot3);
        if (BrandConfig.brand.equals(BrandConfig.zjtBrand))
            linkbellLogo.setImageResource(R.drawable.jdsmart_normal);

        scanningDialog = new ProgressDialog(this);
        scanningDialog.setMessage(String.format(getString(R.string.add_device_step2_2_scanning_doorbell), BrandConfig.displayName));
        // Back press may cancel the scanning dialog, and that cancel finishes the activity;
        // touching outside is ignored so that a stray tap does not end the scan.
        scanningDialog.setCancelable(true);
        scanningDialog.setCanceledOnTouchOutside(false);
        scanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                AddDeviceStep2_4Activity.this.finish();
            }
        });

        toolbar.setTitle(R.string.add_device_step2_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        helper = new DeviceDatabase(this);
        deviceUid = getIntent().getStringExtra("UID");
        wifiSsid = getIntent().getStringExtra("WIFI_SSID");
        wifiPassword = getIntent().getStringExtra("WIFI_PWD");
        devicePassword = getIntent().getStringExtra("PASSWORD");
        // Defaults to true, so an intent without NET_CONFIG runs the UDP network setup.
        netConfig = getIntent().getBooleanExtra("NET_CONFIG", true);

        devInfo = new DevInfoParam();
        apName = GlobalConfig.APP_NAME + "_" + deviceUid.substring(0, deviceUid.indexOf("@"));
        apConnector = new WifiConnectListener(this, apName);
        wifiConnector = new WifiConnectListener(this, wifiSsid);
        wifiSsidReader = new WifiHelper(this);
        // Both receivers listen until onDestroy; each reports results for its own target SSID
        // through WifiConnectListener.
        apConnector.startListening();
        wifiConnector.startListening();

        lineManager = C2CManager.getInstance2();
        peer = new Peer();
        connectManager = PeerConnectionManager.getInstance();
        connectManager.addListener(connectListener);

        retryCount = 0;

        // Reads the SSID the phone is on now, without the quotes Android puts around it.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null)
            ssid = wifiInfo.getSSID().replace("\"", "");

        // The device can appear under apName or under either of two other SSID prefixes with the
        // same UID part; the UDP setup is only started while the phone is on one of the three.
        if (netConfig) { // need net config
            String deviceSsid = "JDBell_" + deviceUid.substring(0, deviceUid.indexOf("@"));
            String deviceSsid2 = "JDCamera_" + deviceUid.substring(
                    0, deviceUid.indexOf("@"));
            if (!ssid.equals(apName) && !ssid.equals(deviceSsid) && !ssid.equals(deviceSsid2)) {
                ToastUtil2.show2(this, String.format(getString(R.string.add_device_step2_connect_to_linkbell_alert), BrandConfig.displayName));
                finish();
            } else {
                // Posted rather than called, so case 2 runs after onCreate returns and the views
                // are in place.
                handler.sendEmptyMessage(2);
            }
        } else
            // no net config needed
            handler.sendEmptyMessage(2);
    }

    /**
     * Removes every message code the handler uses, 0 to 9, so no queued post shows a dialog or
     * starts an activity after destruction. It also stops the timer loop and the UDP task and
     * unregisters both receivers.
     */
    @Override
    protected void onDestroy() {
        if (connectManager != null)
            connectManager.removeListener(connectListener);
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(8);
        handler.removeMessages(9);
        // Only clears the flag; the timer thread leaves within one 100 ms sleep and is not joined
        // here.
        timerRunning = false;
        if (null != smartEzCommander)
            smartEzCommander.stop();
        if (null != apConnector)
            apConnector.stopListening();
        if (null != wifiConnector)
            wifiConnector.stopListening();
        if (null != helper)
            helper.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user must confirm through the cancel dialog, which may tear down
        // an open peer line first.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the same confirm dialog, and the method then still falls
            // through to the superclass.
            case android.R.id.home:
                showCancelDialog();
                break;
        }
        ;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches both permission requests in this class. On grant, it resumes the
        // AP scan.
        if (requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission granted
            scanningDialog.show();
            apConnector.connect(apName, true);
        } else {
            // On denial the rationale dialog is shown again; Allow asks once more and Deny closes
            // this screen.
            new CustomDialog.Builder(this)
                    .setTitle(R.string.authority_request_title)
                    .setMessage(getString(R.string.authority_access_location))
                    .setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(AddDeviceStep2_4Activity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                        }
                    }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Receives results for every connect started through connectManager. Each outcome ends in
     * terminateConnection with a status that TerminateConnectTask maps to the next action.
     */
    private PeerConnectionManager.PeerConnectionListener connectListener = new PeerConnectionManager.PeerConnectionListener() {

        // The description only feeds the log. The decision uses the raw code: -2 counts as an
        // authorization failure, and every other code is retried.
        @Override
        public void onConnectError(int errorCode, Peer peer) {
            String errorDesc = "";
            if (errorCode == -130)
                errorDesc = getString(R.string.Camera_Busy);
            else if (errorCode == -18)
                errorDesc = getString(R.string.Invalid_Args);
            else if (errorCode == -120)
                errorDesc = getString(R.string.Camera_Offline);
            else if (errorCode == -14)
                errorDesc = getString(R.string.Timeout);
            else if (errorCode == -20)
                errorDesc = getString(R.string.Socket_Error);
            else if (errorCode == -16)
                errorDesc = getString(R.string.Relay_No_Response);
            else if (errorCode == -15)
                errorDesc = getString(R.string.Relay_Fail);
            else if (errorCode == -140)
                errorDesc = getString(R.string.Camera_No_Response);
            else if (errorCode == -30)
                errorDesc = getString(R.string.No_Resource);
            else if (errorCode == -11)
                errorDesc = getString(R.string.Local_Busy);
            else if (errorCode == -4)
                errorDesc = getString(R.string.Server_Disconnect);
            else if (errorCode == -17)
                errorDesc = getString(R.string.Unavailable);
            else if (errorCode == -2)
                errorDesc = getString(R.string.Unauthorized);
            else
                errorDesc = getString(R.string.Unknown_Reason);
            Log.d("LinkBell", "Connect fail:" + errorDesc);
            // Status 5 ends the screen with a toast. Otherwise retryCount++ < 10 compares before
            // incrementing, so errors at counts 0 through 9 reconnect (ten retries), and the
            // eleventh error shows the connect-fail dialog.
            if (errorCode == -2) // Authorization fail
                terminateConnection(lineId, 5);
            else if (retryCount++ < 10) {
                Log.d("LinkBell", "Retry connect");
                terminateConnection(lineId, 3);
            } else
                terminateConnection(lineId, 2);
        }

        @Override
        public void onPeerStateChanged(Peer peer, boolean isTimeout) {
            // A connection attempt that finished without timing out closes this screen. A timeout
            // goes through the -14 error path instead, so it counts against retryCount.
            if (!isTimeout) {
                AddDeviceStep2_4Activity.this.finish();
            } else
                onConnectError(-14, null);
        }

        // result carries the new line id. The zjt brand asks the device for its info before
        // posting success; other brands end the line and post success at once.
        @Override
        public void onConnectResult(int result, int transitMode, Peer peer) {
            Log.d("LinkBell", "Connect to peer success, lineId:" + result);
            if (BrandConfig.brand.equals(BrandConfig.zjtBrand)) {
                if (result >= 0) { // lineId must not -1
                    // The device-info command is queued through the shared dispatcher. Its
                    // callbacks in DevInfoGetCommand later end the line and post message 5.
                    DevInfoGetCommand devInfoGetCommand = new DevInfoGetCommand(0, 0, peer, devInfo, 0);
                    boolean sendOk = CommandDispatcher.getInstance().submit(
                            devInfoGetCommand);
                    Log.d("LinkBell", "Send get dev info command, sendOk:" + sendOk);
                    // When the command cannot be queued, success is still posted, without a lock
                    // id, so the flow continues.
                    if (!sendOk) {
                        terminateConnection(result, 4);
                        handler.sendEmptyMessage(5);
                    }
                }
            } else {
                // Status 4 only resets lineId after the teardown; message 5 does the navigation.
                terminateConnection(result, 4);
                handler.sendEmptyMessage(5);
            }
        }

        @Override
        public void onLineEvent(int result, Peer peer) {
        }
    };

    // Terminate the peer connection in background
    private synchronized void terminateConnection(int lineId, int status) {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);
        // A new AsyncTask is created on each call because an AsyncTask instance can be executed
        // only once. The method is synchronized because calls come from the peer listener, the
        // command callbacks and dialog buttons.
        TerminateConnectTask task;
        task = new TerminateConnectTask(lineId);
        task.execute(status);
    }

    /**
     * Device-info request sent over the open peer line in the zjt flow. Both outcomes end the line
     * with status 4 and post message 5, so an error does not stop the setup.
     */
    private class DevInfoGetCommand extends DevInfoRequest {
        public DevInfoGetCommand(int seq, int ch, @NonNull Peer peer,
                                 @NonNull DevInfoParam devInfo, int type) {
            super(seq, ch, peer, devInfo, type);
        }

        @Override
        protected void onError(int status) {
            Log.e("LinkBell", "DevInfoGetCommand onCommandFail, errorCode:"
                    + status);
            // Uses the outer lineId field at callback time, which is the line opened by the last
            // connect.
            terminateConnection(lineId, 4);
            handler.sendEmptyMessage(5);

        }

        @Override
        protected void onDevInfo(DevInfoRequest param, DevInfoParam result) {
            Log.d("LinkBell", "DevInfoGetCommand onCommandSuccess, lockId:"
                    + result.getIpAddress());
            // The lock id is taken from getIpAddress() of the reply and is passed on as LOCK_ID in
            // case 5.
            lockId = result.getIpAddress();
            terminateConnection(lineId, 4);
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Confirm dialog for leaving the setup. OK marks the flow cancelled and goes to the
     * add-complete page, at once when nothing is connected, or after tearing down the line
     * otherwise.
     */
    private void showCancelDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.add_device_step2_2_cancel_title), BrandConfig.displayName));
        builder.setMessage(String.format(getString(R.string.add_device_step2_2_cancel_message), BrandConfig.displayName));
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before anything else so that the wait loops in the UDP callback and any
                // later connect attempt see the cancellation.
                cancelled = true;
                // Both checks matter: a connect may be in progress before it has a line id, and in
                // that case the teardown path runs with lineId -1.
                if (!connectManager.isConnecting() && lineId < 0)
                {
                    Intent it = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                } else
                    terminateConnection(lineId, 0);
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Wi-Fi receiver bound to one target SSID. Only the AP target reacts to failures; scan
     * callbacks are ignored.
     */
    private class WifiConnectListener extends WifiConnector.WifiConnectReceiver {
        private String target;

        public WifiConnectListener(Context context, String ssid) {
            super(context);
            target = ssid;
        }

        @Override
        public void onConnected(android.net.wifi.WifiInfo info, int authType, int encType) {
            Log.d("LinkBell", "Connect to wifi success, authType:" + authType + ",encType:" + encType);
            // Compares with apName whatever this listener's target is, so both instances may post
            // 2 for one join. The alive check in case 2 keeps a second countdown from starting.
            if (info.getSSID().replace("\"", "").equals(apName))
            {
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onConnectFailed(int reason) {
            Log.e("LinkBell", "Connect to ap fail, reason:" + reason);
            // Failures while joining the home Wi-Fi are not reported here; that wait is bounded by
            // the SSID polling loop in the UDP callback.
            if (target.equals(apName)) {
                // Reason -6 leads to the AP-not-found dialog (case 4), and every other reason to
                // the connect-fail dialog (case 3).
                if (reason == -6) {
                    handler.sendEmptyMessage(4);
                } else
                    handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onScanFailed(int reason) {

        }

        @Override
        public void onScanResult(ScanResult result, int networkId) {

        }
    }

    /**
     * Starts a new timer thread that ticks every 100 ms. The caller must make sure the previous
     * thread has ended, as case 1/6 does with stopCountdown before its retry.
     */
    private void startCountdown() {
        countdown = 180;
        timerRunning = true;
        timerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Counts 100 ms ticks, so ten ticks are about one second.
                int time = 0;
                while (timerRunning) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                    // Every tenth tick counts one second down. Other ticks that are multiples of 3
                    // step the dot animation, so tick 30 counts down and does not animate.
                    if (time % 10 == 0) {
                        // The check comes before the decrement, so starting from 180 the timeout
                        // message is sent on the 181st second tick, about 181 s after the start.
                        if (countdown <= 0) {
                            handler.sendEmptyMessage(1);
                            break;
                        }
                        countdown--;
                        Log.d("LinkBell", "Remain timer:" + countdown);
                        handler.sendEmptyMessage(0);
                    } else if (time % 3 == 0) {
                        // Animation frames come about every 300 ms, with a frame skipped when the
                        // tick also falls on a second.
                        handler.sendEmptyMessage(7);
                    }

                }
            }
        });
        timerThread.start();
    }

    /**
     * Stops the timer and waits for its thread to end, so the next startCountdown does not race
     * the old thread. It is called on the UI thread and waits at most one 100 ms sleep.
     */
    private void stopCountdown() {
        timerRunning = false;
        Log.d("LinkBell", "Start wait connect timer stop");
        if (timerThread != null) {
            try {
                timerThread.join();
                Log.d("LinkBell", "Wait connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the second phase for the chosen path. A direct peer connect and the UDP setup both
     * end up in connectManager.connect, guarded so that at most one line is opened.
     */
    private void startConnecting() {
        connectingText1.setVisibility(View.VISIBLE);
        connectingText2.setVisibility(View.VISIBLE);
        remainTimeLayout.setVisibility(View.VISIBLE);
        connectAnimLayout.setVisibility(View.VISIBLE);
        if (!netConfig) // no net config needed, connect to the peer directly
        {
            handler.sendEmptyMessage(8);
            setNotification(deviceUid, devicePassword);
            // Skipped when the user has cancelled or a connect or line already exists. This keeps
            // a retry from the fail dialog from opening a second line.
            if (!cancelled && !connectManager.isConnecting() && lineId < 0) {
                Log.d("LinkBell", "Start connect to peer");
                // In the direct path the peer is reached with the UID, the fixed account "admin"
                // and the password from the intent.
                peer.setPeerId(deviceUid);
                peer.setAccount("admin");
                peer.setPassword(devicePassword);
                lineId = connectManager.connect(peer);
            }
        }
        else // by udp
        {
            String bcastAddress = null;
            try {
                bcastAddress = getBroadcastAddress(this);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            // Sends the setup-fail dialog with reason 5 when no broadcast address could be
            // obtained.
            if (bcastAddress == null) {
                Message msg = new Message();
                msg.what = 6;
                msg.arg1 = 5;
                handler.sendMessage(msg);
            } else {
                Log.d("LinkBell", "BCastAddress:" + bcastAddress);
                // May be null when the ini folder or file is missing or cannot be read.
                String uid = getRegisterUid(); // register uid will be sender uid of peer response
                // getRawOffset is in milliseconds and ignores daylight saving time. The integer
                // division by 3,600,000 truncates toward zero, so +5:30 becomes 5 and -3:30
                // becomes -3.
                int timezone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
                // The broadcast address and device password start the parameters; the AP name,
                // sender UID, time zone and home Wi-Fi credentials are added below, and the
                // device's reply fills the rsp fields read later.
                smartEzParam = new SmartEZParam(bcastAddress, devicePassword);
                smartEzParam.setPeerSsid(apName);
                smartEzParam.setSenderUid(uid);
                smartEzParam.setTimezone(timezone);
                smartEzParam.setWifiSsid(wifiSsid);
                smartEzParam.setWifiKey(wifiPassword);

                // Reset before each task, so only the first success of this attempt is acted on.
                responseReceived = false;
                smartEzCommander = new UdpEzSetupTask(commanderSeq++, 0,
                        smartEzParam, new UdpEzSetupTask.Callback() {

                    @Override
                    public void onSuccess(int seq, int ch, SmartEZParam param) {
                        // This callback blocks its thread while it polls, for up to about 60 s for
                        // the Wi-Fi join and 60 s more for the service to come online.
                        handler.sendEmptyMessage(8);
                        Log.d("LinkBell", "SmartEZCommander onResponseSuccess:" + responseReceived);
                        if (!responseReceived) {
                            // The device has the settings now. The phone drops the device AP and
                            // joins the home Wi-Fi so it can reach the server.
                            apConnector.forgetNetwork(apName, false);
                            wifiConnector.connect(wifiSsid, wifiPassword);
                            responseReceived = true;
                            boolean wifiConnectSuccess = false;
                            Log.d("LinkBell", "Start wait connect to:" + wifiSsid);
                            // Polls the SSID every 500 ms. The limit is checked before sleeping,
                            // so i runs from 0 to 120 with 120 sleeps (about 60 s). The loop exits
                            // early without a result when the user cancels.
                            for (int i = 0; !cancelled; i++) {
                                String ssid = wifiSsidReader.getSsid();
                                if (ssid != null)
                                    ssid = ssid.replace("\"", "");
                                if (ssid != null && ssid.equals(wifiSsid)) {
                                    wifiConnectSuccess = true;
                                    Log.d("LinkBell", "Connect to:" + wifiSsid + " success");
                                    break;
                                }

                                if (i >= 120) {
                                    Log.e("LinkBell", "Connect to:" + wifiSsid
                                            + " fail");
                                    Message msg = new Message();
                                    msg.what = 6;
                                    msg.arg1 = 0;
                                    handler.sendMessage(msg);
                                    return;
                                }

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.d("LinkBell", "Connect to:" + wifiSsid
                                        + " fail, still wait...");
                            }

                            // The same 500 ms, 120-step polling waits for the service to report
                            // online, and a timeout gives reason 1 in the fail dialog.
                            boolean onlineSuccess = false;
                            Log.d("LinkBell", "Start wait register to server success");
                            for (int i = 0; !cancelled; i++) {
                                if (LinkBellService.isOnline) {
                                    Log.d("LinkBell", "Service register to server successed");
                                    onlineSuccess = true;
                                    break;
                                }

                                if (i >= 120) {
                                    Log.d("LinkBell", "Connect to:" + wifiSsid
                                            + " fail");
                                    Message msg = new Message();
                                    msg.what = 6;
                                    msg.arg1 = 1;
                                    handler.sendMessage(msg);
                                    return;
                                }

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.d("LinkBell", "Still wait register to server success...");
                            }

                            // Registers the notification before the cancel check, so it is sent
                            // even when a cancel ended the loops.
                            setNotification(deviceUid, devicePassword);
                            if (cancelled)
                                return;
                            // Both flags are false only when a cancel broke a loop, and that case
                            // has already returned above.
                            if (wifiConnectSuccess && onlineSuccess) {
                                String rspPeerId = smartEzParam.getRspPeerId();
                                String rspPeerAcc = smartEzParam.getRspPeerAcc();
                                String rspPeerPwd = smartEzParam.getRspPeerPwd();
                                // The peer is reached with the id, account and password the device
                                // returned in its UDP reply, not with the values from the intent.
                                if (!connectManager.isConnecting() && lineId < 0) {
                                    Log.d("LinkBell", "Start connect to peer");
                                    peer.setPeerId(rspPeerId);
                                    peer.setAccount(rspPeerAcc);
                                    peer.setPassword(rspPeerPwd);
                                    lineId = connectManager.connect(peer);
                                }
                            }
                        } else
                            Log.d("LinkBell", "Ignore duplicate message");
                    }

                    @Override
                    public void onFailure(int seq, int ch, SmartEZParam param, int status) {
                        Log.d("LinkBell", "onResponseFail reason:" + status);
                        // A failure after a handled success is ignored; otherwise the status goes
                        // in arg2 so wifiSetupErrorText can name it.
                        if (!responseReceived) {
                            Log.e("LinkBell", "Send MSG_ID_CONFIG_NETWORK_FAIL");
                            Message msg = new Message();
                            msg.what = 6;
                            msg.arg1 = 4;
                            msg.arg2 = status;
                            handler.sendMessage(msg);
                        }
                    }
                });
                // Starts the broadcast; the results come through the callback above.
                smartEzCommander.start();
            }
        }
    }

    /**
     * Reads the registered account UID for the current domain from linkbell.ini in the app's ini
     * folder, with lines as the separator and "" passed as the default. It returns null when the
     * folder or file is missing or reading throws.
     */
    private String getRegisterUid() {
        String uid = null;
        String path = FileUtils.getIniPath(this);
        File temp = new File(path);
        if (!temp.exists())
            return uid;
        File ini = new File(path + "/linkbell.ini");
        if (!ini.exists())
            return uid;

        try {
            IniFile inifile = new IniFile(ini);
            inifile.setSeparator("\n");
            uid = (String) inifile.getValue("RegisterAccount", "uid_" + GlobalConfig.currentDomain, "");
        } catch (Exception e) {
            Log.e("LinkBell", "Get uid or password from ini fail:" + e.getMessage());
            uid = null;
        }
        return uid;
    }
}
