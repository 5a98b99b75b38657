/*
 * Keeps a local SQLite table of door lock states, one row per device bare JID, and turns incoming
 * device states into sounds, notifications and a launcher badge count. onConnectedServer and
 * onDeviceOffline zero the state columns, while onDeviceOnline loads a DoorlockService and passes
 * it to onDeviceStatusChange. That method writes the reported keys into the device's row,
 * inserting the row if needed. It then arms timed resets of the bell and busy columns and, unless
 * the lock reports busy, plays the bell, raises alarm notifications and builds an unlock message.
 * Unlock messages name users from the static DoorlockUser list, which onAuthedServer replaces with
 * the user data fetched from the server.
 */
package com.dortevex.life.doorlock;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.Async;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jxmpp.util.XmppStringUtils;

public class DoorlockProvider extends DeviceServiceProvider {

    /**
     * Shared by every instance: findUserItemByTypeAndUser reads it, and setDoorLockUser replaces
     * the whole object.
     */
    public static DoorlockUser mDoorLockUser;

    static {
        // Registers parsers for the two private-data elements so that getPrivateData("user",
        // "user:doorlock") in onAuthedServer yields a DoorlockUser; running in the static block
        // puts registration before any instance can fetch.
        PrivateDataManager.addPrivateDataProvider("relation", "relation:doorlock", new DoorLockCameraRelation.Provider());
        PrivateDataManager.addPrivateDataProvider("user", "user:doorlock", new DoorlockUser.Provider());
        // Gives lookups an object to scan before the server's user list has arrived.
        mDoorLockUser = new DoorlockUser();
    }

    /**
     * Delays in milliseconds after which the bell and busy columns are reset to false by the two
     * handlers below.
     */
    public static final int BELL_TIMEOUT = 3000;
    public static final int BUSY_TIMEOUT = 12005;

    /**
     * Linear scan that returns the first item matching all three of udid, type and uid, or null
     * when none match; udid must be non-null because equals is called on it.
     */
    public static DoorlockUser.Item findUserItemByTypeAndUser(String udid, int type, int userId) {
        for (DoorlockUser.Item item : mDoorLockUser.getItems()) {
            if (udid.equals(item.udid) && item.type == type && item.uid == userId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Left-pads the number with zeros to three characters: 7 gives "007", 42 gives "042", and 123
     * or more is left as is.
     */
    public static String parseUserId(int userId) {
        return userId < 10 ? "00" + userId : userId < 100 ? "0" + userId : "" + userId;
    }

    /**
     * Message.what carries the row _id; on delivery the bell column of that row is set back to
     * false. A Handler built without a Looper uses the looper of the thread that constructs the
     * provider.
     */
    private Handler mBellHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ContentValues values = new ContentValues();
            values.put("bell", false);
            update(ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, msg.what), values, null, null);
        }
    };

    /**
     * Same pattern as the bell handler, clearing the busy column of the row whose _id is in
     * msg.what.
     */
    private Handler mBusyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ContentValues values = new ContentValues();
            values.put("busy", false);
            update(ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, msg.what), values, null, null);
        }
    };

    /**
     * Current alarm player; sendLockWarningNotification releases it before creating the next one.
     */
    MediaPlayer player = null;

    @Override
    public List<String> getSupportModel() {
        List<String> models = new ArrayList<>();
        models.add("jd-dlplus");
        models.add("jd-dlrj45");
        return models;
    }

    @Override
    public void onAuthedServer(final XMPPConnection connection) {
        // The private-data request blocks on the network, so it runs through Async; on any of the
        // three caught exceptions the previous user list is kept.
        Async.run(new Runnable() {
            @Override
            public void run() {
                PrivateDataManager manager = PrivateDataManager.getInstanceFor(connection);
                DoorlockUser users = null;
                try {
                    users = (DoorlockUser) manager.getPrivateData("user", "user:doorlock");
                    setDoorLockUser(users);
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

    @Override
    public void onConnectedServer(XMPPConnection connection) {
        // Zeroes every state column in every row while leaving jid, lockid and unlockappuser as
        // stored.
        ContentValues values = new ContentValues();
        values.put("mode", 0);
        values.put("unmode", 0);
        values.put("lock", false);
        values.put("unlockType", 0);
        values.put("lockType", 0);
        values.put("battery", 0);
        values.put("doorOn", false);
        values.put("tamper", 0);
        values.put("police", 0);
        values.put("tongue", 0);
        values.put("bell", false);
        values.put("mute", false);
        values.put("volume", 0);
        values.put("disc", false);
        values.put("busy", false);
        values.put("remote", false);
        values.put("user1", 0);
        values.put("user2", 0);
        values.put("timestamp", 0);
        // A null selection makes the update apply to all rows of the table.
        update(DoorlockMetaData.CONTENT_URI, values, null, null);
    }

    @Override
    public void onDeviceOnline(final XMPPConnection connection, final String bareJid, final String model, final String version) {
        // A new service object per online event; its state is only read once load reports
        // complete.
        DoorlockService doorLockService = new DoorlockService(bareJid, connection);
        doorLockService.load(new IoTService.Callback() {
            @Override
            public void complete(IoTService service) {
                // Reuses the live status path, so the device's first loaded state also creates its
                // row when none exists.
                onDeviceStatusChange(connection, bareJid, service, model, version);
            }

            @Override
            public void exception(Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
        ContentValues values = new ContentValues();
        values.put("mode", 0);
        values.put("unmode", 0);
        values.put("lock", false);
        values.put("unlockType", 0);
        values.put("lockType", 0);
        values.put("battery", 0);
        values.put("doorOn", false);
        values.put("tamper", 0);
        values.put("police", 0);
        values.put("tongue", 0);
        values.put("bell", false);
        values.put("mute", false);
        values.put("volume", 0);
        values.put("disc", false);
        values.put("busy", false);
        values.put("remote", false);
        values.put("user1", 0);
        values.put("user2", 0);
        values.put("timestamp", 0);
        // Same reset as onConnectedServer, but limited by jid to the one device that went offline.
        update(DoorlockMetaData.CONTENT_URI, values, "jid=?", new String[]{bareJid});
    }

    @Override
    public void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
        ContentValues values = new ContentValues();
        // Only keys present in this update are written, so stored columns for absent keys keep
        // their old values, while the locals below keep their defaults of false or 0.
        Set<String> keys = service.keySet();
        boolean busy = false;
        boolean bell = false;
        int police = 0;
        boolean lock = false;
        int user1 = 0;
        int user2 = 0;
        String unlockappuser = null;
        long id;
        for (String key : keys) {
            switch (key) {
                case "mode":
                    values.put("mode", service.getInt("mode"));
                    break;

                case "unmode":
                    values.put("unmode", service.getInt("unmode"));
                    break;

                case "lock":
                    lock = service.getBoolean("lock");
                    values.put("lock", lock);
                    break;

                case "unlockType":
                    values.put("unlockType", service.getInt("unlockType"));
                    break;

                case "lockType":
                    values.put("lockType", service.getInt("lockType"));
                    break;

                case "battery":
                    values.put("battery", service.getInt("battery"));
                    break;

                case "doorOn":
                    values.put("doorOn", service.getBoolean("doorOn"));
                    break;

                case "tamper":
                    values.put("tamper", service.getBoolean("tamper"));
                    break;

                case "police":
                    police = service.getInt("police");
                    values.put("police", police);
                    break;

                case "tongue":
                    values.put("tongue", service.getInt("tongue"));
                    break;

                case "bell":
                    bell = service.getBoolean("bell");
                    values.put("bell", bell);
                    break;

                case "mute":
                    values.put("mute", service.getBoolean("mute"));
                    break;

                case "volume":
                    values.put("volume", service.getInt("volume"));
                    break;

                case "disc":
                    values.put("disc", service.getBoolean("disc"));
                    break;

                case "busy":
                    busy = service.getBoolean("busy");
                    values.put("busy", busy);
                    break;

                case "remote":
                    values.put("remote", service.getBoolean("remote"));
                    break;

                case "user1":
                    user1 = service.getInt("user1");
                    values.put("user1", user1);
                    break;

                case "user2":
                    user2 = service.getInt("user2");
                    values.put("user2", user2);
                    break;

                case "lockid":
                    values.put("lockid", service.getString("lockid"));
                    break;

                case "unlockappuser":
                    // Held only for the unlock message; it is not put into the values written to
                    // the table.
                    unlockappuser = service.getString("unlockappuser");
                    break;
            }
        }

        // The timestamp is written on every status change, whatever keys arrived.
        values.put("timestamp", service.getTimestamp());
        // Upsert by jid: an existing row is updated by its _id, otherwise the row is inserted with
        // jid set and the new _id read from the returned uri; that id then keys the handler
        // messages.
        Cursor c = query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
        if (c.moveToFirst()) {
            id = c.getLong(c.getColumnIndex("_id"));
            update(ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, id), values, null, null);
        } else {
            values.put("jid", bareJid);
            Uri uri = insert(DoorlockMetaData.CONTENT_URI, values);
            id = ContentUris.parseId(uri);
        }
        c.close();
        /*对讲忙状态*/
        if (busy) {
            Message msg = Message.obtain();
            // The row id is narrowed to int to serve as the message code that the handlers match
            // on.
            msg.what = (int) id;
            // Removing first makes each busy=true report restart the 12005 ms timer instead of
            // queueing another reset.
            mBusyHandler.removeMessages((int) id);
            mBusyHandler.sendMessageDelayed(msg, BUSY_TIMEOUT);
        } else if (keys.contains("busy")) {
            if (mBusyHandler.hasMessages((int) id)) {
                mBusyHandler.removeMessages((int) id);
            }
        }
        // While the lock reports busy, bell sound, alarm notification and unlock notification are
        // all skipped for this update.
        if (!busy) {
            /*门铃动作*/
            if (bell) {
                // Restarts the bell timer so the column clears 3000 ms after the latest ring, not
                // after the first.
                if (mBellHandler.hasMessages((int) id)) {
                    mBellHandler.removeMessages((int) id);
                }
                Message msg = Message.obtain();
                msg.what = (int) id;
                mBellHandler.sendMessageDelayed(msg, BELL_TIMEOUT);
                try {
                    // Failures while creating or starting the player are swallowed by the outer
                    // catch, so alarm and unlock handling below still run.
                    final MediaPlayer bellPlayer = MediaPlayer.create(getContext(), R.raw.dingdong);

                    bellPlayer.start();
                    // The sound is stopped and released after 3 s on a background thread, matching
                    // BELL_TIMEOUT.
                    Async.run(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                bellPlayer.stop();
                                bellPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } catch (Exception e) {

                }

            }
            /*警情发生*/
            if (police > 0 && police < 15) {
                // Only police codes 1 to 14 raise a warning; 0 and anything from 15 up do not.
                sendLockWarningNotification(bareJid, police, bell);
            }
            /*开锁动作*/
            if (lock) {
                // Values are re-read from the stored row rather than taken from this update, so
                // earlier values fill in missing keys. For example, an update carrying only
                // lock=true against a row holding unlockType 1 and user1 3 yields a fingerprint
                // message for user 3.
                int unlockType = 0;
                c = query(DoorlockMetaData.CONTENT_URI, null, "jid=?", new String[]{bareJid}, null);
                if (c.moveToFirst()) {
                    user1 = c.getInt(c.getColumnIndex("user1"));
                    user2 = c.getInt(c.getColumnIndex("user2"));
                    unlockType = c.getInt(c.getColumnIndex("unlockType"));
                }
                c.close();
                // unlockappuser is passed from this update only, since it is never stored in the
                // row.
                sendLockOpenNotification2(bareJid, unlockType, user1, user2, unlockappuser);
            }
        }
    }

    /**
     * Turns the unlock type into text: types 1 to 3 look up one user by user1, types 18, 19 and 35
     * join a user1 part and a user2 part, type 9 uses the app user name, other listed types use
     * fixed strings, and any other value gives a generic message. A notification is posted only
     * when the device has a row in the device table.
     */
    private void sendLockOpenNotification2(String bareJid, int unlockType, int user1, int user2, String unlockappuser) {
        Device device = quaryDeviceByJid(bareJid);
        // Takes the local part of the bare JID, for example "abc" from "abc@host", as the udid key
        // for the user lookup.
        String udid = XmppStringUtils.parseLocalpart(bareJid);
        String message;
        switch (unlockType) {
            case 1:
                DoorlockUser.Item user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_FINGERPRINT, user1);
                if (user != null) {
                    message = user.name + getString(R.string.door_fingerprint_open);
                } else {
                    // Unnamed fallback joins a prefix, the padded id and a suffix; user1 = 5 puts
                    // "005" between the two strings.
                    message = getString(R.string.door_fingerprint_user) + parseUserId(user1) + getString(R.string.door_open_lock);
                }
                break;

            case 2:
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_CARD, user1);
                if (user != null) {
                    message = user.name + getString(R.string.door_card_opened_lock);
                } else {
                    message = getString(R.string.door_the_card_user) + parseUserId(user1) + getString(R.string.door_open_lock);
                }
                break;

            case 3:
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_PASSWORD, user1);
                if (user != null) {
                    message = user.name + getString(R.string.door_password_opend_lock);
                } else {
                    message = getString(R.string.door_the_user_password) + parseUserId(user1) + getString(R.string.door_open_lock);
                }
                break;

            case 4:
                message = getString(R.string.door_key_opens_lock);
                break;

            case 5:
                message = getString(R.string.door_unlock_the_lock_mechanically);
                break;

            case 6:
                message = getString(R.string.door_touch_open_lock);
                break;

            case 7:
                message = getString(R.string.door_key_unlocking_with_rear_lock);
                break;

            case 8:
                message = getString(R.string.door_manage_password_unlock);
                break;

            case 9:
                if (unlockappuser != null) {
                    message = unlockappuser + getString(R.string.door_app_open);
                } else {
                    message = getString(R.string.door_app_open);
                }
                break;

            case 10:
                message = getString(R.string.door_open_normally_open_mode);
                break;

            case 11:
                message = getString(R.string.door_normally_open_mode_open);
                break;

            case 12:
                message = getString(R.string.door_normally_open_mode_doorbell);
                break;

            case 13:
                message = getString(R.string.door_normally_open_mode_induction);
                break;

            case 18:
                // The first half names the fingerprint user1 and ends with door_finger or a comma,
                // and the card user2 part is appended after it.
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_FINGERPRINT, user1);
                if (user != null) {
                    message = user.name + getString(R.string.door_finger);
                } else {
                    message = getString(R.string.door_fingerprint_user) + parseUserId(user1) + ",";
                }

                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_CARD, user2);
                if (user != null) {
                    message = message + user.name + getString(R.string.door_card_opened_lock);
                } else {
                    message = message + getString(R.string.door_the_card_user) + parseUserId(user2) + getString(R.string.door_open_lock);
                }
                break;

            case 19:
                // Same two-part build as type 18, but the second part looks up user2 as a password
                // user.
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_FINGERPRINT, user1);
                if (user != null) {
                    message = user.name + getString(R.string.door_finger);
                } else {
                    message = getString(R.string.door_fingerprint_user) + parseUserId(user1) + ",";
                }
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_PASSWORD, user2);
                if (user != null) {
                    message = message + user.name + getString(R.string.door_password_opend_lock);
                } else {
                    message = message + getString(R.string.door_the_user_password) + parseUserId(user2) + getString(R.string.door_open_lock);
                }
                break;

            case 35:
                // Card user1 first, then password user2 appended.
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_CARD, user1);
                if (user != null) {
                    message = user.name + getString(R.string.door_card);
                } else {
                    message = getString(R.string.door_the_card_user) + parseUserId(user1) + ",";
                }
                user = findUserItemByTypeAndUser(udid, DoorlockUser.USER_TYPE_PASSWORD, user2);
                if (user != null) {
                    message = message + user.name + getString(R.string.door_password_opend_lock);
                } else {
                    message = message + getString(R.string.door_the_user_password) + parseUserId(user2) + getString(R.string.door_open_lock);
                }
                break;

            default:
                message = getString(R.string.door_lock_has_been_opened);
                break;
        }
        if (device != null) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getContext())
                            .setSmallIcon(R.drawable.ic_door_openlock_icon)
                            .setContentTitle(device.getName())
                            .setContentText(message);
            // Vibration pattern: wait 0 ms, vibrate 200 ms, pause 300 ms, vibrate 200 ms.
            mBuilder.setVibrate(new long[]{0,200, 300, 200});
            mBuilder.setAutoCancel(true);

            Intent resultIntent = new Intent(getContext(), DoorlockListActivity.class);

            resultIntent.putExtra("com.dortevex.EXTRA_TITLE", getContext().getString(R.string.home_my_device));

            // Request code 0 with FLAG_UPDATE_CURRENT means these notifications share one
            // PendingIntent, and the latest extras overwrite the earlier ones.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // A random notification id makes each event post its own entry rather than replacing
            // the previous one under a fixed id.
            mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
            sendLuncherNo();
        }
    }


    /**
     * Posts a fixed-text unlock notification that opens HomeActivity, without per-user text or a
     * badge update.
     */
    private void sendLockOpenNotification(String bareJid) {

        Device device = quaryDeviceByJid(bareJid);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext())
                        .setSmallIcon(R.drawable.ic_door_openlock_icon)
                        .setContentTitle(device.getName())
                        .setContentText("门锁已打开");
        mBuilder.setVibrate(new long[]{0,200, 300, 200});
        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(getContext(), HomeActivity.class);
        resultIntent.putExtra("com.dortevex.EXTRA_TITLE", getContext().getString(R.string.home_my_device));

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
    }

    private void sendLockWarningNotification(String bareJid, int police, boolean bell) {
        // Releasing the previous player first leaves at most one alarm referenced by the field at
        // a time.
        if (player != null) {
            player.release();
            player = null;
        }
        // Codes 1, 2, 3, 8, 9, 11 and 12 play the police sound and code 4 plays closelock; any
        // other code in range plays nothing and leaves player null. The null checks inside are
        // always true after the release above.
        if (police == 1) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        } else if (police == 2) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        } else if (police == 3) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        } else if (police == 4) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.closelock);
                player.start();
            }
        } else if (police == 8) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        } else if (police == 9) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        } else if (police == 11) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        } else if (police == 12) {
            if (player == null) {
                player = MediaPlayer.create(getContext(), R.raw.police);
                player.start();
            }
        }

        // The player started by this call is stopped and released after 5 s.
        final MediaPlayer alarmPlayer = player;
        // The final local pins the player started by this call, so a later call that replaces the
        // field does not change which player this timer acts on.
        Async.run(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    if (alarmPlayer != null) {
                        alarmPlayer.stop();
                        alarmPlayer.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });


        // The notification is built only for a device with a row in the device table; otherwise
        // only the sound plays.
        Device device = quaryDeviceByJid(bareJid);
        if (device != null) {
            NotificationCompat.Builder mBuilder;
            // With the bell also ringing, element 7 of police_status is shown with the bell icon
            // whatever the code; otherwise the element at the police code is used, for example
            // code 4 reads element 4.
            if (bell) {
                mBuilder =
                        new NotificationCompat.Builder(getContext())
                                .setSmallIcon(R.drawable.ic_door_small_bell)
                                .setContentTitle(device.getName())
                                .setContentText(getContext().getResources().getStringArray(R.array.police_status)[7]);
            } else {
                mBuilder =
                        new NotificationCompat.Builder(getContext())
                                .setSmallIcon(R.drawable.ic_door_warning)
                                .setContentTitle(device.getName())
                                .setContentText(getContext().getResources().getStringArray(R.array.police_status)[police]);
            }
            mBuilder.setVibrate(new long[]{0,200, 300, 200});
            mBuilder.setAutoCancel(true);

            Intent resultIntent = new Intent(getContext(), DoorlockListActivity.class);
            resultIntent.putExtra("com.dortevex.EXTRA_TITLE", getContext().getString(R.string.home_my_device));

            PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
            // The badge is only updated when a notification was actually posted.
            sendLuncherNo();
        }

    }

    /**
     * Reads the shared device table through the content resolver and returns a Device holding only
     * the name, or null when no row has this jid.
     */
    private Device quaryDeviceByJid(String jid) {
        Device device = null;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
        if (c.moveToFirst()) {
            device = new Device();
            device.setName(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return device;
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new DoorLockSQLiteOpenHelper(getContext());
    }

    /**
     * jid is UNIQUE, which keeps the one-row-per-device rule that the upsert in
     * onDeviceStatusChange relies on.
     */
    class DoorLockSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "doorlock.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
         */
        private static final int DATABASE_VERSION = 5;

        public DoorLockSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final String doorlockSql = "CREATE TABLE IF NOT EXISTS doorlock(_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT UNIQUE,mode INTEGER,unmode  INTEGER,lock INTEGER,lockid TEXT,unlockappuser TEXT,unlockType  INTEGER,lockType  INTEGER,battery  INTEGER,doorOn INTEGER,tamper  INTEGER,police  INTEGER,tongue  INTEGER,bell  INTEGER,mute  INTEGER,volume  INTEGER,disc  INTEGER,busy  INTEGER,remote  INTEGER,user1  INTEGER,user2  INTEGER,timestamp  INTEGER)";
            db.execSQL(doorlockSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table with all stored states; rows come back through the insert
            // branch on each device's next status change.
            db.execSQL("drop table IF EXISTS doorlock");
            onCreate(db);
        }
    }

    public static DoorlockUser getDoorLockUser() {
        return mDoorLockUser;
    }

    /**
     * Replaces the shared list used by every lookup, with whatever object the caller passes in.
     */
    public static void setDoorLockUser(DoorlockUser users) {
        mDoorLockUser = users;
    }


    /**
     * Counts unseen notifications on the launcher icon by increasing a static counter on
     * HomeActivity and applying it through ShortcutBadger. This only happens when a process with
     * the given name appears among running processes and is not in the foreground. When no such
     * process is listed, the count stays unchanged.
     */
    public void sendLuncherNo() {
        android.app.ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo ai : list) {
            if (ai.processName.equals("com.dortevex.jdsmart")) {
                // only badge the launcher icon while the app is not in the foreground
                if (ai.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // The counter is only increased here, so each posted notification while in the
                    // background raises the badge by one.
                    HomeActivity.showLuncherNO++;
                    ShortcutBadger.applyCount(getContext(), HomeActivity.showLuncherNO);

                }
            }
        }
    }


}
