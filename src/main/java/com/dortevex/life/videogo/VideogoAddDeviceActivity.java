/*
 * Adds a camera device to the user's account. It takes the name, group and verification code from
 * a form and builds the device's XMPP JID from the model and serial number in the launching
 * intent. Before registering, it asks an HTTP service whether the user may add that device. If
 * allowed, it registers over the XMPP connection, checks the device's allow state, creates a
 * roster entry and polls the local device table until the device appears. Work moves between HTTP
 * callbacks, Smack stanza callbacks, a background polling runnable and the UI thread through
 * runOnUiThread and runOnBackgroundThread. One progress dialog, shown when Done is pressed, is
 * passed through all of these steps and dismissed by whichever branch ends the attempt.
 */
package com.dortevex.life.videogo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.DeviceAllow;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.ChooseGroupActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class VideogoAddDeviceActivity extends NavigationBarActivity {
    /**
     * Tags the ChooseGroupActivity launch so that onActivityResult only reacts to that result;
     * results for any other request code are ignored.
     */
    private static final int REQUEST_CODE = 765;

    /**
     * The name and group fields become the roster entry's name and its only group. The verify code
     * typed in mKeyTextView is both stored for the serial number and sent with the registration.
     */
    private EditText mNameTextView;
    private EditText mGroupTextView;
    private EditText mKeyTextView;


    /**
     * Prefills the form from the intent extras, then leaves at once if the device's JID is already
     * in the roster. The duplicate check runs only when LifeKit has a connection object. Without
     * one, the form stays open, and onRightButtonClick rejects the attempt later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videogo_add_device);


        setRightButtonText(R.string.action_done);


        mNameTextView = findViewById(R.id.name);
        mNameTextView.setText(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));

        mKeyTextView = findViewById(R.id.keyText);
        mKeyTextView.setText(getIntent().getStringExtra("com.dortevex.EXTRA_VERIFY_CODE"));

        mGroupTextView = findViewById(R.id.groupTextView);
        String group = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
        // TextUtils.isEmpty is true for both null and "", so a missing or blank group extra falls
        // back to the home_my_device string.
        if(TextUtils.isEmpty(group)) {
            group = getString(R.string.home_my_device);
        }
        mGroupTextView.setText(group);


        String model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
        String serialNo = getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO");
        // onRightButtonClick derives the udid and JID from the same two extras in the same way.
        // That keeps the JID checked here identical to the one later added to the roster.
        // completeJidFrom joins the udid as localpart with the xmpp_service domain, giving
        // udid@service.
        String udid = Videogo.getUDID(model, serialNo);
        String jid = XmppStringUtils.completeJidFrom(udid, getString(R.string.xmpp_service));

        if (LifeKit.getConnection() != null) {
            Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
            // A match means the account already has this device. The toast is shown and the
            // activity finishes instead of letting the user register it twice.
            if (roster.contains(jid)) {
                Toast.makeText(this, R.string.device_already_add, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }



    /**
     * Checks, in order, the name, the verify code and the connection state. Each failure shows its
     * own toast and returns before the progress dialog is created, so no dialog is left open on
     * these paths. The group text is used as it stands.
     */
    @Override
    protected void onRightButtonClick(View v) {


        String name = mNameTextView.getText().toString();
        if(TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.add_device_name_null, Toast.LENGTH_SHORT).show();
            return;
        }
        String verifyCode = mKeyTextView.getText().toString();
        if(TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.videogo_verify_code_null, Toast.LENGTH_SHORT).show();
            return;
        }
        String group = mGroupTextView.getText().toString();
        // The connection must be non-null, connected and authenticated. The roster entry created
        // later throws NotLoggedInException without a logged-in session, and the registration
        // stanza needs a live connection.
        if (LifeKit.getConnection() == null || !LifeKit.getConnection().isConnected() || !LifeKit.getConnection().isAuthenticated()) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Recomputed from the intent rather than kept from onCreate. The same model and serial
        // therefore always give the same udid and JID.
        String model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
        String serialNo = getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO");
        String udid = Videogo.getUDID(model, serialNo);
        String jid = XmppStringUtils.completeJidFrom(udid, getString(R.string.xmpp_service));
        // From here on, isAllow and its callbacks own this dialog. Each of their ending branches
        // dismisses it, either directly or through showAddFailed.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this);


        // Stores the verify code under the serial number before the server is asked anything. It
        // is kept even if the add attempt fails afterwards.
        User.get(this).setVideogoVerifyCode(serialNo, verifyCode);

        // Starts the asynchronous chain and returns at once. The result arrives through the HTTP
        // and XMPP callbacks inside isAllow.
        isAllow(model, serialNo, verifyCode, udid, progressDialog, jid, name, group);



    }

    /**
     * Opens the group chooser for a result under REQUEST_CODE. The current group is passed as an
     * extra only when the field is not empty.
     */
    public void onChooseGroupClick(View view) {
        Intent intent = new Intent(this, ChooseGroupActivity.class);
        String group = mGroupTextView.getText().toString();
        if(!TextUtils.isEmpty(group)) {
            intent.putExtra("com.dortevex.EXTRA_GROUP", group);
        }

        startActivityForResult(intent, REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to REQUEST_CODE replaces the group text. A cancelled chooser
        // leaves the field as it was.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String group = data.getStringExtra("com.dortevex.EXTRA_GROUP");
            mGroupTextView.setText(group);
        }

    }



    /**
     * Posts to the UI thread, so it can be called from the background polling runnable or from an
     * HTTP callback. It dismisses the dialog and shows a fixed failure toast, leaving the activity
     * open for a retry.
     */
    private void showAddFailed(final MyProgressDialog progressDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(VideogoAddDeviceActivity.this, "添加设备失败,请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the device content provider for rows whose jid column equals the given JID. The
     * activity treats a device as present once the provider has at least one such row, and one or
     * several matching rows both return true. It runs on the background thread inside the polling
     * loop in isAllow, and closes the cursor before returning.
     */
    private boolean hasDeviceByJid(String jid) {
        Cursor c = getContentResolver().query(
                DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[] { jid }, null);

        boolean hasDevice = c.getCount() > 0;
        c.close();
        return hasDevice;
    }
    /**
     * POSTs with no parameters to a per-user, per-device path on the xmpp_host server, using
     * deviceId, the udid taken from the JID's localpart. On a code 200 reply, it copies the
     * device's role into the owner column of the local device rows for this JID. Nothing changes
     * the dialog or the activity, because the caller has already dismissed one and left the other.
     */
    public void queryCmaeraCode(String deviceId, final String jid) {
        AsyncHttpClient client = new AsyncHttpClient();
        String host = "http://"
                + getString(R.string.xmpp_host) + "/core/userhikvideo/load/"
                + User.get(this).getUsername() + "/" + deviceId;
        client.post(this, host, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // optInt returns 0 when "code" is missing or not numeric. Such a reply
                        // counts as non-200, and the owner column is left as it was.
                        if(response.optInt("code") == 200) {
                            JSONObject json = response.optJSONObject("userhikvideo");
                            String role = json.optString("role");
                            boolean owner = false;
                            // The comparison ignores case. For example, role "Master" or "master"
                            // gives owner 1, while "guest" or an empty role gives owner 0.
                            if(role.equalsIgnoreCase("master")) {
                                owner = true;
                            }


                            // Only the owner column is put into the ContentValues, so the update
                            // leaves every other column of the matching rows untouched.
                            ContentValues values = new ContentValues();
                            values.put("owner", owner ? 1 : 0);
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] { jid });

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
    }


    /**
     * Asks the canadd service whether this user may add the udid, then picks a branch. Code 200
     * with canadd true goes on to registration. Code 200 with canadd false shows
     * no_premission_add. Any other code registers anyway. HTTP failures show the retry toast. The
     * final arguments are captured by the nested callbacks, which outlive this call.
     */
    private void isAllow(final String model, final String serialNo, final String verifyCode, final String udid, final MyProgressDialog progressDialog, final String jid, final String name, final String group) {
        AsyncHttpClient client = new AsyncHttpClient();
        String host = "http://"
                + getString(R.string.xmpp_host) + "/core/hikvideo/canadd/"
                + User.get(this).getUsername() + "/" + udid;
        client.post(this, host, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if(response.optInt("code") == 200) {
                            // optBoolean returns false when "canadd" is missing or not a boolean.
                            // A 200 reply without that field is therefore handled as a refusal.
                            boolean canadd = response.optBoolean("canadd");

                            if(canadd) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // VideogoRegister is fetched for the current LifeKit
                                        // connection on the UI thread. The registration request is
                                        // sent from there.
                                        VideogoRegister register = VideogoRegister.getInstance(LifeKit.getConnection());
                                        try {
                                            // Sends the registration with the model, serial and
                                            // verify code. A reply stanza continues the add
                                            // through processPacket. An error reaches
                                            // processException, which dismisses the dialog and
                                            // shows its own fixed failure toast.
                                            register.registe(model, serialNo, verifyCode, new StanzaListener() {
                                                        @Override
                                                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

                                                            // The remaining work is moved off the callback
                                                            // thread. DeviceAllow.load and Roster.createEntry
                                                            // wait for server replies, and the polling loop can
                                                            // sleep for up to 40 seconds in total.
                                                            runOnBackgroundThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    DeviceAllow deviceAllow = new DeviceAllow(jid, LifeKit.getConnection());
                                                                    try {
                                                                        // The three load exceptions are only logged.
                                                                        // isAllow() then decides using whatever state the
                                                                        // DeviceAllow object holds after the failed load.
                                                                        deviceAllow.load();
                                                                    } catch (SmackException.NotConnectedException e) {
                                                                        e.printStackTrace();
                                                                    } catch (XMPPException.XMPPErrorException e) {
                                                                        e.printStackTrace();
                                                                    } catch (SmackException.NoResponseException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    // Only an allowed device gets a roster entry.
                                                                    // Otherwise, the else branch shows no_premission_add
                                                                    // and the activity stays open.
                                                                    if (deviceAllow.isAllow()) {
                                                                        Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
                                                                        try {
                                                                            // Adds the JID to the roster under the typed name,
                                                                            // with the chosen group as its single group. Each of
                                                                            // the four exceptions below shows the retry toast
                                                                            // and returns, so no polling happens after a failed
                                                                            // entry.
                                                                            roster.createEntry(jid, name, new String[] { group });
                                                                        } catch (SmackException.NotLoggedInException e) {
                                                                            e.printStackTrace();
                                                                            showAddFailed(progressDialog);
                                                                            return;
                                                                        } catch (SmackException.NoResponseException e) {
                                                                            e.printStackTrace();
                                                                            showAddFailed(progressDialog);
                                                                            return;
                                                                        } catch (XMPPException.XMPPErrorException e) {
                                                                            e.printStackTrace();
                                                                            showAddFailed(progressDialog);
                                                                            return;
                                                                        } catch (SmackException.NotConnectedException e) {
                                                                            e.printStackTrace();
                                                                            showAddFailed(progressDialog);
                                                                            return;
                                                                        }

                                                                        // Wait up to 40 seconds for the device to show up in the local device table
                                                                        for (int i = 0; i < 40; i++) {
                                                                            // Each pass makes one provider query. On a miss it
                                                                            // sleeps 1000 ms, so 40 misses end the loop roughly
                                                                            // 40 seconds after the roster entry was created. An
                                                                            // interrupted sleep is only logged, and the loop
                                                                            // goes on to its next pass.
                                                                            boolean hasdevice = hasDeviceByJid(jid);
                                                                            if (hasdevice) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // Runs on the UI thread. The owner lookup is started
                                                                                        // before the dialog is dismissed and the screen is
                                                                                        // left, so its HTTP reply is handled after this
                                                                                        // activity has already been popped.
                                                                                        queryCmaeraCode(XmppStringUtils.parseLocalpart(jid), jid);
                                                                                        progressDialog.dismiss();
                                                                                        onBackPressed();

                                                                                    }
                                                                                });
                                                                                // Returning from the background runnable here skips
                                                                                // the timeout branch below.
                                                                                return;
                                                                            } else {
                                                                                try {
                                                                                    Thread.sleep(1000);
                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }
                                                                        // After 40 misses, the dialog is closed and the
                                                                        // activity finishes without a toast and without the
                                                                        // owner lookup. The roster entry created above is
                                                                        // not removed here.
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progressDialog.dismiss();
                                                                                finish();
                                                                            }
                                                                        });
                                                                    } else {
                                                                        // Handles the not-allowed result from DeviceAllow.
                                                                        // The user sees no_premission_add, and no roster
                                                                        // entry is created.
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progressDialog.dismiss();
                                                                                Toast.makeText(VideogoAddDeviceActivity.this, R.string.no_premission_add, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                        }

                                                    }, new ExceptionCallback() {
                                                        @Override
                                                        public void processException(Exception exception) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.dismiss();
                                                                    Toast.makeText(VideogoAddDeviceActivity.this, "添加设备失败，验证码错误", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                            });
                                        } catch (SmackException.NotConnectedException e) {
                                            // registe throws NotConnectedException right away when
                                            // the stanza cannot be sent. In that case neither
                                            // callback runs, so the dialog is closed here.
                                            e.printStackTrace();
                                            showAddFailed(progressDialog);
                                        }
                                    }
                                });




                            } else {
                                // The server answered 200 but refused the add. The dialog is
                                // closed and the user stays on the form.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(VideogoAddDeviceActivity.this, R.string.no_premission_add, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }





                        } else {
                            // Server gave no usable answer: try to register the device anyway
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs the same steps as the canadd-true branch: register,
                                    // load the allow state, create the roster entry, poll for up
                                    // to 40 seconds, then query the owner. A change to one branch
                                    // needs the same change in the other.
                                    VideogoRegister register = VideogoRegister.getInstance(LifeKit.getConnection());
                                    try {
                                        register.registe(model, serialNo, verifyCode, new StanzaListener() {
                                            @Override
                                            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

                                                // Leaves the stanza callback thread for the same
                                                // reason as the canadd-true branch: the load, roster
                                                // and sleep calls below block.
                                                runOnBackgroundThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DeviceAllow deviceAllow = new DeviceAllow(jid, LifeKit.getConnection());
                                                        try {
                                                            // Load failures are only logged here too, and
                                                            // isAllow() decides from the DeviceAllow object's
                                                            // state as it then stands.
                                                            deviceAllow.load();
                                                        } catch (SmackException.NotConnectedException e) {
                                                            e.printStackTrace();
                                                        } catch (XMPPException.XMPPErrorException e) {
                                                            e.printStackTrace();
                                                        } catch (SmackException.NoResponseException e) {
                                                            e.printStackTrace();
                                                        }

                                                        if (deviceAllow.isAllow()) {
                                                            Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
                                                            try {
                                                                // Same single-group roster entry. Any of the four
                                                                // exceptions ends the attempt through showAddFailed.
                                                                roster.createEntry(jid, name, new String[] { group });
                                                            } catch (SmackException.NotLoggedInException e) {
                                                                e.printStackTrace();
                                                                showAddFailed(progressDialog);
                                                                return;
                                                            } catch (SmackException.NoResponseException e) {
                                                                e.printStackTrace();
                                                                showAddFailed(progressDialog);
                                                                return;
                                                            } catch (XMPPException.XMPPErrorException e) {
                                                                e.printStackTrace();
                                                                showAddFailed(progressDialog);
                                                                return;
                                                            } catch (SmackException.NotConnectedException e) {
                                                                e.printStackTrace();
                                                                showAddFailed(progressDialog);
                                                                return;
                                                            }
                                                            // Wait up to 40 seconds for the device to show up in the local device table
                                                            for (int i = 0; i < 40; i++) {
                                                                // Same poll as above: one query per second for at
                                                                // most 40 passes, stopping at the first matching
                                                                // row.
                                                                boolean hasdevice = hasDeviceByJid(jid);
                                                                if (hasdevice) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Starts the owner lookup for the udid localpart,
                                                                            // then dismisses and leaves, just as in the canadd
                                                                            // branch.
                                                                            queryCmaeraCode(XmppStringUtils.parseLocalpart(jid), jid);
                                                                            progressDialog.dismiss();
                                                                            onBackPressed();
                                                                        }
                                                                    });
                                                                    return;
                                                                } else {
                                                                    try {
                                                                        Thread.sleep(1000);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                            // On timeout, closes the dialog and finishes without
                                                            // the owner lookup.
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.dismiss();
                                                                    finish();
                                                                }
                                                            });
                                                        } else {
                                                            // Not allowed: dismisses and shows no_premission_add
                                                            // without creating a roster entry.
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.dismiss();
                                                                    Toast.makeText(VideogoAddDeviceActivity.this, R.string.no_premission_add, Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }

                                        }, new ExceptionCallback() {
                                            @Override
                                            public void processException(Exception exception) {
                                                // A registration error on this path gets the same
                                                // fixed failure toast as in the canadd branch.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        Toast.makeText(VideogoAddDeviceActivity.this, "添加设备失败，验证码错误", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        });
                                    } catch (SmackException.NotConnectedException e) {
                                        // A send failure here ends the attempt through
                                        // showAddFailed, because no callback will follow.
                                        e.printStackTrace();
                                        showAddFailed(progressDialog);
                                    }
                                }
                            });


                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(VideogoAddDeviceActivity.this, "添加设备失败,请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        showAddFailed(progressDialog);
                    }
                });
    }

}
