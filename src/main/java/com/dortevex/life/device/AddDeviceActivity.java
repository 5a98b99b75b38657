/*
 * Adds a device to the user's list after the user names it and picks a group, using model, type,
 * SSID, name, group and JID from intent extras. onAddClick requires a non-empty name and a
 * connected, authenticated XMPP connection, then takes one of two paths. For seven listed model
 * names it registers the device through WebService.addRFDevice and inserts the row into the
 * DeviceMetaData provider itself. Other models go through a background task that checks
 * DeviceAllow, creates a roster entry and polls the provider until a row for the JID appears.
 * onChooseGroupClick and onActivityResult round-trip the group text through ChooseGroupActivity.
 */
package com.dortevex.life.device;

import android.app.Activity;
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
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.DeviceAllow;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class AddDeviceActivity extends NavigationBarActivity {
    /**
     * Request code that marks the result coming back from ChooseGroupActivity.
     */
    private static final int REQUEST_CODE = 765;

    private EditText mNameTextView;
    private EditText mGroupTextView;

    /**
     * Chooses the add path in onAddClick; a null value takes the roster path.
     */
    private String mModle;
    private String mType;
    /**
     * Stored in the provider's ssid column and sent by upDateUUID.
     */
    private String mSSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        try{
            mModle = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
            mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
            mSSID = getIntent().getStringExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID");
        }catch(Exception  e){
            e.printStackTrace();
        }
        mNameTextView = (EditText) findViewById(R.id.name);
        mNameTextView.setText(getIntent()
                .getStringExtra("com.dortevex.EXTRA_NAME"));

        mGroupTextView = (EditText) findViewById(R.id.groupTextView);
        String group = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
        // An empty or missing group extra falls back to the default group string.
        if (TextUtils.isEmpty(group)) {
            group = getString(R.string.home_my_device);
        }
        mGroupTextView.setText(group);
    }

    public void onAddClick(View v) {
        final String name = mNameTextView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.add_device_name_null,
                    Toast.LENGTH_SHORT).show();
        } else {
            final String group = mGroupTextView.getText()
                    .toString();
            // Checked before either path, so even the web-service path is refused with
            // network_error when the connection is down.
            final XMPPConnection connection = LifeKit.getConnection();
            if (connection == null || !connection.isConnected()
                    || !connection.isAuthenticated()) {
                Toast.makeText(this, R.string.network_error,
                        Toast.LENGTH_SHORT).show();

            } else {
                final MyProgressDialog progressDialog = MyProgressDialog.show(this);
                // Matching ignores case, so "JD-RFSMK01" also takes the web-service path.
                if(mModle  != null  && (mModle.equalsIgnoreCase("jd-rfsmk01")||mModle.equalsIgnoreCase("jd-rfpir01")||mModle.equalsIgnoreCase("jd-rfgas01")||mModle.equalsIgnoreCase("jd-rfwater01")||mModle.equalsIgnoreCase("jd-rfsiren01")||mModle.equalsIgnoreCase("jd-rfplug01")||mModle.equalsIgnoreCase("jd-rfdoor01"))){
                    // Used raw as the device id here, unlike the other path, which parses the same
                    // extra into a bare JID.
                    final String cudid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
                    WebService.addRFDevice(User.get(this).getUsername(),cudid,name,new JsonHttpResponseHandler(){

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            // The JSON "code" field is separate from the HTTP status; anything
                            // other than 200 shows the server's message and keeps the screen open.
                            if(response.optInt("code")  == 200){
                                // For example, a cudid of "abc" and a service name of "example"
                                // give "abc@example".
                                final String  bareJid = cudid+"@"+getString(R.string.xmpp_service);
                                Toast.makeText(AddDeviceActivity.this,response.optString("message"),Toast.LENGTH_SHORT).show();
                                // The insert must come first, because updataSSID only updates rows
                                // that already match this JID.
                                addRFDevice(bareJid,name,group,mModle);
                                updataSSID(bareJid);
                                progressDialog.dismiss();
                                AddDeviceActivity.this.finish();
                            }else{
                                AddDeviceActivity.this.runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(AddDeviceActivity.this,response.optString("message"),Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode,headers,responseString,throwable);
                            AddDeviceActivity.this.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(AddDeviceActivity.this,R.string.add_device_fail,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // The JSON-bodied failure is forwarded with a null string so both
                            // failure kinds share one handler.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }
                    });

                }else{
                    // The Smack calls and the Thread.sleep loop below block the thread they run
                    // on; UI work inside is posted back with runOnUiThread.
                    runOnBackgroundThread(new Runnable() {

                        @Override
                        public void run() {
                            // parseBareJid drops any resource part, so "dev@host/res" becomes
                            // "dev@host".
                            final String bareJid = XmppStringUtils.parseBareJid(getIntent()
                                    .getStringExtra("com.dortevex.EXTRA_JID"));
                            DeviceAllow deviceAllow = new DeviceAllow(bareJid,
                                    connection);
                            try {
                                // Each of the three load failures dismisses the dialog, shows the
                                // same message and returns before the roster is touched.
                                deviceAllow.load();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplication(), R.string.add_device_connection_server_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            } catch (XMPPException.XMPPErrorException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplication(), R.string.add_device_connection_server_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            } catch (SmackException.NoResponseException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplication(), R.string.add_device_connection_server_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            // When not allowed, no roster entry is made and no_premission_add is
                            // shown.
                            if (deviceAllow.isAllow()) {
                                Roster roster = Roster.getInstanceFor(connection);
                                boolean created = false;
                                try {
                                    // Adds the device to the roster under the typed name, in the
                                    // single chosen group.
                                    roster.createEntry(bareJid, name,
                                            new String[]{group});
                                    created = true;
                                } catch (SmackException.NotLoggedInException e) {
                                    e.printStackTrace();
                                } catch (SmackException.NoResponseException e) {
                                    e.printStackTrace();
                                } catch (XMPPException.XMPPErrorException e) {
                                    e.printStackTrace();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                                // Any of the four caught exceptions leaves created false and ends
                                // the task.
                                if (!created) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            Toast.makeText(AddDeviceActivity.this,
                                                    R.string.add_device_fail,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                // Checks for a row with this JID up to 40 times, sleeping 1000 ms
                                // after each miss, so it gives up after about 40 seconds.
                                for (int i = 0; i < 40; i++) {
                                    if (hasDeviceByJid(bareJid)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the "jd-dlrj45" model also reports its SSID
                                                // through upDateUUID.
                                                if(mModle  != null  && mModle.equalsIgnoreCase("jd-dlrj45")){
                                                   upDateUUID(bareJid);
                                                }
                                                ContentValues values = new ContentValues();
                                                // Sets the row's ipc column to "1" for this JID.
                                                values.put("ipc", "1");
                                                AddDeviceActivity.this.getContentResolver().update(DeviceMetaData.CONTENT_URI,values,"jid=?",new String[]{bareJid});
                                                progressDialog.dismiss();
                                                // Finishes every activity held in
                                                // MyApplication.mListActivity and empties the list
                                                // before onBackPressed leaves this screen.
                                                if (MyApplication.mListActivity.size() > 0) {
                                                    for (Activity activity : MyApplication.mListActivity) {
                                                        activity.finish();
                                                    }
                                                    MyApplication.mListActivity.clear();
                                                }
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
                                // Reached only after all 40 checks miss.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(AddDeviceActivity.this,
                                                R.string.add_device_fail,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(AddDeviceActivity.this,
                                                R.string.no_premission_add,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }

            }
        }
    }

    public void onChooseGroupClick(View view) {
        Intent intent = new Intent(this, ChooseGroupActivity.class);
        String group = mGroupTextView.getText().toString();
        // The current group is passed only when the field is not empty.
        if (!TextUtils.isEmpty(group)) {
            intent.putExtra("com.dortevex.EXTRA_GROUP", group);
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A cancelled chooser leaves the group text unchanged.
            if (resultCode == RESULT_OK) {
                String group = data
                        .getStringExtra("com.dortevex.EXTRA_GROUP");
                mGroupTextView.setText(group);
            }

        }
    }

    private boolean hasDeviceByJid(String jid) {
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{jid}, null);
        // True when at least one row has this JID; the cursor is closed before returning.
        boolean hasDevice = cursor.getCount() > 0;
        cursor.close();
        return hasDevice;
    }
    /**
     * 更新设备的 SSID
     */
    private  void updataSSID(String  jid){
        ContentValues values = new ContentValues();
        values.put("ssid",mSSID);
        getContentResolver().update(DeviceMetaData.CONTENT_URI,values,"jid=?",new String[]{jid});
    }

    /**
     * Posts the JID's local part as udid, with the username and mSSID, to a plugin endpoint on the
     * host named by R.string.xmpp_host, port 9090. A JSON code of 200 then writes the SSID into
     * the local row; a failure only calls super.
     */
    private  void upDateUUID(final String jid){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // parseLocalpart keeps the part before the "@", so "abc@example" gives "abc".
        params.put("udid", XmppStringUtils.parseLocalpart(jid));
        params.put("username",User.get(this).getUsername());
        params.put("ssid",mSSID);
        client.post("http://"+getString(R.string.xmpp_host)+":9090/plugins/thirdparty/service/device/rjreportssid", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(response.optInt("code") == 200){
                    updataSSID(jid);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
    //将射频设备添加到数据库中
    private void addRFDevice(String jid,String name,String group,String model){
        ContentValues values = new ContentValues();
        values.put("jid",jid);
        values.put("name",name);
        values.put("rgroup", group);
        values.put("model",model);
        values.put("type",mType);
        values.put("online",true);
        AddDeviceActivity.this.getContentResolver().insert(DeviceMetaData.CONTENT_URI,values);
    }


}
