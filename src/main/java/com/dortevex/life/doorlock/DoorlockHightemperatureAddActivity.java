/*
 * Collects a name, a phone number and an optional door password, and registers them as a
 * high-temperature notice contact for the current device with an HTTP POST. All values travel in
 * the URL path. A reply whose JSON code is 200 closes the screen, any other reply shows the
 * server's message, and a transport or parse failure shows a generic add-failed toast.
 */
package com.dortevex.life.doorlock;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class DoorlockHightemperatureAddActivity extends DeviceActivity {
    private EditText mNameEdit;
    private EditText mPhoneEdit;
    private EditText mDoorpwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hightemperature_add);
        mNameEdit = (EditText) findViewById(R.id.nameEditText);
        mPhoneEdit = (EditText) findViewById(R.id.phoneEditText);
        mDoorpwdEdit = (EditText) findViewById(R.id.doorpwdEditText);
        setRightButtonText(android.R.string.ok);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        String name = mNameEdit.getText().toString().trim();
        String phone = mPhoneEdit.getText().toString().trim();
        String pwd = mDoorpwdEdit.getText().toString().trim();
        // The name is checked before the phone, so when both are empty only the name prompt
        // appears. The password is optional.
        if (!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(phone)) {
                addContact(name, phone, pwd);
            } else {
                Toast.makeText(getApplication(), R.string.bluetooth_input_phone_number, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplication(), R.string.bluetooth_input_name, Toast.LENGTH_SHORT).show();
        }
    }

    private void addContact(String name, String phone, String doorpwd) {
        showProgressDialog();
        String url;
        // With an empty password the final path segment is left off, giving
        // ".../add/<udid>/<name>/<phone>" rather than ".../<phone>/<pwd>".
        if (TextUtils.isEmpty(doorpwd)) {
            // Uri.encode escapes the name so spaces and non-ASCII characters fit in one path
            // segment. The phone and password are appended as typed.
            url = "http://" + getString(R.string.xmpp_host) + "/jdsmart/doorlock/notice/hightempman/add/" + mDevice.getUDID() + "/" + Uri.encode(name) + "/" + phone;
        } else {
            url = "http://" + getString(R.string.xmpp_host) + "/jdsmart/doorlock/notice/hightempman/add/" + mDevice.getUDID() + "/" + Uri.encode(name) + "/" + phone + "/" + doorpwd;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The request has no body; all data is in the URL.
        client.post(this, url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                dismissProgressDialog();
                // Success is judged by the "code" field in the JSON body, not the HTTP status.
                // optInt gives 0 when the field is missing, which counts as failure.
                if (response.optInt("code") == 200) {
                    finish();
                } else {
                    Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dismissProgressDialog();
                Toast.makeText(getApplication(), R.string.door_add_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures that come with a JSON body are routed to the String overload, so both
                // failure kinds share one dismiss-and-toast path.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }
}
