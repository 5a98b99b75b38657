/*
 * Binds a device, named by a udid query parameter in the launching URI, into the user's XMPP
 * roster. onCreate finishes when there is no URI, no udid, or the device is already in the roster;
 * otherwise it prefills the name and group fields. Done, or the layout's Add button, checks the
 * name and asks DeviceAllow on a background thread whether binding is allowed. If it is, the code
 * creates the roster entry and polls the local device provider for a row with that JID. Group
 * choice goes through ChooseGroupActivity and comes back in onActivityResult.
 */
package com.dortevex.life.device;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.DeviceAllow;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.widget.MyProgressDialog;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.util.XmppStringUtils;

public class BindDeviceActivity extends NavigationBarActivity {

    /**
     * Matched in onActivityResult to recognise the ChooseGroupActivity result.
     */
    private static final int REQUEST_CODE = 765;

    private EditText mNameTextView;
    private EditText mGroupTextView;

    private String mGroup;
    private String mUDID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        setRightButtonText(R.string.action_done);
        mNameTextView = (EditText) findViewById(R.id.name);
        mGroupTextView = (EditText) findViewById(R.id.groupTextView);

        Uri uri = getIntent().getData();
        if (uri != null) {
            mUDID = uri.getQueryParameter("udid");
            if (mUDID == null) {
                finish();
            } else {
                // Builds "udid@service" from the udid and the xmpp_service string; run() builds
                // the same address, so the roster check, the permission check and the new entry
                // all use one JID.
                String bareJid = XmppStringUtils.completeJidFrom(mUDID, getString(R.string.xmpp_service));
                Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
                if (roster.contains(bareJid)) {
                    Toast.makeText(this, R.string.device_already_add, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    mGroup = uri.getQueryParameter("group");
                    // A missing or empty group falls back to the default "my device" group string.
                    if (TextUtils.isEmpty(mGroup)) {
                        mGroup = getString(R.string.home_my_device);
                    }

                    String man = uri.getQueryParameter("man");
                    // For man=videogo, compared case-insensitively, neither text field is filled
                    // here, so Done refuses until the user types a name.
                    if (man != null && man.equalsIgnoreCase("videogo")) {
                        String serialNo = uri.getQueryParameter("serialNo");
                        String model = uri.getQueryParameter("model");
                    } else {
                        String name = uri.getQueryParameter("name");
                        // Without a name parameter, the name comes from the model through
                        // DeviceUtil; if both are absent, name stays null and the field is left
                        // empty.
                        if (name == null) {
                            String model = uri.getQueryParameter("model");
                            if (model != null) {
                                name = DeviceUtil.getDeviceName(model);
                            }
                        }

                        mNameTextView.setText(name);
                        mGroupTextView.setText(mGroup);
                    }
                }
            }
        } else {
            finish();
        }



    }

    @Override
    protected void onRightButtonClick(View v) {
        final String name = mNameTextView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.add_device_name_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // The group is sent as typed, so an empty field becomes an empty group name.
        final String group = mGroupTextView.getText().toString();
        final XMPPConnection connection = LifeKit.getConnection();


        // The connection must be both connected and authenticated. Otherwise a network-error toast
        // is shown at once and no progress dialog opens.
        if (connection.isConnected() && connection.isAuthenticated()) {
            final MyProgressDialog progressDialog = MyProgressDialog.show(this);
            // The XMPP calls and polling run off the UI thread. Every exit path below dismisses
            // the progress dialog on the UI thread.
            runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    String bareJid = XmppStringUtils.completeJidFrom(mUDID, getString(R.string.xmpp_service));
                    DeviceAllow deviceAllow = new DeviceAllow(bareJid, connection);
                    // Load errors are logged and not rethrown; a failed load is reported as a
                    // network error, otherwise isAllow decides the next step.
                    boolean loaded = false;
                    try {
                        deviceAllow.load();
                        loaded = true;
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    }

                    if (!loaded) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(BindDeviceActivity.this, R.string.network_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    // When binding is not allowed, the user is told the device has been added by
                    // someone else.
                    if (deviceAllow.isAllow()) {
                        Roster roster = Roster.getInstanceFor(connection);
                        // createEntry failures are only printed, and polling still runs
                        // afterwards. A failed create therefore ends with add_device_fail once the
                        // polling window runs out.
                        try {
                            roster.createEntry(bareJid, name, new String[]{group});
                        } catch (SmackException.NotLoggedInException e) {
                            e.printStackTrace();
                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }

                        // Checks up to 40 times, sleeping 1000 ms after each miss. The first check
                        // comes right after createEntry, so failure is reported after roughly 40
                        // seconds.
                        for (int i = 0; i < 40; i++) {
                            if (hasDeviceByJid(bareJid)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        // Leaves the screen only after the device row exists in
                                        // the local provider.
                                        onBackPressed();
                                    }
                                });
                                return;
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt is printed and the loop goes on with the next
                                // check.
                                e.printStackTrace();
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(BindDeviceActivity.this, R.string.add_device_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(BindDeviceActivity.this, R.string.device_add_by_other,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Add button of the shared activity_add_device layout.
     */
    public void onAddClick(View v) {
        // Lets the layout's Add button share the same validation and binding flow as the Done
        // button.
        onRightButtonClick(v);
    }

    public void onChooseGroupClick(View view) {
        Intent intent = new Intent(this, ChooseGroupActivity.class);
        String group = mGroupTextView.getText().toString();
        // The current group is passed to the chooser only when the field is not empty.
        if (!TextUtils.isEmpty(group)) {
            intent.putExtra("com.dortevex.EXTRA_GROUP", group);
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored; data is read only on RESULT_OK.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String group = data.getStringExtra("com.dortevex.EXTRA_GROUP");
            mGroupTextView.setText(group);
        }
    }

    private boolean hasDeviceByJid(String jid) {
        boolean has;
        // Any row whose jid column equals the argument counts; the selection argument keeps the
        // JID out of the SQL text.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] {jid}, null);
        has = c.getCount() > 0;
        c.close();
        return has;
    }

}
