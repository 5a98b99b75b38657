/*
 * Shows the users a device is shared with and lets the device owner remove one. The list is read
 * over XMPP with a DeviceFriend query to the device's jid. update() works on a background thread:
 * it optionally sends a set request removing one user, queries the list again, and posts the
 * result to the UI thread. There it either replaces mUsers and refreshes the adapter or shows a
 * network error. update() runs on create, on pull-to-refresh and after each confirmed delete.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.DeviceFriend;
import com.dortevex.life.core.LifeKit;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.util.XmppStringUtils;

/**
 * The users this device is shared with (core.DeviceFriend). Its owner can remove them.
 */
public class DeviceFriendActivity extends DeviceActivity implements PullToRefreshBase.OnRefreshListener {

    /**
     * Full jids from the server; changed only on the UI thread, where update's result is copied
     * in.
     */
    private final List<String> mUsers = new ArrayList<String>();
    private PullToRefreshListView mListView;

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public String getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row is inflated for each position, so the listener set below captures that
            // position's user.
            view = getLayoutInflater().inflate(R.layout.item_device_friend, null);
            final String user = getItem(position);
            ((TextView) view.findViewById(R.id.usernameTextView)).setText(XmppStringUtils.unescapeLocalpart(XmppStringUtils.parseLocalpart(user)));
            View delete = view.findViewById(R.id.deleteButton);
            // Only the device owner sees the delete button.
            delete.setVisibility(mDevice.isOwner() ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(DeviceFriendActivity.this)
                            .setTitle(R.string.delete_ac_user)
                            .setMessage(R.string.delete_ac_user_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removal and reload happen in one update call, so the list
                                    // shown afterwards comes from the server.
                                    update(user);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            });
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a device there is no jid to query, so the screen stays empty.
        if (mDevice == null) {
            return;
        }
        setContentView(R.layout.activity_device_friend);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(this);
        update(null);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        update(null);
    }

    /**
     * Removes the given user (when not null), then reloads the list.
     */
    private void update(final String removed) {
        // The connection and jid are read on the UI thread before the background work starts.
        final XMPPConnection connection = LifeKit.getConnection();
        final String jid = mDevice.getJid();
        showProgressDialog();
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                List<String> users = null;
                try {
                    if (removed != null) {
                        DeviceFriend remove = new DeviceFriend(jid);
                        remove.setType(IQ.Type.set);
                        remove.getUsers().add(removed);
                        // nextResultOrThrow waits for the reply and throws on an error or timeout,
                        // which skips the reload below and leaves users null.
                        connection.createPacketCollectorAndSend(remove).nextResultOrThrow();
                    }
                    DeviceFriend friends = connection.createPacketCollectorAndSend(new DeviceFriend(jid)).nextResultOrThrow();
                    // A plain DeviceFriend with the default get type asks for the current list.
                    users = friends.getUsers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied to a final local so the UI runnable can read it; null means the removal
                // or the query failed.
                final List<String> result = users;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Ends the pull-to-refresh spinner whether or not the request succeeded.
                        mListView.onRefreshComplete();
                        // On failure the old list stays on screen.
                        if (result == null) {
                            Toast.makeText(DeviceFriendActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        } else {
                            mUsers.clear();
                            mUsers.addAll(result);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
}
