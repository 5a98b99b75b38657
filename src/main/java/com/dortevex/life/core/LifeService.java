/*
 * Keeps the XMPP session that LifeKit holds alive while the service runs, and reports its state to
 * the app through broadcasts. onCreate takes LifeKit's current connection, listens to it and its
 * roster, and arms a 30-second ping; with no connection the service stops itself. When a ping
 * fails, the service drops the link and hands over to mConnectionRunnable, which calls
 * LifeKit.reconnect every 10 seconds until the connection is both connected and authenticated,
 * then arms the ping again. LifeKit starts this service after a login and stops it on logout.
 */
package com.dortevex.life.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dortevex.life.user.User;

import java.util.Collection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * <p>服务类</p>
 *
 *
 */
public class LifeService extends Service implements ConnectionListener, RosterListener {
    /**
     * Non-null only while a ping-failure listener is registered. pingFailed clears it, and
     * mConnectionRunnable creates it again after the connection is authenticated.
     */
    private PingManager mPingManager;
    private User mUser;
    /**
     * Set false by connected and true by reconnectionSuccessful. reconnectionFailed broadcasts
     * CONNECTFAIL only while it is false, then sets it true, so there is at most one such
     * broadcast per connected event.
     */
    private boolean isConnected = true;
    public XMPPConnection mConnection;
    /**
     * Created when the service is constructed, so it posts to the thread that created the service.
     */
    private Handler mHandler = new Handler();

    /**
     * 内部监听
     */
    private PingFailedListener mPingFailedListener = new PingFailedListener() {
        /**
         * 心跳失败重新连接
         */
        public void pingFailed() {
            AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnection;
            if (connection != null) {
                // The listener is unregistered and mPingManager is nulled so that a second failure
                // cannot schedule another retry loop. The arming branch of mConnectionRunnable
                // registers the listener again.
                sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION"));
                connection.disconnect();
                mPingManager.unregisterPingFailedListener(this);
                mPingManager = null;
                mHandler.postDelayed(mConnectionRunnable, 1000);
            }
        }
    };

    /**
     * 内部对象
     */
    private Runnable mConnectionRunnable = new Runnable() {
        public void run() {
            // LifeKit.disconnect sets LifeKit's connection to null, and then this runnable ends
            // without rescheduling itself. That is how logout or onDestroy stops the retry loop.
            if (LifeKit.getConnection() != null) {
                AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnection;
                if (connection != null && (!connection.isConnected() || !connection.isAuthenticated())) {
                    // LifeKit.reconnect only starts background work, so the result is checked on
                    // the next run, 10 seconds later.
                    LifeKit.reconnect();
                    mHandler.postDelayed(this, 10000);
                } else if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                    sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
                    mPingManager = PingManager.getInstanceFor(mConnection);
                    mPingManager.setPingInterval(30);// 设置心跳间隔
                    mPingManager.registerPingFailedListener(mPingFailedListener);
                    mHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * 方法描述：onCreate
     *
     * @see Service#onCreate
     */
    public void onCreate() {
        super.onCreate();
        mUser = User.get(this);
        mConnection = LifeKit.getConnection();
        if (mConnection == null) {
            stopSelf();
        } else {
            // Removing the listener before adding it keeps it from being registered twice on the
            // same connection.
            mConnection.removeConnectionListener(this);
            mConnection.addConnectionListener(this);

            Roster roster = Roster.getInstanceFor(mConnection);
            roster.addRosterListener(this);

            mPingManager = PingManager.getInstanceFor(mConnection);
            mPingManager.setPingInterval(30);// 设置心跳间隔
            mPingManager.registerPingFailedListener(mPingFailedListener);
        }
    }

    /**
     * 方法描述：onBind
     *
     * @param intent
     * @return
     * @see Service#onBind
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 方法描述：onStartCommand
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     * @see Service#onStartCommand
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it. If LifeKit then has no connection,
        // onCreate stops the service again.
        return START_STICKY;
    }

    /**
     * 方法描述：onDestroy
     *
     * @see Service#onDestroy
     */
    public void onDestroy() {
        super.onDestroy();
        if (mConnection != null) {
            mConnection.removeConnectionListener(this);
            // LifeKit.disconnect sets its connection to null before closing the socket.
            LifeKit.disconnect();
            mConnection = null;
        }
        mHandler.removeCallbacks(mConnectionRunnable);
    }

    /**
     * 方法描述：connected
     *
     * @param connection
     * @see ConnectionListener#connected
     */
    public void connected(XMPPConnection connection) {
        isConnected = false;
    }

    /**
     * 方法描述：authenticated
     *
     * @param connection
     * @see ConnectionListener#authenticated
     */
    public void authenticated(XMPPConnection connection, boolean resumed) {

    }

    /**
     * 方法描述：connectionClosed
     *
     * @see ConnectionListener#connectionClosed
     */
    public void connectionClosed() {
        // After LifeKit.disconnect, LifeKit's connection is null, so this call does nothing. It
        // only reconnects when the socket closed while LifeKit still holds the connection.
        LifeKit.reconnect();
    }

    /**
     * 方法描述：
     *
     * @param e
     * @see ConnectionListener#connectionClosedOnError
     */
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        // A conflict stream error happens when the server ends this session because another login
        // took the same resource. That can occur when LifeKit logs in with its fixed resource.
        // Other stream errors send no broadcast, and non-stream errors send the reconnection
        // broadcast.
        if (e instanceof XMPPException.StreamErrorException) {
            XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
            StreamError error = xmppEx.getStreamError();
            if (StreamError.Condition.conflict == error.getCondition()) {
                sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_CONDITION_CONFLICT"));
            }
        } else {
            sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION"));
        }
    }

    /**
     * 方法描述：reconnectionSuccessful
     *
     * @see ConnectionListener#reconnectionSuccessful
     */
    public void reconnectionSuccessful() {
        isConnected = true;
    }

    /**
     * 方法描述：
     *
     * @param seconds
     * @see ConnectionListener#reconnectingIn
     */
    public void reconnectingIn(int seconds) {

    }

    /**
     * 方法描述：
     *
     * @param e
     * @see ConnectionListener#reconnectionFailed
     */
    public void reconnectionFailed(Exception e) {
        if (!isConnected) {
            isConnected = true;
            sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL"));
        }
    }

    /**
     * 方法描述：
     *
     * @param addresses
     * @see RosterListener#entriesAdded
     */
    public void entriesAdded(Collection<String> addresses) {

    }

    /**
     * 方法描述：
     *
     * @param addresses
     * @see RosterListener#entriesUpdated
     */
    public void entriesUpdated(Collection<String> addresses) {
    }

    /**
     * 方法描述：
     *
     * @param addresses
     * @see RosterListener#entriesDeleted
     */
    public void entriesDeleted(Collection<String> addresses) {

    }

    /**
     * 方法描述：
     *
     * @param presence
     * @see RosterListener#presenceChanged
     */
    public void presenceChanged(Presence presence) {

    }

}
