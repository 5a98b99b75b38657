/*
 * Runs the app's main screen: a navigation drawer, a swipeable list of stored doorbell devices,
 * and a toolbar icon showing the link status of LinkBellService. Devices are read from
 * DeviceDatabase into the devices list, which the list adapter holds by reference, so each reload
 * clears and refills that list and then notifies the adapter. Once storage and audio permissions
 * are granted, startup starts and binds LinkBellService, may start GcmTokenObtainService, and asks
 * to skip battery optimization. Status changes travel from the binder's listener through
 * statusHandler to the icon. Deleting a device calls C2CManager, removes its row and has the
 * service refresh.
 */
package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceListAdapter;
import com.rallaria.linkbell.sdk.adapter.DrawerMenuAdapter;
import com.rallaria.linkbell.sdk.gcm.GcmTokenObtainService;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.model.AppInfo;
import com.rallaria.linkbell.sdk.model.ListItem;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.BitmapCache;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.util.ToastUtil2;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class DoorBellMainActivity extends AppCompatActivity {
    /**
     * Static, so the binder received in BindingConnection is shared by every instance of this
     * activity and outlives a recreated one; it stays null until the first onServiceConnected.
     */
    private static LinkBellService.LinkServiceBinder serviceBinder;

    /**
     * Set only when startLinkService actually starts the service, and the same intent is then
     * passed to bindService.
     */
    public static Intent serviceIntent;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ImageView statusIcon;
    private ActionBarDrawerToggle drawerToggle;
    private SwipeMenuListView deviceList;
    private LinearLayout noDevicePrompt;
    private ImageButton addDeviceButton;

    private List<ListItem> drawerItems = new ArrayList<ListItem>();
    /**
     * Backs deviceAdapter directly: loadDevices clears and refills this same list instance, so it
     * must not be reassigned, or the adapter would keep showing the old list.
     */
    private List<AppInfo> devices = new ArrayList<AppInfo>();
    private DrawerMenuAdapter drawerAdapter;
    private DeviceListAdapter deviceAdapter;
    private DeviceDatabase deviceDatabase;
    private BitmapCache thumbnailCache;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; the starting 0 makes
     * the first press always show it, since the current time is far beyond 2000.
     */
    private long lastBackPressTime = 0;
    /**
     * Holds the result of bindService and is set true again in onServiceConnected; onDestroy
     * unbinds only when it is true.
     */
    private boolean serviceBound = false;
    public BindingConnection serviceConnection;

    /**
     * Converts density-independent pixels to whole pixels for the current display, dropping any
     * fraction; on a screen with density 2.0, dp(90) gives 180.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    /**
     * Created as a field while the activity is built, so it runs on the main thread; posting here
     * lets a status update from any thread reach the icon view.
     */
    private Handler statusHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Only what 0 is handled: arg1 carries the link status, with 0 showing ic_offline, 1
            // ic_registering and 2 ic_online; any other value leaves the current image in place.
            switch (msg.what) {
                case 0:
                    // statusIcon is set in onCreateOptionsMenu, so a message that arrives before
                    // the menu exists is only logged and dropped.
                    if (statusIcon != null) {
                        Log.d("LinkBell", "Set status icon state:" + msg.arg1);
                        if (msg.arg1 == 0) {
                            statusIcon.setImageResource(R.drawable.ic_offline);
                        } else if (msg.arg1 == 2) {
                            statusIcon.setImageResource(R.drawable.ic_online);
                        } else if (msg.arg1 == 1) {
                            statusIcon.setImageResource(R.drawable.ic_registering);
                        }

                        statusIcon.invalidate();
                    } else {
                        Log.w("LinkBell", "Status icon is null");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered on the service binder in onServiceConnected and onResume; it wraps each status in
     * a what 0 message and posts it 500 ms later instead of touching the view itself.
     */
    private LinkBellService.LinkStatusListener statusListener = new LinkBellService.LinkStatusListener() {
        @Override
        public void onLinkStatusChanged(int status) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = status;
            Log.d("LinkBell", "Link status changed:" + msg.arg1);
            statusHandler.sendMessageDelayed(msg, 500);
        }
    };

    /**
     * Dispatches on the row id reported by drawerAdapter; ids 0 to 4 line up with the numbers
     * given to the entries in initDrawerItems, opening messages, album, settings, FAQ and about in
     * that order, and any other id does nothing.
     */
    private AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (id == 0) {
                Intent intent = new Intent(DoorBellMainActivity.this, MessagesActivity.class);
                startActivity(intent);
            } else if (id == 1) {
                Intent intent = new Intent(DoorBellMainActivity.this, AlbumActivity.class);
                startActivity(intent);
            } else if (id == 2) {
                Intent intent = new Intent(DoorBellMainActivity.this, SettingActivity.class);
                startActivity(intent);
            } else if (id == 3){
                Intent intent = new Intent(DoorBellMainActivity.this, FAQActivity.class);
                startActivity(intent);
            } else if (id == 4){
                Intent intent = new Intent(DoorBellMainActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Before opening a device, checks that the first letter of its UID fits the selected server
     * domain: a UID starting with 'A' needs GlobalConfig.DOMAIN_DEFAULT, and one starting with 'B'
     * needs GlobalConfig.DOMAIN_YA. On a mismatch, a snackbar offers to open SettingActivity.
     */
    private AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Requires a non-empty UID, since charAt(0) is read before anything else.
            if (devices.get(position).packageName.charAt(0) == 'A' && !GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_DEFAULT)) {
                Snackbar snackbar = Snackbar.make(view, R.string.ChooseAreaUSPrompt, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.btn_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(DoorBellMainActivity.this, SettingActivity.class);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            } else if (devices.get(position).packageName.charAt(0) == 'B' && !GlobalConfig.currentDomain.equals(GlobalConfig.DOMAIN_YA)) {
                Snackbar snackbar = Snackbar.make(view, R.string.ChooseAreaChinaPrompt, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.btn_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(DoorBellMainActivity.this, SettingActivity.class);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            } else {
                // Any other UID, or one whose domain matches, opens RingActivity with the device's
                // fields. AppInfo members are reused the way loadDevices fills them, so className
                // carries the username, path the password and summary the lock id.
                String deviceName = devices.get(position).label;
                String uid = devices.get(position).packageName;
                String username = devices.get(position).className;
                String password = devices.get(position).path;
                String lockId = devices.get(position).summary;
                Intent intent = new Intent(DoorBellMainActivity.this, RingActivity.class);
                intent.putExtra("FROM", "DEVICE_LIST");
                intent.putExtra("DEV_NAME", deviceName);
                intent.putExtra("UID", uid);
                intent.putExtra("USERNAME", username);
                intent.putExtra("PASSWORD", password);
                intent.putExtra("LOCK_ID", lockId);
                startActivity(intent);
            }
        }
    };

    /**
     * 显示删除对话框
     */
    private void showDeleteDeviceDialog(final String uid, final String password) {
        // Builds a two-button CustomDialog in which only OK acts; the UID and password are
        // captured as finals because the click listener runs after this method returns.
        Log.d("LinkBell", "showDeleteDeviceAlertDialog");
        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this);

        dialogBuilder.setTitle(R.string.device_list_delete_title);
        dialogBuilder.setMessage(R.string.device_list_delete_message);
        dialogBuilder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 删除数据库中的设备记录

                        try {
                            // 取消通知订阅
                            if (uid != null) {
                                // The notification is sent first, using the password passed in;
                                // only then is the row deleted by UID and the list reloaded from
                                // the database.
                                Log.d("LinkBell", "Unsubcribe message of uid:" + uid);
                                String packageName = getPackageName();
                                if (packageName != null && packageName.length() > 0) {
                                    // Calls the shared C2CManager with the server area, the UID, 0
                                    // and the password. When the package name is empty the call is
                                    // skipped, but the deletion below still goes ahead.
                                    C2CManager.getInstance2().sendNotification(GlobalConfig.serverArea, "Rallaria", uid, 0, password, getPackageName());
                                } else {
                                    Log.e("LinkBell", "PackageName is null or empty");
                                }

                                deviceDatabase.deleteByUid(DoorBellMainActivity.this, uid);
                                refreshDeviceList();

                                // After the reload, an empty list swaps the list view for the
                                // no-device prompt; the same check runs in onResume and
                                // onActivityResult.
                                if (devices.size() > 0) {
                                    noDevicePrompt.setVisibility(View.GONE);
                                    deviceList.setVisibility(View.VISIBLE);
                                } else {
                                    noDevicePrompt.setVisibility(View.VISIBLE);
                                    deviceList.setVisibility(View.GONE);
                                }

                                if (serviceBinder != null) {
                                    Log.d("LinkBell", "notifyDeviceListChanged");
                                    serviceBinder.refresh();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in notifying, deleting or refreshing is only logged, and
                            // the dialog is dismissed either way.
                            e.printStackTrace();
                            Log.e("LinkBell", "Delete device exception:" + e.getMessage());
                        }

                        dialog.dismiss();
                    }
                });
        dialogBuilder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        CustomDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * 启动链接服务
     */
    private void startLinkService() {
        // The running check compares full class names, so it matches only if the service class is
        // named by the app package followed by .service.LinkBellService.
        if (!isServiceRunning(this, getPackageName() + ".service.LinkBellService")) {
            Log.d("LinkBell", "Start service");
            serviceIntent = new Intent(DoorBellMainActivity.this, LinkBellService.class);
            // Starting the service before binding keeps it running after this activity unbinds in
            // onDestroy; a service that is only bound stops with its last unbind.
            startService(serviceIntent);

            // The connection is created once and reused, so the same object is later passed to
            // unbindService.
            if (serviceConnection == null) {
                serviceConnection = new BindingConnection();
            }
            serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            // No binding is made on this path, so serviceBinder keeps whatever an earlier instance
            // stored in the static field, and serviceBound stays false.
            Log.d("LinkBell", "Service is already running");
        }
    }

    private void startGcmTokenService() {
        // Starts the token service only if no service with the package-based class name is listed
        // as running; callers first check that no token is stored.
        if (!isServiceRunning(this, getPackageName() + ".gcm.GcmTokenObtainService")) {
            Log.d("LinkBell", "Start gcm token obtain service");
            Intent intent = new Intent(DoorBellMainActivity.this, GcmTokenObtainService.class);
            startService(intent);
        } else {
            Log.d("LinkBell", "GCM token obtain service is already running");
        }
    }

    /**
     * 请求加入到受保护的应用（忽略电池优化）
     */
    private void requestIgnoreBatteryOptimization() {
        // The battery-optimization API exists from API 23, so older devices skip the prompt
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean hasIgnore = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            if (!hasIgnore) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle(R.string.add_to_protected_apps_promopt_title)
                        .setMessage(getString(R.string.add_to_protected_apps_promopt_msg))
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // Request code 100 is what onActivityResult checks to show this
                                // prompt again when the user does not accept.
                                startActivityForResult(intent, 100);
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A fixable problem shows the library's
     * error dialog with request code 9000, an unfixable one finishes the activity, and both cases
     * return false.
     */
    private boolean checkGooglePlayService() {
        boolean isSuported = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(this, status, 9000).show();
            } else {
                Log.i("LinkBell", "This device is not supported google play service.");
                finish();
            }
            isSuported = false;
        }

        return isSuported;
    }

    /**
     * 初始化侧滑菜单
     */
    private void initDrawerItems() {
        // Each entry's first argument is the id that the drawer click listener switches on, so
        // reordering entries here needs those ids kept in step.
        drawerItems.add(new ListItem(0, getResources().getDrawable(R.drawable.ic_drawer_message),
                getResources().getString(R.string.drawer_menu_name_message)));
        drawerItems.add(new ListItem(1, getResources().getDrawable(R.drawable.ic_drawer_media),
                getResources().getString(R.string.drawer_menu_name_media)));
        drawerItems.add(new ListItem(2, getResources().getDrawable(R.drawable.ic_drawer_setting),
                getResources().getString(R.string.drawer_menu_name_setting)));
        drawerItems.add(new ListItem(3, getResources().getDrawable(R.drawable.ic_drawer_fqe),
                getResources().getString(R.string.drawer_menu_name_faq)));
        drawerItems.add(new ListItem(4, getResources().getDrawable(R.drawable.ic_drawer_about),
                getResources().getString(R.string.drawer_menu_name_about)));
    }

    /**
     * Reloads from the database and then notifies the adapter, which shares the devices list; when
     * a binder exists, the bound service is told to refresh as well.
     */
    private void refreshDeviceList() {
        loadDevices();
        deviceAdapter.notifyDataSetChanged();

        if (serviceBinder != null) {
            Log.d("LinkBell", "notifyDeviceListChanged");
            serviceBinder.refresh();
        }
    }

    /**
     * 从数据库加载本地设备列表
     */
    private void loadDevices() {
        // Clearing first keeps rows from doubling on every onResume, since the list is refilled in
        // place.
        devices.clear();

        // 从数据库读取记录
        Cursor deviceInfoCursor = null;
        try {
            deviceInfoCursor = deviceDatabase.queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cursor columns used: 2 name, 3 UID, 4 username kept in className, 5 password kept in
        // path, 6 flags, and 7 lock id kept in summary; columns 0 and 1 are not read.
        if (deviceInfoCursor.getCount() > 0) {
            // The first row is read after moveToFirst and the rest in the moveToNext loop; both
            // build AppInfo the same way, but only the first sets icon to null explicitly when no
            // thumbnail is cached.
            deviceInfoCursor.moveToFirst();
            // 第一个设备
            AppInfo deviceInfo = new AppInfo();
            String deviceName = deviceInfoCursor.getString(2);
            String uid = deviceInfoCursor.getString(3);

            deviceInfo.label = deviceName;
            deviceInfo.packageName = uid;

            // Thumbnails are looked up in BitmapCache under the key Thumbnail_ followed by the
            // UID, so UID X1 uses Thumbnail_X1; a miss leaves the device without an icon.
            Bitmap thumbnail = thumbnailCache.get("Thumbnail_" + uid);
            if (thumbnail != null) {
                deviceInfo.icon = new BitmapDrawable(thumbnail);
            } else {
                deviceInfo.icon = null;
            }

            deviceInfo.className = deviceInfoCursor.getString(4);
            deviceInfo.path = deviceInfoCursor.getString(5);
            deviceInfo.flags = deviceInfoCursor.getInt(6);
            deviceInfo.summary = deviceInfoCursor.getString(7);
            devices.add(deviceInfo);

            while (deviceInfoCursor.moveToNext()) {
                AppInfo deviceInfo1 = new AppInfo();
                String deviceName1 = deviceInfoCursor.getString(2);
                String uid1 = deviceInfoCursor.getString(3);
                deviceInfo1.label = deviceName1;
                deviceInfo1.packageName = uid1;
                Bitmap thumbnail1 = thumbnailCache.get("Thumbnail_" + uid1);
                if (thumbnail1 != null) {
                    deviceInfo1.icon = new BitmapDrawable(thumbnail1);
                }
                deviceInfo1.className = deviceInfoCursor.getString(4);
                deviceInfo1.path = deviceInfoCursor.getString(5);
                deviceInfo1.flags = deviceInfoCursor.getInt(6);
                deviceInfo1.summary = deviceInfoCursor.getString(7);
                devices.add(deviceInfo1);
            }
        }

        // The cursor is closed after every row has been copied into AppInfo objects, so nothing in
        // devices depends on it.
        if (deviceInfoCursor != null) {
            deviceInfoCursor.close();
        }
    }

    /**
     * 设置Item滑动菜单
     */
    private void setupSwipeMenu() {
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {


            // Builds the same two actions for every row, a gray settings item first and a red
            // delete item second; that order is what gives them indexes 0 and 1 in the click
            // listener below.
            @Override
            public void create(SwipeMenu menu) {
                // create "setting" item
                SwipeMenuItem settingItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                settingItem.setBackground(new ColorDrawable(Color.rgb(201,
                        201, 206)));
                // set item width
                settingItem.setWidth(dp(90));
                // set item icon
                settingItem.setIcon(R.drawable.ic_setting);
                // add to menu
                menu.addMenuItem(settingItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem
                        .setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // set item width
                deleteItem.setWidth(dp(90));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        deviceList.setMenuCreator(creator);

        // step 2. listener item click event
        deviceList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the position of the tapped action within the swipe menu, and position
                // is the device row, used to look up its UID in devices.
                switch (index) {
                    case 0:
                        // open
                        Log.d("LinkBell", "Setting button clicked");
                        Intent intent = new Intent(DoorBellMainActivity.this, DoorBellSettingActivity.class);
                        intent.putExtra("UID", devices.get(position).packageName);
                        startActivity(intent);

                        break;
                    case 1:
                        // delete
                        Log.d("LinkBell", "Delete button clicked");
                        // Passes the UID and the stored password so the dialog can send its
                        // request through C2CManager before deleting the row.
                        showDeleteDeviceDialog(devices.get(position).packageName, devices.get(position).path);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("LinkBell", "Swipe menu item long clicked");
                // A long press opens the same swipe menu without a swipe; returning true consumes
                // the event.
                deviceList.smoothOpenMenu(position);
                return true;
            }
        });
    }

    /**
     * Scans at most 256 running services returned by ActivityManager and reports whether any has
     * exactly this class name; an empty list returns false at once.
     */
    public boolean isServiceRunning(Context mContext, String className) {

        boolean isRunning = false;


        ActivityManager activityManager = (ActivityManager)

                mContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList

                = activityManager.getRunningServices(256);


        if (serviceList.size() <= 0) {

            return false;

        }


        for (int i = 0; i < serviceList.size(); i++) {

            // equals compares the full class name, so a short name such as LinkBellService alone
            // would never match.
            if (serviceList.get(i).service.getClassName().toString().equals(className) == true) {

                isRunning = true;

                break;

            }

        }

        return isRunning;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Asks again whenever the battery-optimization request returns anything but RESULT_OK, so
        // the prompt keeps coming back until the user agrees.
        if (requestCode == 100 && resultCode != RESULT_OK) {
            requestIgnoreBatteryOptimization();
        }

        // Re-evaluates the empty-list prompt after any activity result.
        if (devices.size() > 0) {
            noDevicePrompt.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        } else {
            noDevicePrompt.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_main);

        // The database is opened before loadDevices needs it and is closed in onDestroy.
        deviceDatabase = new DeviceDatabase(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerList = (ListView) findViewById(R.id.lv_drawer_list);
        deviceList = (SwipeMenuListView) findViewById(R.id.lv_device_list);

        noDevicePrompt = (LinearLayout) findViewById(R.id.layout_no_device_promopt);
        addDeviceButton = (ImageButton) findViewById(R.id.btn_device_list_add1);
        thumbnailCache = new BitmapCache(this);

        toolbar.setTitle(FileUtils.getAppName(this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The toggle links the toolbar's home button to the drawer; syncState sets the icon to
        // match the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);

        initDrawerItems();
        drawerAdapter = new DrawerMenuAdapter(this, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(drawerItemClickListener);

        // Devices are loaded before the adapter is built so the first layout already shows them;
        // onResume reloads them again.
        loadDevices();

        deviceAdapter = new DeviceListAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setVerticalScrollBarEnabled(false);
        deviceList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        deviceList.setOnItemClickListener(deviceItemClickListener);

        setupSwipeMenu();

        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LinkBell", "Start add device");
                Intent intent = new Intent(DoorBellMainActivity.this, AddDeviceStep1Activity.class);
                startActivity(intent);
            }
        });

        // From API 23 both permissions are checked at runtime. Startup work runs here only when
        // both are already granted; otherwise it waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(DoorBellMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(DoorBellMainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { // 权限还没有授予，需要申请权限
                // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
                // 向用户解释为什么需要这个权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(DoorBellMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(DoorBellMainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    // Shown when the user has denied before: allow requests both permissions
                    // again, while deny finishes the activity.
                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
                    builder.setTitle(R.string.authority_request_title).setMessage(getString(R.string.authority_request_write_sd_card))
                            .setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(DoorBellMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                                }
                            }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DoorBellMainActivity.this.finish();
                        }
                    }).create().show();
                } else { // 请求权限
                    ActivityCompat.requestPermissions(DoorBellMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                }
            } else { // 权限已经被授予，直接执行相应方法
                // This startup sequence (link service, Google Play and GCM token check, battery
                // prompt) is repeated in the pre-M branch and in onRequestPermissionsResult, so
                // any change to it must be made in all three places.
                startLinkService();

                // GCM work happens only when the server area equals C2CManager.TYPE_NOTIFICATION.
                if (GlobalConfig.serverArea == C2CManager.TYPE_NOTIFICATION) {
                    Log.d("LinkBell", "Start check google play service");
                    if (checkGooglePlayService()) {
                        SharedPreferences sharedPreferences = getSharedPreferences("GCM_INFO", MODE_PRIVATE);
                        // Tokens are stored per domain under GCM_TOKEN_ followed by
                        // GlobalConfig.currentDomain, so switching domains leads to a new
                        // registration; a missing key reads as an empty string and starts the
                        // token service.
                        String gcmToken = sharedPreferences.getString("GCM_TOKEN_" + GlobalConfig.currentDomain,"");
                        if (gcmToken.equals("")) {
                            Log.d("LinkBell", "Start register to gcm");
                            startGcmTokenService();
                        } else {
                            Log.d("LinkBell", "Gcm token already exists:" + gcmToken);
                        }
                    }
                }

                requestIgnoreBatteryOptimization();
            }

        } else {
            // Below API 23 permissions are granted at install time, so startup runs straight away.
            startLinkService();

            if (GlobalConfig.serverArea == C2CManager.TYPE_NOTIFICATION) {
                Log.d("LinkBell", "Start check google play service");
                if (checkGooglePlayService()) {
                    SharedPreferences sharedPreferences = getSharedPreferences("GCM_INFO", MODE_PRIVATE);
                    String gcmToken = sharedPreferences.getString("GCM_TOKEN_" + GlobalConfig.currentDomain,"");
                    if (gcmToken.equals("")) {
                        Log.d("LinkBell", "Start register to gcm");
                        startGcmTokenService();
                    } else {
                        Log.d("LinkBell", "Gcm token already exists:" + gcmToken);
                    }
                }
            }

            requestIgnoreBatteryOptimization();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_action_menu, menu);

        // The status icon is the action view of the action_status menu item; it is disabled
        // because it only displays state.
        statusIcon = (ImageView) MenuItemCompat.getActionView(menu.findItem(R.id.action_status));
        statusIcon.setEnabled(false);

        // The menu can be created after the service has connected, so the current status is pushed
        // at once instead of waiting for the next listener call.
        if (serviceBinder != null) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = serviceBinder.getLinkStatus();
            Log.d("LinkBell", "Get link status when create option menu:" + msg.arg1);
            statusHandler.sendMessage(msg);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds whenever bindService succeeded. unbindService throws
        // IllegalArgumentException for a connection that is not registered, hence the catch.
        if (serviceConnection != null && serviceBound) {
            Log.d("LinkBell", "Unbind service connection");
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.d("LinkBell", "unbindService fail:" + e.getMessage());
            }

        }
        // The database is closed last, after the unbind attempt.
        if (deviceDatabase != null) {
            deviceDatabase.close();
            Log.d("LinkBell", "Close db");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // With the drawer open, back only closes it. Otherwise two presses within 2000 ms exit: a
        // first press at 10000 ms shows the toast, and a second at 11500 ms (1500 ms later)
        // finishes, while one at 12500 ms (2500 ms later) shows the toast again and restarts the
        // window.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtil2.show2(this, getResources().getString(R.string.app_exit_prompt));
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    Log.i("LinkBell", "Exit app");
                    finish();
                }
            }

        } else {
            // Other keys, and back events that are not key-down, go to the default handling.
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Closes an open drawer before starting the add-device flow, which is the same activity
        // the add button opens.
        if(item.getItemId() == R.id.action_add) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
            Log.d("LinkBell", "Start add device");
            Intent intent = new Intent(DoorBellMainActivity.this, AddDeviceStep1Activity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Index 0 is WRITE_EXTERNAL_STORAGE and 1 is RECORD_AUDIO, as ordered in every request
        // here. Both must be granted, and a result array shorter than two counts as denied.
        if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) { // Permission Granted
            startLinkService();

            if (GlobalConfig.serverArea == C2CManager.TYPE_NOTIFICATION) {
                Log.d("LinkBell", "Start check google play service");
                if (checkGooglePlayService()) {
                    SharedPreferences sharedPreferences = getSharedPreferences("GCM_INFO", MODE_PRIVATE);
                    String gcmToken = sharedPreferences.getString("GCM_TOKEN_" + GlobalConfig.currentDomain,"");
                    if (gcmToken.equals("")) {
                        Log.d("LinkBell", "Start register to gcm");
                        startGcmTokenService();
                    } else {
                        Log.d("LinkBell", "Gcm token already exists:" + gcmToken);
                    }
                }
            }

            requestIgnoreBatteryOptimization();
        } else { // Permission Denied
            // On denial the explanation dialog is shown again; choosing deny finishes the
            // activity, so the screen does not stay open without both permissions.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(R.string.authority_request_title).setMessage(getString(R.string.authority_request_write_sd_card))
                    .setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(DoorBellMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                        }
                    }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DoorBellMainActivity.this.finish();
                }
            }).create().show();
        }

    }

    @Override
    protected void onResume() {
        // Reloads before super.onResume so that devices added or changed in other activities
        // appear on return.
        refreshDeviceList();


        super.onResume();

        if (devices.size() > 0) {
            noDevicePrompt.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        } else {
            noDevicePrompt.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
        }

        // The listener is set again on every resume and the current status is pushed, so the icon
        // is correct even if the status changed while another activity was in front.
        if (serviceBinder != null) {
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = serviceBinder.getLinkStatus();
            Log.d("LinkBell", "Get link status when resume:" + msg.arg1);
            statusHandler.sendMessage(msg);
            serviceBinder.setStatusListener(statusListener);
        }
    }

    /**
     * Receives the binder after bindService, then stores it in the static field, marks the
     * binding, shows the current status and registers the status listener, in that order.
     */
    public class BindingConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (LinkBellService.LinkServiceBinder) service;
            serviceBound = true;

            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = serviceBinder.getLinkStatus();
            Log.d("LinkBell", "Get link status when service connected:" + msg.arg1);
            statusHandler.sendMessage(msg);

            serviceBinder.setStatusListener(statusListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onDestroy unbinds it; serviceBinder keeps the old
            // binder.
        }
    }

}
