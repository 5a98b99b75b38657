/*
 * Lists the user's door locks and keeps one selected lock, whose jid is stored in mUser under
 * CURRENT_DEVICE_ID. That lock's state row in DoorlockMetaData is drawn as buttons, battery, door
 * and alarm views. Two content observers drive redraws: one on the selected row calls
 * updateDoorlockView, and one on the device table calls refreshDeviceList. The lock buttons pass
 * doorlockFilter, send a command through a fresh DoorlockService, then after 12 seconds poll the
 * HTTP status endpoint, whose reply is written back into the row. onResume registers the observers
 * and restores mJid; onPause unregisters them and clears mJid.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.activity.SplashActivity;
import com.dortevex.life.config.ConfigWiFiActivity;
import com.dortevex.life.core.Callback;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.linkbell.LinkBellManager;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class DoorlockListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = DoorlockListActivity.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Key under which the selected lock's jid is kept through mUser.setString/getString. onResume
     * reads it to restore the selection, and both onResume (for an intent jid) and onItemClick
     * overwrite it.
     */
    private static final String CURRENT_DEVICE_ID = "com.dortevex.jdsmart.CURRENT_DEVICE_ID";
    /**
     * Value matched against the device table's "type" column, so queryDevicesByType returns only
     * door-lock rows for the list.
     */
    private static final String CURRENT_DEVICE_TYPE = "doorlock";
    /**
     * SQL ORDER BY for the list: the online column descending puts 1 before 0, then name breaks
     * ties. Example: offline "A" and online "B" list as B, A.
     */
    private static final String SORT_ORDER = "online DESC,name";
    /**
     * Message posted by updateDoorlockView while the row is busy; when it fires, the handler gives
     * up waiting and writes busy=false.
     */
    private static final int MSG_BUSY_TIMEOUT = 102;
    /**
     * Delay in milliseconds for the busy timeout: 12000 ms is 12 seconds, the same span the button
     * handlers sleep before polling status.
     */
    private static final int TIMEOUT_TIME = 12000;
    /**
     * Request code for the QR scanner; onActivityResult uses it to route the scan string to
     * getRJDeviceResult.
     */
    private static final int REQUEST_CODE = 0x302;
    /**
     * Request code for DoorCameraActivity; its result carries the camera jid that gets bound to
     * the lock.
     */
    private static final int REQUEST_CODE_CAMERA = 0x32a;

    /**
     * The two camera status codes are handled by mHandler to set the status text. Their values (1,
     * 2) differ from MSG_BUSY_TIMEOUT (102), so all three share one handler without clashing.
     */
    private static final int CAMERA_ON_LINE  = 1;
    private static final int CAMERA_OFF_LINE = 2;

    private User mUser;
    /**
     * Jid of the lock on screen. onPause and a successful removal set it to null, and the delayed
     * status polls check it for null before querying.
     */
    private String mJid;
    /**
     * Selected device, or null when none is selected; doorlockFilter rejects every action while it
     * is null.
     */
    private Device mCurrentDevice;
    /**
     * Row URI in DoorlockMetaData for the selected lock. mDoorlockContentObserver is registered on
     * it, and the busy timeout writes to it.
     */
    private Uri mCurrentUri;

    /**
     * Cache of the last non-busy state read by updateDoorlockView. The button handlers consult its
     * isLock() to decide which commands are allowed. Commands themselves go through new
     * DoorlockService instances built with the jid and connection, not through this one.
     */
    private DoorlockService mDoorlock = new DoorlockService();

    private ImageView mIconImageView;
    private ImageView mCameraImageView;
    /**
     * Refreshed on every onResume. When it is null, the scan-to-add option shows an error dialog
     * instead of the scanner, because getRJDeviceResult needs its BSSID.
     */
    private WifiInfo mWifiInfo;
    /**
     * Spinner shown for the scan-check request; it is dismissed on either response and again in
     * onDestroy.
     */
    private MyProgressDialog mRJProgressDialog;

    private TextView mStatusTextView;
    private TextView mDeploymentTextView;       // 布防
    private ImageView mUnlockButton;
    private ImageView mLockButton;
    private ImageView mNormallyOpenButton;
    private ImageView mLockedButton;

    private ImageView mDoorImageView;
    private TextView mBatteryTextView;
    private ImageView mBatteryImageView;
    private TextView mAlarmTextView;

    /**
     * Spinner tied to the row's busy column. showProgressDialog dismisses any earlier one first,
     * so at most one is held here.
     */
    private MyProgressDialog mProgressDialog;

    /**
     * Lock id string from the row's "lockid" column or from the server. The two characters at
     * index 2 and 3 decide whether the camera icon shows.
     */
    private String mLockId;
    /**
     * Last mode read from the row, compared with the DoorlockService LOCK_MODE constants by the
     * button handlers.
     */
    private int mLockMode;
    /**
     * Camera bound to this lock. It is set from the DoorCameraActivity result and cleared on
     * unbind or when saving fails; the long-press unbind does nothing while it is null.
     */
    private String mCameraJid;
    /**
     * Camera entries searched by getPosition. It is replaced only when LinkBellManager returns a
     * non-null list, so an earlier list survives a null return.
     */
    private List<LinkBellSdk.DeviceItemInfo> mCameraList;

    /**
     * Built with no Looper argument during activity construction, so it binds to the main thread;
     * its messages and both observers' callbacks therefore run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Busy timed out: hide the spinner, tell the user, and write busy=false. That
                // write notifies mDoorlockContentObserver, whose redraw then shows the non-busy
                // state. onPause and currentDoorlockViewClear remove this message so it does not
                // fire against a stale or null mCurrentUri.
                case MSG_BUSY_TIMEOUT:
                    dismissProgressDialog();
                    Toast.makeText(DoorlockListActivity.this, R.string.door_operation_timed_out, Toast.LENGTH_SHORT).show();
                    ContentValues values = new ContentValues();
                    values.put("busy", false);
                    getContentResolver().update(mCurrentUri, values, null, null);
                    break;
                case CAMERA_ON_LINE:
                    mStatusTextView.setText(R.string.door_camera_online);
                    break;
                case CAMERA_OFF_LINE:
                    mStatusTextView.setText(R.string.door_camera_offline);
                    break;
            }
        }
    };

    /**
     * Watches only the selected row (registered with descendants false) and redraws on any change
     * to it.
     */
    private ContentObserver mDoorlockContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateDoorlockView();
        }
    };

    private List<Device> mDeviceList = new ArrayList<Device>();
    /**
     * Registered on the whole device table with descendants true, so a change to any device row
     * rebuilds the list and rechecks the current device's online flag.
     */
    private ContentObserver mDoorlockListContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            refreshDeviceList();
        }
    };

    /**
     * Backed by mDeviceList. The list object is replaced as a whole in onResume and
     * refreshDeviceList, and each replacement is followed by notifyDataSetChanged.
     */
    private BaseAdapter mDoorlockAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Device getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the device's database _id; onItemLongClick receives it as the id
            // argument and passes it on as EXTRA_ID.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.item_doorlock, null);

            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            Device device = getItem(position);
            nameTextView.setText(device.getName());
            // A row is marked selected when its jid equals the current device's jid, ignoring
            // case. With no current device, no row is selected.
            nameTextView.setSelected(mCurrentDevice != null ? ((mCurrentDevice != null) && device.getJid().equalsIgnoreCase(mCurrentDevice.getJid())) : false);
            // Offline devices are drawn disabled, but they can still be tapped and selected.
            nameTextView.setEnabled(device.isOnline());
            return convertView;
        }
    };

    // 长按解除门锁与摄像头的绑定
    private View.OnLongClickListener mCameraChangeListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // doorlockFilter throws with a ready-to-show message when no lock is selected or it is
            // offline. Returning false leaves the long press unconsumed.
            try {
                doorlockFilter();
            } catch (Exception e) {
                Toast.makeText(DoorlockListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }

            // Nothing bound yet, so there is nothing to unbind.
            if(mCameraJid == null) {
                return false;
            }

            new AlertDialog.Builder(DoorlockListActivity.this)
                    .setTitle("\u60a8\u786e\u5b9a\u53d6\u6d88\u7ed1\u5b9a\u7684\u6444\u50cf\u5934\u5417\uff1f")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the owner may unbind; other users get a toast and no request is
                            // made.
                            if(mCurrentDevice.isOwner()) {
                                runOnBackgroundThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Reads the whole private-data element (name
                                            // "relation", namespace "relation:doorlock"), removes
                                            // the pair keyed by the local parts of both jids, and
                                            // writes the element back. These are blocking XMPP
                                            // round trips, which is why they run on a background
                                            // thread.
                                            PrivateDataManager pdm = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
                                            DoorLockCameraRelation relation = (DoorLockCameraRelation) pdm.getPrivateData("relation", "relation:doorlock");
                                            relation.removeDoorLockCameraRelation(XmppStringUtils.parseLocalpart(mJid), XmppStringUtils.parseLocalpart(mCameraJid));
                                            pdm.setPrivateData(relation);
                                            // Cleared only after the write succeeds. On any caught
                                            // exception the binding and status text stay as they
                                            // were.
                                            mCameraJid = null;
                                            // View changes must happen on the UI thread, so the
                                            // status text is posted back.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mStatusTextView.setText("\u70b9\u51fb\u6dfb\u52a0\u6444\u50cf\u5934");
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
                            } else {
                                Toast.makeText(getApplication(), R.string.insufficient_authority, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            // Returning true consumes the long press once the confirmation dialog is up.
            return true;
        }
    };

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With LifeKit not alive, the app is stopped and the splash screen is started.
        if(!LifeKit.isAlive()) {
            stopApp();
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }

        setContentView(R.layout.activity_doorlock_list);
        setRightButtonResource(R.drawable.ic_add_selector);

        mUser = User.get(this);
        // View lookups happen here, once, before onResume reads and updates these widgets.
        setupDoorlockListView();
        setupDoorlockView();

        // The jid comes from the extra, or failing that from the "jid" query parameter of the
        // intent's data URI. It can be null when neither is present.
        mJid       = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        if(mJid == null && getIntent().getData() != null) mJid = getIntent().getData().getQueryParameter("jid");
        mIconImageView   = (ImageView) findViewById(R.id.iconImageView);
        mCameraImageView = (ImageView) findViewById(R.id.cameraImageView);
        // A long press on the camera icon starts the unbind flow.
        mCameraImageView.setOnLongClickListener(mCameraChangeListener);
        mStatusTextView  = (TextView) findViewById(R.id.statusTextView);

        mUnlockButton      = (ImageView) findViewById(R.id.unlockButton);
        mLockButton        = (ImageView) findViewById(R.id.lockButton);
        mNormallyOpenButton = (ImageView) findViewById(R.id.normallyOpenButton);
        mLockedButton      = (ImageView) findViewById(R.id.lockedButton);

    }

    @Override
    protected void onResume() {
        // onResume rebuilds the whole screen state: the stored selection, the row URI, the
        // observers, the list, and the lock id and status requests.
        super.onResume();

        // 无线wifi信息
        mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);

        // The camera list is taken from the manager only when it has one; otherwise the previous
        // list stays.
        if(LinkBellManager.getLinkBellCameraList() != null) {
            mCameraList = LinkBellManager.getLinkBellCameraList();
        }

        // Restores the stored selection. queryDeivceByJid returns null when no device row matches,
        // which leaves nothing selected.
        String currentDeviceId = mUser.getString(CURRENT_DEVICE_ID);
        if(currentDeviceId != null) {
            mCurrentDevice = queryDeivceByJid(currentDeviceId);
        } else {
            mCurrentDevice = null;
        }

        if(mCurrentDevice != null) {
            setupCamera();

            // Ensures a DoorlockMetaData row exists for the lock. The first match's column 0 id
            // builds the URI; with no match a row holding only the jid is inserted, and insert
            // returns its URI.
            Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[] { mCurrentDevice.getJid() }, null);
            if(c.moveToFirst()) {
                mCurrentUri = ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, c.getInt(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("jid", mCurrentDevice.getJid());
                mCurrentUri = getContentResolver().insert(DoorlockMetaData.CONTENT_URI, values);
            }
            c.close();

            // onDoorlockDeviceChange reads mCurrentUri, so it must come after the row lookup. The
            // observer is registered afterwards so that later changes redraw.
            onDoorlockDeviceChange();
            getContentResolver().registerContentObserver(mCurrentUri, false, mDoorlockContentObserver);
        } else {
            mCurrentUri = null;
        }

        mDeviceList = queryDevicesByType(CURRENT_DEVICE_TYPE);
        mDoorlockAdapter.notifyDataSetChanged();

        // Both observers are unregistered in onPause, which keeps registrations balanced across
        // resume and pause.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDoorlockListContentObserver);

        // A non-empty jid from the launching intent overrides the stored selection: it is stored,
        // becomes the current device, and gets its own row lookup or insert. onPause nulls mJid,
        // so this override applies only on the first resume after onCreate.
        if(mJid != null && !mJid.equalsIgnoreCase("")) {
            mUser.setString(CURRENT_DEVICE_ID, mJid);
            currentDeviceId = mJid;
            mCurrentDevice = queryDeivceByJid(mJid);
            mDoorlockAdapter.notifyDataSetChanged();
            Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[] { mJid }, null);
            if(c.moveToFirst()) {
                mCurrentUri = ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, c.getInt(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("jid", mJid);
                mCurrentUri = getContentResolver().insert(DoorlockMetaData.CONTENT_URI, values);
            }
            c.close();
            if(mCurrentDevice != null) onDoorlockDeviceChange();
            // Unregistering first avoids a double registration, since the observer may already sit
            // on the previous lock's URI. It is re-registered only when the jid matched a device.
            getContentResolver().unregisterContentObserver(mDoorlockContentObserver);
            if(mCurrentDevice != null) getContentResolver().registerContentObserver(mCurrentUri, false, mDoorlockContentObserver);
        }

        // mJid is re-derived from the stored selection on every resume, because onPause clears it.
        // The lock id is then fetched using the jid's local part as the udid, and the reply is
        // written into the row.
        if(currentDeviceId != null && !currentDeviceId.equalsIgnoreCase("")) {
            mJid = currentDeviceId;
            getDoorLockId(mJid, XmppStringUtils.parseLocalpart(mJid));
        }

        // Camera view setup runs last; any exception from it is caught and logged so that resume
        // still completes.
        try {
            stupCameraView(mJid);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling mJid makes any 12-second poll still sleeping skip its status query while the
        // screen is paused.
        mJid = null;
        // A pending busy timeout must not fire while the observers are detached.
        mHandler.removeMessages(MSG_BUSY_TIMEOUT);
        getContentResolver().unregisterContentObserver(mDoorlockContentObserver);
        getContentResolver().unregisterContentObserver(mDoorlockListContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan-check spinner is dismissed on the UI thread so it does not outlive its
        // activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if((mRJProgressDialog != null) && mRJProgressDialog.isShowing()) {
                    mRJProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onRightButtonClick(View v) {

        // 弹出设置菜单
        ActionSheet actionSheet = new ActionSheet(this);

        // The device entries appear only with a lock selected, and advanced setup also requires it
        // to be online. The add-lock entry is always present.
        if(mCurrentDevice != null) {
            actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DoorlockListActivity.this, DeviceInfoActivity.class);
                    startActivity(intent);
                }
            });
        }

        if(mCurrentDevice != null) {

            actionSheet.addMenuItem(R.string.door_directions_for_use, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DoorlockListActivity.this, DoorlockOpenRecordActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (mCurrentDevice != null) {
            actionSheet.addMenuItem(R.string.device_info_clear_alarm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear-alarm command: a fresh service bound to the jid and connection sends
                    // sub_cmd 0x06, effect_param 0, instruct_data "0". The toast follows update()
                    // at once and does not wait for any reply.
                    DoorlockService doorlock = new DoorlockService(mCurrentDevice.getJid(), LifeKit.getConnection());
                    doorlock.put("sub_cmd", 0x06);
                    doorlock.put("effect_param", 0);
                    doorlock.put("instruct_data", "0");
                    doorlock.update();
                    Toast.makeText(getApplication(), R.string.door_instruction_has_been_sent, Toast.LENGTH_SHORT).show();
                }
            });
        }

        if(mCurrentDevice != null && mCurrentDevice.isOnline()) {
            actionSheet.addMenuItem(R.string.advanced_setup, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DoorlockListActivity.this, DoorlockSettingActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Adding a lock opens a second action sheet listing the three ways to add one.
        actionSheet.addMenuItem(R.string.door_add_lock, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDevice();
            }
        });

        actionSheet.show();
    }

    private void showAddDevice() {

        // 弹出设置菜单之添加门锁
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.title_activity_config_device, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Model and type are passed through unchanged from this activity's own launch
                // intent, and may be null.
                String model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
                String type  = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
                Intent intent = new Intent(DoorlockListActivity.this, ConfigWiFiActivity.class);
                intent.putExtra("com.dortevex.EXTRA_MODEL", model);
                intent.putExtra("com.dortevex.EXTRA_TYPE", type);
                startActivity(intent);
            }
        });

        actionSheet.addMenuItem(R.string.door_scan_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scanning needs Wi-Fi info because the follow-up check sends its BSSID, so
                // without it only an error dialog is shown.
                if(mWifiInfo == null) {
                    new AlertDialog.Builder(DoorlockListActivity.this)
                            .setMessage(getString(R.string.config_wifi_name_error))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    String model = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
                    String type = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
                    Intent it = new Intent(DoorlockListActivity.this, ScanQRActivity.class);
                    it.putExtra("com.dortevex.EXTRA_MODEL", model);
                    it.putExtra("com.dortevex.EXTRA_TYPE", type);
                    // The scan result returns to onActivityResult under REQUEST_CODE.
                    startActivityForResult(it, REQUEST_CODE);
                }
            }
        });

        actionSheet.addMenuItem(R.string.door_bluetooth_configuration, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Bluetooth search screen opens with no extras besides the EXTRA_ID added by
                // the startActivity override.
                Intent it = new Intent(DoorlockListActivity.this, DoorLockBluetoothSearchActivity.class);
                startActivity(it);
            }
        });

        actionSheet.show();
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity call from this activity gets the selected device's id as EXTRA_ID
        // when a lock is selected. startActivityForResult calls do not pass through here.
        if(mCurrentDevice != null) {
            intent.putExtra("com.dortevex.EXTRA_ID", mCurrentDevice.getId());
        }
        super.startActivity(intent);
    }

    // 控件初始化
    private void setupDoorlockView() {
        // Binds the state widgets that updateDoorlockView, onDoorlockDeviceChange and
        // currentDoorlockViewClear write to.
        mDoorImageView = (ImageView) findViewById(R.id.doorImageView);
        mAlarmTextView = (TextView) findViewById(R.id.alarmTextView);
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mDeploymentTextView = (TextView) findViewById(R.id.deploymentTextView); // 布防
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
    }

    private void setupCamera() {
    }

    private void onDoorlockDeviceChange() {
        // Requires mCurrentDevice to be non-null. An online lock is drawn from its row; an offline
        // one gets its busy timeout cancelled, its spinner hidden, and battery, alarm and door
        // reset to zero or empty.
        setTitle(mCurrentDevice.getName());
        if(mCurrentDevice.isOnline()) {
            updateDoorlockView();
        } else {
            mHandler.removeMessages(MSG_BUSY_TIMEOUT);
            dismissProgressDialog();
            mAlarmTextView.setSelected(false);
            mAlarmTextView.setText("");
            mBatteryImageView.setImageLevel(0);
            mBatteryTextView.setText("0%");
            mDoorImageView.setSelected(false);
        }
    }

    private void updateDoorlockView() {

        // These defaults remain when the row is busy or missing; in those cases mDoorlock is left
        // untouched.
        boolean on = false; int alarmCode = -1;
        // Needs mCurrentUri to be set; the cursor is read only when it has a first row.
        Cursor c = getContentResolver().query(mCurrentUri, null, null, null, null);
        if(c.moveToFirst()) {
            // busy column 1 means a command is in flight. The timeout is cancelled and re-posted
            // on every busy redraw, so the 12 s count starts from the latest one, and a non-busy
            // redraw cancels it.
            boolean busy = c.getInt(c.getColumnIndex("busy")) == 1;
            mHandler.removeMessages(MSG_BUSY_TIMEOUT);
            if (busy) {
                showProgressDialog();
                mHandler.sendEmptyMessageDelayed(MSG_BUSY_TIMEOUT, TIMEOUT_TIME);
            } else {

                dismissProgressDialog();
                // lock column 1 sets on to true. Example: lock=1 picks the unlock_lock image for
                // the unlock button and the lock_unlock image for the lock button; lock=0 picks
                // the opposite pair.
                on = c.getInt(c.getColumnIndex("lock")) == 1;
                int mode = c.getInt(c.getColumnIndex("mode"));
                mLockMode = mode;
                boolean doorOn = c.getInt(c.getColumnIndex("doorOn")) == 1;
                boolean bell = c.getInt(c.getColumnIndex("bell")) == 1;

                if (mCurrentDevice.isOnline()) {

                    mUnlockButton.setImageResource(on ? R.drawable.ic_doorlock_button_unlock_lock_selector : R.drawable.ic_doorlock_button_unlock_unlock_selector);

                    mLockButton.setImageResource(on ? R.drawable.ic_doorlock_button_lock_unlock_selector : R.drawable.ic_doorlock_button_lock_lock_selector);

                    // The mode value drives three widgets: the deployment label shows only in
                    // deployment mode, and the locked and normally-open buttons are highlighted
                    // only when the mode matches their constant.
                    mDeploymentTextView.setVisibility(mode == DoorlockService.LOCK_MODE_DEPLOYMENT ? View.VISIBLE : View.GONE);

                    mLockedButton.setImageResource(mode == DoorlockService.LOCK_MODE_COUNTER_LOCK ? R.drawable.ic_doorlock_button_locked_locked_selector : R.drawable.ic_doorlock_button_locked_unlocked_selector);

                    mNormallyOpenButton.setImageResource(mode == DoorlockService.LOCK_MODE_NORMALLY_OPEN ? R.drawable.ic_doorlock_button_normally_open_true_selector : R.drawable.ic_doorlock_button_normally_open_false_selector);

                    // One battery value feeds both the image level and the text. Example: 75 gives
                    // level 75 and "75%".
                    int battery = c.getInt(c.getColumnIndex("battery"));
                    mBatteryImageView.setImageLevel(battery);
                    mBatteryTextView.setText(battery + "%");

                    mDoorImageView.setSelected(doorOn);
                    // With bell set, the phone vibrates for one second and shows a toast. This
                    // repeats on every non-busy redraw for as long as the row keeps bell=1.
                    if (bell) {
                        try {
                            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                            vibrator.vibrate(1000);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(this, R.string.door_diabolo, Toast.LENGTH_SHORT).show();
                    }

                    // Alarm rule: 0xF additionally shows a password toast, and the alarm view is
                    // selected for any positive code except 0x07. Examples: 3 is selected; 7, 0
                    // and the default -1 are not.
                    alarmCode = c.getInt(c.getColumnIndex("police"));

                    if (alarmCode == 0xF) {
                        Toast.makeText(this, R.string.door_password_mistake, Toast.LENGTH_SHORT).show();
                    }

                    // setCompoundDrawablesRelative uses the bounds already set on the drawable, so
                    // a fixed 84 by 84 box is set first.
                    Drawable topimage  = getResources().getDrawable(R.drawable.ic_doorlock_status_alarm_selector);
                    topimage.setBounds(0, 0, 84, 84);

                    mAlarmTextView.setCompoundDrawablesRelative(null, topimage, null, null);
                    mAlarmTextView.setSelected((alarmCode > 0) && (alarmCode != 0x07));
                    if(mAlarmTextView.isSelected()) {
                        mAlarmTextView.setText(R.string.door_police);
                    } else {
                        mAlarmTextView.setText(R.string.door_no_alarm);
                    }
                } else {

                    // The offline branch swaps in offline images and clears the battery and alarm
                    // text. The door view's selection is left as it was.
                    mUnlockButton.setImageResource(R.drawable.ic_doorlock_button_unlock_offline);
                    mLockButton.setImageResource(R.drawable.ic_doorlock_button_lock_offline);
                    mLockedButton.setImageResource(R.drawable.ic_doorlock_button_locked_offline);
                    mNormallyOpenButton.setImageResource(R.drawable.ic_doorlock_button_normally_open_offline);
                    Drawable topimage  = getResources().getDrawable(R.drawable.ic_doorlock_status_alarm_offline);
                    topimage.setBounds(0, 0, 84, 84);
                    mDeploymentTextView.setVisibility(View.GONE);
                    mAlarmTextView.setCompoundDrawablesRelative(null, topimage, null, null);
                    mBatteryTextView.setText("0%");
                    mAlarmTextView.setText("");
                    mBatteryImageView.setImageLevel(0);
                }

                // The cache is updated in both branches. Offline, alarmCode stays -1 because the
                // police column is not read.
                mDoorlock.setLock(on);
                mDoorlock.setMode(mode);
                mDoorlock.setDoorOn(doorOn);
                mDoorlock.setBell(bell);
                mDoorlock.setPolice(alarmCode);
            }
        }
        c.close();
    }

    public void onDoorlockUnlockClick(View view) {

        try {
            // The checks run before showing the dialog and again on OK, since the lock can be
            // deselected or go offline while the dialog is open.
            doorlockFilter();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        final View myView = getLayoutInflater().inflate(R.layout.dialog_door_lock, null);
        final TextView passwordTextView = (TextView) myView.findViewById(R.id.password);

        new AlertDialog.Builder(this).setTitle(R.string.door_open_password).setView(myView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            doorlockFilter();
                        } catch (Exception e) {
                            Toast.makeText(DoorlockListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String password = passwordTextView.getText().toString();
                        // An empty password sends nothing and leaves the dialog closed.
                        if (TextUtils.isEmpty(password)) {
                            Toast.makeText(DoorlockListActivity.this, R.string.door_password_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Unlock command: setLock(true) together with the password and the app
                        // username, sent through a fresh service.
                        DoorlockService doorlock = new DoorlockService(mCurrentDevice.getJid(), LifeKit.getConnection());
                        doorlock.setLock(true);
                        doorlock.setPassword(password);
                        doorlock.setUnlockappuser(mUser.getUsername());
                        doorlock.update();
                        // Poll: after 12 seconds the status is fetched on the UI thread, and the
                        // HTTP reply rewrites the row. It is skipped when onPause or a removal has
                        // nulled mJid in the meantime. The sleeping thread is not cancelled.
                        new Thread(new Runnable(){

                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(12000);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mJid != null) queryDoorLockInfo(mJid, XmppStringUtils.parseLocalpart(mJid));
                                        }
                                    });
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }}).start();

                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onDoorlockLockClick(View view) {

        try {
            doorlockFilter();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // With the cached lock flag false, or the mode in deployment or counter-lock, no command
        // is sent. The user gets a toast and a status poll is still scheduled so the screen can
        // catch up.
        if(!mDoorlock.isLock() || (mLockMode == DoorlockService.LOCK_MODE_DEPLOYMENT) || (mLockMode == DoorlockService.LOCK_MODE_COUNTER_LOCK)) {
            Toast.makeText(getApplication(), R.string.door_has_lock, Toast.LENGTH_SHORT).show();
            new Thread(new Runnable(){

                @Override
                public void run() {
                    try {
                        Thread.sleep(12000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mJid != null) queryDoorLockInfo(mJid, XmppStringUtils.parseLocalpart(mJid));
                            }
                        });
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }}).start();

            return;
        }

        DoorlockService doorlock = new DoorlockService(mCurrentDevice.getJid(), LifeKit.getConnection());
        // Otherwise setLock(false) is sent, followed by the same 12-second status poll.
        doorlock.setLock(false);
        doorlock.update();

        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    Thread.sleep(12000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mJid != null) queryDoorLockInfo(mJid, XmppStringUtils.parseLocalpart(mJid));
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }}).start();
    }

    public void onDoorlockNormallyOpenClick(View view) {

        try {
            doorlockFilter();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Normally-open needs the cached lock flag true and a mode that is not already normally
        // open; each failed check only shows a toast.
        if(!mDoorlock.isLock()) {
            Toast.makeText(this, R.string.please_open_the_lock, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mLockMode == DoorlockService.LOCK_MODE_NORMALLY_OPEN) {
            Toast.makeText(this, R.string.door_has_open, Toast.LENGTH_SHORT).show();
            return;
        }

        DoorlockService doorlock = new DoorlockService(mCurrentDevice.getJid(), LifeKit.getConnection());
        doorlock.setMode(DoorlockService.LOCK_MODE_NORMALLY_OPEN);
        doorlock.update();

        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    Thread.sleep(12000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mJid != null) queryDoorLockInfo(mJid, XmppStringUtils.parseLocalpart(mJid));
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }}).start();
    }

    /**
     * Counter-lock needs the cached lock flag false and a mode that is neither deployment nor
     * counter-lock already.
     */
    public void onDoorlockLockedClick(View view) {

        try {
            doorlockFilter();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        if(mDoorlock.isLock()) {
            Toast.makeText(this, R.string.please_lock_your, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mLockMode == DoorlockService.LOCK_MODE_DEPLOYMENT) {
            Toast.makeText(getApplication(), R.string.door_has_been, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mLockMode == DoorlockService.LOCK_MODE_COUNTER_LOCK) {
            Toast.makeText(getApplication(), R.string.door_has_locked, Toast.LENGTH_SHORT).show();
            return;
        }

        DoorlockService doorlock = new DoorlockService(mCurrentDevice.getJid(), LifeKit.getConnection());
        doorlock.setMode(DoorlockService.LOCK_MODE_COUNTER_LOCK);
        doorlock.update();

        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    Thread.sleep(12000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mJid != null) queryDoorLockInfo(mJid, XmppStringUtils.parseLocalpart(mJid));
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }}).start();
    }

    /**
     * Precondition for every lock action. The Exception carries a localized message the caller can
     * toast directly. No selection is checked before online, so isOnline is never called on null.
     */
    private void doorlockFilter() throws Exception {

        if(mCurrentDevice == null) {
            throw new Exception(getString(R.string.door_selector_doorlock));
        }

        if(!mCurrentDevice.isOnline()) {
            throw new Exception(getString(R.string.door_device_offline));
        }
    }

    public void onAddCameraClick(View v) {

        // The icon is hidden when stupCameraView or getDoorLockId judged the lock id as having no
        // camera, and then the click is ignored.
        if(mCameraImageView.getVisibility() == View.GONE) {
            return;
        }

        try {
            doorlockFilter();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        if(LinkBellManager.getLinkBellCameraList() != null) {
            mCameraList = LinkBellManager.getLinkBellCameraList();
        }

        try {
            // Looks up the row by mJid. With no row or a null lockid, nothing happens.
            Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
            if (c.moveToFirst()) {
                String lockId = c.getString(c.getColumnIndex("lockid"));
                if(lockId != null) {
                    // Index of the first camera whose mLockId matches, ignoring case, or -1 when
                    // none matches or the list is null or empty.
                    int cameraPosition = getPosition(lockId);

                    // 判断是否添加了摄像头
                    if(cameraPosition > -1) {
                        // 开启摄像头浏览界面
                        String strLiveName = mCameraList.get(cameraPosition).mDevName;      // 设备名称
                        // The name, uid and view password of the matched camera are passed to the
                        // SDK's live view.
                        String strUid = mCameraList.get(cameraPosition).mUid;               // 设备ID
                        String strViewPwd = mCameraList.get(cameraPosition).mPassword;      // 设备监控密码

                        // 开启摄像头实时浏览
                        LinkBellSdk.getInstance().startLiveView(this, strLiveName, strUid, strViewPwd);

                        // 发送开启摄像头的指令
                        DoorlockService doorlock = new DoorlockService(mJid, LifeKit.getConnection());
                        // After live view starts, the lock is sent sub_cmd 0x04, effect_param 0
                        // and instruct_data of six zeros through a fresh service for mJid.
                        doorlock.put("sub_cmd", 0x04);
                        doorlock.put("effect_param", 0);
                        doorlock.put("instruct_data", "0,0,0,0,0,0");
                        doorlock.update();
                    } else {
                        // 摄像头未添加，则进入添加摄像头界面
                        DoorCameraActivity.mFirst = false;
                        // With no matching camera, the add-camera screen opens.
                        // DoorCameraActivity.mFirst is reset just before launch. The owner flag
                        // goes in EXTRA_TYPE as a boolean and the group passes through; the result
                        // returns under REQUEST_CODE_CAMERA.
                        Intent intent = new Intent(this, DoorCameraActivity.class);
                        intent.putExtra("com.dortevex.EXTRA_TYPE", mCurrentDevice.isOwner());
                        intent.putExtra("com.dortevex.EXTRA_NAME", getString(R.string.door_lock_camera));
                        intent.putExtra("com.dortevex.EXTRA_GROUP", getIntent().getStringExtra("com.dortevex.EXTRA_GROUP"));
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    }
                }
            }
            c.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void currentDoorlockViewClear() {
        // Called when the selected device has left the table. It drops the selection, cancels the
        // timeout, detaches the row observer and resets the widgets. The key in mUser is not
        // cleared, but on the next resume queryDeivceByJid finds no row and returns null.
        mCurrentDevice = null;
        mCurrentUri = null;
        mHandler.removeMessages(MSG_BUSY_TIMEOUT);
        getContentResolver().unregisterContentObserver(mDoorlockContentObserver);
        dismissProgressDialog();
        mAlarmTextView.setSelected(false);
        mAlarmTextView.setText(R.string.door_no_alarm);
        mBatteryImageView.setImageLevel(0);
        mBatteryTextView.setText("0%");
        mDoorImageView.setSelected(false);
    }

    private Device queryDeivceByJid(String currentDeviceId) {
        // Builds a Device from the first row whose jid matches, or returns null when there is
        // none. Integer columns map to booleans by equality with 1.
        Device device = null;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] { currentDeviceId }, null);
        if(c.moveToFirst()) {
            device = new Device();
            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
        }
        c.close();
        return device;
    }

    private void setupDoorlockListView() {
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The activity itself handles taps and long presses on the list.
        mListView.setAdapter(mDoorlockAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Device device = (Device) mListView.getAdapter().getItem(position);
        // Tapping the already-selected device does nothing; devices are compared by database id,
        // not by jid.
        if(mCurrentDevice == null || mCurrentDevice.getId() != device.getId()) {

            mJid = device.getJid();
            mUser.setString(CURRENT_DEVICE_ID, device.getJid());
            mCurrentDevice = device;
            mDoorlockAdapter.notifyDataSetChanged();

            // Same ensure-a-row step as onResume, but setupCamera runs only when the row already
            // existed.
            Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[] { mCurrentDevice.getJid() }, null);
            if(c.moveToFirst()) {
                mCurrentUri = ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, c.getInt(0));
                setupCamera();
            } else {
                ContentValues values = new ContentValues();
                values.put("jid", mCurrentDevice.getJid());
                mCurrentUri = getContentResolver().insert(DoorlockMetaData.CONTENT_URI, values);
            }
            c.close();

            // Redraws from the row right away, sets camera visibility, then onDoorlockDeviceChange
            // sets the title and redraws again when the lock is online.
            updateDoorlockView();
            stupCameraView(mJid);
            onDoorlockDeviceChange();
            // The observer moves from the previous lock's row to this one.
            getContentResolver().unregisterContentObserver(mDoorlockContentObserver);
            getContentResolver().registerContentObserver(mCurrentUri, false, mDoorlockContentObserver);
            // The lock id request uses the jid's local part, while the status request just below
            // uses the device's getUDID() as its path segment.
            getDoorLockId(mJid, XmppStringUtils.parseLocalpart(mJid));

            queryDoorLockInfo(mJid, mCurrentDevice.getUDID());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        // A two-item menu: index 0 opens the info screen with the row's id, index 1 starts
        // removal. Returning true consumes the long press.
        final Device device = (Device) mListView.getAdapter().getItem(position);
        new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.device_info), getString(R.string.delelte_device)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent intent = new Intent(DoorlockListActivity.this, DeviceInfoActivity.class);
                        intent.putExtra("com.dortevex.EXTRA_ID", id);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        removeDevice(device.getJid());
                        break;
                    }
                }
            }
        }).show();
        return true;
    }

    private void removeDevice(final String jid) {
        // Removal is confirmed first. On success mJid is nulled, so pending polls skip; the
        // spinner is dismissed on both success and failure.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_titile_remove_device).setMessage(R.string.dialog_titile_remove_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final MyProgressDialog progressDialog = MyProgressDialog.show(DoorlockListActivity.this);
                        LifeKit.removeDevice(jid, new Callback() {
                            @Override
                            public void onSuccess() {
                                mJid = null;
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onFailure(Exception e) {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void refreshDeviceList() {
        // Rebuilds the list, then matches the current device by id. With no match the selection is
        // cleared. With a match only the online flag is copied over, and an offline device gets
        // the offline images.
        mDeviceList = queryDevicesByType(CURRENT_DEVICE_TYPE);
        if(mCurrentDevice != null) {
            boolean has = false;
            for(Device device : mDeviceList) {
                if(mCurrentDevice.getId() == device.getId()) {
                    mCurrentDevice.setOnline(device.isOnline());
                    has = true;
                    break;
                }
            }

            if(!has) {
                currentDoorlockViewClear();
            } else if(!mCurrentDevice.isOnline()) {
                mUnlockButton.setImageResource(R.drawable.ic_doorlock_button_unlock_offline);
                mLockButton.setImageResource(R.drawable.ic_doorlock_button_lock_offline);
                mLockedButton.setImageResource(R.drawable.ic_doorlock_button_locked_offline);
                mNormallyOpenButton.setImageResource(R.drawable.ic_doorlock_button_normally_open_offline);
                Drawable topimage  = getResources().getDrawable(R.drawable.ic_doorlock_status_alarm_offline);
                topimage.setBounds(0, 0, 84, 84);
                mDeploymentTextView.setVisibility(View.GONE);
                mAlarmTextView.setCompoundDrawablesRelative(null, topimage, null, null);
                mBatteryTextView.setText("0%");
                mAlarmTextView.setText("");
                mBatteryImageView.setImageLevel(0);
            }
        }
        mDoorlockAdapter.notifyDataSetChanged();
    }

    private List<Device> queryDevicesByType(String type) {
        // Returns every row of the given type in SORT_ORDER as new Device objects, or an empty
        // list when none match.
        List<Device> devices = new ArrayList<Device>();
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=?", new String[]{type}, SORT_ORDER);
        while (c.moveToNext()) {
            Device device = new Device();
            device.setId(c.getLong(c.getColumnIndex("_id")));
            device.setJid(c.getString(c.getColumnIndex("jid")));
            device.setName(c.getString(c.getColumnIndex("name")));
            device.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
            device.setModel(c.getString(c.getColumnIndex("model")));
            device.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
            devices.add(device);
        }
        c.close();
        return devices;
    }

    public void showProgressDialog() {
        // Dismisses any earlier spinner first, so repeated busy redraws do not stack dialogs.
        dismissProgressDialog();
        mProgressDialog = MyProgressDialog.show(this);
    }

    public void dismissProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The two result branches are checked on their own and never both match, because they require
     * different request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 设置摄像头
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_CAMERA)) {
            // The new status text is shown before the save is confirmed. The old text is kept so
            // that onCameraRelationSaveFailed can restore it.
            mCameraJid = data.getStringExtra("com.dortevex.EXTRA_JID");
            final CharSequence previousStatus = mStatusTextView.getText();
            mStatusTextView.setText(R.string.door_has_add_camera);
            runOnBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        PrivateDataManager pdm = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
                        DoorLockCameraRelation relation = (DoorLockCameraRelation) pdm.getPrivateData("relation", "relation:doorlock");
                        // The relation is keyed by the local parts of the lock and camera jids,
                        // which is the same form the unbind path removes.
                        relation.addDoorLockCameraReletion(XmppStringUtils.parseLocalpart(mCurrentDevice.getJid()), XmppStringUtils.parseLocalpart(mCameraJid));
                        pdm.setPrivateData(relation);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                        onCameraRelationSaveFailed(previousStatus, e);
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                        onCameraRelationSaveFailed(previousStatus, e);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        onCameraRelationSaveFailed(previousStatus, e);
                    }
                }
            });
        }

        // 扫码添加设备
        if((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE)) {
            String scanResult = data.getStringExtra("result");
            if(scanResult != null) {
                // The scan must be longer than five characters and start with "sudid", ignoring
                // case. substring(6) then drops the prefix and one separator character. Example:
                // "sudid:ABC123" yields "ABC123", while a bare "sudid" only toasts.
                if(scanResult.length() > 5 && scanResult.substring(0, 5).equalsIgnoreCase("sudid")) {
                    getRJDeviceResult(scanResult.substring(6, scanResult.length()));
                } else {
                    Toast.makeText(getApplication(), R.string.door_no_doorlock_device, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplication(), R.string.door_scanning_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isAddDevice(String udid) {

        boolean isAdd = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] { udid }, null);
        if(c.moveToFirst()) {
            isAdd = true;
        }
        c.close();
        return isAdd;
    }

    private void onCameraRelationSaveFailed(final CharSequence previousStatus, final Exception e) {
        // Called from the background thread, so the UI work is posted. It clears the unsaved
        // binding, restores the old status and toasts the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCameraJid = null;
                mStatusTextView.setText(previousStatus);
                Toast.makeText(getApplication(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private int getPosition(String lockId) {
        // Linear scan that returns the first index whose lock id matches; -1 means no camera for
        // this lock.
        if((mCameraList != null) && (mCameraList.size() > 0)) {
            for(int i = 0; i < mCameraList.size(); i++) {
                if(mCameraList.get(i).mLockId.equalsIgnoreCase(lockId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void stupCameraView(String jid) {

        Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[] { jid }, null);
        if(c.moveToFirst()) {
            mLockId = c.getString(c.getColumnIndex("lockid"));
        }
        c.close();

        // With at least four characters, only characters 2 and 3 matter: "50" hides the camera and
        // disables the icon, and anything else shows them. Example: "AB50" hides, "AB60" shows. A
        // null or shorter id is fetched from the server instead.
        if(mLockId != null && mLockId.length() >= 4) {
            if(mLockId.substring(2, 4).equalsIgnoreCase("50")) {
                mIconImageView.setClickable(false);
                mCameraImageView.setVisibility(View.GONE);
            } else {
                mIconImageView.setClickable(true);
                mCameraImageView.setVisibility(View.VISIBLE);
            }
        } else {
            getDoorLockId(jid);
        }

        // Status is queried for mJid, not for the jid argument.
        queryDoorLockInfo(mJid, XmppStringUtils.parseLocalpart(mJid));
    }

    /**
     * Posts to the lock-id endpoint with the jid's local part. The handler's callbacks run on the
     * requesting thread's Looper, here the main thread, so the views can be touched directly.
     */
    private void getDoorLockId(final String jid) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(this, "http://" + getString(R.string.xmpp_host) + "/jdsmart/doorlockstatus/loadlockid/" + XmppStringUtils.parseLocalpart(jid), null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,final JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if(response.optInt("code") == 200) {
                    mLockId = response.optString("lockid");
                    // Visibility changes only for ids of at least 16 characters. Characters 2 and
                    // 3 equal to "60", "80" or "90" show the camera, and any other pair hides it;
                    // a shorter id leaves it unchanged. Either way, a code-200 reply is saved in
                    // the row.
                    if(mLockId.length() >= 16) {
                        if(mLockId.substring(2, 4).equalsIgnoreCase("60") || mLockId.substring(2, 4).equalsIgnoreCase("80") || mLockId.substring(2, 4).equalsIgnoreCase("90")) {
                            mIconImageView.setClickable(true);
                            mCameraImageView.setVisibility(View.VISIBLE);
                        } else {
                            mIconImageView.setClickable(false);
                            mCameraImageView.setVisibility(View.GONE);
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("lockid", mLockId);
                    getContentResolver().update(DoorlockMetaData.CONTENT_URI, values, "jid=?", new String[] { jid });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    private void getDoorLockId(final String jid, String udid) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Same endpoint, but with a caller-supplied udid. It only stores the returned lockid in
        // the row and leaves the camera views alone.
        client.post(this, "http://" + getString(R.string.xmpp_host) + "/jdsmart/doorlockstatus/loadlockid/" + udid, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,final JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if(response.optInt("code") == 200) {
                    String lockId = response.optString("lockid");
                    ContentValues values = new ContentValues();
                    values.put("lockid", lockId);
                    getContentResolver().update(DoorlockMetaData.CONTENT_URI, values, "jid=?", new String[] { jid });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    private void queryDoorLockInfo(final String jid, String udid) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Posts to the status endpoint. On code 200 the nested doorlockstatus fields map to row
        // columns (lockmode to mode, unlockstatus to lock, dooron to doorOn). opt* gives 0 or
        // false for any missing key.
        client.post(this, "http://" + getString(R.string.xmpp_host) + "/jdsmart/doorlockstatus/" +udid, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if(response.optInt("code") == 200) {

                    JSONObject object = response.optJSONObject("doorlockstatus");
                    ContentValues values = new ContentValues();
                    values.put("battery", object.optInt("battery"));
                    values.put("police", object.optInt("police"));
                    values.put("unmode", object.optInt("unmode"));
                    values.put("unlockType", object.optInt("unlocktype"));
                    values.put("lockType", object.optInt("locktype"));
                    values.put("doorOn", object.optBoolean("dooron"));
                    values.put("mode", object.optInt("lockmode"));
                    values.put("lock", object.optBoolean("unlockstatus"));
                    getContentResolver().update(DoorlockMetaData.CONTENT_URI, values, "jid=?", new String[] { jid });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    private void getRJDeviceResult(String sudid) {

        // Shows a spinner, then posts the scanned sudid, the username and the current BSSID to the
        // check endpoint on port 9090.
        mRJProgressDialog = MyProgressDialog.show(this);

        RequestParams params = new RequestParams();
        params.put("sudid", sudid);
        params.put("username", mUser.getUsername());
        params.put("bssid", mWifiInfo.getBSSID());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(this, "http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/device/rjcheck", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,final JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if((mRJProgressDialog != null) && mRJProgressDialog.isShowing()) {
                            mRJProgressDialog.dismiss();
                        }
                    }
                });

                // On code 200 the device jid is built as udid + "@" + xmpp_service. An existing
                // device only gets a toast; a new one opens AddDeviceActivity with a fixed model
                // string, the current SSID and that jid.
                if(response.optInt("code") == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isAddDevice(response.optString("udid") + "@" + getString(R.string.xmpp_service))) {
                                Toast.makeText(getApplication(), R.string.bluetooth_has_add, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent it = new Intent(DoorlockListActivity.this, AddDeviceActivity.class);
                                it.putExtra("com.dortevex.EXTRA_NAME", getString(R.string.device_doorlock));
                                it.putExtra("com.dortevex.EXTRA_MODEL", "jd-dlrj45");
                                it.putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID", WiFiUtil.getWifiSSID(mWifiInfo));
                                it.putExtra("com.dortevex.EXTRA_JID", response.optString("udid") + "@" + getString(R.string.xmpp_service));
                                startActivity(it);
                            }
                        }
                    });
                } else {
                    // Any other code shows the server's own message text.
                    Toast.makeText(getApplication(), response.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // On failure the spinner is dismissed and a generic failure toast is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if((mRJProgressDialog != null) && mRJProgressDialog.isShowing()) {
                            mRJProgressDialog.dismiss();
                        }
                    }
                });
                Toast.makeText(getApplication(), R.string.door_get_device_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
