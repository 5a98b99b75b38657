/*
 * Lists one door lock's user records of a single type in a pull-to-refresh list, and lets the user
 * open, add or delete them. Records are read from XMPP private data and cached in
 * DoorlockProvider. Every rebuild of the list keeps items whose type and UDID match this device,
 * adds mLocalItems entries whose uid is not already present, sorts by uid and hands the result to
 * the adapter. After resuming or deleting, loadUserFinger asks an HTTP endpoint for the device's
 * uids and stores the unlisted ones in mNumber, which is passed to DoorlockEditRecordActivity.
 * initData must create the adapter before any of these rebuilds run.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the list's click and long-click listener: a tap opens the edit screen and
 * a long press offers deletion.
 */
public class DoorlockUserRecordActivity extends DeviceActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Type code an item must carry to be listed here; it is also sent to the edit screen and to
     * the HTTP query.
     */
    public final static int USER_TYPE_FINGERPRINT = 3;

    private UserRecordAdapter adapter = null;

    /**
     * The list the adapter shows; each rebuild assigns a new list, so adapter.setItems must follow
     * every reassignment or the adapter keeps the old one.
     */
    private List<DoorlockUser.Item> mItems = new ArrayList<DoorlockUser.Item>();

    /**
     * Extra entries merged into mItems during each rebuild, only when no listed item has the same
     * uid; this class reads it but never adds to it.
     */
    private List<DoorlockUser.Item> mLocalItems = new ArrayList<DoorlockUser.Item>();

    private int mUserType = USER_TYPE_FINGERPRINT;

    /**
     * Uids the server reports for this device that are absent from mItems; refilled by
     * loadUserFinger and handed to the edit screen.
     */
    private ArrayList<Integer> mNumber = new ArrayList<Integer>();

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.door_fingerprint_user);
        setContentView(R.layout.activity_door_lock_user_pass);

        // initData must run before loadData, because loadData's UI callback calls adapter methods.
        initView();
        initData();
        loadData();
    }

    private void loadData() {
        // getPrivateData is a blocking network call, so it runs off the UI thread and the list is
        // updated back on the UI thread.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                PrivateDataManager privateDataManager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
                try {
                    // The cast relies on the private-data provider for this element and namespace
                    // producing a DoorlockUser.
                    final DoorlockUser users = (DoorlockUser)privateDataManager.getPrivateData("user", "user:doorlock");
                    // Caches the fetched users so onResume and later reads can rebuild the list
                    // without a network call.
                    DoorlockProvider.setDoorLockUser(users);

                    DoorlockUserRecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // UDID & USER TYPE & SORT
                            mItems = new ArrayList<DoorlockUser.Item>();
                            for (DoorlockUser.Item item : users.getItems()) {
                                // UDIDs are compared case-insensitively, so "AB12" and "ab12"
                                // match the same device.
                                if (item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())) {
                                    mItems.add(item);
                                }
                            }
                            // A nested scan of mItems for each local entry, so duplicates by uid
                            // are skipped and server records win over local ones.
                            for (DoorlockUser.Item item : mLocalItems) {
                                boolean has = false;
                                for (DoorlockUser.Item listed : mItems) {
                                    if (listed.uid == item.uid) {
                                        has = true;
                                        break;
                                    }
                                }
                                if (!has) {
                                    mItems.add(item);
                                }
                            }
                            // Ascending uid order: for uids 5 and 2 the comparator returns 3, so
                            // uid 2 is placed first.
                            Collections.sort(mItems, new Comparator<DoorlockUser.Item>() {
                                @Override
                                public int compare(DoorlockUser.Item lhs, DoorlockUser.Item rhs) {
                                    return lhs.uid - rhs.uid;
                                }
                            });

                            adapter.setItems(mItems);
                            adapter.notifyDataSetChanged();
                        }
                    });

                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // 装载控件
    private void initView() {

    }


    /**
     * 配置数据(加载数据到ListView)
     */
    private void initData() {

        setRightButtonText(R.string.action_add);

        context = DoorlockUserRecordActivity.this;

        // The adapter starts with the still-empty mItems; it is filled once loadData or onResume
        // swaps in a rebuilt list.
        adapter = new UserRecordAdapter(context, mItems);
        final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.mLockUserPassListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // loadData returns at once because its work is asynchronous, so the refresh
                // indicator is cleared after a fixed 2000 ms delay rather than when loading
                // finishes.
                loadData();

                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 2000);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped record is taken from the adapter the parent view holds, not by indexing
        // mItems.
        DoorlockUser.Item item = (DoorlockUser.Item) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, DoorlockEditRecordActivity.class);
        intent.putExtra("type", mUserType);
        // The name may be null for users without a stored name; the uid identifies the record to
        // edit.
        intent.putExtra("name", item.name);
        intent.putExtra("uid", item.uid);
        // mNumber is passed so the edit screen sees the server-known uids that are not yet listed.
        intent.putExtra("number", mNumber);
        startActivity(intent);
    }

    @Override
    protected void onRightButtonClick(View v) {
        // Adding sends only the type and mNumber, with no uid or name, so the edit screen starts a
        // new record.
        Intent intent = new Intent(DoorlockUserRecordActivity.this, DoorlockEditRecordActivity.class);
        intent.putExtra("type", mUserType);
        intent.putIntegerArrayListExtra("number", mNumber);
        startActivity(intent);
    }

    /**
     * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
     */
    class Holder {
        TextView userName;
        TextView number;
    }


    public class UserRecordAdapter extends BaseAdapter {
        public Context mContext;
        public LayoutInflater inflater;
        public List<DoorlockUser.Item> items;

        /**
         * A null list becomes an empty one, so getCount and getItem never dereference null.
         */
        public void setItems(List<DoorlockUser.Item> items) {
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<DoorlockUser.Item>();
            }
        }

        public UserRecordAdapter(Context context, List<DoorlockUser.Item> items) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
            setItems(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DoorlockUser.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, because items carry no separate stable id for
            // the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                // A row is inflated only when no recycled view is supplied; otherwise the holder
                // comes from the view's tag.
                convertView = inflater.inflate(R.layout.activity_door_lock_user_record_layout, null);
                holder = new Holder();
                holder.userName = (TextView) convertView.findViewById(R.id.mLockUserRecordNameTextView);
                holder.number = (TextView) convertView.findViewById(R.id.mLockUserRecordNumberTextView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            DoorlockUser.Item item = items.get(position);

            // Unnamed users get a label made of the title string followed by the value
            // DoorlockProvider.parseUserId derives from the uid.
            if (item.name == null) {
                holder.userName.setText(getString(R.string.door_fingerprint_user) + DoorlockProvider.parseUserId(item.uid));
            } else {
                holder.userName.setText(item.name);
            }

            holder.number.setText(getString(R.string.door_serial_number) + DoorlockProvider.parseUserId(item.uid));

            return convertView;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final DoorlockUser.Item item = (DoorlockUser.Item) parent.getAdapter().getItem(position);
        new AlertDialog.Builder(this)
                .setItems(R.array.my_lock_manage_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is dismissed on both the failure and the success
                        // path below.
                        showProgressDialog();

                        runOnBackgroundThread(new Runnable() {
                            @Override
                            public void run() {
                                PrivateDataManager privateDataManager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
                                DoorlockUser users = DoorlockProvider.getDoorLockUser();
                                try {
                                    // The current server copy is fetched again before editing, so
                                    // the removal is applied to the latest list and not to a stale
                                    // cache.
                                    users = (DoorlockUser)privateDataManager.getPrivateData("user", "user:doorlock");

                                    // The user is removed by device UDID, type and uid; then the
                                    // whole object is written back and the cache is updated to
                                    // match.
                                    users.removeUserItem(mDevice.getUDID(), item.type, item.uid);
                                    privateDataManager.setPrivateData(users);
                                    DoorlockProvider.setDoorLockUser(users);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DoorlockUserRecordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                        }
                                    });
                                    return;
                                }

                                // Read on the background thread after a successful save, then
                                // filtered, merged and sorted on the UI thread as in loadData.
                                final List<DoorlockUser.Item> items = users.getItems();

                                DoorlockUserRecordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mItems = new ArrayList<DoorlockUser.Item>();
                                        for (DoorlockUser.Item item : items) {
                                            if (item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())) {
                                                mItems.add(item);
                                            }
                                        }
                                        for (DoorlockUser.Item item : mLocalItems) {
                                            boolean has = false;
                                            for (DoorlockUser.Item listed : mItems) {
                                                if (listed.uid == item.uid) {
                                                    has = true;
                                                    break;
                                                }
                                            }
                                            if (!has) {
                                                mItems.add(item);
                                            }
                                        }
                                        Collections.sort(mItems, new Comparator<DoorlockUser.Item>() {
                                            @Override
                                            public int compare(DoorlockUser.Item lhs, DoorlockUser.Item rhs) {
                                                return lhs.uid - rhs.uid;
                                            }
                                        });

                                        adapter.setItems(mItems);
                                        adapter.notifyDataSetChanged();

                                        dismissProgressDialog();

                                        // Runs after mItems is rebuilt, because isUid checks
                                        // against mItems when deciding which server uids are
                                        // unlisted.
                                        loadUserFinger();

                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds from the cached DoorlockProvider copy, with no network call, so returning from
        // another screen shows the cached users immediately.
        mItems = new ArrayList<DoorlockUser.Item>();
        for (DoorlockUser.Item item : DoorlockProvider.getDoorLockUser().getItems()) {
            if (item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())) {
                mItems.add(item);
            }
        }

        for (DoorlockUser.Item item : mLocalItems) {
            boolean has = false;
            for (DoorlockUser.Item listed : mItems) {
                if (listed.uid == item.uid) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                mItems.add(item);
            }
        }

        Collections.sort(mItems, new Comparator<DoorlockUser.Item>() {
            @Override
            public int compare(DoorlockUser.Item lhs, DoorlockUser.Item rhs) {
                return lhs.uid - rhs.uid;
            }
        });

        adapter.setItems(mItems);
        adapter.notifyDataSetChanged();

        // Called after mItems is set, for the same reason as after a deletion.
        loadUserFinger();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadUserFinger() {

        // The URL is built from the host string resource, a fixed port and the service path.
        String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/doorlock/users/load";

        RequestParams params = new RequestParams();
        params.put("udid", mDevice.getUDID());
        params.put("type", mUserType);

        // The client is given the same port number the URL names.
        AsyncHttpClient client = new AsyncHttpClient(9090);
        // Passing the activity as context ties the request to it, and the handler callbacks run on
        // the UI thread, where mNumber and mItems are also used.
        client.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // This is the "code" field in the JSON body, separate from the HTTP status; only
                // 200 updates mNumber.
                int code = response.optInt("code");
                if (code == 200) {

                    // mNumber is cleared only on success, so a failed or non-200 response leaves
                    // the previous list in place.
                    mNumber.clear();

                    // uids known to the server but not yet in the user list
                    JSONArray array = response.optJSONArray("users");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); ++i) {
                            // Each entry must be a JSON integer for the cast; e.g. users [1,4,7]
                            // with listed uids 1 and 7 leaves mNumber as [4].
                            int uid = (Integer)array.opt(i);
                            if (!isUid(uid)) {
                                mNumber.add(uid);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * A linear scan over mItems that compares only uid, whatever the item's type or UDID.
     */
    private boolean isUid(int uid) {
        for (DoorlockUser.Item item : mItems) {
            if (uid == item.uid) {
                return true;
            }
        }
        return false;
    }
}
