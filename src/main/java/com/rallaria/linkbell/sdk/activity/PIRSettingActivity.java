/*
 * Lets the user read and change a battery camera's PIR sensitivity over a peer connection.
 * onResume looks up the account and password stored for the intent's UID and starts
 * PirConnectController. A successful connection stores lineId and submits GetPirCommand, whose
 * success replaces camParam and moves the seek bar. The save button copies the seek bar value into
 * camParam and submits SetPirCommand, whose success closes the screen. The single progressDialog
 * field is reused for the connecting, loading and saving stages. onStop either cancels a pending
 * connect or terminates the open line on a background DisconnectTask.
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
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.BatteryCamParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.BatteryCamSetCommand;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.norvevia.c2c.CommandDispatcher;
import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.PeerConnector;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

public class PIRSettingActivity extends BaseActivity {

    private DeviceDatabase dbHelper;
    private ProgressDialog progressDialog;
    /**
     * Read from the "UID" intent extra; when it is null the database lookup is skipped and the
     * peer gets null credentials.
     */
    private String deviceUid;

    /**
     * -1 means no open line; onResult sets it from the connector, and disconnectLine puts it back
     * to -1 so the next onResume connects again.
     */
    private int lineId = -1;
    /**
     * Static, so serials keep counting across instances of this screen; the post-increment means
     * the first command built gets 0.
     */
    private static int commandSerial = 0;
    private C2CManager lineManager;
    private PirConnectController connectController;
    private Peer peer;

    private Toolbar toolbar;
    private SeekBar pirSeekBar;
    /**
     * Sent with both commands; after a successful read it is the device's own parameter object, so
     * a save sends that set back with only the sensitivity overwritten.
     */
    private BatteryCamParam camParam;
    private TextView valueText;
    private Button saveButton;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == saveButton) {
                // 显示保存提示
                progressDialog = new ProgressDialog(PIRSettingActivity.this);
                progressDialog .setMessage(getString(R.string.doorbell_setting_set_param_saving));
                progressDialog .setCancelable(false);
                progressDialog .setCanceledOnTouchOutside(false);
                progressDialog .show();
                // 保存PIR感应灵敏度参数
                camParam.setPirSensitivity(pirSeekBar.getProgress());
                // Same constructor shape as the read in onResult, but with which set to 1 instead
                // of 0.
                SetPirCommand command = new SetPirCommand(
                        commandSerial++,
                        0,
                        peer,
                        camParam,
                        1);
                // If the dispatcher refuses the command, the dialog is dismissed here and the
                // error dialog is shown, whose OK finishes the screen.
                if (!CommandDispatcher.getInstance().submit(command)) {
                    progressDialog.dismiss();
                    showSetParamError();
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pirsetting);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pirSeekBar = (SeekBar) findViewById(R.id.sb_pir_sensitivity);
        valueText = (TextView) findViewById(R.id.tv_pir_value);
        saveButton = (Button) findViewById(R.id.btn_pir_sensitivity_save);
        saveButton.setOnClickListener(saveClickListener);
        toolbar.setTitle(R.string.doorbell_setting_pir_sensitivity);
        setSupportActionBar(toolbar);
        // The home arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dbHelper = new DeviceDatabase(this);
        deviceUid = getIntent().getStringExtra("UID");
        lineManager = C2CManager.getInstance2();
        peer = new Peer();
        connectController = new PirConnectController();
        camParam = new BatteryCamParam();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after closing so the helper is not closed a second time.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After finish() the item is still passed on to super, and its return value is
                // used.
                finish();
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
        // Connects only when no attempt is pending and no line is open, so a resume while a
        // connection is running or already made does not start a second one.
        if (!connectController.isConnecting() && lineId < 0) {
            peer.setPeerId(deviceUid);


            String account = null;
            String password = null;
            if (deviceUid != null) {
                Cursor cursor = null;
                try {
                    cursor = dbHelper.queryByUid(deviceUid);
                    // On an empty cursor moveToFirst returns false and getString throws; the catch
                    // then leaves the values not yet read as null.
                    cursor.moveToFirst();
                    account = cursor.getString(4);
                    password = cursor.getString(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closed outside the try so the cursor is released even when reading a column
                // threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
            peer.setAccount(account);
            peer.setPassword(password);
            // Uses the same 30000 limit as startConnect, which the retry button calls.
            connectController.start2(peer, 30000);
        }
    }

    @Override
    protected void onStop() {
        // A pending connect is cancelled. Otherwise the line is terminated with mode 2, so
        // DisconnectTask does not finish the activity.
        if (connectController.isConnecting()) {
            connectController.cancel();
        } else {
            disconnectLine(true, 2);
        }
        super.onStop();
    }

    /**
     * Synchronized; the task has already copied lineId when it was constructed, so clearing it
     * right after execute does not change which line is terminated.
     */
    private synchronized void disconnectLine(boolean finishActive, int terminateMode) {
        DisconnectTask task = new DisconnectTask();
        task.execute(terminateMode);
        lineId = -1;
    }

    private class DisconnectTask extends AsyncTask<Integer, Void, Void> {
        private int terminateMode = 0;
        /**
         * Captured when the task is built, which is before disconnectLine resets lineId to -1.
         */
        private final int terminatedLineId = lineId;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... args) {
            // Kept in a field so onPostExecute on the UI thread can decide whether to finish.
            terminateMode = args[0].intValue();

            int ret = lineManager.terminateConnection2(terminatedLineId);
            Log.d("LinkBell", "terminate connection, "
                    + "return = " + ret
                    + ", lineId = " + terminatedLineId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after terminateConnection2 returns. lineId was cleared when
            // the task was queued, so onResume may already have connected again.
            if (terminateMode == 0) {
                // Only mode 0 finishes here; both callers shown pass 2.
                finish();
            } else if (terminateMode == 2) {
            }
        }
    }

    /**
     * Unlike showGetParamError, this does not check isFinishing before showing the dialog; OK
     * finishes the screen.
     */
    private void showSetParamError() {
        new CustomDialog.Builder(PIRSettingActivity.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();
    }

    private void showGetParamError() {
        // Skips the dialog when the activity is already finishing, such as after a cancelled
        // connect dialog.
        if (!isFinishing()) {
            new CustomDialog.Builder(PIRSettingActivity.this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create().show();
        }
    }

    /**
     * Result of the save; both callbacks dismiss the saving dialog, and only success closes the
     * screen while failure offers the error dialog.
     */
    private class SetPirCommand extends BatteryCamSetCommand {
        public SetPirCommand(int serial, int timeout, @NonNull Peer peer, @NonNull BatteryCamParam param, int which) {
            super(serial, timeout,peer,param,which);
        }

        @Override
        protected void onError(int error) {
            Log.e("LinkBell", "onCommandFail, errorCode:" +     error);
            progressDialog.dismiss();
            showSetParamError();
        }

        @Override
        protected void onSuccess(BatteryCamSetCommand command, BatteryCamParam result) {
            Log.d("LinkBell", "PIR sen:"     + result.getPirSensitivity());
            progressDialog.dismiss();
            PIRSettingActivity.this.finish();
        }
    }

    /**
     * The read also extends BatteryCamSetCommand; onResult builds it with which set to 0.
     */
    private class GetPirCommand extends BatteryCamSetCommand {
        public GetPirCommand(int serial, int timeout, @NonNull Peer peer, @NonNull BatteryCamParam param, int which) {
            super(serial, timeout,peer,param,which);
        }

        @Override
        protected void onError(int error) {
            Log.e("LinkBell", "onCommandFail, errorCode:" +     error);
            progressDialog.dismiss();
            showGetParamError();
        }

        @Override
        protected void onSuccess(BatteryCamSetCommand command, BatteryCamParam result) {
            Log.d("LinkBell", "PIR sen:"     + result.getPirSensitivity());
            progressDialog.dismiss();
            // Replacing camParam keeps the device's other parameters for a later save.
            camParam = result;
            // SeekBar clamps the value to its own range, so an out-of-range sensitivity shows as
            // the nearest end.
            pirSeekBar.setProgress(result.getPirSensitivity());
        }
    }

    private class PirConnectController extends PeerConnector {

        @Override
        protected void onStarted(int line, Peer peer) {
            // Cancelable, unlike the saving dialog; back-press cancel finishes the activity, and
            // onStop then cancels the pending connect.
            progressDialog = new ProgressDialog(PIRSettingActivity.this);
            progressDialog.setMessage(getString(R.string.ConnectingDot3));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
            progressDialog.show();
        }


        @Override
        protected void onResult(int line, int transitMode, Peer peer) {
            Log.d("LinkBell", "Connect to peer success, lineId:" + line);
            // A negative line is an error code, for example -130, which showConnectFailDialog
            // turns into the Camera_Busy text.
            if (line >= 0) {
                lineId = line;
                GetPirCommand command;
                    // Uses the activity's peer field rather than the callback's peer argument.
                    command = new GetPirCommand(commandSerial++, 0, PIRSettingActivity.this.peer,
                            camParam, 0);
                boolean ret = CommandDispatcher.getInstance().submit(command);
                if (!ret) {
                    progressDialog.dismiss();
                    showGetParamError();
                }
            } else {
                progressDialog.dismiss();
                showConnectFailDialog(line, peer);
            }
        }

        /**
         * Used by the retry button; logs the peer id and starts with the same 30000 limit as
         * onResume.
         */
        public void startConnect(Peer peer) {
            Log.d("LinkBell", "Start connect to peer:"
                    + peer.getPeerId());
            super.start2(peer, 30000);
        }

        @Override
        protected void onFinished(Peer peer, boolean canceled) {
            progressDialog.dismiss();
            // An uncancelled finish with no usable line closes the screen.
            if (!canceled) {
                PIRSettingActivity.this.finish();
            } else {
                // -14: timeout
                showConnectFailDialog(-14, peer);
            }
        }

        /**
         * Maps a connect error code to a text. For example, -120 produces the Connect_Fail text
         * followed by "(-120)" and then Camera_Offline on a new line, while an unlisted code such
         * as -99 falls to Unknown_Reason. The line is disconnected with mode 2 before the dialog
         * appears, so lineId is -1 when Retry runs.
         */
        private void showConnectFailDialog(int errorCode, final Peer peer) {
            String reason;
            switch (errorCode) {
                case -140:
                    reason = getString(R.string.Camera_No_Response);
                    break;
                case -130:
                    reason = getString(R.string.Camera_Busy);
                    break;
                case -120:
                    reason = getString(R.string.Camera_Offline);
                    break;
                case -30:
                    reason = getString(R.string.No_Resource);
                    break;
                case -20:
                    reason = getString(R.string.Socket_Error);
                    break;
                case -18:
                    reason = getString(R.string.Invalid_Args);
                    break;
                case -17:
                    reason = getString(R.string.Unavailable);
                    break;
                case -16:
                    reason = getString(R.string.Relay_No_Response);
                    break;
                case -15:
                    reason = getString(R.string.Relay_Fail);
                    break;
                case -14:
                    reason = getString(R.string.Timeout);
                    break;
                case -11:
                    reason = getString(R.string.Local_Busy);
                    break;
                case -4:
                    reason = getString(R.string.Server_Disconnect);
                    break;
                case -2:
                    reason = getString(R.string.Unauthorized);
                    break;
                default:
                    reason = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + reason);
            disconnectLine(true, 2);
            new AlertDialog.Builder(PIRSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retries with the same peer, whose id and credentials were set in
                            // onResume.
                            connectController.startConnect(peer);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }
}
