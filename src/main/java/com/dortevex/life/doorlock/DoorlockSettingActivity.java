/*
 * Settings screen for the door lock held in mDevice. onCreate hides the owner-only rows for other
 * users, finds or creates the lock's content-provider row keyed by jid, renders that row and
 * registers an observer, so every change to the row re-runs updateDoorLockView. Mute, volume,
 * tamper and deployment actions each build a DoorlockService addressed to the device jid, set
 * values on it and call update(). Tamper and deployment also show a progress dialog and post a
 * 10-second timeout that the next non-busy row refresh cancels. The alarm switch is read and
 * written through an HTTP endpoint instead of the lock row.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorlockSettingActivity extends DeviceActivity {

    public static String deviceName = null;
    private CheckBox mAlarmCheckBox, mMuteCheckBox, mDiscoverableCheckBox, mAntiCheck, mTamperCheckBox;
    private TextView mVolumeText, mUnlockModeText;
    /**
     * Holds the tamper state the user asked for, taken from the checkbox right after the click.
     */
    private boolean isTamperChecked = false;
    /**
     * Set on each deployment click to the checkbox state before the click: true means the lock was
     * armed and the user is asking to cancel. Writing this value back to the box undoes the click,
     * and updateDoorLockView uses it to pick the result toast.
     */
    private boolean isDeployment = false;
    private Uri mDoorLockUri;
    private DoorlockService mDoorLock;
    private Handler mHandler = new Handler();
    private MyProgressDialog mProgressDialog, mAntiProgressDialog;
    /**
     * mLockMode, mDoorOpen and mLockState are cached from the last non-busy row and drive the
     * guards in onAntiClick.
     */
    private int mLockMode;
    private boolean mDoorOpen;
    private boolean mLockState;

    /**
     * Handler() binds to the looper of the thread that creates the activity, so onChange runs
     * there and can touch views.
     */
    private ContentObserver mDoorLockObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateDoorLockView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mDevice.getName());
        setContentView(R.layout.activity_door_lock_setting);
        // Non-owners lose the tamper, deployment, lock mode, police, card and high-temperature
        // police rows.
        if (!mDevice.isOwner()) {
            findViewById(R.id.tamperView).setVisibility(View.GONE);
            findViewById(R.id.tamperLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.deploymentView).setVisibility(View.GONE);
            findViewById(R.id.deploymentLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.lockmodeView).setVisibility(View.GONE);
            findViewById(R.id.lockmodeLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.policeView).setVisibility(View.GONE);
            findViewById(R.id.policeLinearLayout).setVisibility(View.GONE);

            findViewById(R.id.cardView).setVisibility(View.GONE);

            findViewById(R.id.highPoliceView).setVisibility(View.GONE);
            findViewById(R.id.highPoliceLinearLayout).setVisibility(View.GONE);
        }

        // setupView must run first because updateDoorLockView uses the checkboxes it looks up.
        // mDoorLockUri must exist before the first render and before the observer is registered on
        // it.
        setupView();
        mDoorLockUri = getDoorLockUri(mDevice.getJid());
        mDoorLock = new DoorlockService(mDevice.getJid());
        updateDoorLockView();
        getContentResolver().registerContentObserver(mDoorLockUri, false, mDoorLockObserver);
    }

    private void setupView() {
        mTamperCheckBox = (CheckBox) findViewById(R.id.tamperCheck);
        mUnlockModeText = (TextView) findViewById(R.id.unlockModeText);
        mAntiCheck = (CheckBox) findViewById(R.id.antiCheck);
        mMuteCheckBox = (CheckBox) findViewById(R.id.muteCheckBox);
        mAlarmCheckBox = (CheckBox) findViewById(R.id.alarmCheckBox);
        loadAlarmPolice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        getContentResolver().unregisterContentObserver(mDoorLockObserver);
    }

    /**
     * Looks up the lock row by jid. When a row exists, its _id is appended to CONTENT_URI, so _id
     * 7 gives CONTENT_URI/7. Otherwise a row holding only the jid is inserted and the insert's URI
     * is returned, so later queries and the observer always have a row to watch.
     */
    private Uri getDoorLockUri(String jid) {
        Uri uri = null;
        Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            uri = ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put("jid", jid);
            uri = getContentResolver().insert(DoorlockMetaData.CONTENT_URI, values);
        }
        c.close();
        return uri;
    }

    /**
     * Any change to the row counts as the answer to a pending tamper request, so the tamper
     * timeout is cancelled and its dialog is dismissed before the row is read.
     */
    private void updateDoorLockView() {
        mHandler.removeCallbacks(mUpdateUnlockModeTimeout);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        boolean busy;
        Cursor c = getContentResolver().query(mDoorLockUri, null, null, null, null);
        if (c.moveToFirst()) {
            busy = c.getInt(c.getColumnIndex("busy")) == 1;
            // A police value of 15 shows the password-mistake toast on every refresh that sees it.
            if (c.getInt(c.getColumnIndex("police")) == 15) {
                Toast.makeText(this, R.string.door_password_mistake, Toast.LENGTH_SHORT).show();
            }
            // While busy is 1, the cached lock, mode and door state and the deployment box stay
            // unchanged, and the deployment timeout stays posted.
            if (!busy) {
                mLockState = c.getInt(c.getColumnIndex("lock")) == 1;
                mLockMode = c.getInt(c.getColumnIndex("mode"));
                mDoorOpen = c.getInt(c.getColumnIndex("doorOn")) == 1;
                mHandler.removeCallbacks(mAntiTimeout);
                // The deployment dialog is still showing only when this refresh answers a
                // deployment request. Success means the mode became DEPLOYMENT when arming
                // (isDeployment false), or left DEPLOYMENT when cancelling (isDeployment true).
                if (mAntiProgressDialog != null && mAntiProgressDialog.isShowing()) {
                    mAntiProgressDialog.dismiss();
                    if (isDeployment == false) {
                        if (mLockMode == DoorlockService.LOCK_MODE_DEPLOYMENT) {
                            Toast.makeText(getApplication(), R.string.door_deployment_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplication(), R.string.door_deployment_fail, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (mLockMode != DoorlockService.LOCK_MODE_DEPLOYMENT) {
                            Toast.makeText(getApplication(), R.string.door_cancel_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplication(), R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                mAntiCheck.setChecked(mLockMode == DoorlockService.LOCK_MODE_DEPLOYMENT);
            }
            boolean tamper = c.getInt(c.getColumnIndex("tamper")) == 1;
            mTamperCheckBox.setChecked(tamper);
            // Clamps unmode to 1..4 and then indexes the unlock_mode array from zero. For example,
            // 0 becomes 1 and shows entry 0, and 7 becomes 4 and shows entry 3.
            int unlockMode = c.getInt(c.getColumnIndex("unmode"));
            if (unlockMode < 1) {
                unlockMode = 1;
            } else if (unlockMode > 4) {
                unlockMode = 4;
            }
            mUnlockModeText.setText(getResources().getStringArray(R.array.unlock_mode)[unlockMode - 1]);
        }
        c.close();
    }

    /**
     * Sends the box's new state with no progress dialog, timeout or revert. The box is not
     * refreshed from the row.
     */
    public void onMuteClick(View view) {
        DoorlockService doorLock = new DoorlockService(mDevice.getJid());
        doorLock.setMute(mMuteCheckBox.isChecked());
        doorLock.update();
    }

    public void onTamperClick(View view) {
        // The checkbox has already toggled, so its current state is the requested one.
        if (mTamperCheckBox.isChecked()) {
            isTamperChecked = true;
        } else {
            isTamperChecked = false;
        }
        View myView = getLayoutInflater().inflate(R.layout.dialog_door_lock, null);
        TextView passwdTextView = (TextView) myView.findViewById(R.id.password);
        new AlertDialog.Builder(this)
                .setTitle(R.string.door_management_master_password)
                .setView(myView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String password = passwdTextView.getText().toString();
                                // An empty password sends nothing and flips the box back to its
                                // state before the click.
                                if (TextUtils.isEmpty(password)) {
                                    mTamperCheckBox.setChecked(!mTamperCheckBox.isChecked());
                                    Toast.makeText(DoorlockSettingActivity.this, R.string.password_cannt_null, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The timeout is posted before sending, and updateDoorLockView
                                    // cancels it. The password and the tamper flag travel in the
                                    // same update().
                                    mProgressDialog = MyProgressDialog.show(DoorlockSettingActivity.this);
                                    mHandler.postDelayed(mUpdateUnlockModeTimeout, 10000);
                                    DoorlockService doorlock = new DoorlockService(mDevice.getJid(), LifeKit.getConnection());
                                    doorlock.setPassword(password);
                                    doorlock.setTamper(isTamperChecked);
                                    doorlock.update();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the dialog also reverts the box.
                                mTamperCheckBox.setChecked(!mTamperCheckBox.isChecked());
                            }
                        })
                .show();
    }

    /**
     * Posted by the tamper dialog. It runs only when no row change arrives within 10000 ms, and it
     * flips the tamper box back.
     */
    private Runnable mUpdateUnlockModeTimeout = new Runnable() {

        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mTamperCheckBox.setChecked(!mTamperCheckBox.isChecked());
            Toast.makeText(DoorlockSettingActivity.this, R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The guards are checked in order: door open, then lock state true, then counter-lock mode.
     * Each refusal shows a toast and restores the box to isDeployment.
     */
    public void onAntiClick(View v) {
        if (mAntiCheck.isChecked()) {
            isDeployment = false;
        } else {
            isDeployment = true;
        }
        if (mDoorOpen) {
            Toast.makeText(getApplication(), R.string.door_door_open_state, Toast.LENGTH_SHORT).show();
            mAntiCheck.setChecked(isDeployment);
        } else {
            if (mLockState) {
                Toast.makeText(getApplication(), R.string.door_lock_first, Toast.LENGTH_SHORT).show();
                mAntiCheck.setChecked(isDeployment);
            } else {
                if (mLockMode == DoorlockService.LOCK_MODE_COUNTER_LOCK) {
                    Toast.makeText(getApplication(), R.string.door_door_locked_state, Toast.LENGTH_SHORT).show();
                    mAntiCheck.setChecked(isDeployment);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(isDeployment ? getString(R.string.door_cancel_deployment) : getString(R.string.door_open_deployment))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAntiProgressDialog = MyProgressDialog.show(DoorlockSettingActivity.this);
                                            mHandler.postDelayed(mAntiTimeout, 10000);
                                            DoorlockService doorlockService = new DoorlockService(mDevice.getJid(), LifeKit.getConnection());
                                            // Toggles the requested mode. Any mode other than
                                            // DEPLOYMENT, for example 1 (normally open), asks for
                                            // 3, and DEPLOYMENT asks for AUTO (0).
                                            if (mLockMode != DoorlockService.LOCK_MODE_DEPLOYMENT) {
                                                doorlockService.setMode(DoorlockService.LOCK_MODE_DEPLOYMENT);
                                            } else if (mLockMode == DoorlockService.LOCK_MODE_DEPLOYMENT) {
                                                doorlockService.setMode(DoorlockService.LOCK_MODE_AUTO);
                                            }
                                            doorlockService.update();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAntiCheck.setChecked(isDeployment);
                                        }
                                    })
                            .show();
                }
            }
        }
    }

    /**
     * Fires when no non-busy row change arrives within 10000 ms of a deployment request, and puts
     * the box back to its state before the click.
     */
    private Runnable mAntiTimeout = new Runnable() {

        @Override
        public void run() {
            mAntiProgressDialog.dismiss();
            mAntiCheck.setChecked(isDeployment);
            Toast.makeText(DoorlockSettingActivity.this, R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
        }
    };

    public void onUnlockModeClick(View view) {
        startActivity(new Intent(DoorlockSettingActivity.this, DoorlockUnlockModeSettingActivity.class));
    }

    /**
     * `which` is the tapped item's position in the lock_volume array and is sent unchanged as the
     * volume. The array's order therefore sets the device values.
     */
    public void onVolumeClick(View view) {
        new AlertDialog.Builder(DoorlockSettingActivity.this)
                .setTitle(R.string.door_voice_control)
                .setItems(R.array.lock_volume,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DoorlockService doorlock = new DoorlockService(mDevice.getJid());
                                doorlock.setVolume(which);
                                doorlock.update();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onHelpClick(View view) {
        Intent intent = new Intent(this, DoorlockOpenRecordActivity.class);
        startActivity(intent);
    }

    public void onFingerprintClick(View view) {
        Intent intent = new Intent(this, DoorlockUserRecordActivity.class);
        startActivity(intent);
    }

    public void onPassWordClick(View view) {
        Intent intent = new Intent(this, DoorlockUserPasswordActivity.class);
        startActivity(intent);
    }

    public void onCardClick(View view) {
        Intent intent = new Intent(this, DoorlockUserCardActivity.class);
        startActivity(intent);
    }

    public void onPoliceClick(View view) {
        // 胁迫报警
        Intent intent = new Intent(this, DoorlockIntimidationAlarmActivity.class);
        startActivity(intent);
    }

    public void onHighPoliceClick(View view) {
        // 高温报警
        Intent intent = new Intent(this, DoorlockHightemperatureActivity.class);
        startActivity(intent);
    }

    public void onAlarmClick(View view) {
        setAlarmPoliceEnable(mAlarmCheckBox.isChecked());
    }

    /**
     * GETs the alarm setting for this user and device udid, then sets the box from result.enable.
     * The isFinishing check skips the update once the activity is finishing. No failure handler is
     * given, so on error the box keeps its layout default.
     */
    private void loadAlarmPolice() {
        final String url = "http://" + getString(R.string.xmpp_host) + "/service/doorlock/alarm";
        RequestParams params = new RequestParams();
        params.put("username", User.get(this).getUsername());
        params.put("udid", mDevice.getUDID());
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    JSONObject json = response.getJSONObject("result");
                    if (!isFinishing()) mAlarmCheckBox.setChecked(json.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same endpoint with an extra enable parameter. Both failure overloads dismiss the progress
     * dialog and set the box to !enable, undoing the click. Success only dismisses the dialog and
     * leaves the box as clicked.
     */
    private void setAlarmPoliceEnable(final boolean enable) {
        showProgressDialog();
        final String url = "http://" + getString(R.string.xmpp_host) + "/service/doorlock/alarm";
        RequestParams params = new RequestParams();
        params.put("username", User.get(this).getUsername());
        params.put("udid", mDevice.getUDID());
        params.put("enable", enable);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                dismissProgressDialog();
                mAlarmCheckBox.setChecked(!enable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                dismissProgressDialog();
                mAlarmCheckBox.setChecked(!enable);
            }
        });
    }

}
