/*
 * Manages SOS contacts for the device named by the "jid" extra, in a list whose last row is always
 * an add entry. Contacts are held in mPhoneList as JSON objects, loaded first from the cached
 * sos_ueer column of the Bluetooth content table and then replaced by the server records from
 * querySOS. Adding goes through a validated dialog and WebService.addSOS, deleting through a
 * long-press confirmation and WebService.deleteSOS. After a server reply, upDataSOSUser writes the
 * list back to the content table as {"users":[...]} and re-reads it, and querySOS refreshes from
 * the server again. An empty list is stored as the text "null".
 */
package com.dortevex.life.phoneholder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SOSActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView mListView;
    /**
     * Backing list for the adapter; each element carries sosid, mac, name, platenumber,
     * contactname and contact. The adapter shows one more row than this list holds.
     */
    private List<JSONObject> mPhoneList = new ArrayList<JSONObject>();
    /**
     * Device key as passed in; colons are stripped before it is sent to the server.
     */
    private String mJid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        mJid = getIntent().getStringExtra("jid");
        mListView = (ListView) findViewById(R.id.listView);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Shows the cached contacts at once; querySOS replaces them with the server copy when its
        // reply arrives.
        getSOSUser();
        mAdapter.notifyDataSetChanged();

        querySOS();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An index equal to the list size is the trailing add row: with two contacts, positions 0
        // and 1 are contacts and position 2 opens the dialog.
        if (position == mPhoneList.size()) {
            showDialog();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // The add row has no contact behind it, so a long press there shows no dialog.
        if (position != mPhoneList.size()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.phoneholder_delete_contact)
                    .setMessage(R.string.phoneholder_delete_contact_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // deleteSOS removes the entry with this sosid only after the server
                            // confirms.
                            deleteSOS(position, mPhoneList.get(position).optString("sosid"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        // Returning true consumes every long press, including one on the add row, so no click
        // follows it.
        return true;

    }

    /**
     * Caches one row's views for recycling; each row holds both the contact layout and the add
     * layout and shows only one of them.
     */
    class ViewHolder {
        TextView name;
        TextView car;
        TextView frindName;
        TextView frindPhone;

        LinearLayout infoLayout;
        RelativeLayout mAddLayout;
    }

    /**
     * Reads the cached JSON from the first matching row. A null column or the text "null" returns
     * before clearing, leaving mPhoneList unchanged. A missing users array makes length() throw
     * inside the try, which is caught and leaves the list cleared.
     */
    private void getSOSUser() {
        String json = null;

        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?",
                new String[]{mJid}, null);
        if (c.moveToFirst()) {
            json = c.getString(c.getColumnIndex("sos_ueer"));
        }
        c.close();

        if (json == null || json.equalsIgnoreCase("null")) {
            return;
        }

        mPhoneList.clear();

        try {
            JSONObject tempJson = new JSONObject(json);
            JSONArray tempJsonArray = tempJson.optJSONArray("users");
            for (int i = 0; i < tempJsonArray.length(); i++) {
                mPhoneList.add(tempJsonArray.optJSONObject(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the current list, then reloads it from the stored JSON and refreshes the view, so
     * the adapter shows what was written. With an empty list "null" is stored and the reload
     * returns early, keeping the list empty.
     */
    private void upDataSOSUser() {
        ContentValues values = new ContentValues();
        if (mPhoneList.size() > 0) {
            values.put("sos_ueer", phoneListToJson());
        } else {
            values.put("sos_ueer", "null");
        }
        getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI, values, "jid=?",
                new String[]{mJid});
        getSOSUser();
        mAdapter.notifyDataSetChanged();
    }

    private void showDialog() {
        final AlertDialog editDialog;
        View myview = LayoutInflater.from(this).inflate(
                R.layout.layout_phoneholder_edit_sosuser, null);

        final EditText nameEdit = (EditText) myview.findViewById(R.id.nameEdit);
        final EditText carEdit = (EditText) myview.findViewById(R.id.carEdit);
        final EditText frindnameEdit = (EditText) myview.findViewById(R.id.frindnameEdit);
        final EditText frindphoneEdit = (EditText) myview.findViewById(R.id.frindphoneEdit);

        // Both buttons get null listeners here; the real handlers are attached in onShow, once the
        // buttons exist.
        editDialog = new AlertDialog.Builder(SOSActivity.this)
                .setTitle(R.string.phoneholder_edit_contact)
                .setView(myview)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = editDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                final Button negativeButton = editDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                // Replacing the button's own click listener keeps the dialog open when validation
                // fails; it is closed only by the addSOS callbacks or the cancel button.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameEdit.getText().toString().trim();
                        String plateNumber = carEdit.getText().toString().trim();
                        String frindphone = frindphoneEdit.getText().toString().trim();
                        String frindname = frindnameEdit.getText().toString().trim();

                        // Checks run in the order name, plate, friend name, friend phone, then
                        // phone format; the first failure shows its toast and returns without a
                        // request.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(getApplication(), R.string.phoneholder_input_owen_name, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(plateNumber)) {
                            Toast.makeText(getApplication(), R.string.phoneholder_input_car_number, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.isEmpty(frindname)) {
                            Toast.makeText(getApplication(), R.string.phoneholder_input_friend_name, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.isEmpty(frindphone)) {
                            Toast.makeText(getApplication(), R.string.phoneholder_input_friend_phone, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!Util.validationPhoneNumber(frindphone)) {
                            Toast.makeText(getApplication(), R.string.phoneholder_input_right_friend_phone, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONObject jsonObj = new JSONObject();
                            // The local copy carries sosid -1 until querySOS replaces the list
                            // with the server's records and their sosid values.
                            jsonObj.put("sosid", "-1");
                            jsonObj.put("mac", BluetoothLocationUtil.deleteMacColon(mJid));
                            jsonObj.put("name", name);
                            jsonObj.put("platenumber", plateNumber);
                            jsonObj.put("contactname", frindname);
                            jsonObj.put("contact", frindphone);
                            addSOS(name, plateNumber, frindphone, frindname, jsonObj, editDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                });
            }
        });

        editDialog.show();
    }

    /**
     * Wraps the list as {"users":[...]}, the shape getSOSUser parses; two contacts give a users
     * array of two objects. On JSONException the text "null" is returned, which getSOSUser treats
     * as no contacts.
     */
    private String phoneListToJson() {
        String jsonresult = "null";
        JSONObject object = new JSONObject();
        JSONArray jsonarray;
        try {

            jsonarray = new JSONArray();
            for (int i = 0; i < mPhoneList.size(); i++) {
                jsonarray.put(mPhoneList.get(i));
            }

            object.put("users", jsonarray);
            jsonresult = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonresult;
    }


    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {

            // The extra row is the add entry at the end.
            return mPhoneList.size() + 1;
        }

        @Override
        public Object getItem(int position) {

            // Positions run from 0 to size - 1 for contacts; the add row index equals size.
            return mPhoneList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SOSActivity.this).inflate(R.layout.item_sos, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.car = (TextView) convertView.findViewById(R.id.car);
                holder.frindName = (TextView) convertView.findViewById(R.id.frindname);
                holder.frindPhone = (TextView) convertView.findViewById(R.id.frindphone);

                holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.infoLayout);
                holder.mAddLayout = (RelativeLayout) convertView.findViewById(R.id.addRelativeLayout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Visibility is set on both layouts in each branch because a recycled view may come
            // from the other kind of row.
            if (position == mPhoneList.size()) {
                holder.mAddLayout.setVisibility(View.VISIBLE);
                holder.infoLayout.setVisibility(View.GONE);
            } else {
                holder.mAddLayout.setVisibility(View.GONE);
                holder.infoLayout.setVisibility(View.VISIBLE);

                JSONObject item= mPhoneList.get(position);
                holder.name.setText(getString(R.string.phoneholder_my_name)+item.optString("name"));
                holder.car.setText(getString(R.string.phoneholder_my_car)+item.optString("platenumber"));
                holder.frindName.setText("\t\t"+getString(R.string.phoneholder_seek_salvation)+item.optString("contactname"));
                holder.frindPhone.setText(getString(R.string.phoneholder_help_number)+item.optString("contact"));
            }

            return convertView;

        }


    };

    /**
     * Sends the new contact with the colon-free MAC in upper case and the current username. A
     * reply with code 200 appends the local object; every reply shows the server's message, then
     * on the UI thread closes the dialog, persists the list and re-queries the server. A failed
     * request shows door_add_fail, closes the dialog and persists the list unchanged, without a
     * re-query.
     */
    private void addSOS(final String usernice, final String car, final String frindphone, final String frindname, final JSONObject object, final AlertDialog dialog) {
        WebService.addSOS(BluetoothLocationUtil.deleteMacColon(mJid).toUpperCase(), usernice, car, frindphone, frindname, User.get(SOSActivity.this).getUsername(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response.optInt("code") == 200) {
                            mPhoneList.add(object);
                        }

                        Toast.makeText(SOSActivity.this.getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                upDataSOSUser();
                                querySOS();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Toast.makeText(getApplication(), R.string.door_add_fail, Toast.LENGTH_SHORT).show();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                upDataSOSUser();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Routes the JSON-error failure to the string overload so both failure
                        // kinds get the same toast and cleanup.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
    }

    /**
     * Only a reply with code 200 changes anything: the first contact whose sosid matches is
     * removed, the list is persisted and the server re-queried. Matching by sosid rather than
     * index removes the intended entry even if the list changed while the request was pending. Any
     * other code or a failure leaves the list as it was.
     */
    private void deleteSOS(final int position,final String sosid) {
        WebService.deleteSOS(sosid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < mPhoneList.size(); i++) {
                                if (sosid.equals(mPhoneList.get(i).optString("sosid"))) {
                                    mPhoneList.remove(i);
                                    break;
                                }
                            }
                            upDataSOSUser();
                            querySOS();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * With code 200, replaces mPhoneList with copies holding just the six known fields of each
     * record; other reply codes and failures leave the list alone. The result is shown but not
     * written to the content table here; that happens on the next upDataSOSUser.
     */
    private void querySOS() {
        WebService.querySOS(BluetoothLocationUtil.deleteMacColon(mJid), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") == 200) {
                    try {
                        JSONArray array = response.optJSONArray("records");

                        // The list is cleared only after the records array is read, so a reply
                        // without a usable array leaves nothing of the old list.
                        mPhoneList.clear();

                        for (int i=0;i<array.length();i++){
                            JSONObject object=new JSONObject();
                            object.put("sosid",array.optJSONObject(i).optString("sosid"));
                            object.put("mac",array.optJSONObject(i).optString("mac"));
                            object.put("name",array.optJSONObject(i).optString("name"));
                            object.put("platenumber",array.optJSONObject(i).optString("platenumber"));
                            object.put("contactname",array.optJSONObject(i).optString("contactname"));
                            object.put("contact",array.optJSONObject(i).optString("contact"));
                            mPhoneList.add(object);
                        }

                        mAdapter.notifyDataSetChanged();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
}
