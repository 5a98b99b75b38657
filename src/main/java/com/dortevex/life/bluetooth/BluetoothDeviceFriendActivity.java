/*
 * Lists the other users the server records for this device and lets the owner remove them, keeping
 * the device's own user list in step. onCreate asks the device, through BluetoothService, to check
 * its relations. One second later it fetches the server list (getFriendUser) and reads the
 * device's stored names from the rel_user column (getRelUser). When a non-empty server list
 * arrives, each stored name missing from it, other than the current user, gets a clear command
 * sent to the device. Removing a user deletes the server record and, on success, sends the same
 * command and refetches.
 */
package com.dortevex.life.bluetooth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothDeviceFriendActivity extends BluetoothDeviceActivity implements PullToRefreshBase.OnRefreshListener {

    private FriendAdapter mFriendAdapter;
    /**
     * Server records for this device without the current user. FriendAdapter and hasUserExit read
     * it, and each successful fetch rebuilds it.
     */
    private List<JSONObject> mFirends = new ArrayList<>();
    /**
     * Names parsed from rel_user. They are compared with mFirends to decide which clear commands
     * to send.
     */
    private List<String> mPhoneList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_friend);

        // Assumes the service is already bound (getApplicationService not null) and that the base
        // class loaded mDevice.
        BluetoothControl.getInstance().getApplicationService().sendNotify(mDevice.getJid(), "relation:check");

        mFriendAdapter = new FriendAdapter();
        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setAdapter(mFriendAdapter);
        listView.setOnRefreshListener(this);

        // The fetch callbacks dismiss this dialog. getRelUser runs synchronously right after
        // getFriendUser starts its request, so it normally fills mPhoneList before the response
        // reaches upDataPhoneholderRelUser.
        showProgressDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFriendUser();
                getRelUser();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }

    /**
     * Asks for confirmation. Only OK calls removeUser; cancel does nothing.
     */
    private void deleteUserForDevice(final String rsid, final String mac, final String username) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_ac_user)
                .setMessage(R.string.delete_ac_user_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeUser(rsid, mac, username);
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onRefresh(final PullToRefreshBase refreshView) {
        // Goes to a background thread only to check isFinishing. Back on the UI thread it ends the
        // pull animation at once and starts a refetch, whose result updates the list later.
        runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.onRefreshComplete();
                        getFriendUser();
                    }
                });
            }
        });
    }

    /**
     * rel_user holds JSON text with a "users" array of user names, as the connection stores them.
     * A null column or the literal "null" leaves mPhoneList untouched. A missing array is caught
     * and leaves the list empty, since it was cleared first.
     */
    private void getRelUser(){

        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
            String rel = null;
            if (c.moveToFirst()) {
                rel = c.getString(c.getColumnIndex("rel_user"));
            }
            c.close();

        // Example: rel_user {"users":["a","b"]} gives mPhoneList [a, b].
        if (rel != null && !rel.equalsIgnoreCase("null")){
            mPhoneList.clear();
            try {
                JSONObject obj = new JSONObject(rel);
                JSONArray array = obj.optJSONArray("users");
                for (int i = 0;i<array.length();i++){
                    mPhoneList.add(array.optString(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Case-insensitive match of user against the username field of each server record. An empty
     * list gives false.
     */
    private boolean hasUserExit(String user){
        if (mFirends.size()>0){
            for (int i = 0;i<mFirends.size();i++){
                if (mFirends.get(i).optString("username").equalsIgnoreCase(user)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each stored entry absent from the server list, other than the current user's own name,
     * sends "clear:" plus the entry to the device. For example, entry "abc" gives "clear:abc".
     */
    private void upDataPhoneholderRelUser(){
        if (mPhoneList.size()>0){
            for (int i = 0;i<mPhoneList.size();i++){
                // Names are compared case-insensitively, both with the server records and with the
                // current user's name.
                if (!hasUserExit(mPhoneList.get(i)) && !mPhoneList.get(i).equalsIgnoreCase(User.get(BluetoothDeviceFriendActivity.this).getUsername())){
                    String username = mPhoneList.get(i);
                    String notify = "clear:"+username;
                    BluetoothControl.getInstance().getApplicationService().sendNotify(mDevice.getJid(), notify);
                }
            }
        }
    }

    private void getFriendUser(){
        // Queries the server with the device jid, MAC colons removed by BluetoothLocationUtil,
        // plus the current username.
        WebService.queryPhoneholderUser(BluetoothLocationUtil.deleteMacColon(mDevice.getJid()), User.get(BluetoothDeviceFriendActivity.this).getUsername(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only code 200 in the body counts as success. Any other code keeps the previous
                // list and only closes the dialog.
                if (response.optInt("code") == 200){
                    JSONArray array = response.optJSONArray("records");
                    // Cleared before refilling, so fetches from refresh or removal don't add
                    // duplicate rows.
                    mFirends.clear();
                    if (array.length()>0){
                        for (int i = 0;i<array.length();i++){
                            // The current user's own record is skipped, so the list holds only
                            // other users.
                            if (!array.optJSONObject(i).optString("username").equalsIgnoreCase(User.get(BluetoothDeviceFriendActivity.this).getUsername())){
                                mFirends.add(array.optJSONObject(i));
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                mFriendAdapter.notifyDataSetChanged();
                                // Clear commands go out only in this non-empty branch. An empty
                                // server list leaves the device's stored names alone.
                                upDataPhoneholderRelUser();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                mFriendAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }else{
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error bodies are passed to the string overload, so both failure forms just
                // close the dialog.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * rsid names the server record to delete. mac is the device address as the server returns it;
     * it is upper-cased and passed through addMacColon to address the device.
     */
    private void removeUser(String rsid, final String mac, final String username){
        WebService.removePhoneholderUser(rsid, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("code") == 200){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: removing user abc sends clear:abc to the device, then the
                            // list is refetched so the removed row disappears.
                            final String notify = "clear:"+username;
                            BluetoothControl.getInstance().getApplicationService().sendNotify(BluetoothLocationUtil.addMacColon(mac.toUpperCase()),notify);
                            getFriendUser();
                        }
                    });

                }else{
                    // Both a non-200 code and a request failure show the same short failure toast.
                    Toast.makeText(getApplication(), R.string.bluetooth_delete_user_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(getApplication(), R.string.bluetooth_delete_user_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each row is inflated fresh without reusing convertView, and the item id is just the
     * position.
     */
    class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFirends.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mFirends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = getLayoutInflater().inflate(R.layout.item_device_friend, null);
            TextView usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
            try {

                final JSONObject item = getItem(position);

                int isHistory = item.optInt("ishistory");

                // An ishistory of 0 and any other value give the row one of two fixed background
                // colors.
                if (isHistory == 0){
                    view.setBackgroundColor(16777215);
                }else {
                    view.setBackgroundColor(838860);
                }

                usernameTextView.setText(item.optString("username"));

                // The listener captures this row's JSON, so a tap deletes the user shown in it,
                // after confirmation.
                view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String rsid = item.optString("rsid");
                        String mac = item.optString("mac");
                        String username =item.optString("username");
                        deleteUserForDevice(rsid, mac, username);
                    }
                });
            } catch (Exception e) {
                // The error is only printed, and the row is still returned with whatever was
                // filled in.
                e.printStackTrace();
            }
            return view;
        }
    }
}
