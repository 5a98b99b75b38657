/*
 * Edits the duress alarm settings for the current device: an enable switch, a message text and a
 * list of contact phones. On start the settings are loaded from a server plugin by HTTP GET, and
 * the list is filled from a comma-separated phone string. Contacts are added through
 * DoorlockIntimidationAlarmContactActivity and the message is edited in
 * DoorlockIntimidationAlarmMessageActivity, and both return through onActivityResult. Done
 * validates only when the alarm is enabled, then sends all four values as query parameters and
 * closes on success. The list adapter shows every contact plus one trailing row that opens the
 * add-contact screen.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorlockIntimidationAlarmActivity extends DeviceActivity implements AdapterView.OnItemClickListener {

    private CheckBox mAlarmCheckBox;
    private TextView mMessageTextView;
    /**
     * Phone strings shown in the list and sent joined by commas. Phones returned by the contact
     * screen are deduplicated, but loaded phones are appended as they arrive.
     */
    private List<String> mContacts = new ArrayList<String>();
    /**
     * Request codes that tell onActivityResult which child screen returned.
     */
    private static final int REQUEST_CODE_CONTACT = 101;
    private static final int REQUEST_CODE_MESSAGE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intimidation_alarm);
        setRightButtonText(R.string.action_done);
        mMessageTextView = (TextView) findViewById(R.id.messageTextView);
        mAlarmCheckBox = (CheckBox) findViewById(R.id.alarmCheckBox);

        ListView listView = (ListView) findViewById(R.id.contactListView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        loadAlarmPolice();
    }

    @Override
    protected void onRightButtonClick(View v) {
        // With the alarm off, an empty message or an empty contact list is accepted and saved as
        // is.
        if (mAlarmCheckBox.isChecked()) {
            if (TextUtils.isEmpty(mMessageTextView.getText())) {
                Toast.makeText(getApplication(), R.string.door_input_message, Toast.LENGTH_SHORT).show();
                return;
            } else if (mContacts.size() == 0) {
                Toast.makeText(getApplication(), R.string.door_add_contacts, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        RequestParams params = new RequestParams();
        params.put("udid", mDevice.getUDID());
        params.put("enable", mAlarmCheckBox.isChecked());
        params.put("message", mMessageTextView.getText());
        // An empty list is sent as "".
        params.put("phone", joinContactPhones());
        try {
            String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/doorlock/help/set";
            // The constructor argument sets the client's HTTP port, and the URL also names port
            // 9090.
            AsyncHttpClient client = new AsyncHttpClient(9090);
            // Settings go as query parameters on a GET. The reply body is only logged, and any
            // success closes the screen.
            client.get(this, url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("tag", response.toString());
                    dismissProgressDialog();
                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }
    }

    public void onAddContactClick(View view) {
        startActivityForResult(new Intent(this, DoorlockIntimidationAlarmContactActivity.class), REQUEST_CODE_CONTACT);
    }

    public void onEditMessageClick(View view) {
        Intent intent = new Intent(this, DoorlockIntimidationAlarmMessageActivity.class);
        intent.putExtra("message", mMessageTextView.getText());
        startActivityForResult(intent, REQUEST_CODE_MESSAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen leaves the state unchanged. The contact and message screens
        // also return without a result when their field is empty.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CONTACT:
                    String phone = data.getStringExtra("phone");
                    // A phone that is already in the list is ignored, so duplicates are not added
                    // from here.
                    if (!mContacts.contains(phone)) {
                        mContacts.add(phone);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case REQUEST_CODE_MESSAGE:
                    // getCharSequenceExtra matches the CharSequence that the message screen puts
                    // in.
                    mMessageTextView.setText(data.getCharSequenceExtra("message"));
                    break;
            }
        }
    }

    /**
     * Joins the contact phone numbers with commas.
     */
    private String joinContactPhones() {
        // For example, ["+86-1", "+86-2"] gives "+86-1,+86-2", and an empty list gives "".
        if (mContacts.size() == 0) return "";
        boolean fisrt = true;
        StringBuffer phones = new StringBuffer();
        for (String phone : mContacts) {
            if (fisrt) {
                fisrt = false;
                phones.append(phone);
            } else {
                phones.append(",").append(phone);
            }
        }
        return phones.toString();
    }

    /**
     * Fetches the saved settings; the "result" object holds enable, message and phone. If "result"
     * is missing, the JSONException is only logged and the fields keep their current values.
     */
    private void loadAlarmPolice() {
        showProgressDialog();
        String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/doorlock/help/load";
        RequestParams params = new RequestParams();
        params.put("udid", mDevice.getUDID());
        AsyncHttpClient client = new AsyncHttpClient(9090);
        client.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismissProgressDialog();
                Log.e("tag", response.toString());
                try {
                    JSONObject json = response.getJSONObject("result");
                    mAlarmCheckBox.setChecked(json.optBoolean("enable"));
                    mMessageTextView.setText(json.optString("message"));
                    // The phone string is split on commas, mirroring joinContactPhones, and the
                    // parts are appended to whatever mContacts already holds.
                    String str = json.optString("phone");
                    if (!TextUtils.isEmpty(str)) {
                        String[] phones = str.split(",");
                        for (String phone : phones) {
                            mContacts.add(phone);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // A position equal to the contact count is the trailing add row, which opens the same
        // contact screen as onAddContactClick.
        if (position == mContacts.size()) {
            startActivityForResult(new Intent(this, DoorlockIntimidationAlarmContactActivity.class), REQUEST_CODE_CONTACT);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.door_delete_contacts)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Because the add row is last, a contact row's position equals its
                            // index in mContacts. Deleting changes only the local list, and the
                            // server sees it on the next done.
                            mContacts.remove(position);
                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    // The last row is the "add contact" entry.
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One extra row for the add entry.
            return mContacts.size() + 1;
        }

        @Override
        public String getItem(int i) {
            // null marks the add row, and getView uses it to show the add label instead of a
            // phone.
            return i == mContacts.size() ? null : mContacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row is inflated anew, and the recycled view passed in is not reused.
            view = getLayoutInflater().inflate(R.layout.item_contact_text_view, null);
            TextView textView = (TextView) view.findViewById(R.id.phoneNumberTextView);
            String item = getItem(i);
            if (item == null) {
                textView.setText(R.string.door_add_contacts);
            } else {
                textView.setText(item);
            }
            return view;
        }
    };
}
