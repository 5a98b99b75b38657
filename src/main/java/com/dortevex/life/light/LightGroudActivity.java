/*
 * Shows the user's device groups in a pull-to-refresh list, and lets the user open, create and
 * delete them through the server's group plugin on port 9090. Each onResume calls
 * queryDeviceGroups, which replaces mGroups with the server's userdevicegroups array and redraws
 * the adapter. A tap opens the control screen for a group with devices, or the group editor for an
 * empty one. A long press stores the row in mGroup, mGroupid and mUdidList for a confirm dialog,
 * which passes them to deleteGroup. The right bar button leads through an action sheet and a name
 * dialog to createGroup.
 */
package com.dortevex.life.light;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.CircularImageView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightGroudActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private PullToRefreshListView mListView;
    /**
     * These three are set by onItemLongClick and read later by the delete dialog's OK handler, so
     * they hold the row that was long-pressed last.
     */
    private String mGroup = null;
    private String mGroupid = null;
    private JSONArray mUdidList = null;
    /**
     * Holds the group objects as the server returned them, each read for groupname, groupid and
     * udids. The adapter and click handlers index into it directly, and each change to it is
     * followed by notifyDataSetChanged so the list matches.
     */
    private List<JSONObject> mGroups = new ArrayList<JSONObject>();
    private List<JSONObject> mUdids = new ArrayList<JSONObject>();



    /**
     * Binds one row per entry of mGroups. getItemId is just the position, so ids change whenever
     * the list is reloaded or shortened.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mGroups.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A row is inflated once and its views are cached in a Holder on the tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                holder = new Holder();

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.item_light_groud, null);
                holder.name = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.number = (TextView) convertView.findViewById(R.id.numTextView);
                holder.image = (CircularImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            JSONObject item = getItem(position);
            try {
                holder.name.setText(item.optString("groupname"));
                JSONArray udids = item.optJSONArray("udids");
                // Shows the device count, or 0 when the group has no udids array; for example, a
                // group with 7 udids shows "7".
                holder.number.setText((udids == null ? 0 : udids.length()) + "");
                ArrayList<Bitmap> list = new ArrayList<Bitmap>();
                if (!item.isNull("udids")) {
                    if (item.optJSONArray("udids").length() > 0) {

                        // Adds one icon per device, capped at five. With 7 udids the loop adds
                        // five bitmaps and breaks, so the circular image never receives more than
                        // five pieces.
                        for (int i = 0; i < item.optJSONArray("udids").length(); i++) {
                            // every device in a group is shown with the same model icon
                            String model = "jd-l5c";

                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), DeviceUtil.getDeviceIcon(model));
                            list.add(bmp);
                            if (list.size() == 5)
                                break;
                        }
                    } else {
                        // An empty udids array falls back to a single generic group icon, the same
                        // as a missing one below.
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_icon);
                        list.add(bmp);
                    }

                } else {

                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_icon);
                    list.add(bmp);
                }
                // The whole list is handed over at once so the circular view can lay out all the
                // pieces together.
                holder.image.setImageBitmaps(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        setRightButtonText(R.string.device_group_manager);

        mListView = (PullToRefreshListView) findViewById(R.id.listView);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Pulling only shows the refresh indicator for two seconds and then hides it. It does not
        // reload the groups; that happens in onResume.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The delayed callback can fire after the user has left, so it stops if
                        // the activity is finishing.
                        if (isFinishing()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                refreshView.onRefreshComplete();
                            }
                        });

                    }
                }, 2000);

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so groups created or edited in the screens started from here
        // show up when the user returns.
        queryDeviceGroups();

    }

    @Override
    protected void onRightButtonClick(View v) {
        ActionSheet actionSheet = new ActionSheet(this);
        // The sheet offers a single item, which opens the name dialog.
        actionSheet.addMenuItem(R.string.create_group, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDeviceGroup();
            }
        });


        actionSheet.show();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String group = null;
        JSONArray udidList = null;
        String groupid = null;
        try {
            // The row position is shifted down by one to index mGroups. Position 0 gives index -1;
            // the exception is caught, group stays null and the tap does nothing.
            group = mGroups.get(position - 1).optString("groupname");
            groupid = mGroups.get(position - 1).optString("groupid");
            udidList = mGroups.get(position - 1).optJSONArray("udids");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (group != null && groupid != null) {
            // A group that already has devices goes to the control screen. A group with an empty
            // or missing udids array goes to the editor to add devices. Both screens get the
            // group's name and id as extras.
            if (udidList != null && udidList.length() > 0) {
                Intent intent = new Intent(this,
                        LightGroudControlActivity.class);
                intent.putExtra("com.dortevex.EXTRA_GROUP", group);
                intent.putExtra("com.dortevex.EXTRA_GROUP_ID", groupid);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this,
                        LightCreateGroupActivity.class);
                intent.putExtra("com.dortevex.EXTRA_GROUP", group);
                intent.putExtra("com.dortevex.EXTRA_GROUP_ID", groupid);
                startActivity(intent);
            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            // The pressed row is kept in fields because the dialog's OK callback runs later, after
            // this method has returned.
            mGroup = mGroups.get(position - 1).optString("groupname");
            mGroupid = mGroups.get(position - 1).optString("groupid");
            mUdidList = mGroups.get(position - 1).optJSONArray("udids");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mGroup != null && mGroupid != null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_group)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the fields rather than the row, so the dialog acts on
                                    // the group that was long-pressed last.
                                    deleteGroup(mGroupid, mUdidList, position - 1);

                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }


    private void createDeviceGroup() {

        final EditText editText = new EditText(this);
        // The field gets padding on the top and sides only, taken from two dimension resources; it
        // is the dialog's whole content.
        int vPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int hPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_32dp);
        editText.setPadding(hPadding, vPadding, hPadding, 0);
        editText.setTextSize(18);
        editText.setHint(R.string.device_group_hint);
        new AlertDialog.Builder(this).setView(editText).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String group = editText.getText().toString();
                        // An empty name only shows a toast. The dialog still closes, so the user
                        // must open it again to retry.
                        if (TextUtils.isEmpty(group)) {
                            Toast.makeText(LightGroudActivity.this, R.string.device_group_cannt_null, Toast.LENGTH_SHORT).show();
                        } else {
                            createGroup(group);

                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();

    }


    /**
     * Sends the new group name with the current username. On success it opens the editor, and the
     * list picks up the group on the next onResume.
     */
    private void createGroup(final String groupname) {

        User mUser = User.get(this);
        // All group requests are GETs with query parameters sent to the user's server host.
        String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/new";
        RequestParams params = new RequestParams();
        params.add("username", mUser.getUsername());
        params.add("groupname", groupname);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                int code = response.optInt("code");
                String groupId = response.optString("groupid");

                // An HTTP success alone is not enough; the JSON code field must also be 200. Then
                // the new group opens straight in the editor, with the id the server returned.
                if (code == 200) {
                    Intent intent = new Intent(LightGroudActivity.this, LightCreateGroupActivity.class);
                    intent.putExtra("com.dortevex.EXTRA_GROUP", groupname);
                    intent.putExtra("com.dortevex.EXTRA_GROUP_ID", groupId);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplication(), R.string.create_group_faile, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                throwable.printStackTrace();
                // Network or HTTP failures show the same toast as a non-200 code.
                Toast.makeText(getApplication(), R.string.create_group_faile, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches every group of the current user and replaces the adapter's data with them.
     */
    private void queryDeviceGroups() {

        User mUser = User.get(this);
        String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/load";
        RequestParams params = new RequestParams();
        params.add("username", mUser.getUsername());

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The list is cleared before parsing. A reply without userdevicegroups makes
                // groups null and throws inside the try, so it leaves an empty list instead of
                // stale rows.
                mGroups.clear();
                try {
                    JSONArray groups = response.optJSONArray("userdevicegroups");

                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject json = groups.getJSONObject(i);
                        mGroups.add(json);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both branches refresh the adapter, so an empty result also clears the rows on
                // screen.
                if (mGroups.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure the previous list stays on screen and the user sees no message.
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Asks the server to remove the group by id, and drops it from mGroups only after the server
     * confirms with code 200.
     */
    public void deleteGroup(final String groupid, final JSONArray udids, final int position) {
        User mUser = User.get(this);
        String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/remove";
        RequestParams params = new RequestParams();
        params.add("groupid", groupid);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Removal searches by groupid rather than using the position argument, so the
                // right entry is removed even if the list was reloaded while the dialog was open.
                // Only the first match is removed.
                if (response.optInt("code") == 200) {
                    for (int i = 0; i < mGroups.size(); i++) {
                        if (groupid.equals(mGroups.get(i).optString("groupid"))) {
                            mGroups.remove(i);
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                throwable.printStackTrace();
            }
        });
    }


    /**
     * Cache of one row's views, stored as the row's tag by getView.
     */
    class Holder {

        CircularImageView image;
        TextView name;
        TextView number;
    }

}
