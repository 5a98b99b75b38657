/*
 * Lets the user choose the doorbell's power-line frequency over a peer connection. onResume loads
 * the account and password for the "UID" extra from DeviceDatabase and starts ConnectListener.
 * Once a session opens, GetFreqCommand reads the current value and preselects the spinner; the
 * save button submits SetFreqCommand with the chosen value and finishes the activity on success.
 * lineId holds the live session or -1, and terminateConnection is the one place that resets it;
 * onStop either cancels a running connect or queues TerminateTask. progressDialog is a single
 * field reused by the connect, read and save steps, each dismissing whatever dialog it currently
 * holds.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.BatteryCamParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.BatteryCamSetCommand;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.norvevia.c2c.CommandDispatcher;
import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.PeerConnector;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 电源频率活动
 */
public class PwrFreqActivity extends BaseActivity {
    private Toolbar toolbar;
    private Spinner spinner;
    private Button saveButton;
    private ProgressDialog progressDialog;
    private DeviceDatabase dbHelper;
    private String uid;

    private ArrayAdapter<String> spinnerAdapter;
    private List<String> freqOptions = new ArrayList<String>();
    /**
     * Static, so the sequence keeps counting across instances of this activity; it is bumped after
     * every submit whether or not the dispatcher accepted the command.
     */
    private static int commandSeq = 0;

    /**
     * 连接成功后返回的会话id
     */
    private int lineId = -1;
    /**
     * Used in this activity only to close a session; opening one goes through the PeerConnector
     * subclass.
     */
    private C2CManager connectionManager;
    private Peer peer;
    private ConnectListener connectListener;
    /**
     * One parameter object shared by both commands: the read command is built on it, and the save
     * path writes the frequency and work mode into it before sending.
     */
    private BatteryCamParam camParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwr_freq);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        spinner = (Spinner) findViewById(R.id.sp_power_freq);
        saveButton = (Button) findViewById(R.id.btn_pwr_freq_save);
        toolbar.setTitle(R.string.doorbell_setting_pwr_freq);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        saveButton.setOnClickListener(saveClickListener);

        // Insert order fixes the spinner positions: 60 Hz must stay at 0 and 50 Hz at 1, because
        // the read and save mappings work by position.
        freqOptions.add(getString(R.string.doorbell_setting_pwr_freq_60HZ));
        freqOptions.add(getString(R.string.doorbell_setting_pwr_freq_50HZ));
        spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, freqOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        dbHelper = new DeviceDatabase(this);
        // The device uid becomes the peer id and the key for the credential lookup in onResume.
        uid = getIntent().getStringExtra("UID");

        connectionManager = C2CManager.getInstance2();
        peer = new Peer();
        connectListener = new ConnectListener();

        camParam = new BatteryCamParam();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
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

        // Connect only when no attempt is running and no session is held. lineId goes back to -1
        // when terminateConnection queues TerminateTask, so resuming during a teardown reconnects.
        if (!connectListener.isConnecting() && lineId < 0) {
            peer.setPeerId(uid);
            String account = null;
            String pwd = null;
            Cursor cursor = null;
            // A null uid skips the lookup, so the peer is started with a null account and
            // password.
            if (uid != null) {
                try {
                    cursor = dbHelper.queryByUid(uid);
                    cursor.moveToFirst();
                    // Columns 4 and 5 of the first row are taken as account and password; an empty
                    // cursor or a failed query leaves both null, and the exception is only
                    // printed.
                    account = cursor.getString(4);
                    pwd = cursor.getString(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closing outside the try still happens when moveToFirst or getString threw, as
                // long as the query returned a cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
            peer.setAccount(account);
            peer.setPassword(pwd);
            // 30 * 1000 = 30000, the same value the Retry path passes in startConnect.
            connectListener.start2(peer, 30 * 1000);
        }
    }

    @Override
    protected void onStop() {
        // A pending connect is cancelled instead of terminated, since no session exists yet;
        // otherwise a teardown is queued in mode 2, which leaves the activity open so the next
        // onResume can reconnect.
        if (connectListener.isConnecting()) {
            connectListener.cancel();
        } else {
            terminateConnection(true, 2);
        }
        super.onStop();
    }

    // 断开连接的异步任务封装
    private class TerminateTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Set from the execute argument in the background and read back on the UI thread in
         * onTerminated to decide whether to finish.
         */
        private int finishMode = 0;
        private final int terminatedLineId = lineId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Runs off the UI thread so terminateConnection2 does not block the interface.
            return runTerminate(params);
        }

        protected Void runTerminate(Integer... params) {
            finishMode = params[0];
            // The line id is taken when the task is queued on the UI thread, where lineId is then
            // reset to -1 by terminateConnection.
            int ret = connectionManager.terminateConnection2(terminatedLineId);
            Log.d("LinkBell", "terminate connection, return = " + ret + ", lineId = " + terminatedLineId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTerminated(result);
        }

        /**
         * Mode 0 finishes the activity; mode 2, the only value passed within this activity, leaves
         * it running.
         */
        protected void onTerminated(Void result) {
            if(finishMode == 0) {
                PwrFreqActivity.this.finish();
            } else if(finishMode == 2) {
            }
        }
    }

    // 同步方法
    private synchronized void terminateConnection(boolean finish, int finishMode) {
        // The task captures lineId when it is constructed, before the reset below, so the session
        // closed is the one held at this moment; synchronized keeps the capture and the reset
        // together for concurrent callers of this method.
        new TerminateTask().execute(finishMode);
        lineId = -1;
    }

    private void showGetParamFailDialog() {
        // No dialog is shown once the activity is already finishing; otherwise OK closes the
        // activity.
        if (!isFinishing()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    PwrFreqActivity.this.finish();
                                }
                            })
                    .create()
                    .show();
        }
    }

    /**
     * This failure dialog has no finishing check; its OK button also closes the activity.
     */
    private void showSetParamFailDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PwrFreqActivity.this.finish();
                            }
                        })
                .create()
                .show();
    }

    /**
     * 保存按钮点击监听器
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == saveButton) {
                // A new non-cancelable dialog replaces the field's reference; SetFreqCommand's
                // callbacks dismiss it, or the rejected-submit branch below does.
                progressDialog = new ProgressDialog(PwrFreqActivity.this);
                progressDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                int acFreq = BatteryCamParam.DEFAULT_AC_FREQ;
                // Position 0 sends DEFAULT_AC_FREQ and position 1 sends DEFAULT_ENABLED;
                // GetFreqCommand maps these same two constants back to these positions, so both
                // mappings must change together.
                if (spinner.getSelectedItemPosition() == 0) {
                    acFreq = BatteryCamParam.DEFAULT_AC_FREQ;
                } else if (spinner.getSelectedItemPosition() == 1) {
                    acFreq = BatteryCamParam.DEFAULT_ENABLED;
                }
                camParam.setAcFreq(acFreq);
                // The work mode is set to WORK_MODE_OFF on every save, together with the
                // frequency, on the shared camParam.
                camParam.setWorkMode(BatteryCamParam.WORK_MODE_OFF);

                // Channel 0 and set mask 1; the read path sends mask 0 on the same parameter
                // object.
                SetFreqCommand cmd = new SetFreqCommand(commandSeq,
                        0, peer, camParam, 1);
                boolean ret = CommandDispatcher.getInstance().submit(cmd);
                commandSeq++;
                // When the dispatcher rejects the command, the saving dialog is closed and the
                // failure is reported here.
                if (!ret) {
                    progressDialog.dismiss();
                    showSetParamFailDialog();
                }
            }
        }
    };

    /**
     * 设置频率指令
     */
    private class SetFreqCommand extends BatteryCamSetCommand {

        public SetFreqCommand(int sequence, int channel, @NonNull
                                Peer peer, @NonNull BatteryCamParam param, int setMask) {
            super(sequence, channel, peer, param, setMask);
        }

        @Override
        protected void onError(int errorCode) {
            Log.e("LinkBell", "onCommandFail, errorCode:" + errorCode);
            // Same failure dialog as a rejected submit; its OK button finishes the activity.
            progressDialog.dismiss();
            showSetParamFailDialog();
        }

        @Override
        protected void onSuccess(BatteryCamSetCommand cmd, BatteryCamParam param) {
            Log.d("LinkBell", "Set Pwr freq:" + param.getAcFreq());
            progressDialog.dismiss();
            // A successful save leaves at once; onStop then queues the session teardown.
            PwrFreqActivity.this.finish();
        }
    }

    /**
     * 获取频率指令
     */
    private class GetFreqCommand extends BatteryCamSetCommand {

        public GetFreqCommand(int sequence, int channel, @NonNull
                                Peer peer, @NonNull BatteryCamParam param, int setMask) {
            super(sequence, channel, peer, param, setMask);
        }

        @Override
        protected void onError(int errorCode) {
            Log.e("LinkBell", "onCommandFail, errorCode:" + errorCode);
            progressDialog.dismiss();
            showGetParamFailDialog();
        }

        @Override
        protected void onSuccess(BatteryCamSetCommand cmd, BatteryCamParam param) {
            Log.d("LinkBell", "Pwr freq:" + param.getAcFreq());
            progressDialog.dismiss();
            // A returned value matching neither constant leaves the spinner where it is, position
            // 0 by default.
            if (param.getAcFreq() == BatteryCamParam.DEFAULT_AC_FREQ) {
                spinner.setSelection(0);
            } else if (param.getAcFreq() == BatteryCamParam.DEFAULT_ENABLED) {
                spinner.setSelection(1);
            }
        }
    }

    /**
     * 连接监听
     */
    private class ConnectListener extends PeerConnector {

        /**
         * Maps each listed negative result code to a message string, with anything unlisted
         * falling to Unknown_Reason; onFinished passes -14 on timeout, which shows the Timeout
         * text. Retry reconnects the same peer and Cancel finishes the activity.
         */
        private void showConnectFailDialog(int errorCode, final Peer peer) {
            String errorReason = null;
            switch (errorCode) {
                case -2:
                    errorReason = getString(R.string.Unauthorized);
                    break;
                case -4:
                    errorReason = getString(R.string.Server_Disconnect);
                    break;
                case -11:
                    errorReason = getString(R.string.Local_Busy);
                    break;
                case -14:
                    errorReason = getString(R.string.Timeout);
                    break;
                case -15:
                    errorReason = getString(R.string.Relay_Fail);
                    break;
                case -16:
                    errorReason = getString(R.string.Relay_No_Response);
                    break;
                case -17:
                    errorReason = getString(R.string.Unavailable);
                    break;
                case -18:
                    errorReason = getString(R.string.Invalid_Args);
                    break;
                case -20:
                    errorReason = getString(R.string.Socket_Error);
                    break;
                case -30:
                    errorReason = getString(R.string.No_Resource);
                    break;
                case -120:
                    errorReason = getString(R.string.Camera_Offline);
                    break;
                case -130:
                    errorReason = getString(R.string.Camera_Busy);
                    break;
                case -140:
                    errorReason = getString(R.string.Camera_No_Response);
                    break;
                default:
                    errorReason = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + errorReason);
            // Teardown runs before the dialog in mode 2, so lineId is already -1 when Retry starts
            // a new connect and the activity stays open to show the dialog.
            PwrFreqActivity.this.terminateConnection(true, 2);
            AlertDialog dialog = new AlertDialog.Builder(PwrFreqActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail)
                            + " (" + errorCode + ")\n" + errorReason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    connectListener.startConnect(peer);
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    PwrFreqActivity.this.finish();
                                }
                            }).show();
        }

        @Override
        protected void onResult(int lineId, int transitMode, final Peer peer) {
            Log.d("LinkBell", "Connect to peer success, lineId:" + lineId);
            // A negative lineId is the failure code and is what the dialog shows; the transitMode
            // argument is not read here.
            if (lineId >= 0) {
                PwrFreqActivity.this.lineId = lineId;
                // The read is built with the activity's own peer rather than the callback's peer
                // argument, and reuses camParam with mask 0.
                GetFreqCommand cmd = new GetFreqCommand(commandSeq,
                        0, PwrFreqActivity.this.peer, camParam, 0);
                boolean ret = CommandDispatcher.getInstance().submit(cmd);
                commandSeq++;
                if (!ret) {
                    // The connecting dialog from onStarted is still showing on the success path;
                    // it stays up until GetFreqCommand reports back, unless the submit is rejected
                    // here.
                    progressDialog.dismiss();
                    showGetParamFailDialog();
                }
            } else {
                progressDialog.dismiss();
                showConnectFailDialog(lineId, peer);
            }
        }

        @Override
        protected void onStarted(int lineId, Peer peer) {
            // Shown for each connect attempt, retries included; back cancels it and finishes the
            // activity, while outside touches are ignored.
            progressDialog = new ProgressDialog(PwrFreqActivity.this);
            progressDialog.setMessage(getString(R.string.ConnectingDot3));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PwrFreqActivity.this.finish();
                }
            });
            progressDialog.show();
        }

        public void startConnect(Peer peer) {
            Log.d("LinkBell", "Start connect to peer:" + peer.getPeerId());
            start2(peer, 30 * 1000);
        }

        @Override
        protected void onFinished(final Peer peer, boolean timeout) {
            // An end without timeout closes the activity; a timeout is reported as code -14
            // through the fail dialog, which offers Retry.
            progressDialog.dismiss();
            if (!timeout) {
                PwrFreqActivity.this.finish();
            } else {
                showConnectFailDialog(-14, peer);
            }
        }
    }
}
