/*
 * Shows the devices that belong to one group, named by the intent's group extra, and lets the user
 * add or remove members. The list is a cursor query on that group, refreshed by a content observer
 * while the screen is resumed and requeried on each resume. The right button opens
 * ChooseDeviceActivity to add devices to the group; tapping a device asks for confirmation and
 * then re-creates its roster entry with no groups off the UI thread. Backing out of a group that
 * has no devices asks before closing.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.widget.MyProgressDialog;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;

public class CreateGroupActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Online devices first, then by model, type and name.
     */
    private static final String SORT_ORDER = "online DESC,model,type,name";

    /**
     * model is bound twice, to the detail text and to the icon; the ViewBinder turns it into a
     * display name and an icon resource.
     */
    private static final String[] from = {"name", "model", "model"};
    private static final int[] to = {R.id.name, R.id.message, R.id.icon};

    private String mGroupName;
    private SimpleCursorAdapter mCursorAdapter;
    private ListView mListView;

    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange
     * runs there and can swap the adapter's cursor directly.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mCursorAdapter.changeCursor(getCursor());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group);

        setRightButtonText(R.string.action_add);

        // Edit mode only changes the title; the rest of the screen behaves the same.
        boolean edit = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_EDIT", false);

        if (edit) {
            setTitle(R.string.title_activity_edit_group);
        }

        mGroupName = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");

        TextView groupNameEditText = (TextView) findViewById(R.id.groupNameEditText);
        groupNameEditText.setText(mGroupName);

        mCursorAdapter = new SimpleCursorAdapter(this, R.layout.item_device, getCursor(), from, to);

        mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.name:
                        TextView nameTextView = (TextView) view;
                        nameTextView.setText(cursor.getString(columnIndex));
                        break;
                    case R.id.message:
                        TextView messageTextView = (TextView) view;
                        messageTextView.setText(DeviceUtil.getDeviceName(cursor.getString(columnIndex)));
                        break;
                    case R.id.icon:
                        ImageView imageView = (ImageView) view;
                        imageView.setImageResource(DeviceUtil.getDeviceIcon(cursor.getString(columnIndex)));
                        break;
                }

                // Returning true for every view means the adapter never applies its default text
                // or image binding.
                return true;
            }
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mCursorAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Descendant notification is on, so changes to any single-device URI under CONTENT_URI
        // also refresh the list.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mContentObserver);
        // Requeries on every resume to catch changes made while paused, such as devices added in
        // ChooseDeviceActivity; changeCursor closes the previous cursor.
        mCursorAdapter.changeCursor(getCursor());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the observer is active only while the screen
        // is resumed.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the last cursor handed to the adapter; earlier ones were closed by changeCursor.
        mCursorAdapter.getCursor().close();
    }

    private Cursor getCursor() {
        // All rows whose rgroup equals the group name, with all columns.
        return getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "rgroup=?", new String[]{mGroupName}, SORT_ORDER);
    }

    @Override
    public void onRightButtonClick(View v) {
        Intent intent = new Intent(this, ChooseDeviceActivity.class);
        intent.putExtra("com.dortevex.EXTRA_GROUP", mGroupName);
        startActivity(intent);
    }

    public void onEditGroupNameClick(View view) {
    }

    @Override
    public void onBackPressed() {
        // A count of zero means the group has no devices; OK closes the screen with finish, Cancel
        // keeps it open.
        if (mCursorAdapter.getCursor().getCount() == 0) {
            new AlertDialog.Builder(this).setMessage(R.string.create_group_cancel_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } else {
            super.onBackPressed();
        }
    }

    // Re-creates the roster entry without groups, removing the device from its group
    private void clearDeviceGroup(final String jid) {
        final MyProgressDialog progressDialog = MyProgressDialog.show(this);

        // The roster call waits for a server reply, so it runs in the Runnable given to
        // runOnBackgroundThread and reports back through runOnUiThread.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
                boolean removed = false;
                try {
                    // Passing null groups keeps the entry's name but drops its groups. Errors are
                    // logged and shown to the user, and the dialog is dismissed either way.
                    roster.createEntry(jid, roster.getEntry(jid).getName(), null);
                    removed = true;
                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI-thread Runnable can capture it.
                final boolean success = removed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (!success) {
                            Toast.makeText(CreateGroupActivity.this, "Could not remove the device from the group", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        // The jid is read now because the adapter's cursor may be moved or swapped before the
        // dialog is answered.
        final String jid = cursor.getString(cursor.getColumnIndex("jid"));
        new AlertDialog.Builder(this).setMessage(R.string.device_group_remove_device_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearDeviceGroup(jid);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
