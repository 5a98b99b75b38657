/*
 * Connects to the device whose UID comes from the intent, using the username and password stored
 * for it in DeviceDatabase. A connection starts on each resume while no line is held and none is
 * under way. ConnectCallback, a PeerConnector, runs a progress dialog from onStarted through
 * onResult or onFinished. It keeps a non-negative result as lineId and turns negative codes into
 * an error dialog with a retry option. onStop marks the activity stopped and releases the line on
 * a background TerminateTask. A connection that completes after the stop is released as soon as
 * its result arrives.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.PeerConnector;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

public class UsrAccountSettingActivity extends BaseActivity {

    private Toolbar toolbar;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private Button saveButton;

    private String uid;

    private DeviceDatabase dbHelper;

    private ProgressDialog progressDialog;

    private C2CManager c2cManager;
    private ConnectCallback connectCallback;
    private Peer peer;
    /**
     * -1 means no line is held. onResume connects only while this is negative, and
     * terminateConnection sets it back to -1.
     */
    private int lineId = -1;

    /**
     * Set in onStop and cleared in onResume. It lets onResult release a line that arrived after
     * the screen stopped.
     */
    private boolean stopped = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usr_account_setting);

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.usernameEdit = (EditText) this.findViewById(R.id.et_usr_account_username);
        this.passwordEdit = (EditText) this.findViewById(R.id.et_usr_account_password);
        this.confirmPasswordEdit = (EditText) this.findViewById(R.id.et_usr_account_password_confirmed);
        this.saveButton = (Button) this.findViewById(R.id.btn_usr_account_save);

        this.toolbar.setTitle(R.string.doorbell_setting_change_account);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.dbHelper = new DeviceDatabase(this);
        this.uid = this.getIntent().getStringExtra("UID");

        this.c2cManager = C2CManager.getInstance2();
        this.peer = new Peer();
        this.connectCallback = new ConnectCallback();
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
            case android.R.id.home: {
                this.finish();
            }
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
        stopped = false;

        // This guard stops a second connect from starting when the screen resumes while one is
        // still in progress.
        if (!connectCallback.isConnecting()) {
            if (lineId < 0) {
                this.peer.setPeerId(uid);

                String username = null;
                String password = null;

                if (this.uid != null) {
                    Cursor cursor = null;

                    try {
                        cursor = dbHelper.queryByUid(uid);

                        // The result of moveToFirst is not checked. A missing row, like any
                        // failure here, is caught and leaves both credentials null, and they are
                        // still set on the peer below. Username is read from column 4 and password
                        // from column 5.
                        cursor.moveToFirst();
                        username = cursor.getString(4);
                        password = cursor.getString(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (cursor != null)
                        cursor.close();
                }

                peer.setAccount(username);
                peer.setPassword(password);

                // The second argument is 30 * 1000 = 30000, the same value startConnect passes on
                // retry.
                connectCallback.start2(peer, 30 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        // With action 2, onTerminated does nothing, so stopping does not finish the activity.
        // Action 0 would finish it.
        int action = 2;

        stopped = true;
        // This runs even when no line was obtained. The task then passes -1.
        terminateConnection(true, action);

        super.onStop();
    }

    /**
     * The task is constructed before lineId is reset, so its terminatedLineId keeps the old line.
     * Resetting afterwards lets the next onResume connect again. Every call in this class passes
     * action 2.
     */
    private synchronized void terminateConnection(boolean async, int action) {
        TerminateTask task = new TerminateTask();
        task.execute(action);
        lineId = -1;
    }

    private class TerminateTask extends AsyncTask<Integer, Void, Void> {

        private int action = 0;
        /**
         * This field initializer runs at construction, inside terminateConnection, before lineId
         * is set to -1.
         */
        private final int terminatedLineId = lineId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            return doTerminate(params);
        }

        protected Void doTerminate(Integer... params) {
            // params[0] is the action given to execute().
            action = params[0];
            // The line id is taken when the task is queued. If no line was obtained, -1 is passed.
            int ret = c2cManager.terminateConnection2(terminatedLineId);
            Log.d("LinkBell", "terminate connection, return = " + ret + ", lineId = " + terminatedLineId);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // onPostExecute runs on the main thread, where finish() may be called.
            onTerminated(v);
        }

        protected void onTerminated(Void v) {
            if (action == 0) {
                UsrAccountSettingActivity.this.finish();
            } else if (action == 2) {
            }
        }
    }

    private class ConnectCallback extends PeerConnector {

        @Override
        protected void onResult(int code, int transitMode, Peer peer) {
            Log.d("LinkBell", "Connect to peer success, lineId:"+code);
            // This relies on onStarted having already created progressDialog.
            progressDialog.dismiss();

            // A non-negative code is the new line id. A negative code is an error.
            if(code>=0) {
                lineId = code;
                // The screen stopped while the connection was in progress, so the new line is
                // released at once.
                if (stopped) {
                    terminateConnection(true, 2);
                }
            }
            else {
                showConnectError(code, peer);
            }
        }

        @Override
        protected void onStarted(int code, final Peer peer) {
            progressDialog = new ProgressDialog(UsrAccountSettingActivity.this);
            progressDialog.setMessage(getString(R.string.ConnectingDot3));
            // Back cancels the dialog and finishes the activity. Touches outside the dialog do not
            // cancel it.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UsrAccountSettingActivity.this.finish();
                }
            });
            progressDialog.show();
        }

        public void startConnect(Peer peer) {
            Log.d("LinkBell", "Start connect to peer:" +peer.getPeerId());
            super.start2(peer, 30 * 1000);
        }

        @Override
        protected void onFinished(Peer peer, boolean timeout) {
            progressDialog.dismiss();
            // A finish without timeout closes the activity. A timeout is reported as error -14,
            // which shows the Timeout message.
            if (!timeout) {
                UsrAccountSettingActivity.this.finish();
            } else {
                showConnectError(-14, peer);
            }
        }

        /**
         * Unlisted codes fall to Unknown_Reason. For example, -120 shows Connect_Fail + " (-120)"
         * followed by the Camera_Offline text on the next line.
         */
        private void showConnectError(int err, final Peer peer) {
            String msg = "";
            switch (err) {
                case -140:
                    msg = getString(R.string.Camera_No_Response);
                    break;
                case -130:
                    msg = getString(R.string.Camera_Busy);
                    break;
                case -120:
                    msg = getString(R.string.Camera_Offline);
                    break;
                case -30:
                    msg = getString(R.string.No_Resource);
                    break;
                case -20:
                    msg = getString(R.string.Socket_Error);
                    break;
                case -18:
                    msg = getString(R.string.Invalid_Args);
                    break;
                case -17:
                    msg = getString(R.string.Unavailable);
                    break;
                case -16:
                    msg = getString(R.string.Relay_No_Response);
                    break;
                case -15:
                    msg = getString(R.string.Relay_Fail);
                    break;
                case -14:
                    msg = getString(R.string.Timeout);
                    break;
                case -11:
                    msg = getString(R.string.Local_Busy);
                    break;
                case -4:
                    msg = getString(R.string.Server_Disconnect);
                    break;
                case -2:
                    msg = getString(R.string.Unauthorized);
                    break;
                default:
                    msg = getString(R.string.Unknown_Reason);
                    break;
            }

            Log.d("LinkBell", "Connect fail:" +msg);
            // The line is released and lineId reset before the dialog appears, so a retry starts
            // from no held line.
            terminateConnection(true, 2);
            new AlertDialog.Builder(UsrAccountSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail)+" ("+ err +")\n"+ msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Retry calls startConnect directly and skips the isConnecting
                                    // and lineId checks done in onResume.
                                    connectCallback.startConnect(peer);
                                }
                            }
                    )
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UsrAccountSettingActivity.this.finish();
                                }
                            }
                    )
                    .show();
        }

    }
}
