/*
 * Keeps a local SQLite store of devices current from two sources: the XMPP roster and presence
 * stream for network devices, and Bluetooth LE broadcasts for rows in bluetooth_devices. onCreate
 * hooks a listener into each new XMPP connection. That listener attaches a roster listener, which
 * inserts, updates and deletes device rows and tracks online state, plus a connection listener
 * that marks devices offline after an error. Connectivity changes, local LeProxy broadcasts and
 * permission-guarded app broadcasts are folded into ContentValues and written back through the
 * provider itself. Some Bluetooth events also drive a small text protocol over LeProxy: sending
 * the device's address, answering with the stored password, and relaying device data to other
 * listeners.
 */
package com.dortevex.life.device;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.dortevex.life.R;
import com.dortevex.life.bluetooth.BluetoothDeviceListActivity;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.bluetooth.LeProxy;
import com.dortevex.life.core.BaseContentProvider;
import com.dortevex.life.core.ClientVersion;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.iot.UpgradeService;
import com.dortevex.life.util.Async;
import com.dortevex.life.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jxmpp.util.XmppStringUtils;

public class DeviceProvider extends BaseContentProvider {

    private static final String TAG = "DeviceProvider";
    private static final boolean DEBUG = false;
    /**
     * Posts to the looper of the thread that constructs the provider; it runs the delayed offline
     * checks and the MAC resend loops.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds one pending MAC resend runnable per device address, so a new sendMac call can cancel
     * the loop it replaces.
     */
    private final Map<String, Runnable> mMacResends = new HashMap<String, Runnable>();

    /**
     * Registers the four event sources that feed the tables: new XMPP connections, system
     * connectivity changes, local LeProxy broadcasts and the app's guarded Bluetooth broadcasts.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        // Removing before adding keeps this listener registered at most once with the registry.
        XMPPConnectionRegistry.removeConnectionCreationListener(mConnectionCreationListener);
        XMPPConnectionRegistry.addConnectionCreationListener(mConnectionCreationListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(mReceiver, filter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocalReceiver,makeFilter());
        // The permission argument means only senders holding that permission can deliver these
        // actions to mBluetoothReceiver.
        getContext().registerReceiver(mBluetoothReceiver, makeGattUpdateIntentFilter(), "com.dortevex.life.permission.INTERNAL_BROADCAST", null);
        return true;
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new DeviceSQLiteOpenHelper(getContext());
    }

    /**
     * Owns the devices.db schema: onCreate creates both tables and onUpgrade rebuilds them from
     * scratch.
     */
    private class DeviceSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "devices.db";
        /**
         * Any version change drops both tables in onUpgrade, so bumping this discards every stored
         * device row.
         */
        private static final int DATABASE_VERSION = 15;

        public DeviceSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // JID is UNIQUE, so each bare JID has at most one row, which the update-then-insert in
            // upsert relies on. The NOCASE columns compare type, model, manufacturer, category and
            // serial number case-insensitively, so the camera filter in mReceiver also matches
            // Camera.
            final String createDeviceSql = "CREATE TABLE IF NOT EXISTS " + DeviceMetaData.TABLE_NAME
                    + "(" + DeviceMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + "," + DeviceMetaData.JID + " TEXT UNIQUE"
                    + "," + DeviceMetaData.TYPE + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.NAME + " TEXT"
                    + "," + DeviceMetaData.NICK + " TEXT"
                    + "," + DeviceMetaData.MODEL + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.ONLINE + " INTEGER"
                    + "," + DeviceMetaData.VERSION + " TEXT"
                    + "," + DeviceMetaData.RESOURCE + " TEXT"
                    + "," + DeviceMetaData.MAN + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.CATEGORY + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.GROUP + " TEXT"
                    + "," + DeviceMetaData.OWNER + " INTEGER"

                    + "," + DeviceMetaData.MAC + " TEXT"
                    + "," + DeviceMetaData.IPV4 + " TEXT"
                    + "," + DeviceMetaData.IPV6 + " TEXT"
                    + "," + DeviceMetaData.PORT + " INTEGER"

                    + "," + DeviceMetaData.SSID + " TEXT"
                    + "," + DeviceMetaData.BSSID + " TEXT"
                    + "," + DeviceMetaData.PASSWORD + " TEXT"

                    + "," + DeviceMetaData.STATUS + " TEXT"
                    + "," + DeviceMetaData.STATUS_DESC + " TEXT"
                    + "," + DeviceMetaData.STATUS_STAMP + " INTEGER"

                    + "," + DeviceMetaData.AVATAR + " TEXT"
                    + "," + DeviceMetaData.SN + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.OS + " TEXT"
                    + "," + DeviceMetaData.UPGRADE + " INTEGER"
                    + "," + DeviceMetaData.LAST_VER + " TEXT"
                    + "," + DeviceMetaData.IPC + " TEXT"
                    + "," + DeviceMetaData.ADDRESS + " TEXT"
                    + "," + DeviceMetaData.BATTERY + " TEXT"
                    + "," + DeviceMetaData.RSSI + " TEXT"
                    + "," + DeviceMetaData.CONNECTION_PASSWORD + " TEXT"

                    + ")";

            // Same layout idea for BLE devices, where JID holds the device address. STATUS here is
            // INTEGER and receives the lock state the local receiver writes, unlike the TEXT
            // status of the devices table.
            final String createBlueboothDeviceSql = "CREATE TABLE IF NOT EXISTS " + DeviceMetaData.BLUETOOTH_TABLE_NAME
                    + "(" + DeviceMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + "," + DeviceMetaData.JID + " TEXT UNIQUE"
                    + "," + DeviceMetaData.TYPE + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.NAME + " TEXT"
                    + "," + DeviceMetaData.NICK + " TEXT"
                    + "," + DeviceMetaData.MODEL + " TEXT COLLATE NOCASE"
                    + "," + DeviceMetaData.ONLINE + " INTEGER"
                    + "," + DeviceMetaData.OWNER + " INTEGER"
                    + "," + DeviceMetaData.VERSION + " TEXT"
                    + "," + DeviceMetaData.STATUS + " INTEGER"
                    + "," + DeviceMetaData.ADDRESS + " TEXT"
                    + "," + DeviceMetaData.BATTERY + " TEXT"
                    + "," + DeviceMetaData.GROUP + " TEXT"
                    + "," + DeviceMetaData.RSSI + " TEXT"
                    + "," + DeviceMetaData.SOSUSER + " TEXT"
                    + "," + DeviceMetaData.CONNECTION_PASSWORD + " TEXT"
                    + "," + DeviceMetaData.LONGITUDE + " TEXT"
                    + "," + DeviceMetaData.LATITUDE + " TEXT"
                    + "," + DeviceMetaData.DIRECTION + " TEXT"
                    + "," + DeviceMetaData.PARKING_TIME + " TEXT"
                    + "," + DeviceMetaData.SHARE_TYPE + " INTEGER"
                    + "," + DeviceMetaData.SHARE_USER + " TEXT"
                    + "," + DeviceMetaData.SHARE_OWNER + " TEXT"
                    + "," + DeviceMetaData.SHARE_SID + " TEXT"
                    + "," + DeviceMetaData.SHARE_NUMBER + " INTEGER"
                    + "," + DeviceMetaData.SHARE_STATUS + " INTEGER"
                    + "," + DeviceMetaData.RSID + " TEXT"
                    + "," + DeviceMetaData.SEND_BROADCAST + " INTEGER"
                    + "," + DeviceMetaData.REL_USER + " TEXT"
                    + ")";
            db.execSQL(createDeviceSql);
            db.execSQL(createBlueboothDeviceSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration: old data is thrown away and onCreate rebuilds the empty schema.
            db.execSQL("drop table if exists devices;");
            db.execSQL("drop table if exists bluetooth_devices;");
            onCreate(db);
        }
    }

    /**
     * Runs for each XMPP connection created after registration; each gets its own roster listener
     * bound to that connection and roster, while all share mConnectionListener.
     */
    private ConnectionCreationListener mConnectionCreationListener = new ConnectionCreationListener() {

        @Override
        public void connectionCreated(XMPPConnection connection) {
            Roster roster = Roster.getInstanceFor(connection);
            DeviceRosterListener listener = new DeviceRosterListener(connection, roster);
            roster.addRosterListener(listener);
            roster.addRosterLoadedListener(listener);
            connection.addConnectionListener(mConnectionListener);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When a network is up, only rows whose type is camera are forced online; when it is
            // down every row in devices goes offline. Rows of other types regain online state only
            // through presence.
            if (Util.isNetworkConnected(context)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(DeviceMetaData.ONLINE, true);
                update(DeviceMetaData.CONTENT_URI, contentValues, DeviceMetaData.TYPE + "=?", new String[]{"camera"});
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put(DeviceMetaData.ONLINE, false);
                update(DeviceMetaData.CONTENT_URI, contentValues, null, null);
            }
        }
    };

    /**
     * Mirrors the roster into devices: name and first group from the item, the rest from the
     * server's ClientVersion answer. Rows of RF children (no owner, not roster items) are kept.
     */
    private class DeviceRosterListener implements RosterListener, RosterLoadedListener {

        /**
         * The connection this roster belongs to; used to send the version query and to read our
         * own JID for the owner check.
         */
        private XMPPConnection mConnection;
        private Roster mRoster;

        public DeviceRosterListener(XMPPConnection connection, Roster roster) {
            mConnection = connection;
            mRoster = roster;
        }

        @Override
        public void entriesAdded(Collection<String> addresses) {
            // Each new entry is handled in its own Async.run task because nextResultOrThrow blocks
            // until the server answers or the wait fails.
            for (final String bareJid : addresses) {
                Async.run(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        try {
                            // If this throws (timeout or error reply), the catch keeps whatever
                            // values were collected and upsert still writes name and group; OWNER
                            // then falls back to false on insert.
                            ClientVersion info = mConnection.createPacketCollectorAndSend(new ClientVersion(bareJid)).nextResultOrThrow();
                            // The answer's attributes are named like the columns.
                            for (String column : new String[]{DeviceMetaData.MODEL, DeviceMetaData.TYPE, DeviceMetaData.VERSION, DeviceMetaData.MAN, DeviceMetaData.SN}) {
                                if (info.get(column) != null) {
                                    values.put(column, info.get(column));
                                }
                            }
                            // OWNER is true only when the answer's owner attribute equals our own
                            // bare JID; a missing attribute gives false.
                            values.put(DeviceMetaData.OWNER, XmppStringUtils.parseBareJid(mConnection.getUser()).equals(info.get("owner")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        upsert(bareJid, values);
                    }
                });
            }
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            // An update carries no server data, so upsert only refreshes name and group, or
            // inserts a minimal row if none exists yet.
            for (String bareJid : addresses) {
                upsert(bareJid, new ContentValues());
            }
        }

        /** Synchronized with presenceChanged: a presence arriving while a row is inserted is not lost. */
        private synchronized void upsert(String bareJid, ContentValues values) {
            // An address no longer in the roster is ignored, so a late async answer for a removed
            // entry writes nothing.
            RosterEntry entry = mRoster.getEntry(bareJid);
            if (entry == null) {
                return;
            }
            values.put(DeviceMetaData.NAME, entry.getName());
            // Only the first group is stored: for groups [Kitchen, Home] the column gets Kitchen,
            // and an entry with no groups stores null.
            values.put(DeviceMetaData.GROUP, entry.getGroups().isEmpty() ? null : entry.getGroups().get(0).getName());
            // For an existing row only the columns in values change and ONLINE is left to
            // presenceChanged. Zero rows updated means a new device, so the insert adds the JID,
            // an OWNER default of false and the current presence.
            if (update(DeviceMetaData.CONTENT_URI, values, DeviceMetaData.JID + "=?", new String[]{bareJid}) == 0) {
                values.put(DeviceMetaData.JID, bareJid);
                if (!values.containsKey(DeviceMetaData.OWNER)) {
                    values.put(DeviceMetaData.OWNER, false);
                }
                values.put(DeviceMetaData.ONLINE, mRoster.getPresence(bareJid).isAvailable());
                insert(DeviceMetaData.CONTENT_URI, values);
            }
        }

        @Override
        public void onRosterLoaded(Roster roster) {
            // Only rows with a non-null OWNER came from upsert, which always sets it on insert;
            // each of those absent from the freshly loaded roster is deleted.
            Cursor c = query(DeviceMetaData.CONTENT_URI, new String[]{DeviceMetaData.JID}, DeviceMetaData.OWNER + " IS NOT NULL", null, null);
            while (c.moveToNext()) {
                if (!roster.contains(c.getString(0))) {
                    delete(DeviceMetaData.CONTENT_URI, DeviceMetaData.JID + "=?", new String[]{c.getString(0)});
                }
            }
            c.close();
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            // Deletes by bare JID; an address with no row deletes nothing.
            for (String bareJid : addresses) {
                delete(DeviceMetaData.CONTENT_URI, DeviceMetaData.JID + "=?", new String[]{bareJid});
            }
        }

        /**
         * Synchronized with upsert. An upgrade extension is written first, then the presence's
         * availability updates ONLINE. Both target the row of the sender's bare JID and change
         * nothing when no such row exists.
         */
        @Override
        public synchronized void presenceChanged(final Presence presence) {
            final String jid = XmppStringUtils.parseBareJid(presence.getFrom());
            IoTService serviceExtension = presence.getExtension("set", "urn:xmpp:iot:control");
            if (serviceExtension != null && "upgrade".equals(serviceExtension.getServiceName())) {
                UpgradeService upgradeService = new UpgradeService(serviceExtension);
                ContentValues values = new ContentValues();
                values.put(DeviceMetaData.UPGRADE, upgradeService.getUpgradeStatus());
                values.put(DeviceMetaData.LAST_VER, upgradeService.getLastVersion());
                // Only the upgrading and success states set a status text; any other status still
                // records UPGRADE, LAST_VER and the stamp. Success also makes the new version the
                // current VERSION.
                switch (upgradeService.getUpgradeStatus()) {
                    case UpgradeService.STATUS_UPGRADING:
                        values.put(DeviceMetaData.STATUS_DESC, getContext().getString(R.string.device_upgarding));
                        break;
                    case UpgradeService.STATUS_SUCCESS:
                        values.put(DeviceMetaData.STATUS_DESC, getContext().getString(R.string.device_upgard_to) + upgradeService.getLastVersion());
                        values.put(DeviceMetaData.VERSION, upgradeService.getLastVersion());
                        break;
                }
                // A non-positive timestamp from the extension is replaced by the local clock.
                values.put(DeviceMetaData.STATUS_STAMP, serviceExtension.getTimestamp() > 0 ? serviceExtension.getTimestamp() : System.currentTimeMillis());
                update(DeviceMetaData.CONTENT_URI, values, DeviceMetaData.JID + "=?", new String[]{jid});
            }

            if (presence.isAvailable()) {
                ContentValues values = new ContentValues();
                values.put(DeviceMetaData.ONLINE, true);
                update(DeviceMetaData.CONTENT_URI, values, DeviceMetaData.JID + "=?", new String[]{jid});
            } else {
                // Going offline is delayed 300 ms and then re-checked against the roster's
                // presence for the sender, so an unavailable presence followed within that window
                // by an available one leaves the row online.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Presence presence1 = mRoster.getPresence(presence.getFrom());
                        if (presence1 == null || !presence1.isAvailable()) {
                            ContentValues values = new ContentValues();
                            values.put(DeviceMetaData.ONLINE, false);
                            update(DeviceMetaData.CONTENT_URI, values, DeviceMetaData.JID + "=?", new String[]{jid});
                        }
                    }
                }, 300);
            }
        }
    }

    private ConnectionListener mConnectionListener = new ConnectionListener() {

        @Override
        public void connected(XMPPConnection xmppConnection) {
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {
        }

        @Override
        public void connectionClosed() {
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // Only an error close marks rows in devices offline; a normal close and the
            // reconnection callbacks change nothing, and bluetooth_devices is not touched here.
            ContentValues contentValues = new ContentValues();
            contentValues.put(DeviceMetaData.ONLINE, false);
            update(DeviceMetaData.CONTENT_URI, contentValues, null, null);
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectingIn(int i) {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }

    };

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Collects column changes per LeProxy action and applies them at the end to the
            // bluetooth_devices row whose JID is the event's address. When
            // BluetoothDeviceListActivity.mIsSendBroadcast is set, most events are relayed as text
            // to the bluetooth_info broadcast instead of driving the handshake.
            ContentValues contentValues = new ContentValues();
            String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            switch (intent.getAction()) {
                // Connecting alone changes nothing; ONLINE becomes true only after the device
                // answers code:200.
                case LeProxy.ACTION_GATT_CONNECTED:
                    break;
                case LeProxy.ACTION_GATT_DISCONNECTED:
                    contentValues.put(DeviceMetaData.ONLINE, false);
                    // RSSI is reset to 0 together with ONLINE so the row keeps no stale signal
                    // value after a disconnect.
                    contentValues.put(DeviceMetaData.RSSI, 0);
                    if(BluetoothDeviceListActivity.mIsSendBroadcast) {
                        updateBroadcast(context,address,"openlock:faile");
                    }
                    break;
                case LeProxy.ACTION_RSSI_AVAILABLE:
                    contentValues.put(DeviceMetaData.RSSI, intent.getIntExtra(LeProxy.EXTRA_RSSI, 0));
                    break;
                // Services discovered starts the exchange: either report mac:send to listeners or
                // begin sending this address as a mac command through sendMac.
                case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                    if(BluetoothDeviceListActivity.mIsSendBroadcast) {
                        updateBroadcast(context,address,"mac:send");
                    }else{
                        sendMac(address);
                    }
                    break;
                case LeProxy.ACTION_DATA_AVAILABLE:
                    try {
                        // Payload bytes are decoded with the platform default charset and split on
                        // colons, e.g. code:400 gives [code, 400]. A missing field, non-numeric
                        // code or absent payload throws, and the catch keeps only values put
                        // before the failure.
                        byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
                        String msg = new String(data);
                        if(BluetoothDeviceListActivity.mIsSendBroadcast) {
                            updateBroadcast(context,address,msg);
                        }else{
                            String [] array = msg.split(":");
                            switch (array[0]) {
                                case "code":
                                    // 200 marks the device online; 400 flags the MAC as sent and
                                    // answers with the stored password; 201 disconnects; 401 flags
                                    // the MAC as sent and disconnects. Other codes are ignored.
                                    switch (Integer.valueOf(array[1])) {
                                        case 200:
                                            contentValues.put(DeviceMetaData.ONLINE, true);
                                            break;
                                        case 400:
                                            LeProxy.getInstance().setMacSend(address,true);
                                            sendPassword(address);
                                            break;
                                        case 201:
                                            LeProxy.getInstance().disconnect(address);
                                            break;
                                        case 401:
                                            LeProxy.getInstance().setMacSend(address,true);
                                            LeProxy.getInstance().disconnect(address);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case "battery":
                                    contentValues.put(DeviceMetaData.BATTERY, array[1]);
                                    break;
                                case  "lock":
                                    // Boolean.valueOf gives true only for the text true in any
                                    // case, so lock:1 stores false. The open-lock broadcast then
                                    // tells listeners a lock event arrived.
                                    contentValues.put(DeviceMetaData.STATUS,Boolean.valueOf(array[1]));
                                    updataLockBroadcast(context,address,"lock");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;

                case LeProxy.ACTION_CONNECT_ERROR:
                    // Not connected: reconnect with connect(address, false) only when
                    // isFirstConnection reports false, then set that flag to true. Already
                    // connected: treat the error as a drop, going offline with RSSI 0.
                    if(!LeProxy.getInstance().isConnected(address)) {
                        boolean isConnection = LeProxy.getInstance().isFirstConnection(address);
                        if (!isConnection){
                            LeProxy.getInstance().connect(address, false);
                        }
                        LeProxy.getInstance().setFirstConnection(address,true);
                    }else{
                        contentValues.put(DeviceMetaData.ONLINE, false);
                        contentValues.put(DeviceMetaData.RSSI, 0);
                        if(BluetoothDeviceListActivity.mIsSendBroadcast) {
                            updateBroadcast(context, address, "error:true");
                        }
                    }

                    break;
                case LeProxy.ACTION_CONNECT_TIMEOUT:
                    contentValues.put(DeviceMetaData.ONLINE, false);
                    contentValues.put(DeviceMetaData.RSSI, 0);
                    if(BluetoothDeviceListActivity.mIsSendBroadcast) {
                        updateBroadcast(context,address,"openlock:faile");
                    }
                    break;
            }
            // The row must already exist, since this receiver never inserts; an action that
            // collected no values, such as a connect or services discovered, writes nothing.
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null,  DeviceMetaData.JID  + "=?", new String[]{address}, null);
            if(c.moveToFirst() && (contentValues.size() > 0)) {
                getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI,contentValues, DeviceMetaData.JID + "=?",new String[]{address});
            }
            c.close();
        }
    };
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Uses the same collect-then-apply pattern as mLocalReceiver for app-defined actions,
            // with the address taken from a different extra. Disconnect, navigation and SOS events
            // also call BluetoothLocationUtil before the row is touched.
            ContentValues contentValues = new ContentValues();
            final String action = intent.getAction();
            final String address = intent.getStringExtra("com.dortevex.life.EXTRA_DATA_ADDRESS");
            switch (action) {
                case "com.dortevex.life.ACTION_GATT_CONNECTED":
                    contentValues.put(DeviceMetaData.ONLINE, true);
                    // Connecting overwrites any stored parking time with -1.
                    contentValues.put(DeviceMetaData.PARKING_TIME, -1);
                    break;
                case "com.dortevex.life.ACTION_GATT_DISCONNECTED":
                    BluetoothLocationUtil.savePhoneholderLocation(context, address);
                    contentValues.put(DeviceMetaData.ONLINE, false);
                    contentValues.put(DeviceMetaData.RSSI, 0);
                    break;
                case "com.dortevex.life.EXTRA_DATA_MAC_ERROR":
                    contentValues.put(DeviceMetaData.ONLINE, false);
                    contentValues.put(DeviceMetaData.RSSI, 0);
                    break;
                case "com.dortevex.life.EXTRA_DATA_PASSWORD_ERROR":
                    contentValues.put(DeviceMetaData.ONLINE, false);
                    contentValues.put(DeviceMetaData.RSSI, 0);
                    break;
                case "com.dortevex.life.ACTION_DATA_NAVIGATION":
                    BluetoothLocationUtil.savePhoneLeaveLocation(context, address);
                    contentValues.put(DeviceMetaData.ONLINE, true);
                    break;
                case "com.dortevex.life.BLUETOOTH_DATA_SEND_SOS":
                    BluetoothLocationUtil.getSOSLoaction(context);
                    contentValues.put(DeviceMetaData.ONLINE, true);
                    break;
            }
            // Any exception from the lookup or update is printed and the event otherwise dropped.
            try {
                Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null,  DeviceMetaData.JID  + "=?", new String[]{address}, null);
                if(c.moveToFirst() && (contentValues.size() > 0)) {
                    getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI,contentValues, DeviceMetaData.JID + "=?",new String[]{address});
                }
                c.close();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Relays a text event as a system broadcast on bluetooth_info with no permission; the address
     * and text ride in LeProxy's extra keys.
     */
    private void updateBroadcast(Context context ,String address, String data) {
        Intent intent = new Intent("com.dortevex.jdsmart.bluetooth_info");
        intent.putExtra(LeProxy.EXTRA_ADDRESS, address);
        intent.putExtra(LeProxy.EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    /**
     * Same as updateBroadcast but on LeProxy.ACTION_OPEN_LOCK; called when a lock state arrives.
     */
    private void updataLockBroadcast(Context context, String address,String data) {
        Intent intent = new Intent(LeProxy.ACTION_OPEN_LOCK);
        intent.putExtra(LeProxy.EXTRA_ADDRESS, address);
        intent.putExtra(LeProxy.EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    /**
     * Lists the LeProxy actions that mLocalReceiver's switch handles, for LocalBroadcastManager
     * registration.
     */
    private IntentFilter makeFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LeProxy.ACTION_RSSI_AVAILABLE);
        intentFilter.addAction(LeProxy.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LeProxy.ACTION_CONNECT_ERROR);
        intentFilter.addAction(LeProxy.ACTION_CONNECT_TIMEOUT);
        intentFilter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        return intentFilter;
    }

    /**
     * Static because it reads no provider state; these action strings must match the senders
     * exactly, and mBluetoothReceiver's switch uses the same literals.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dortevex.life.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dortevex.life.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dortevex.life.EXTRA_DATA_MAC_ERROR");
        intentFilter.addAction("com.dortevex.life.EXTRA_DATA_PASSWORD_ERROR");
        intentFilter.addAction("com.dortevex.life.ACTION_DATA_NAVIGATION");
        intentFilter.addAction("com.dortevex.life.BLUETOOTH_DATA_SEND_SOS");
        return intentFilter;
    }

    /**
     * Looks up the device row by address and sends pwd:<stored password> over LeProxy; with no row
     * nothing is sent. Called when the device answers code:400.
     */
    private  void sendPassword(String mac){
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null,  DeviceMetaData.JID  + "=?", new String[]{mac}, null);
        if(c.moveToFirst()) {
            String pwd = c.getString(c.getColumnIndex(DeviceMetaData.CONNECTION_PASSWORD));
            String password = "pwd" + ":" + pwd;
            LeProxy.getInstance().send(mac,password.getBytes(),false);
        }
        c.close();

    }
    private void sendMac(final String mac){
        // Strips colons from the address, so AA:BB:CC:DD:EE:FF becomes the command
        // mac:AABBCCDDEEFF, which is sent once straight away.
        String[] octets = mac.split(":");
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<octets.length;i++){
            sb.append(octets[i]);
        }
        final String macCommand = "mac"+ ":" + sb.toString();
        LeProxy.getInstance().send(mac,macCommand.getBytes(),false);
        // resend every second while connected until the device acknowledges the MAC
        Runnable resend = new Runnable() {
            @Override
            public void run() {
                // Stops when isSend reports true or the link is gone. The entry is removed only if
                // the map still holds this runnable, so a newer loop for the same address keeps
                // its entry.
                if(!LeProxy.getInstance().isSend(mac) && LeProxy.getInstance().isConnected(mac)) {
                    LeProxy.getInstance().send(mac,macCommand.getBytes(),false);
                    mHandler.postDelayed(this,1000);
                } else {
                    mHandler.removeCallbacks(this);
                    if (mMacResends.get(mac) == this) {
                        mMacResends.remove(mac);
                    }
                }
            }
        };
        // Replacing the map entry and cancelling the old runnable keeps one loop per address. The
        // first resend follows 500 ms after the immediate send, then repeats every 1000 ms.
        Runnable previous = mMacResends.put(mac, resend);
        if (previous != null) {
            mHandler.removeCallbacks(previous);
        }
        mHandler.postDelayed(resend,500);
    }
}
