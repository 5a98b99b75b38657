/*
 * Shows a doorbell's name and firmware version for the device whose id arrives in the "UID" intent
 * extra, and can start an online firmware check and upgrade. The name and the login credentials
 * come from the local DeviceDatabase. onResume connects to the device through PeerConnectCallback;
 * once a line is open, a DevInfoGetCommand asks for the device info and fills the version row.
 * Tapping the version row runs OtaVersionCheckTask, which can lead to FirmwareUpgradeTask. lineId
 * and returningFromSettings decide whether the open line is kept across onStop and onResume, and
 * TerminateLineTask releases the line off the main thread.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvevia.ota.OTAContext;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.norvevia.c2c.CommandDispatcher;
import com.rallaria.linkbell.sdk.norvevia.c2c.DevInfoParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.DevInfoRequest;
import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.PeerConnector;
import com.rallaria.linkbell.sdk.model.AlertInfo;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the device name and firmware version, holding one peer line while it is visible.
 */
public class DoorBellInfoActivity extends BaseActivity {

    /**
     * 显示设备信息
     * <p>
     * 分别是：设备名称、设备版本
     */

    /**
     * 唯一标示
     */
    private String uid;
    private ListView listView;
    private Toolbar toolbar;
    private SettingListAdapter adapter;
    /**
     * Row list handed to the adapter: index 0 is the name row and index 1 the version row, as
     * built by buildInfoItems and relied on by onResume, onDevInfo and the click listener.
     */
    private List<AlertInfo> items = new ArrayList<>();
    private DeviceDatabase dbHelper;
    private ProgressDialog progressDialog;
    /**
     * Drives the connection; its callbacks show dialogs and store the obtained line in lineId.
     */
    private PeerConnectCallback peerConnector;
    private C2CManager connectionManager;
    private Peer peer;

    /**
     * Id of the line currently held, or -1 when none is held; onResume only connects while it is
     * negative.
     */
    private int lineId = -1;
    /**
     * Set while the name setting screen is open so onStop keeps the line; onResume clears it
     * again.
     */
    private boolean returningFromSettings = false;
    /**
     * Static, so sequence numbers keep rising across every instance of this screen; it is bumped
     * after each submit, whether or not the submit succeeded.
     */
    private static int commandSeq = 0;

    /**
     * Reused request parameter object passed to each DevInfoGetCommand.
     */
    private DevInfoParam devInfoParam;
    private String deviceType;
    private String deviceModel;
    /**
     * Firmware version reported by the device, without the "V" prefix; it stays null until device
     * info arrives, which keeps the version row from starting a check.
     */
    private String firmwareVersion;
    /**
     * Filled by OtaVersionCheckTask when the server's version differs, and read by
     * FirmwareUpgradeTask.
     */
    private OtaUpgradeInfo otaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_info);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.listView = (ListView) this.findViewById(R.id.lv_doorbell_info);
        // Must exist before buildInfoItems, because queryDeviceName reads the database.
        this.dbHelper = new DeviceDatabase(this);

        this.toolbar.setTitle(R.string.doorbell_setting_dev_info);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uid = this.getIntent().getStringExtra("UID");
        // Rows are built before the adapter is created; later changes go to the same list followed
        // by notifyDataSetChanged.
        this.buildInfoItems();
        adapter = new SettingListAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Created here because onResume, which runs after onCreate, reads peerConnector and peer.
        this.connectionManager = C2CManager.getInstance2();
        this.peer = new Peer();
        this.peerConnector = new PeerConnectCallback();
        this.devInfoParam = new DevInfoParam();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An attempt still in progress is cancelled; otherwise the held line is released with
        // finishAction 0, which also calls finish when the task completes.
        if (this.peerConnector.isConnecting())
            this.peerConnector.cancel();
        else
            this.terminateConnection(true, 0);

        // Nulled after closing so the database is not closed twice.
        if (this.dbHelper != null) {
            this.dbHelper.close();
            this.dbHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        String deviceName = null;
        String deviceAccount = null;
        String devicePassword = null;
        Cursor cursor = null;
        if (this.uid != null) {
            try {
                // Reads column 2 as the name, 4 as the account and 5 as the password. If an
                // exception occurs, values read before it keep their value and the rest stay null.
                cursor = this.dbHelper.queryByUid(this.uid);
                cursor.moveToFirst();
                deviceName = cursor.getString(2);
                deviceAccount = cursor.getString(4);
                devicePassword = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null)
                cursor.close();
        }

        // Refreshes row 0 so a name changed in DevNameSettingActivity shows on return.
        if (deviceName != null) {
            this.items.get(0).content = deviceName;
            adapter.notifyDataSetChanged();
        }

        // Connect only when no attempt is in progress and no line is held. lineId goes back to -1
        // when terminateConnection starts TerminateLineTask, so after onStop the next onResume reconnects.
        if (!this.peerConnector.isConnecting() && this.lineId < 0) {
            // Credentials may be null when the database lookup failed; they are passed as they
            // are.
            this.peer.setPeerId(this.uid);
            this.peer.setAccount(deviceAccount);
            this.peer.setPassword(devicePassword);
            // 30 * 1000 = 30000. startConnect passes the same value when retrying.
            this.peerConnector.start2(this.peer, 30 * 1000);
        }

        this.returningFromSettings = false;
    }

    @Override
    protected void onStop() {
        // When leaving for the name screen the line is kept, so lineId stays non-negative and
        // onResume skips reconnecting. Otherwise finishAction 2 releases the line but leaves the
        // activity open.
        if (!this.returningFromSettings)
            this.terminateConnection(true, 2);
        super.onStop();
    }

    /**
     * Builds two rows: the name, read at once, and the version, left without content until
     * onDevInfo sets it.
     */
    private void buildInfoItems() {
        AlertInfo nameItem = new AlertInfo();
        nameItem.title = this.getString(R.string.doorbell_setting_dev_info_name);
        nameItem.content = this.queryDeviceName(this.uid);
        nameItem.level = 0;
        items.add(nameItem);
        AlertInfo versionItem = new AlertInfo();
        versionItem.title = this.getString(R.string.doorbell_setting_dev_info_version);
        versionItem.level = 0;
        items.add(versionItem);
    }

    /**
     * The parameter only gates the lookup; the query itself uses the uid field. It returns column
     * 2 of the first row, or null if there is no uid or any read fails.
     */
    private String queryDeviceName(String uid) {
        /**
         * 根据 uid 查询设备名字
         */
        String rst = null;
        Cursor cursor = null;
        if (uid != null) {
            try {
                cursor = this.dbHelper.queryByUid(this.uid);
                cursor.moveToFirst();
                rst = cursor.getString(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null)
                cursor.close();
        }
        return rst;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 opens the name setting screen and position 1 starts the online version
            // check, once the device info has given the version to compare. Any other position
            // does nothing.
            if (position == 0) {
                // Set before startActivity because this activity's onStop runs after the new
                // screen appears and must see it.
                returningFromSettings = true;
                Intent intent = new Intent(DoorBellInfoActivity.this, DevNameSettingActivity.class);
                intent.putExtra("UID", uid);
                startActivity(intent);
            } else if (position == 1 && firmwareVersion != null) {
                /**
                 * 服务期检测设备最新版本
                 */
                new OtaVersionCheckTask().execute();
            }
        }
    };

    /**
     * Device info request whose callbacks close the connecting dialog and either fill the version
     * row or end the screen through the failure dialog.
     */
    private class DevInfoGetCommand extends DevInfoRequest {

        public DevInfoGetCommand(int seq, int expire, @NonNull Peer peer, @NonNull DevInfoParam param, int reserve) {
            super(seq, expire, peer, param, reserve);
        }

        @Override
        protected void onError(int ret) {
            // The failure dialog's OK button finishes the activity.
            Log.e("LinkBell", "DevInfoGetCommand onCommandFail, errorCode:" + ret);
            progressDialog.dismiss();
            showGetParamFailDialog();
        }

        @Override
        protected void onDevInfo(DevInfoRequest cmd, DevInfoParam param) {
            Log.d("LinkBell", "DevInfoGetCommand onCommandSuccess");

            progressDialog.dismiss();
            // Stores the reported fields used later by the OTA tasks. firmwareVersion takes
            // param.getModel(), shown with a "V" prefix, so a model of "1.2.3" displays "V1.2.3".
            deviceModel = param.getUid();
            deviceType = param.getName();
            firmwareVersion = param.getModel();
            items.get(1).content = "V"+param.getModel();
            adapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }

    /**
     * Connection callbacks: onStarted shows a cancellable wait dialog, onResult either sends the
     * info request or reports the error, and onFinished handles the attempt ending without a
     * result.
     */
    private class PeerConnectCallback extends PeerConnector {

        @Override
        protected void onStarted(int ret, Peer peer) {
            // 显示连接等待对话框
            progressDialog = new ProgressDialog(DoorBellInfoActivity.this);
            progressDialog.setMessage(DoorBellInfoActivity.this.getString(R.string.ConnectingDot3));
            // Cancelling the wait dialog, for example with Back, finishes the activity.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DoorBellInfoActivity.this.finish();
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onResult(int lineId, int transitMode, Peer peer) {
            // 连接建立之后发送获取设备基本信息请求
            Log.d("LinkBell", "Connect to peer success, lineId:" + lineId);
            // A non-negative value is a usable line; a negative one is an error code that
            // showConnectFailDialog turns into a message.
            if (lineId >= 0) {
                DoorBellInfoActivity.this.lineId = lineId;
                DevInfoGetCommand cmd = new DevInfoGetCommand(commandSeq, 0, DoorBellInfoActivity.this.peer,
                        DoorBellInfoActivity.this.devInfoParam, 0);
                // Sent with the current commandSeq and expire 0. If the dispatcher refuses the
                // command, the same failure dialog as a device error is shown.
                boolean ret = CommandDispatcher.getInstance().submit(cmd);
                ++commandSeq;
                if (!ret) {
                    progressDialog.dismiss();
                    DoorBellInfoActivity.this.showGetParamFailDialog();
                }
            } else {
                // 处理连接失败
                progressDialog.dismiss();
                this.showConnectFailDialog(lineId, peer);
            }
        }

        @Override
        protected void onFinished(Peer peer, boolean timeOut) {
            progressDialog.dismiss();
            // An attempt that ends without a timeout closes the screen; a timeout is reported as
            // code -14, which maps to the Timeout text.
            if (!timeOut)
                DoorBellInfoActivity.this.finish();
            else
                this.showConnectFailDialog(-14, peer);
        }

        /**
         * Used by the retry button; the 30000 ms limit matches the one used in onResume.
         */
        public void startConnect(final Peer peer) {
            Log.d("LinkBell", "Start connect to peer:" + peer.getPeerId());
            super.start2(peer, 30 * 1000);
        }

        /**
         * Maps a connection error code to a reason text and offers retry or cancel. Codes not
         * listed fall to Unknown_Reason; for example -120 gives "Connect_Fail (-120)" followed by
         * the Camera_Offline text on the next line.
         */
        private void showConnectFailDialog(int errorCode, final Peer peer) {
            String reason = null;
            final int code = errorCode;
            switch (code) {
                case -18:
                    reason = getString(R.string.Invalid_Args);
                    break;

                case -14:
                    // 连接超时
                    reason = getString(R.string.Timeout);
                    break;

                case -11:
                    // 无可用连接资源
                    reason = getString(R.string.Local_Busy);
                    break;

                case -30:
                    reason = getString(R.string.No_Resource);
                    break;

                case -20:
                    // 网络错误
                    reason = getString(R.string.Socket_Error);
                    break;

                case -4:
                    // 信息服务器断开
                    reason = getString(R.string.Server_Disconnect);
                    break;

                case -2:
                    reason = getString(R.string.Unauthorized);
                    break;

                case -17:
                    reason = getString(R.string.Unavailable);
                    break;

                case -120:
                    // 设备不在线
                    reason = getString(R.string.Camera_Offline);
                    break;

                case -130:
                    // 设备忙
                    reason = getString(R.string.Camera_Busy);
                    break;

                case -16:
                    // 中继地址无法响应
                    reason = getString(R.string.Relay_No_Response);
                    break;

                case -140:
                    // 设备无法响应
                    reason = getString(R.string.Camera_No_Response);
                    break;

                case -15:
                    // 获取中继地址失败
                    reason = getString(R.string.Relay_Fail);
                    break;

                default:
                    // 未知错误
                    reason = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + reason);

            // Releases any line and resets lineId to -1 before the dialog; finishAction 2 keeps
            // the activity open for a retry.
            terminateConnection(true, 2);
            new AlertDialog.Builder(DoorBellInfoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + code + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retries with the same Peer object, which still holds the
                                    // credentials from onResume.
                                    peerConnector.startConnect(peer);
                                }
                            }
                    )
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    ).show();
        }
    }

    /**
     * Releases a line on a background thread and may then finish the activity, depending on the
     * action passed to execute.
     */
    private class TerminateLineTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Taken from the execute argument: 0 finishes the activity once the line is released, and
         * any other value leaves it open.
         */
        private int finishAction = 0;
        /**
         * Field initializers run when the task is constructed, so this captures lineId before
         * terminateConnection resets it.
         */
        private final int terminatedLineId = lineId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            this.finishAction = params[0];
            // The line id is taken when the task is created on the main thread, where lineId is
            // then reset to -1 by terminateConnection.
            int ret = connectionManager.terminateConnection2(terminatedLineId);
            Log.d("LinkBell", "terminate connection, return = " + ret + ", lineId = " + terminatedLineId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            this.onTerminated(result);
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        protected void onTerminated(Void result) {
            if (this.finishAction == 0) {
                DoorBellInfoActivity.this.finish();
            } else if (this.finishAction == 2) {
            }
        }
    }

    /**
     * The task must be constructed before lineId is reset, or it would capture -1. When no line is
     * held, a task is still started and passes -1 to terminateConnection2.
     */
    private synchronized void terminateConnection(boolean tipsUser, int finishAction) {
        new TerminateLineTask().execute(finishAction);
        lineId = -1;
    }


    private void showGetParamFailDialog() {
        // Skipped while the activity is finishing, so no dialog is shown on a closing screen; its
        // OK button finishes the activity.
        if (!DoorBellInfoActivity.this.isFinishing()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(DoorBellInfoActivity.this);
            builder.setTitle(R.string.Unfortunately);
            builder.setMessage(this.getString(R.string.doorbell_setting_dev_info_get_param_fail));
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DoorBellInfoActivity.this.finish();
                        }
                    }
            );

            builder.create().show();
        }
    }


    /**
     * Asks the OTA server for the latest firmware version for this device and compares it with
     * firmwareVersion. Each branch of doInBackground publishes a single status that
     * onProgressUpdate turns into a dialog.
     */
    private class OtaVersionCheckTask extends AsyncTask<Void, Object, Void> {

        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(DoorBellInfoActivity.this);
            // Not cancellable, so the user waits until a status arrives.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(DoorBellInfoActivity.this.getString(
                    R.string.doorbell_setting_dev_info_checking_latest_fw));
            this.progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Status 3 means the version is up to date, 4 means an upgrade is offered, 2 means the
            // version query failed, possibly with a state code, and 1 means the server address
            // lookup failed.
            int status = (int) values[0];
            if (status == 3) {
                CustomDialog.Builder builder = new CustomDialog.Builder(DoorBellInfoActivity.this);
                builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                builder.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                builder.create().show();
            } else if (status == 4) {
                String message = getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1)
                        + "V" + firmwareVersion + getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2);
                CustomDialog.Builder builder = new CustomDialog.Builder(DoorBellInfoActivity.this);
                builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Starts the upgrade using the otaInfo stored by doInBackground.
                                new FirmwareUpgradeTask().execute();
                            }
                        }
                );
                builder.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                builder.create().show();
            } else if (status == 2) {
                // With a state code the message gets it appended; for example, state 404 gives the
                // failure text followed by "(404)".
                if (values.length < 2 || values[1] == null)
                    showRetryDialog(DoorBellInfoActivity.this.getString(
                            R.string.doorbell_setting_dev_info_get_ota_info_fail));
                else
                    showRetryDialog(DoorBellInfoActivity.this.getString(
                            R.string.doorbell_setting_dev_info_get_ota_info_fail)
                            + " (" + values[1] + ")");
            } else if (status == 1) {
                // The sub code published with status 1 is not included in this message.
                this.showRetryDialog(DoorBellInfoActivity.this.getString(
                        R.string.doorbell_setting_dev_info_get_ota_info_fail));
            }
            // Dismissed after any status, because each run publishes only once.
            this.progressDialog.dismiss();
        }

        private void showRetryDialog(String message) {
            new AlertDialog.Builder(DoorBellInfoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry starts a new task, since an AsyncTask instance runs
                                    // only once.
                                    new OtaVersionCheckTask().execute();
                                }
                            }
                    ).setNegativeButton(R.string.btn_cancel, null).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            C2CManager connectionManager = C2CManager.getInstance2();
            // Expects the peer id in the form "uid@suffix"; for example, "ABC@xyz" gives device
            // uid "ABC" and suffix "xyz".
            String connectedPeerId = peer.getPeerId();
            String deviceSuffix = connectedPeerId.split("@")[1];
            String deviceUid = connectedPeerId.split("@")[0];
            try {
                // The returned Bundle carries the OTA server's "host" and "port".
                Bundle descriptor = connectionManager.getServiceAddress(connectedPeerId);
                String serverIp = descriptor.getString("host");
                int port = descriptor.getInt("port");
                Log.d("LinkBell", "Get OTA server: " + serverIp + ":" + port);
                OTAContext otaContext = new OTAContext();
                otaContext.debugMessage(true);

                OTAContext.VersionInfo otaVersionInfo = otaContext.getVersionInfo(serverIp, port,
                        deviceSuffix, deviceType, deviceUid);
                // A null result or any state other than 200 is treated as a failed query.
                if (otaVersionInfo == null)
                    publishProgress(2);   // 获取升级版本失败
                else if (otaVersionInfo.getState() != 200) {
                    publishProgress(2, otaVersionInfo.getState());   // 获取升级版本失败
                } else {
                    String latestVersion = otaVersionInfo.getVersion();
                    String md5 = otaVersionInfo.getMD5();
                    double size = Double.parseDouble(otaVersionInfo.getSize());
                    Log.d("LinkBell", "request INFO server to get OTA information");
                    Log.d("LinkBell", otaVersionInfo.toString());
                    // Plain string equality, not an ordering: "1.2.3" against a server "1.2.4"
                    // offers an upgrade, and so does any other difference.
                    if (firmwareVersion.equals(latestVersion))
                        publishProgress(3, deviceType, firmwareVersion, deviceModel);
                    else {
                        // Saves the server's latest version and download details for
                        // FirmwareUpgradeTask.
                        otaInfo = new OtaUpgradeInfo();
                        otaInfo.deviceSuffix = deviceSuffix;
                        otaInfo.deviceType = deviceType;
                        otaInfo.deviceUid = deviceUid;
                        otaInfo.firmwareVersion = latestVersion;
                        otaInfo.productModel = deviceModel;
                        otaInfo.downloadHost = serverIp;
                        otaInfo.md5 = md5;
                        otaInfo.fileSize = size;
                        publishProgress(4, deviceType, firmwareVersion, android.R.attr.vendor);
                    }
                }
            } catch (C2CManager.CommandReceiveException ex) {
                // Only failures reported as CommandReceiveException are caught here.
                publishProgress(1, ex.getSubCode());  // 获取升级服务器地址失败
            }
            return null;
        }
    }

    /**
     * Asks the device, over the connected peer, to fetch and install the new firmware from the OTA
     * server. The outcome is turned into a dialog, and failures offer a retry.
     */
    private class FirmwareUpgradeTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(DoorBellInfoActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(getString(R.string.ConnectingDot3));
            this.progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Status 1 has no branch in onProgressUpdate; it only dismisses the progress dialog.
            if (otaInfo == null)
                this.publishProgress(1);
            else {
                String deviceSuffix = otaInfo.deviceSuffix;
                String deviceType = otaInfo.deviceType;
                String deviceUid = otaInfo.deviceUid;
                String newVerName = otaInfo.firmwareVersion;
                String productModel = otaInfo.productModel;
                String serverIp = otaInfo.downloadHost;
                String md5 = otaInfo.md5;
                double binfileSize = otaInfo.fileSize;
                OTAContext otaContext = new OTAContext();
                // A null download code is reported as status 2, which shows the OTA info failure
                // text.
                String downLoadFileCode = otaContext.getDownloadBinFileCode(deviceSuffix, deviceType, deviceUid, newVerName);
                if (downLoadFileCode == null) {
                    publishProgress(2);
                } else {
                    Peer peer = DoorBellInfoActivity.this.peer;
                    try {
                        String downloadUrl = "https://" + serverIp + "/downloadbinfile?" + downLoadFileCode;
                        // The size is cast from double to long, which drops any fraction:
                        // 1048576.0 becomes 1048576. A result of 1 means the device accepted the
                        // upgrade, and anything else is reported with its code.
                        C2CManager.CommandResult result = C2CManager.getInstance2().upgradeFirmware(peer,
                                0, 0, newVerName, downloadUrl, productModel, deviceType, md5, (long) binfileSize);
                        if (result.getResult() == 1) {
                            publishProgress(6);
                        } else {
                            publishProgress(7, result.getCode());
                        }
                    } catch (C2CManager.CommandSendException e) {
                        // Send, receive and parse failures map to statuses 3, 4 and 5, carrying
                        // the send code, the receive sub code or nothing.
                        this.publishProgress(3, e.getCode());
                    } catch (C2CManager.CommandReceiveException e) {
                        this.publishProgress(4, e.getSubCode());
                    } catch (C2CManager.CommandParseException e) {
                        this.publishProgress(5);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Dismissed first, because every status ends the wait.
            this.progressDialog.dismiss();
            int status = values[0];
            if (3 == status) {
                int code = values[1];
                this.showRetryDialog(getString(R.string.Connect_Fail)
                        + " (" + code + ")");
            } else if (4 == status) {
                int code = values[1];
                String reason = "";
                // Receive sub codes map to texts: for example, 9 gives the Camera_Offline text
                // followed by "(9)", and unlisted codes use Unknown_Reason.
                if (2 == code) {
                    reason = getString(R.string.Unauthorized);
                } else if (8 == code) {
                    reason = getString(R.string.Camera_Busy);
                } else if (13 == code) {
                    reason = getString(R.string.Register_Forbidden);
                } else if (9 == code) {
                    reason = getString(R.string.Camera_Offline);
                } else if (10 == code) {
                    reason = getString(R.string.Camera_No_Response);
                } else {
                    reason = getString(R.string.Unknown_Reason);
                }

                this.showRetryDialog(reason
                        + " (" + code + ")");
            } else if (5 == status)
                this.showRetryDialog(getString(R.string.Unknown_Reason));
            else if (2 == status)
                this.showRetryDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
            else if (6 == status)
                new AlertDialog.Builder(DoorBellInfoActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("正在升级")
                        .setMessage("正在升级")
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
            else if (7 == status) {
                int code = values[1];
                this.showRetryDialog(getString(R.string.Upgrade_Rejected)
                        + " (" + code + ")");
            }
        }

        private void showRetryDialog(String message) {
            new AlertDialog.Builder(DoorBellInfoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Retry runs a new task with the same otaInfo.
                                    new FirmwareUpgradeTask().execute();
                                }
                            }
                    ).setNegativeButton(R.string.btn_cancel, null).show();
        }
    }

    /**
     * Carries what the version check found to the upgrade task. Here firmwareVersion holds the
     * server's latest version, not the device's current one held by the activity field of the same
     * name.
     */
    private class OtaUpgradeInfo {
        String deviceSuffix;
        String deviceType;
        String deviceUid;
        String firmwareVersion;
        String productModel;
        String downloadHost;
        String md5;
        double fileSize;
    }

}
