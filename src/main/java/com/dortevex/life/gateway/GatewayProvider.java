/*
 * Keeps a local Accessory table of gateway accessories in step with XMPP traffic. On connect the
 * table is cleared and a listener is registered for presence stanzas that carry an accessory
 * extension; after authentication the same data is fetched from private storage, and both paths
 * only rename rows that already exist. When a gateway comes online its rows are cleared, its
 * Gateway service is loaded, and each listed accessory's service is then loaded and passed to
 * onDeviceStatusChange, which prunes, inserts and updates rows and writes the device's status
 * description. A static AccessoryData snapshot is shared by the listener, the fetch and the name
 * lookups.
 */
package com.dortevex.life.gateway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.gcm.GCMClient;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.Async;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jxmpp.util.XmppStringUtils;

public class GatewayProvider extends DeviceServiceProvider {

    /**
     * Last accessory list received from the stanza listener, the private-data fetch or
     * setAccessorys. It is static, so every provider instance shares it, and it stays null until
     * the first load; getAccessoryName reads it to pick row names.
     */
    private static AccessoryData mAccessorys;

    /**
     * The superclass matches the element name and namespace, and this override first rejects
     * anything that is not a Presence, so message or IQ stanzas with the same extension are
     * ignored.
     */
    private StanzaExtensionFilter stanzaExtensionFilter = new StanzaExtensionFilter(
            "accessorys", "urn:xmpp:iot:gateway:accessory") {

        @Override
        public boolean accept(Stanza packet) {
            if (!(packet instanceof Presence)) {
                return false;
            }
            return super.accept(packet);
        }

    };

    /**
     * Replaces the shared snapshot with the list from the stanza, then sets the name on each
     * matching row: jid is the item's gateway UDID completed with the configured XMPP service
     * domain, and aid is the item id. Because it only updates, an accessory with no row yet gains
     * nothing here.
     */
    private StanzaListener accessoryDataListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            mAccessorys = (AccessoryData) packet.getExtension("accessorys",
                    "urn:xmpp:iot:gateway:accessory");
            List<AccessoryData.Item> items = mAccessorys.getItems();
            for (AccessoryData.Item item : items) {
                ContentValues accessory = new ContentValues();
                accessory.put("name", item.getName());
                StringBuffer buffer = new StringBuffer();
                // The numeric id is written into the SQL text, and only the jid goes through a
                // bind argument.
                buffer.append("jid=? and aid=").append(item.getId());
                GatewayProvider.this.update(AccessoryMetaData.CONTENT_URI, accessory,
                        buffer.toString(), new String[]{XmppStringUtils.completeJidFrom(item.getGatewayUDID(),
                                getContext().getString(R.string.xmpp_service))});
            }
        }
    };

    static {
        // Registered once at class load, so both the private-data fetch and incoming stanzas parse
        // "accessorys" elements into AccessoryData before any listener runs.
        PrivateDataManager.addPrivateDataProvider(
                "accessorys",
                "urn:xmpp:iot:gateway:accessory",
                new AccessoryData.Provider());
        ProviderManager.addExtensionProvider("accessorys",
                "urn:xmpp:iot:gateway:accessory", new AccessoryData.ExtensionProvider());

    }

    /**
     * Only the "jd-rfgw" model is routed to this provider.
     */
    @Override
    public List<String> getSupportModel() {
        List<String> models = new ArrayList<String>();
        models.add("jd-rfgw");
        return models;
    }

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        super.onConnectedServer(connection);
        // Every accessory row is wiped on each new connection, so the table is rebuilt from the
        // online and status events that follow.
        delete(AccessoryMetaData.CONTENT_URI, null, null);
        // Removing before adding keeps a single registration when onConnectedServer runs again on
        // the same connection.
        connection.removeAsyncStanzaListener(accessoryDataListener);
        connection.addAsyncStanzaListener(accessoryDataListener, stanzaExtensionFilter);
    }

    @Override
    public void onAuthedServer(XMPPConnection connection) {
        // Runs through Async because getPrivateData waits for the server's reply. If the fetch
        // throws, the error is only printed and the previous snapshot stays in place.
        Async.run(new Runnable() {
            @Override
            public void run() {
                PrivateDataManager manager = PrivateDataManager.getInstanceFor(connection);
                try {
                    mAccessorys = (AccessoryData) manager.getPrivateData("accessorys",
                            "urn:xmpp:iot:gateway:accessory");
                    List<AccessoryData.Item> items = mAccessorys.getItems();
                    for (AccessoryData.Item item : items) {
                        ContentValues accessory = new ContentValues();
                        accessory.put("name", item.getName());
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("jid=? and aid=").append(item.getId());
                        GatewayProvider.this.update(AccessoryMetaData.CONTENT_URI, accessory,
                                buffer.toString(), new String[]{XmppStringUtils.completeJidFrom(item.getGatewayUDID(),
                                        getContext().getString(R.string.xmpp_service))});
                    }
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

    /**
     * Linear search of the snapshot that matches the UDID case-insensitively and the id exactly.
     * It returns null when there is no snapshot or no match, and callers take null to mean "use
     * the default name".
     */
    private String getAccessoryName(String gatewayUDID, int id) {
        if (mAccessorys != null) {
            List<AccessoryData.Item> items = mAccessorys.getItems();
            for (AccessoryData.Item item : items) {
                if (item.getGatewayUDID().equalsIgnoreCase(gatewayUDID) && id == item.getId()) {
                    return item.getName();
                }
            }
        }
        return null;
    }

    public static void setAccessorys(AccessoryData accessorys) {
        GatewayProvider.mAccessorys = accessorys;
    }

    public static AccessoryData getAccessorys() {
        return mAccessorys;
    }

    /**
     * The order is: delete this gateway's rows, load its Gateway service, insert rows for listed
     * items, then load each accessory service and pass it to onDeviceStatusChange. Exceptions from
     * either load are dropped, and a non-numeric "id" makes Integer.valueOf throw inside the
     * callback.
     */
    @Override
    protected void onDeviceOnline(XMPPConnection connection, final String bareJid, String model,
                                  final String version) {
        delete(AccessoryMetaData.CONTENT_URI, "jid=?", new String[]{bareJid});

        GatewayService gatewayService = new GatewayService(bareJid, connection);
        gatewayService.load(new IoTService.Callback() {
            @Override
            public void exception(Exception exception) {

            }

            @Override
            public void complete(IoTService service) {

                List<Bundle> items = service.getList("items");
                queryOrInsertAccessorys(bareJid, items);
                for (Bundle item : items) {
                    int aid = Integer.valueOf(item.getString("id"));
                    AccessoryService accessoryService = new AccessoryService(bareJid, connection);
                    accessoryService.setId(aid);
                    accessoryService.load(new IoTService.Callback() {
                        @Override
                        public void exception(Exception exception) {

                        }

                        @Override
                        public void complete(IoTService service) {
                            onDeviceStatusChange(connection, bareJid, service, model, version);
                        }
                    });
                }

            }
        });

    }

    /**
     * For each item, a row is inserted only when no row with this jid and aid exists, and each
     * insert also stamps the device row with the "accessories added" description. Types other than
     * 26 and 33 are inserted with jid, aid and type but with no name or detail.
     */
    private void queryOrInsertAccessorys(String bareJid, List<Bundle> items) {
        for (Bundle item : items) {
            int aid = Integer.valueOf(item.getString("id"));
            Cursor c = query(AccessoryMetaData.CONTENT_URI, null, "jid=? and aid=" + aid, new String[]{bareJid}, null);
            if (c.getCount() == 0) {
                int type = Integer.valueOf(item.getString("type"));
                ContentValues accessory = new ContentValues();
                accessory.put("jid", bareJid);
                accessory.put("aid", aid);
                accessory.put("type", type);
                // The localpart of the bare jid is the UDID used in the snapshot; for example
                // "abc@host" gives "abc".
                String gatewayUDID = XmppStringUtils.parseLocalpart(bareJid);
                String name = getAccessoryName(gatewayUDID, aid);
                switch (type) {
                    case 26:
                        if (name == null) {
                            // Door sensors default to the label followed by the aid, for example
                            // aid 5 gives the label plus "5", so several sensors stay distinct.
                            // Sirens get the plain label.
                            name = getContext().getString(R.string.device_door_sensor) + aid;
                        }
                        accessory.put("name", name);

                        accessory.put("detail",
                                getContext().getString(R.string.doorsensor_off));
                        break;
                    case 33:
                        if (name == null) {
                            name = getString(R.string.device_siren);
                        }
                        accessory.put("name", name);
                        accessory.put("detail",
                                getString(R.string.device_siren_normal));
                        break;
                }

                insert(AccessoryMetaData.CONTENT_URI, accessory);

                updateStatusDescription(bareJid,
                        getString(R.string.device_siren_add_accessories),
                        System.currentTimeMillis());
            }
            c.close();

        }
    }

    /**
     * A Gateway status reconciles the whole accessory list for the jid. An Accessory status
     * inserts or updates the single row matching its jid, aid and type.
     */
    @Override
    protected void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService status,
                                        String model, String version) {
        switch (status.getServiceName()) {
            case GatewayService.NAME:
                List<Bundle> items = status.getList("items");
                // An empty list means the gateway reports no accessories, so all of its rows go.
                if (items.size() <= 0) {
                    delete(AccessoryMetaData.CONTENT_URI, "jid=?",
                            new String[]{bareJid});
                } else {
                    // Collects the _id (column 0 in the schema below) of each row whose aid and
                    // type pair is absent from the list. The ids are deleted after the cursor is
                    // closed, and then missing items are inserted. Example: rows (1,26) and (2,33)
                    // with a list of only (1,26) delete the aid 2 row. A changed type counts as
                    // absent, so that row is dropped and re-inserted.
                    List<Long> ids = new ArrayList<Long>();
                    Cursor cursor = getContentResolver().query(AccessoryMetaData.CONTENT_URI, null, "jid=?",
                            new String[]{bareJid}, null);
                    while (cursor.moveToNext()) {
                        boolean has = false;
                        for (Bundle item : items) {
                            if (Integer.valueOf(item.getString("id")) == cursor.getInt(cursor.getColumnIndex("aid"))
                                    && Integer.valueOf(item.getString("type")) == cursor.getInt(cursor.getColumnIndex("type"))) {
                                has = true;
                                break;
                            }
                        }
                        if (!has) {
                            ids.add(cursor.getLong(0));
                        }
                    }
                    cursor.close();

                    for (long id : ids) {
                        Uri uri = ContentUris.withAppendedId(AccessoryMetaData.CONTENT_URI, id);
                        delete(uri, null, null);
                    }
                    queryOrInsertAccessorys(bareJid, items);
                }

                break;
            // The open, low and fire flags and the timestamp are written in both branches; only
            // name and detail depend on the accessory type.
            case "Accessory":
                int id = status.getInt("id");
                int type = status.getInt("type");

                ContentValues values = new ContentValues();
                values.put("open", status.getBoolean("open"));
                values.put("low", status.getBoolean("low"));
                values.put("fire", status.getBoolean("fire"));
                values.put("timestamp", status.getTimestamp());

                Cursor c = getContentResolver().query(AccessoryMetaData.CONTENT_URI, null, "jid=? and "
                                + "aid=" + id + " and " + "type=" + type,
                        new String[]{bareJid}, null);
                // For an existing row the stored name is kept: a siren re-puts it, and a door
                // sensor leaves it out of values so the update does not touch it. Only the detail
                // is recomputed from the flags.
                if (c.moveToFirst()) {
                    long rowId = c.getLong(0);
                    String name = c.getString(c.getColumnIndex("name"));
                    switch (type) {
                        case 26:

                            if (status.getBoolean("open")) {
                                values.put("detail",
                                        getContext().getString(R.string.doorsensor_on));
                            } else {

                                values.put("detail",
                                        getContext().getString(R.string.doorsensor_off));
                            }
                            if (status.getBoolean("low")) {

                            }

                            break;
                        case 33:
                            values.put("name", name);
                            if (status.getBoolean("fire")) {
                                values.put("detail",
                                        getString(R.string.device_siren_alarmed));
                            } else {
                                values.put("detail",
                                        getString(R.string.device_siren_normal));
                            }
                            break;
                    }
                    update(ContentUris.withAppendedId(AccessoryMetaData.CONTENT_URI, rowId), values, null, null);
                } else {
                    // There is no row yet, for example when a status arrives before the gateway
                    // list, so a full row is built with its name from the snapshot or the default.
                    values.put("jid", bareJid);
                    values.put("aid", id);
                    values.put("type", type);
                    String gatewayUDID = XmppStringUtils.parseLocalpart(bareJid);
                    String name = getAccessoryName(gatewayUDID, id);
                    switch (type) {
                        case 26:
                            if (name == null) {
                                name = getContext().getString(R.string.device_door_sensor) + id;
                            }
                            values.put("name", name);

                            if (status.getBoolean("open")) {
                                values.put("detail",
                                        getContext().getString(R.string.doorsensor_on));
                            } else {

                                values.put("detail",
                                        getContext().getString(R.string.doorsensor_off));
                            }

                            break;
                        case 33:
                            if (name == null) {
                                name = getString(R.string.device_siren);
                            }
                            values.put("name", name);
                            if (status.getBoolean("fire")) {
                                values.put("detail",
                                        getString(R.string.device_siren_alarmed));
                            } else {
                                values.put("detail",
                                        getString(R.string.device_siren_normal));
                            }
                            break;
                    }
                    insert(AccessoryMetaData.CONTENT_URI, values);
                }
                c.close();
                // The device row's description follows the accessory's detail, which is null for
                // other types. updateStatusDescription replaces a timestamp of 0 or less with the
                // current time.
                updateStatusDescription(bareJid, values.getAsString("detail"),
                        status.getTimestamp());
                break;
        }
    }

    @Override
    protected void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
        // Clears the accessory rows of this gateway only.
        delete(AccessoryMetaData.CONTENT_URI, "jid=?", new String[]{bareJid});
    }

    /**
     * Only Accessory statuses notify. The name comes from the stored row, then the snapshot, then
     * the default. A siren's detail stays the empty string. Notifications are posted only when GCM
     * is not supported, and a low flag adds a second notification.
     */
    @Override
    protected void sendDeviceMessage(XMPPConnection connection, String bareJid,
                                     IoTService status, String model, String version) {
        if ("Accessory".equalsIgnoreCase(status.getServiceName())) {
            AccessoryService accessory = new AccessoryService(status);
            String name = "", detail = "";
            Cursor c = getContentResolver().query(AccessoryMetaData.CONTENT_URI, null, "jid=? and "
                            + "aid=" + accessory.getId() + " and " + "type=" + accessory.getType(),
                    new String[]{bareJid}, null);
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("name"));
            } else {
                name = getAccessoryName(XmppStringUtils.parseLocalpart(bareJid), accessory.getId());
            }
            c.close();
            switch (accessory.getType()) {
                case 26:
                    if (name == null) {
                        name = getContext().getString(R.string.device_door_sensor) + accessory.getId();
                    }

                    detail = getString(accessory.isOpen() ? R.string.doorsensor_on : R.string.doorsensor_off);
                    break;
                case 33:
                    if (name == null) {
                        name = getString(R.string.device_siren);
                    }
                    break;
            }

            if (!GCMClient.getInstance(getContext()).isSupportGCM()) {
                sendNotification(name, detail);
                if (status.getBoolean("low")) {
                    sendNotification(name, getString(R.string.doorsensor_low));
                }
            }
        }
    }

    /**
     * Writes to the device table (DeviceMetaData), not the Accessory table. A non-positive
     * timestamp becomes the current time.
     */
    protected void updateStatusDescription(String bareJid, String detail, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("status_desc", detail);
        values.put("status_stamp", timestamp <= 0 ? System.currentTimeMillis() : timestamp);
        getContext().getContentResolver().update(DeviceMetaData.CONTENT_URI,
                values, "jid=?", new String[]{bareJid});
    }

    /**
     * Tapping opens HomeActivity. With request code 0 and FLAG_UPDATE_CURRENT, all these
     * notifications share one PendingIntent. The notification id is the current time cast to int,
     * so successive posts usually get different ids rather than replacing each other.
     */
    private void sendNotification(String title, String content) {
        Intent homeIntent = new Intent(getContext(), HomeActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, homeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti = new Notification.Builder(getContext())
                .setContentTitle(title)
                .setContentText(content).setSmallIcon(R.drawable.ic_device_doorsensor_online)
                .setContentIntent(pIntent).build();
        NotificationManager mNotificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify((int) System.currentTimeMillis(), noti);
    }

    /**
     * Schema for the Accessory table: jid, aid and type together identify an accessory, and _id is
     * the first column, which is why getLong(0) reads it.
     */
    class GatewaySQLiteOpenHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 2;

        private static final String DATABASE_NAME = "gateway.db";

        public GatewaySQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS Accessory(_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT,aid INTEGER,type INTEGER,name TEXT,open INTEGER,low INTEGER,fire INTEGER,detail TEXT,timestamp  INTEGER)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and loses all its rows; they are rebuilt by later online
            // and status events.
            db.execSQL("drop table if exists Accessory;");
            onCreate(db);

        }

    }

    /**
     * Gives the base class the helper for gateway.db.
     */
    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {

        return new GatewaySQLiteOpenHelper(getContext());
    }

}
