/*
 * Shows the password users of one door lock in a pull-to-refresh list and lets the user add, edit
 * or delete them. The user document is read and written as XMPP private data under element "user"
 * and namespace "user:doorlock", and the last copy is cached in DoorlockProvider. Each rebuild of
 * the list keeps the items matching mUserType and the device UDID, adds mLocalItems entries whose
 * uid is not yet present, and sorts by uid. An HTTP query then fills mNumber with lock user ids
 * not yet in the list, and mNumber is handed to DoorlockEditPasswordActivity for both adding and
 * editing.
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

public class DoorlockUserPasswordActivity extends DeviceActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Type code compared with DoorlockUser.Item.type, and also sent as "type" in intents and in
     * the HTTP query.
     */
    public static final int USER_TYPE_PASSWORD = 2;
    private int mUserType = USER_TYPE_PASSWORD;
    private Context context;
    private UserPassAdapter adapter = null;

    /**
     * Rows currently shown. Each refresh builds a new list and passes it to the adapter, so after
     * setItems both refer to the same list.
     */
    private List<DoorlockUser.Item> mItems = new ArrayList<>();
    /**
     * Entries merged into mItems only when no item there has the same uid. When uids clash, the
     * server item wins.
     */
    private List<DoorlockUser.Item> mLocalItems = new ArrayList<>();

    /**
     * User ids the server reports for this lock and type that have no row in mItems. The list is
     * cleared and refilled on each successful response.
     */
    private ArrayList<Integer> mNumber = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run before loadData, because loadData's UI-thread callback calls
        // adapter.setItems and would throw on a null adapter.
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.door_the_user_password);
        this.setContentView(R.layout.activity_door_lock_user_pass);
        this.initView();
        this.initData();
        this.loadData();
    }

    /**
     * Fetches on a background thread because getPrivateData blocks on the network. The result is
     * cached in DoorlockProvider so onResume can rebuild without a round trip. If one of the
     * caught exceptions occurs, the list is left as it was.
     */
    private void loadData() {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                PrivateDataManager manager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
                final DoorlockUser users;
                try {
                    // The cast relies on the registered provider parsing this element and
                    // namespace into a DoorlockUser.
                    users = (DoorlockUser) manager.getPrivateData("user", "user:doorlock");
                    DoorlockProvider.setDoorLockUser(users);

                    DoorlockUserPasswordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh list is built, not cleared in place, so the adapter keeps
                            // its old rows until setItems swaps them.
                            mItems = new ArrayList<>();
                            for (DoorlockUser.Item item : users.getItems()) {
                                if (item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())) {
                                    mItems.add(item);
                                }
                            }
                            // Example merge: server uids 1 and 3 with local uids 3 and 5 give rows
                            // 1, 3 and 5. The row for 3 is the server's item.
                            for (DoorlockUser.Item item : mLocalItems) {
                                boolean has = false;
                                for (DoorlockUser.Item user : mItems) {
                                    if (user.uid == item.uid) {
                                        has = true;
                                        break;
                                    }
                                }
                                if (!has) {
                                    mItems.add(item);
                                }
                            }
                            // Ascending uid order. For example, 5, 1, 3 becomes 1, 3, 5.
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


    private void initView() {
    }


    private void initData() {
        setRightButtonText(R.string.action_add);
        context = this;
        // The adapter starts on the still-empty mItems list and is filled when loadData or
        // onResume rebuilds it.
        adapter = new UserPassAdapter(context, mItems);
        final PullToRefreshListView listView = (PullToRefreshListView) this.findViewById(R.id.mLockUserPassListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // loadData returns at once and works asynchronously. The spinner is hidden after a fixed
        // 2000 ms whether or not the load has finished.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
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
        // The item is read from the ListView's own adapter, so its position mapping is used. That
        // mapping accounts for any header views the pull-to-refresh list adds.
        DoorlockUser.Item item = (DoorlockUser.Item) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, DoorlockEditPasswordActivity.class);
        // The edit screen gets the row's type, name and uid plus the current contents of mNumber.
        intent.putExtra("type", mUserType);
        intent.putExtra("name", item.name);
        intent.putExtra("uid", item.uid);
        intent.putExtra("number", mNumber);

        this.startActivity(intent);
    }

    @Override
    protected void onRightButtonClick(View v) {
        Intent intent = new Intent(this, DoorlockEditPasswordActivity.class);
        intent.putExtra("type", mUserType);
        // Unlike onItemClick, no name or uid is sent, only the type and the unlisted ids.
        intent.putExtra("number", mNumber);

        this.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Any choice from my_lock_manage_menu leads to deletion, because "which" is never checked.
        // Returning true consumes the long press.
        final DoorlockUser.Item item = (DoorlockUser.Item) parent.getAdapter().getItem(position);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(R.array.my_lock_manage_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog();
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        PrivateDataManager manager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
                        // The cached value is replaced by the fresh fetch before any use. If the
                        // fetch throws, the method returns without using it.
                        DoorlockUser users = DoorlockProvider.getDoorLockUser();
                        try {
                            // The latest server copy is re-read so the removal applies to current
                            // data. The whole document is then written back. Removal matches on
                            // device UDID, type and uid.
                            users = (DoorlockUser) manager.getPrivateData("user", "user:doorlock");
                            users.removeUserItem(mDevice.getUDID(), item.type, item.uid);
                            manager.setPrivateData(users);
                            // The cache is updated only after setPrivateData succeeds, so a failed
                            // write leaves the cache as it was.
                            DoorlockProvider.setDoorLockUser(users);
                        } catch (Exception e) {
                            // On any failure the progress dialog is closed on the UI thread and
                            // the list stays unchanged.
                            e.printStackTrace();
                            DoorlockUserPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                            return;
                        }
                        // The full item list is captured on the background thread and filtered
                        // again on the UI thread, in the same way as loadData.
                        final List<DoorlockUser.Item> items = users.getItems();
                        DoorlockUserPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mItems = new ArrayList<>();
                                for (DoorlockUser.Item item : items) {
                                    if (item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())) {
                                        mItems.add(item);
                                    }
                                }
                                for (DoorlockUser.Item localItem : mLocalItems) {
                                    boolean has = false;
                                    for (DoorlockUser.Item item : mItems) {
                                        if (item.uid == localItem.uid) {
                                            has = true;
                                            break;
                                        }
                                    }
                                    if (!has) {
                                        mItems.add(localItem);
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
                                // The deleted uid may now be reported as unlisted, so mNumber is
                                // fetched again after the list is rebuilt.
                                loadUnlistedUserIds();
                            }
                        });
                    }
                });
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds from the cached DoorlockUser without network access. This runs after onCreate,
        // possibly before loadData completes, so it relies on DoorlockProvider.getDoorLockUser()
        // being non-null at that point.
        mItems = new ArrayList<>();
        for (DoorlockUser.Item item : DoorlockProvider.getDoorLockUser().getItems()) {
            if (item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())) {
                mItems.add(item);
            }
        }
        for (DoorlockUser.Item item : mLocalItems) {
            boolean has = false;
            for (DoorlockUser.Item userIem : mItems) {
                if (userIem.uid == item.uid) {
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
        // Refreshes mNumber against the rebuilt mItems each time the screen resumes.
        loadUnlistedUserIds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Collects the lock's user ids that have no matching entry in the list yet.
    private void loadUnlistedUserIds() {
        // Plain HTTP on port 9090 of the host named by the xmpp_host string resource, with udid
        // and type as query parameters.
        String url = "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/doorlock/users/load";
        RequestParams params = new RequestParams();
        params.put("udid", mDevice.getUDID());
        params.put("type", mUserType);
        AsyncHttpClient client = new AsyncHttpClient(9090);
        client.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a JSON body with code 200 replaces mNumber. Any other code keeps the
                // previous ids. Example: users [1, 2, 4] with row uids 1 and 4 leaves mNumber as
                // [2].
                if (response.optInt("code") == 200) {
                    mNumber.clear();
                    JSONArray array = response.optJSONArray("users");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Each array element is expected to be an integer; it is unboxed
                            // through the int cast.
                            int uid = (int) array.opt(i);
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
     * Linear scan of the currently shown rows, so the check uses mItems as it is when the response
     * arrives.
     */
    private boolean isUid(int uid) {
        for (DoorlockUser.Item item : mItems) {
            if (uid == item.uid) {
                return true;
            }
        }
        return false;
    }

    public class UserPassAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Context mContext;
        public List<DoorlockUser.Item> items;

        /**
         * Stores the list by reference. Null becomes an empty list, so getCount and getItem never
         * see null.
         */
        public void setItems(List<DoorlockUser.Item> items) {
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
        }

        /**
         * Removes by index from the shared list, which is also mItems, so the caller must call
         * notifyDataSetChanged afterwards.
         */
        public void remove(int position) {
            items.remove(position);
        }

        public UserPassAdapter(Context context, List<DoorlockUser.Item> items) {
            this.mContext = context;
            inflater = LayoutInflater.from(context);
            this.setItems(items);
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
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Recycled views keep their Holder in the view tag, so findViewById runs only when a row
         * is first inflated.
         */
        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            Holder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.activity_door_lock_user_pass_layout, null);
                holder = new Holder();
                holder.userName = (TextView) view.findViewById(R.id.mLockUserPassUserNameTextView);
                holder.number = (TextView) view.findViewById(R.id.mLockUserPassNumberTextView);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            DoorlockUser.Item item = this.getItem(position);
            // Unnamed users are labelled with the screen title plus the id from
            // DoorlockProvider.parseUserId.
            if (item.name == null) {
                holder.userName.setText(getString(R.string.door_the_user_password) + DoorlockProvider.parseUserId(item.uid));
            } else {
                holder.userName.setText(item.name);
            }
            // The second line always shows the serial-number label with the parsed id, even when
            // the row has a name.
            holder.number.setText(getString(R.string.door_serial_number) + DoorlockProvider.parseUserId(item.uid));
            return view;
        }
    }

    /**
     * Row view cache stored as the tag of each inflated row.
     */
    class Holder {
        TextView userName;
        TextView number;
    }
}
