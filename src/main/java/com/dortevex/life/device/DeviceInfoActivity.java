/*
 * Shows one device's details and lets its owner rename it, regroup it, share it, toggle guest
 * access, reset it and upgrade its firmware. onCreate picks one of four layouts from the device's
 * online state and whether the user owns it, then fills the text fields from mDevice. It also
 * starts async lookups: a firmware query over XMPP, a guest-access load (over HTTP for cameras,
 * through DeviceAllow otherwise), and, for two door-lock models, a lock id read from a local
 * content provider with an HTTP fallback. An upgrade combines a one-second countdown on mHandler,
 * a timeout runnable and a presence listener on the shared connection. The timeout cancels the
 * countdown and the listener, a success status cancels the timeout and the listener, and onDestroy
 * clears all three.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.DeviceAllow;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.doorlock.DoorlockMetaData;
import com.dortevex.life.iot.CommandService;
import com.dortevex.life.iot.Firmwares;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.iot.UpgradeService;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class DeviceInfoActivity extends DeviceActivity {

    /**
     * Shared connection from LifeKit; it carries the firmware, allow, restore and upgrade requests
     * and holds the upgrade presence listener while an upgrade is pending.
     */
    private XMPPConnection mXMPPConnection;
    private TextView mNameTextView;
    private TextView mVersionTextView;
    private TextView mGroupTextView;
    /**
     * Online state captured once in onCreate; it picks the layout and decides whether later status
     * changes are passed on to the parent class.
     */
    private boolean mOnline;
    private CheckBox mAllowCheckBox;
    /**
     * Firmware entry returned for this device by queryDeviceVersion, or null until that reply
     * arrives; the upgrade dialog and the success handler read it.
     */
    private Firmwares.FirmwareInfo mFirmwareInfo;
    /**
     * Built with the activity on the main thread, so the countdown and timeout runnables posted
     * here run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Seconds left in the upgrade wait shown in the progress dialog; set to 180 when an upgrade
     * starts and lowered by one per tick.
     */
    private int mUpgradingTime;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    /**
     * Camera guest-access flag as the string the server last returned; null until queryCameraAllow
     * gets a code 200 reply.
     */
    private String mAllowguest;
    /**
     * Found only in the two online layouts, so it stays null when the device was offline at
     * creation.
     */
    private LinearLayout mDoorFunction;
    private CheckBox mDoorFunctionCheckBox;
    private TextView mModelTextView;
    private LinearLayout mQrLinearLayout;
    private View mQrView;
    private TextView mDoorlockidTextView;
    private TextView mDoorLockTypeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mXMPPConnection = LifeKit.getConnection();
        mOnline = mDevice.isOnline();
        // Four layouts are possible: online owner, online guest, offline owner and offline guest.
        if (mOnline) {
            if (mDevice.isOwner()) {
                setContentView(R.layout.activity_device_info);
                // Cameras hide both restore rows, so owners of a camera get no reset entry.
                if ("camera".equalsIgnoreCase(mDevice.getType())) {
                    findViewById(R.id.restoreView1).setVisibility(View.GONE);
                    findViewById(R.id.restoreView2).setVisibility(View.GONE);
                }
                // Starts unclickable; only queryDeviceVersion makes it clickable, and only when
                // the server reports a newer firmware.
                findViewById(R.id.upgradedButton).setClickable(false);
                if (mDevice.getModel().equalsIgnoreCase("jd-dbl01")) {
                    findViewById(R.id.allowCheckBox).setVisibility(View.GONE);
                }

            } else {
                setContentView(R.layout.activity_device_info_guest);
            }

            mDoorFunction = (LinearLayout) findViewById(R.id.doorFunction);
            mDoorFunctionCheckBox = (CheckBox) findViewById(R.id.doorFunctionCheckBox);
        } else {
            if (mDevice.isOwner()) {
                setContentView(R.layout.activity_device_offline_info);
                if (mDevice.getModel().equalsIgnoreCase("jd-dbl01")) {
                    findViewById(R.id.allowCheckBox).setVisibility(View.GONE);
                }
            } else {
                setContentView(R.layout.activity_device_offline_info_guest);
            }

        }

        TextView wifiTextView = (TextView) findViewById(R.id.wifiTextView);
        wifiTextView.setText(mDevice.getWifiSSID());

        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);

        mGroupTextView = (TextView) findViewById(R.id.groupTextView);

        mQrLinearLayout = (LinearLayout) findViewById(R.id.qrLinearLayout);
        mQrView = findViewById(R.id.qrView);

        mNameTextView.setText(mDevice.getName());
        mVersionTextView.setText(mDevice.getVersion());
        mGroupTextView.setText(mDevice.getGroup());
        mModelTextView = (TextView) findViewById(R.id.modelTextView);

        TextView udidTextView = (TextView) findViewById(R.id.udidTextView);
        // This model never shows the QR entry.
        if (mDevice.getModel().equalsIgnoreCase("jd-dbl01")) {

            mQrLinearLayout.setVisibility(View.GONE);
            mQrView.setVisibility(View.GONE);
        }

        // The two door-lock models swap the QR entry for lock id and lock type rows; their model
        // name comes from the lock id, not from mDevice.
        if (mDevice.getModel().equalsIgnoreCase("jd-dlplus")
                || mDevice.getModel().equalsIgnoreCase("jd-dlrj45")) {

            mQrLinearLayout.setVisibility(View.GONE);
            mQrView.setVisibility(View.GONE);

            findViewById(R.id.doorlockidLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.doorlockView).setVisibility(View.VISIBLE);

            findViewById(R.id.doorlocktypeLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.doorlockTypeView).setVisibility(View.VISIBLE);
            mDoorlockidTextView = (TextView) findViewById(R.id.doorLockIdTextView);

            mDoorLockTypeTextView = (TextView) findViewById(R.id.doorLockTypeTextView);

            String doorlockid = null;

            // Cached lock id from the local door-lock table, keyed by the full device jid; only
            // the first matching row is read.
            Cursor c1 = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?",
                    new String[] {
                            mDevice.getJid()
                    }, null);

            if (c1.moveToFirst()) {
                doorlockid = c1.getString(c1.getColumnIndex("lockid"));
            }
            c1.close();

            // At least four characters are needed because the type is built from positions 2 and
            // 3, e.g. an id starting "AB01" shows type "T01". A missing or shorter id triggers a
            // server fetch, which also fills this cache.
            if (doorlockid != null && doorlockid.length() >= 4) {
                mDoorlockidTextView.setText(getDoorLockid(doorlockid));

                if (doorlockid.substring(2, 4).equalsIgnoreCase("01")) {
                    mModelTextView.setText("JDSMART-T");
                    mDoorLockTypeTextView.setText("T" + doorlockid.substring(2, 4));
                } else {
                    mModelTextView.setText("JDSMART-T");
                    mDoorLockTypeTextView.setText("T" + doorlockid.substring(2, 4));
                }
            } else {
                // The server lookup is keyed by the jid's local part, the same value shown
                // upper-cased as the UDID.
                getDoorLockId(XmppStringUtils.parseLocalpart(mDevice.getJid()));
            }

        } else {
            // Other models show their model string in upper case, except jd-dbl01, whose text is
            // then replaced with a fixed name.
            mModelTextView.setText(mDevice.getModel().toUpperCase());
            if (mDevice.getModel().equalsIgnoreCase("jd-dbl01")) {
                mModelTextView.setText("JD-CAMERA01");
            }

            findViewById(R.id.doorlockidLayout).setVisibility(View.GONE);
            findViewById(R.id.doorlockView).setVisibility(View.GONE);

            findViewById(R.id.doorlocktypeLayout).setVisibility(View.GONE);
            findViewById(R.id.doorlockTypeView).setVisibility(View.GONE);
        }

        udidTextView.setText(XmppStringUtils.parseLocalpart(mDevice.getJid()).toUpperCase());

        if (mDevice.isOwner()) {
            mAllowCheckBox = (CheckBox) findViewById(R.id.allowCheckBox);
            // Cameras skip the firmware query, so their upgrade button stays unclickable.
            if (mOnline && !"camera".equalsIgnoreCase(mDevice.getType())) {
                // 查询服务器是否有新固件
                queryDeviceVersion();
            }
            if ("camera".equalsIgnoreCase(mDevice.getType())) {
                queryCameraAllow(XmppStringUtils.parseLocalpart(mDevice.getJid()));
            } else {
                // Non-camera devices load the allow flag over XMPP; whatever msg.what the callback
                // gets, the checkbox is set from the value DeviceAllow then holds.
                try {
                    final DeviceAllow deviceAllow = new DeviceAllow(mDevice.getJid(),
                            mXMPPConnection);
                    deviceAllow.load(new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            mAllowCheckBox.setChecked(deviceAllow.isAllow());
                            if (msg.what == 200) {
                                mAllowCheckBox.setChecked(deviceAllow.isAllow());
                            }
                            return true;
                        }
                    });
                } catch (Exception e) {
                    // On failure the checkbox keeps its layout default.
                    e.printStackTrace();
                }
            }

        }

        // mDoorFunction is non-null only online, so this runs only for the two new lock models
        // while online: the row is hidden, but its checkbox is still synced with the stored ipc
        // flag.
        if ((mDevice.getModel().equalsIgnoreCase("jd-dlplus") || mDevice.getModel().equalsIgnoreCase(
                "jd-dlrj45")) && mDoorFunction != null) {
            // 新门锁隐藏门锁可视功能
            mDoorFunction.setVisibility(View.GONE);
            mDoorFunctionCheckBox.setChecked(isDoorFunction());

        }
    }

    @Override
    public void onDeviceInfoChange(Device device) {
        // Re-reads mDevice rather than the argument; only name and group are refreshed, version
        // and model stay as first shown.
        mNameTextView.setText(mDevice.getName());
        mGroupTextView.setText(mDevice.getGroup());
    }

    @Override
    public void onDeviceStatusChange(boolean online) {
        // Only a screen built while the device was online passes status changes up; one built
        // offline ignores them and keeps its offline layout.
        if (mOnline) {
            super.onDeviceStatusChange(online);
        }
    }

    /**
     * This handler and the two below only open another device screen, with no extras in the
     * intent.
     */
    public void onEditNameClick(View v) {
        Intent intent = new Intent(this, EditNameActivity.class);
        startActivity(intent);
    }

    public void onChangeGroupClick(View v) {
        Intent intent = new Intent(this, ChangeDeviceGroupActivity.class);
        startActivity(intent);
    }

    public void onFriendClick(View v) {
        Intent intent = new Intent(this, DeviceFriendActivity.class);
        startActivity(intent);
    }

    /**
     * The checkbox has already toggled when this runs, so its state is the one the user asked for.
     */
    public void onAllowClick(View v) {
        showProgressDialog();
        if (mDevice.getType().equalsIgnoreCase("camera")) {
            // No server value known yet: undo the toggle, close the dialog and reload the flag
            // instead of sending a guessed value.
            if (mAllowguest == null) {
                mAllowCheckBox.setChecked(!mAllowCheckBox.isChecked());
                dismissProgressDialog();
                queryCameraAllow(XmppStringUtils.parseLocalpart(mDevice.getJid()));
                return;
            }
            // "0" becomes "1" and "1" becomes "0"; any other value is sent unchanged.
            if (mAllowguest.equalsIgnoreCase("0")) {
                mAllowguest = "1";
            } else if (mAllowguest.equalsIgnoreCase("1")) {
                mAllowguest = "0";
            }
            // isAllow reloads the flag afterwards on success or failure, so the checkbox ends up
            // matching the server.
            isAllow(XmppStringUtils.parseLocalpart(mDevice.getJid()), mAllowguest);
        } else {
            // For other devices the toggled state is sent through DeviceAllow; only a reply with
            // what 400 undoes the toggle.
            final DeviceAllow deviceAllow = new DeviceAllow(mDevice.getJid(), mXMPPConnection);
            deviceAllow.setAllow(mAllowCheckBox.isChecked());
            deviceAllow.update(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    dismissProgressDialog();
                    if (msg.what == 400) {
                        mAllowCheckBox.setChecked(!mAllowCheckBox.isChecked());
                    }
                    return true;
                }
            });
        }

    }

    public void onQRClick(View v) {
        Intent intent = new Intent(this, DeviceQRActivity.class);
        startActivity(intent);
    }

    /**
     * Decides from the stored flag, not the checkbox, and writes its opposite, so a null or empty
     * stored value, which counts as on, becomes "0".
     */
    public void onDoorFunctionClick(View v) {
        ContentValues values = new ContentValues();
        if (isDoorFunction()) {
            values.put("ipc", "0");
            mDoorFunctionCheckBox.setChecked(false);
        } else {
            values.put("ipc", "1");
            mDoorFunctionCheckBox.setChecked(true);
        }

        // Updates the device row whose jid matches; the checkbox was already set above to the
        // value written.
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] {
            mDevice.getJid()
        });
    }

    public void onResetClick(View v) {
        new AlertDialog.Builder(this).setTitle(R.string.restore_device)
                .setMessage(R.string.device_info_restore_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sent only after the user confirms. On completion the screen closes
                        // through onBackPressed; on an exception nothing is shown and the screen
                        // stays open.
                        CommandService command = new CommandService(mDevice.getJid(),
                                mXMPPConnection);
                        command.restore(new IoTService.Callback() {

                            @Override
                            public void complete(IoTService service) {
                                onBackPressed();
                            }

                            @Override
                            public void exception(Exception exception) {
                            }
                        });
                    }
                }).show();
    }

    /**
     * Sends an IQ get holding one FirmwareInfo for this device. The reply arrives on a Smack
     * thread, so the view changes are posted with runOnUiThread.
     */
    private void queryDeviceVersion() {
        Firmwares firmwares = new Firmwares();
        firmwares.setType(IQ.Type.get);
        Firmwares.FirmwareInfo info = new Firmwares.FirmwareInfo();
        info.setJid(mDevice.getJid());
        firmwares.addFirmwareInfo(info);
        try {
            mXMPPConnection.sendIqWithResponseCallback(firmwares, new PacketListener() {

                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    if (packet instanceof Firmwares) {
                        Firmwares f = (Firmwares) packet;
                        // Stored even when it is not newer; the button stays unclickable in that
                        // case, so onUpgradedClick can't be reached through it.
                        mFirmwareInfo = f.getFirmwareInfo(mDevice.getJid());
                        if (mFirmwareInfo != null) {
                            // 如果大于当前版本，则显示更新
                            if (mDevice.getVersion() != null
                                    && (mDevice.getVersion().compareTo(mFirmwareInfo
                                            .getLastVersion()) < 0)) {
                                // The device model is copied into the entry so the upgrade request
                                // sent later carries it.
                                mFirmwareInfo.setModel(mDevice.getModel());

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        findViewById(R.id.newTextView).setVisibility(View.VISIBLE);
                                        findViewById(R.id.upgradedButton).setClickable(true);
                                    }
                                });
                            }
                        }

                    }
                }
            });
        } catch (SmackException.NotConnectedException e) {
            // When not connected, the badge stays hidden and the button stays unclickable.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until queryDeviceVersion has stored an entry; the dialog names the latest
     * version it reported.
     */
    public void onUpgradedClick(View v) {
        if (mFirmwareInfo != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_info_upgrade)
                    .setMessage(
                            getString(R.string.device_info_upgrade_msg,
                                    mFirmwareInfo.getLastVersion()))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request goes to the device's IoT resource rather than its bare
                            // jid; this changes mFirmwareInfo itself.
                            mFirmwareInfo.setJid(mDevice.getJid() + "/IoT");
                            upgradeDevice(mFirmwareInfo);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * The countdown and its progress dialog start before the request is sent. The timeout and the
     * presence listener are set up only once the device accepts it, and a rejection closes the
     * dialog with a toast.
     */
    private void upgradeDevice(Firmwares.FirmwareInfo info) {
        // 等待时间
        mUpgradingTime = 180;
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.device_info_upgrade_start, mUpgradingTime));
        // First tick one second from now; each tick schedules the next itself.
        mHandler.postDelayed(mUpgradeTime, 1000);

        UpgradeService upgradeService = new UpgradeService(mXMPPConnection, info);
        upgradeService.update(new IoTService.Callback() {

            @Override
            public void complete(IoTService service) {
                Toast.makeText(DeviceInfoActivity.this, R.string.device_info_upgarding,
                        Toast.LENGTH_SHORT).show();
                // A 180000 ms timeout equals the 180-second countdown, so the failure dialog
                // appears about when the count reaches 0.
                mHandler.postDelayed(mUpgradeTimeout, 180000);
                mXMPPConnection.addAsyncStanzaListener(mUpgradeListenr, new StanzaFilter() {

                    @Override
                    public boolean accept(Stanza stanza) {
                        // The sender's bare jid is compared case-insensitively with the device
                        // jid, so presence from any resource of the device gets through.
                        return stanza instanceof Presence
                                && XmppStringUtils.parseBareJid(stanza.getFrom())
                                        .equalsIgnoreCase(mDevice.getJid());
                    }
                });
            }

            @Override
            public void exception(Exception exception) {
                // The failure toast is shown right after the dialog closes.
                mProgressDialog.dismiss();
                Toast.makeText(DeviceInfoActivity.this, R.string.device_info_upgarde_fail,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs once per second on mHandler. Starting at 180, it reschedules itself 179 times and stops
     * after the run that brings the value to 0, which is the last number shown.
     */
    private Runnable mUpgradeTime = new Runnable() {

        @Override
        public void run() {
            mUpgradingTime -= 1;
            if (mUpgradingTime > 0) {
                mHandler.postDelayed(this, 1000);
            }
            // Guards ticks that run before the dialog exists.
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getString(R.string.device_info_upgrade_start,
                        mUpgradingTime));
            }
        }
    };

    /**
     * Ends an upgrade that has not reported success in time: it stops the countdown and
     * unregisters the listener, then shows the failure dialog.
     */
    private Runnable mUpgradeTimeout = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(mUpgradeTime);
            mXMPPConnection.removeAsyncStanzaListener(mUpgradeListenr);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    // Kept in mAlertDialog so onDestroy can close it if the activity goes first.
                    mAlertDialog = new AlertDialog.Builder(DeviceInfoActivity.this)
                            .setMessage(R.string.device_info_upgarde_fail)
                            .setNegativeButton(android.R.string.ok, null).show();
                }
            });
        }
    };

    /**
     * Watches presence from the device during an upgrade for a control element that carries the
     * upgrade status.
     */
    private StanzaListener mUpgradeListenr = new StanzaListener() {

        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            // Presence without a set element in the urn:xmpp:iot:control namespace is ignored.
            IoTService service = packet.getExtension("set", "urn:xmpp:iot:control");
            if (service != null) {
                UpgradeService upgrade = new UpgradeService(service);
                int status = upgrade.getUpgradeStatus();
                // Only a success status ends the wait early; any other status is ignored and the
                // timeout later reports failure.
                if (status == UpgradeService.STATUS_SUCCESS) {
                    mHandler.removeCallbacks(mUpgradeTimeout);
                    mXMPPConnection.removeAsyncStanzaListener(mUpgradeListenr);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // On success the shown version becomes the reported latest one, and
                            // the badge and button return to their no-update state.
                            if (mFirmwareInfo != null) {
                                mVersionTextView.setText(mFirmwareInfo.getLastVersion());
                                findViewById(R.id.newTextView).setVisibility(View.GONE);
                                findViewById(R.id.upgradedButton).setClickable(false);
                            }
                            mProgressDialog.dismiss();
                            mAlertDialog = new AlertDialog.Builder(DeviceInfoActivity.this)
                                    .setMessage(R.string.device_info_upgarde_success)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Cancels the pending countdown and timeout and unregisters the listener so none of them runs
     * against this screen once it is gone; any dialog still showing is closed with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpgradeTime);
        mHandler.removeCallbacks(mUpgradeTimeout);
        mXMPPConnection.removeAsyncStanzaListener(mUpgradeListenr);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Formats an id of 16 or more characters as four tab-separated groups: chars 0-3, 4-7, 8-11
     * and the last four. For "ABCDEFGHIJKLMNOP" that is "ABCD\tEFGH\tIJKL\tMNOP"; with 20
     * characters, chars 12-15 are left out. Shorter or null input gives an empty string.
     */
    private String getDoorLockid(String doorLockId) {
        String deviceUid = "";

        if (doorLockId != null && doorLockId.length() >= 16) {
            deviceUid = doorLockId.substring(0, 4) + "\t" + doorLockId.substring(4, 8) + "\t"
                    + doorLockId.substring(8, 12) + "\t"
                    + doorLockId.substring(doorLockId.length() - 4);
        }
        return deviceUid;
    }

    /**
     * Reads the ipc flag from the device row: null, the text "null", empty or "1" count as on, any
     * other value as off, and no matching row also gives off.
     */
    private boolean isDoorFunction() {
        boolean isFunction = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[] {
                    mDevice.getJid()
                }, null);
        if (c.moveToFirst()) {
            String ipc = c.getString(c.getColumnIndex("ipc"));

            if (ipc == null || ipc.equalsIgnoreCase("null") || ipc.equalsIgnoreCase("")
                    || ipc.equalsIgnoreCase("1")) {
                isFunction = true;
            }
        }
        c.close();

        return isFunction;
    }

    /**
     * Asks the server for the lock id by UDID with an empty POST. Only a JSON reply with code 200
     * is used; any other reply or failure leaves the lock id and type fields as they are.
     */
    private void getDoorLockId(String udid) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(this, "http://" + getString(R.string.xmpp_host)
                + "/jdsmart/doorlockstatus/loadlockid/" + udid, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int code = response.optInt("code");
                if (code == 200) {
                    String lockId = response.optString("lockid");
                    mDoorlockidTextView.setText(getDoorLockid(lockId));

                    // Same four-character rule as onCreate: a shorter id still sets the id text,
                    // but leaves model and type unchanged.
                    if (lockId.length() >= 4 && lockId.substring(2, 4).equalsIgnoreCase("01")) {
                        mModelTextView.setText("JDSMART-T");
                        mDoorLockTypeTextView.setText("T" + lockId.substring(2, 4));
                    } else if (lockId.length() >= 4) {
                        mModelTextView.setText("JDSMART-T");
                        mDoorLockTypeTextView.setText("T" + lockId.substring(2, 4));
                    }
                    // Cached in the door-lock row for this jid, so a later onCreate can show it
                    // without calling the server.
                    ContentValues values = new ContentValues();
                    values.put("lockid", lockId);

                    getContentResolver().update(DoorlockMetaData.CONTENT_URI, values,
                            "jid=?", new String[] {
                                mDevice.getJid()
                            });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

            }
        });
    }

    /**
     * 获取摄像头是否允许公开自己的摄像头，供其他用户访问
     * 
     * @param udid
     */
    private void queryCameraAllow(String udid) {
        // Loads the camera guest flag. Code 200 stores the raw string in mAllowguest and checks
        // the box only when the value reads as integer 1. Other codes and failures change nothing,
        // so mAllowguest can stay null and the next onAllowClick retries the load.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(this,
                "http://" + getString(R.string.xmpp_host)
                        + "/core/hikvideo/allowguest/load/" + udid, null,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        int code = response.optInt("code");
                        if (code == 200) {
                            mAllowguest = response.optString("allowguest");
                            // optInt yields 0 for a value that is not a number, so such a value
                            // leaves the box unchecked.
                            mAllowCheckBox.setChecked(response.optInt("allowguest") == 1);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                });
    }

    /**
     * 设置摄像头公开
     * 
     * @param udid
     * @param tag
     */
    private void isAllow(String udid, String tag) {
        // Sends the new flag as the last path segment. Success and failure both close the progress
        // dialog and reload the flag, so the checkbox always ends at the server's value.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(this, "http://" + getString(R.string.xmpp_host)
                + "/core/hikvideo/allowguest/set/" + udid + "/" + tag, null,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                queryCameraAllow(XmppStringUtils.parseLocalpart(mDevice.getJid()));
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissProgressDialog();
                                queryCameraAllow(XmppStringUtils.parseLocalpart(mDevice.getJid()));
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A JSON error body is routed to the string failure handler so the same
                        // close-and-reload runs.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }

                });
    }

}
