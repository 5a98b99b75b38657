/*
 * Lists the device rows of model "jd-dbl01" and keeps the list current through a content observer
 * on the device table. Tapping a row returns its jid as the result and closes the screen. When the
 * screen resumes with no such rows and the add flow has not yet been started, it launches the
 * LinkBell add-device flow. It then calls LinkBellManager.isConnection, with its own progress
 * dialog, for each LinkBell camera whose UID matches no row's sn. Static fields carry the launch
 * state and owner flag across instances and are changed in onCreate, onResume, onRightButtonClick
 * and onDestroy.
 */
package com.dortevex.life.doorlock;

import android.content.ContentResolver;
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

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.linkbell.LinkBellManager;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import java.util.List;

public class DoorCameraActivity extends NavigationBarActivity {

    /**
     * online DESC puts rows with online = 1 before offline rows, and model and then name order the
     * rows within each group.
     */
    private static final String SORT_ORDER = "online DESC,model,name";
    /**
     * Paired by position with the view ids below: name to name, model to icon, online to message,
     * status to state and jid to doorLockUid. The view binder then decides what each view actually
     * shows.
     */
    private static final String[] from = {
            "name",
            "model",
            "online",
            "status",
            "jid"
    };
    private static final int[] to = {R.id.name, R.id.icon, R.id.message, R.id.state, R.id.doorLockUid};
    /**
     * 0 means no list is open, 1 means the list is showing and 2 means the add-device flow was
     * started from here. The field is static, so the value outlives a single instance.
     */
    private static int mLaunchState = 0;
    /**
     * Set to true when the add-device flow is launched and never set back to false in this class,
     * so the automatic launch in onResume happens at most once while the class stays loaded.
     */
    public static boolean mFirst = false;
    private Handler mHandler = new Handler();
    private List<LinkBellSdk.DeviceItemInfo> mDeviceList;
    private ContentResolver mResolver;
    /**
     * The Handler is created with the activity, so onChange runs on that thread; changeCursor
     * swaps in a fresh query and closes the previous cursor.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mCursorAdapter.changeCursor(getCursor());
        }
    };
    private SimpleCursorAdapter mCursorAdapter;
    /**
     * Read from EXTRA_TYPE only when onCreate sees launch state 0, and cleared in onDestroy when
     * the state is 1.
     */
    private static boolean isOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));
        setContentView(R.layout.activity_door_camera);
        setRightButtonResource(R.drawable.ic_add_selector);
        MyApplication.mIsShow = false;
        // Instances created while the state is 1 or 2 keep the isOwner value read by an earlier
        // instance.
        if (mLaunchState == 0) {
            isOwner = getIntent().getBooleanExtra("com.dortevex.EXTRA_TYPE", false);
            mLaunchState = 1;
        }

        mResolver = getContentResolver();

        mCursorAdapter = new SimpleCursorAdapter(this, R.layout.item_device_ipc_camera, getCursor(), from, to);
        mCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                TextView textView;
                switch (view.getId()) {
                    case R.id.name:
                        textView = (TextView) view;
                        textView.setText(cursor.getString(columnIndex));
                        break;
                    case R.id.icon:
                        ImageView imageView = (ImageView) view;
                        // The icon depends on the bound model column and on the row's online flag,
                        // which is read separately.
                        boolean online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                        imageView.setImageResource(DeviceUtil.getDeviceIcon(cursor.getString(columnIndex), online));
                        break;
                    case R.id.message:
                        textView = (TextView) view;
                        // Only an online value of exactly 1 shows the online text, and every other
                        // value shows offline.
                        textView.setText(cursor.getInt(columnIndex) == 1 ? R.string.my_online : R.string.my_offline);
                        break;

                    case R.id.state:

                        textView = (TextView) view;
                        // The status column bound to this view is ignored, and the same binding
                        // label is always shown.
                        textView.setText(R.string.ipc_binding);
                        break;
                    case R.id.doorLockUid:
                        textView = (TextView) view;
                        textView.setVisibility(View.VISIBLE);
                        // The bound jid is not shown here: the row's sn column is matched against
                        // the LinkBell camera list, and the lock id found is formatted into
                        // tab-separated groups.
                        String uid = getDoorLockUID(cursor.getString(cursor.getColumnIndex("sn")));
                        textView.setText(doorLockId(uid));
                        break;
                    default:
                        break;
                }
                // Returning true for every view, including unknown ids, stops the adapter's
                // default binding for every view in the row.
                return true;
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                setResult(RESULT_OK, new Intent().putExtra("com.dortevex.EXTRA_JID", c.getString(c.getColumnIndex("jid"))));
                finish();
            }
        });

        // With notifyForDescendants set to true, changes to any URI under CONTENT_URI refresh the
        // list; onDestroy unregisters the observer.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State 2 means the add-device flow was started, so coming back to the screen returns the
        // state to 1.
        if (mLaunchState == 2) {
            mLaunchState = 1;
            MyApplication.mIsShow = false;
        }

        // A separate cursor is used only to count the rows and is closed at once, so the adapter's
        // cursor is left alone.
        Cursor countCursor = getCursor();
        int count = countCursor.getCount();
        countCursor.close();
        if (count <= 0 && !mFirst) {
            mLaunchState = 2;
            mFirst = true;
            LinkBellSdk.getInstance().startAddDevice(this, DoorCameraActivity.class);
            MyApplication.mIsShow = true;
        }

        // One progress dialog is created for each camera that has no matching sn row, and it is
        // passed to isConnection along with that camera's name, UID, password, lock id and the
        // current username.
        if (LinkBellManager.getLinkBellCameraList() != null) {
            mDeviceList = LinkBellManager.getLinkBellCameraList();
            for (int i = 0; i < mDeviceList.size(); i++) {
                if (!isCameraExit(mDeviceList.get(i).mUid)) {
                    MyProgressDialog dialog = MyProgressDialog.show(this);
                    LinkBellManager.isConnection(this, mHandler, mDeviceList.get(i).mDevName, mDeviceList.get(i).mUid, mDeviceList.get(i).mPassword, User.get(this).getUsername(), mDeviceList.get(i).mLockId,dialog);
                }
            }
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        mLaunchState = 2;
        mFirst = true;
        LinkBellSdk.getInstance().startAddDevice(this, DoorCameraActivity.class);
        MyApplication.mIsShow = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCursorAdapter.getCursor().close();

        getContentResolver().unregisterContentObserver(mDevicesObserver);

        // Closing from state 1 resets to 0 and clears isOwner, so the next launch reads the owner
        // flag again; closing from state 2 only steps back to 1.
        if (mLaunchState == 1) {
            mLaunchState = 0;
            isOwner = false;
        } else if (mLaunchState == 2) {
            mLaunchState = 1;
        }
    }

    /**
     * Each call runs a new query, so the caller owns the returned cursor and must close it.
     */
    private Cursor getCursor() {
        String model = "jd-dbl01";
        return mResolver.query(DeviceMetaData.CONTENT_URI, null, "model=?", new String[]{model}, SORT_ORDER);
    }

    /**
     * Returns the mLockId of the first LinkBell camera whose mUid equals sn, ignoring case. It
     * returns "" when the camera list is null, sn is null or nothing matches, and it also
     * refreshes mDeviceList.
     */
    private String getDoorLockUID(String sn) {
        String doorid = "";
        if (LinkBellManager.getLinkBellCameraList() != null) {
            mDeviceList = LinkBellManager.getLinkBellCameraList();
            if (sn != null) {
                for (int i = 0; i < mDeviceList.size(); i++) {
                    if (mDeviceList.get(i).mUid.equalsIgnoreCase(sn)) {
                        doorid = mDeviceList.get(i).mLockId;
                        break;
                    }
                }
            }
        }
        return doorid;
    }

    /**
     * True when any jd-dbl01 row has an sn equal to the given UID, ignoring case; rows with a null
     * sn are skipped and the cursor is closed on both paths.
     */
    private boolean isCameraExit(String sn) {
        Cursor c = getCursor();
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("sn")) != null && c.getString(c.getColumnIndex("sn")).equalsIgnoreCase(sn)) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Needs at least 16 characters, otherwise it returns "". The first three groups of four are
     * kept together with the last four, so "0123456789ABCDEFGHIJ" gives 0123, 4567, 89AB and GHIJ
     * joined by tabs, and CDEF is left out.
     */
    private String doorLockId(String lockid) {
        String id = "";
        if (lockid.length() >= 16) {
            String s1 = lockid.substring(0, 4);
            String s2 = lockid.substring(4, 8);
            String s3 = lockid.substring(8, 12);
            String s4 = lockid.substring(lockid.length() - 4);
            id = s1 + "\t" + s2 + "\t" + s3 + "\t" + s4;
        }
        return id;
    }
}
