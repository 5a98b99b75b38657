/*
 * Keeps a local SQLite copy of device scenes in sync with an XMPP server; each scene is one "if"
 * service plus a list of "then" services. When Smack creates a connection, the provider registers
 * a handler for scene changes pushed by the server and, once the roster loads, asks for the full
 * scene list. The result listener clears all three tables and inserts every returned item. Pushed
 * items are matched to stored rows by uuid and then removed, updated or inserted, all through this
 * provider's own insert, update and delete.
 */
package com.dortevex.life.scene;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dortevex.life.R;
import com.dortevex.life.core.BaseContentProvider;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.IoTService;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jxmpp.util.XmppStringUtils;

public class SceneProvider extends BaseContentProvider {

    private Context mContext;
    private ContentResolver mContentResolver;

    private static final StanzaTypeFilter DEVICE_TIGGER_FILTER = new StanzaTypeFilter(DeviceTigger.class);

    @Override
    public boolean onCreate() {
        super.onCreate();
        mContext = getContext();
        mContentResolver = mContext.getContentResolver();
        // Removing before adding keeps a single registration of this listener if onCreate runs
        // more than once.
        XMPPConnectionRegistry.removeConnectionCreationListener(mConnectionCreationListener);
        XMPPConnectionRegistry.addConnectionCreationListener(mConnectionCreationListener);
        return true;
    }

    /**
     * Rewrites an existing scene in place. Only name, description and tiggerType change on row id;
     * uuid, creater and createTime keep their stored values. The if_service and then_service rows
     * are replaced, not merged: all rows for the scene are deleted and fresh ones inserted. The
     * change is notified once, after every child row is written.
     */
    private void updateScene(long id, DeviceTigger.Item item) {

        IoTService ifService = item.getIfService();
        String ifJid = XmppStringUtils.completeJidFrom(ifService.getJid(), mContext.getString(R.string.xmpp_service));
        String ifServiceName = ifService.getServiceName();

        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("description", item.getDescription());
        values.put("tiggerType", item.getTiggerType().toString());
        Uri uri = ContentUris.withAppendedId(SceneMetaData.CONTENT_URI, id);
        update(uri, values, null, null);

        // Deleting first drops the old if row, so the scene is left with only the row inserted
        // below. For id 7 the selection is "scene_id=7".
        delete(SceneMetaData.IF_SERVICE_CONTENT_URI, "scene_id=" + id, null);
        values = new ContentValues();
        values.put("scene_id", id);
        values.put("if_jid", ifJid);
        values.put("service_name", ifServiceName);
        values.put("service", ifService.toString());
        insert(SceneMetaData.IF_SERVICE_CONTENT_URI, values);

        // A scene whose item has no then services ends up with no then_service rows at all.
        delete(SceneMetaData.THEN_SERVICE_CONTENT_URI, "scene_id=" + id, null);
        List<IoTService> thenService = item.getThenServices();
        for (IoTService service : thenService) {
            String thenJid = XmppStringUtils.completeJidFrom(service.getJid(), mContext.getString(R.string.xmpp_service));
            values = new ContentValues();
            values.put("scene_id", id);
            values.put("then_jid", thenJid);
            values.put("service_name", service.getServiceName());
            values.put("service", service.toString());
            insert(SceneMetaData.THEN_SERVICE_CONTENT_URI, values);
        }
        mContentResolver.notifyChange(uri, null);
    }

    /**
     * Stores a new scene, then its if_service row and then_service rows keyed by the new row's
     * _id. parseId reads the trailing numeric segment of the returned URI, e.g. a URI ending in
     * /12 gives 12.
     */
    private void insertScene(DeviceTigger.Item item) {

        IoTService ifService = item.getIfService();
        String ifJid = XmppStringUtils.completeJidFrom(ifService.getJid(), mContext.getString(R.string.xmpp_service));
        String ifServiceName = ifService.getServiceName();

        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("uuid", item.getUUID().toString());
        values.put("creater", item.getCreater());
        values.put("createTime", item.getCreateTime());
        values.put("description", item.getDescription());
        values.put("tiggerType", item.getTiggerType().toString());
        Uri uri = insert(SceneMetaData.CONTENT_URI, values);
        // If insert returns null, no service rows are written and no change is notified.
        if (uri != null) {
            long id = ContentUris.parseId(uri);
            values = new ContentValues();
            values.put("scene_id", id);
            values.put("if_jid", ifJid);
            values.put("service_name", ifServiceName);
            values.put("service", ifService.toString());
            insert(SceneMetaData.IF_SERVICE_CONTENT_URI, values);

            List<IoTService> thenService = item.getThenServices();
            for (IoTService service : thenService) {
                String thenJid = XmppStringUtils.completeJidFrom(service.getJid(), mContext.getString(R.string.xmpp_service));
                values = new ContentValues();
                values.put("scene_id", id);
                values.put("then_jid", thenJid);
                values.put("service_name", service.getServiceName());
                values.put("service", service.toString());
                insert(SceneMetaData.THEN_SERVICE_CONTENT_URI, values);
            }
            mContentResolver.notifyChange(uri, null);
        }
    }


    class SceneSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "device_scene.db";
        private static final int DATABASE_VERSION = 2;

        public SceneSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE uuid is what the push handler relies on when it looks a scene up by uuid
            // and reads only the first match. The timestamp column is never written by this class.
            String sql = "CREATE TABLE IF NOT EXISTS device_scene("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT UNIQUE,"
                    + "name TEXT,"
                    + "creater TEXT,"
                    + "createTime INTEGER,"
                    + "description TEXT,"
                    + "tiggerType TEXT,"
                    + "timestamp  INTEGER" + ")";
            db.execSQL(sql);

            // ON DELETE CASCADE takes effect only when SQLite foreign keys are enabled on the
            // connection. The code here deletes child rows itself before deleting scene rows.
            sql = "CREATE TABLE IF NOT EXISTS if_service("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "scene_id INTEGER NOT NULL CONSTRAINT fk_if_id REFERENCES device_scene(_id) ON DELETE CASCADE,"
                    + "if_jid TEXT,"
                    + "service_name TEXT,"
                    + "service TEXT"
                    + ")";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS then_service("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "scene_id INTEGER NOT NULL CONSTRAINT fk_then_id REFERENCES device_scene(_id) ON DELETE CASCADE,"
                    + "then_jid TEXT,"
                    + "service_name TEXT,"
                    + "service TEXT"
                    + ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the tables, children first, and recreates them. All stored
            // scenes are lost until the server's full list is loaded again.
            db.execSQL("drop table if exists then_service;");
            db.execSQL("drop table if exists if_service;");
            db.execSQL("drop table if exists device_scene;");
            onCreate(db);
        }
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new SceneSQLiteOpenHelper(getContext());
    }

    /**
     * Runs for each new Smack connection and wires that connection to this provider.
     */
    private ConnectionCreationListener mConnectionCreationListener = new ConnectionCreationListener() {
        @Override
        public void connectionCreated(XMPPConnection connection) {
            // Unregistering first keeps a single push handler per connection even if this runs
            // again for the same connection.
            connection.unregisterIQRequestHandler(mTiggerPushListener);
            connection.registerIQRequestHandler(mTiggerPushListener);
            Roster usersRoster = Roster.getInstanceFor(connection);
            // Each listener keeps the connection it was made for, so the scene request goes out on
            // that same connection.
            usersRoster.addRosterLoadedListener(new MyRosterLoadedListener(connection));
            usersRoster.addRosterListener(new MyRosterListener(connection));
        }
    };

    /**
     * Holds its connection, but its callbacks take no action when roster entries or presence
     * change.
     */
    private class MyRosterListener implements RosterListener {

        XMPPConnection connection;

        public MyRosterListener(XMPPConnection connection) {
            this.connection = connection;
        }

        @Override
        public void entriesAdded(Collection<String> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            for (String address : addresses) {
            }
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
        }

        @Override
        public void presenceChanged(Presence presence) {
        }

    }

    // Replaces all stored scenes with the full list returned by the server
    private StanzaListener mTiggerResultListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            // Deletes child tables before device_scene, so no service row is left pointing at a
            // removed scene.
            delete(SceneMetaData.THEN_SERVICE_CONTENT_URI, null, null);
            delete(SceneMetaData.IF_SERVICE_CONTENT_URI, null, null);
            delete(SceneMetaData.CONTENT_URI, null, null);
            // The cast expects the response to the DeviceTigger request to be parsed as a
            // DeviceTigger.
            DeviceTigger tigger = (DeviceTigger) packet;
            List<DeviceTigger.Item> items = tigger.getItems();
            for (DeviceTigger.Item item : items) {

                insertScene(item);
            }
        }
    };

    /**
     * Starts the initial full sync once the roster for its connection has loaded.
     */
    private class MyRosterLoadedListener implements RosterLoadedListener {

        XMPPConnection connection;

        public MyRosterLoadedListener(XMPPConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onRosterLoaded(Roster roster) {
            try {
                // Sends an empty DeviceTigger IQ; the server's response is passed to
                // mTiggerResultListener, which replaces the stored scenes. If the connection is
                // down, the exception is only printed and no request is retried here.
                connection.sendIqWithResponseCallback(new DeviceTigger(), mTiggerResultListener);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

    }

    // Applies scene changes pushed by the server: removes, updates or inserts by uuid
    private AbstractIqRequestHandler mTiggerPushListener = new AbstractIqRequestHandler("query", "urn:xmpp:iot:tigger", IQ.Type.set, IQRequestHandler.Mode.sync) {
        @Override
        public IQ handleIQRequest(IQ iqRequest) {
            // Registered for "set" IQs with element "query" in namespace urn:xmpp:iot:tigger. Sync
            // mode has Smack handle these requests one at a time, so pushes are applied in arrival
            // order.
            DeviceTigger tigger = (DeviceTigger) iqRequest;
            List<DeviceTigger.Item> items = tigger.getItems();
            for (DeviceTigger.Item item : items) {
                if (item.getItemType() == DeviceTigger.ItemType.remove) {
                    // -1 means no stored scene matched. A remove item with no uuid, or with a uuid
                    // not stored, changes nothing.
                    long id = -1;
                    if (item.getUUID() != null) {
                        Cursor c = mContentResolver.query(SceneMetaData.CONTENT_URI, null, "uuid=?", new String[]{item.getUUID().toString()}, null);
                        if (c.moveToFirst()) {
                            // Only the first row is read; the UNIQUE uuid allows at most one.
                            id = c.getLong(c.getColumnIndex("_id"));
                        }
                        c.close();
                    }
                    if (id != -1) {
                        // Service rows are deleted by scene_id before the scene row, matching the
                        // order used in the full reload.
                        delete(SceneMetaData.IF_SERVICE_CONTENT_URI, "scene_id=" + id, null);
                        delete(SceneMetaData.THEN_SERVICE_CONTENT_URI, "scene_id=" + id, null);
                        delete(ContentUris.withAppendedId(SceneMetaData.CONTENT_URI, id), null, null);

                    }
                } else {
                    // Any item type other than remove is treated as an upsert keyed by uuid.
                    long id = -1;
                    Cursor c = mContentResolver.query(SceneMetaData.CONTENT_URI, null, "uuid=?", new String[]{item.getUUID().toString()}, null);
                    if (c.moveToFirst()) {
                        id = c.getLong(c.getColumnIndex("_id"));
                    }
                    c.close();

                    // E.g. a uuid already stored with _id 4 gives updateScene(4, item); an unknown
                    // uuid leaves id at -1, so the item is inserted as a new scene.
                    if (id != -1) {
                        updateScene(id, item);
                    } else {
                        insertScene(item);
                    }
                }
            }
            // An empty result IQ acknowledges the push, including when no item matched anything.
            return IQ.createResultIQ(iqRequest);
        }
    };


}
