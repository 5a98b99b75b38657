/*
 * Keeps one lazily created manager that starts peer connections through an inner PeerConnector
 * subclass and passes that connector's callbacks on to every registered listener. connect hands
 * the peer to start2 with 30000 as the second argument. onResult splits on the line id: zero or
 * more goes to onConnectResult, negative goes to onConnectError. onStarted and onFinished are
 * forwarded as line events and peer state changes. Listeners sit in a copy-on-write set, so
 * duplicates are ignored and each callback loop walks a snapshot even if listeners are added or
 * removed meanwhile.
 */
package com.rallaria.linkbell.sdk.activity;

import android.util.Log;

import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.PeerConnector;

import java.util.concurrent.CopyOnWriteArraySet;

public class PeerConnectionManager {
    private DeviceConnector connector;
    private CopyOnWriteArraySet<PeerConnectionListener> listeners;
    private static PeerConnectionManager instance;

    private PeerConnectionManager() {
        listeners = new CopyOnWriteArraySet<PeerConnectionListener>();
        connector = new DeviceConnector();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static PeerConnectionManager getInstance() {
        if (instance == null) {
            instance = new PeerConnectionManager();
        }
        return instance;
    }

    public int connect(Peer peer) {
        return connector.connect(peer);
    }

    public boolean addListener(PeerConnectionListener listener) {
        // A null listener is refused with false; the set also returns false when the listener is
        // already registered.
        return listener == null ? false : listeners.add(listener);
    }

    public boolean isConnecting() {
        return connector.isConnecting();
    }

    public boolean removeListener(PeerConnectionListener listener) {
        return listener == null ? false : listeners.remove(listener);
    }

    private class DeviceConnector extends PeerConnector {
        public int connect(Peer peer) {
            Log.d("LinkBell", "Start connect to peer:" + peer.getPeerId());
            // The value start2 returns is passed straight back to the caller of
            // PeerConnectionManager.connect.
            return super.start2(peer, 30000);
        }

        @Override
        protected void onResult(int nLineId, int transitMode, Peer peer) {
            Log.d("LinkBell", "AddDevicePeerConnect onConnectResult, lineId:" + nLineId);
            // A line id of 0 or more counts as success; for example -1 is reported to every
            // listener through onConnectError instead.
            if (nLineId >= 0) {
                for (PeerConnectionListener listener : listeners) {
                    listener.onConnectResult(nLineId, transitMode, peer);
                }
            } else {
                for (PeerConnectionListener listener : listeners) {
                    listener.onConnectError(nLineId, peer);
                }
            }
        }

        @Override
        protected void onStarted(int nLineId, Peer peer) {
            for (PeerConnectionListener listener : listeners) {
                listener.onLineEvent(nLineId, peer);
            }
        }

        @Override
        protected void onFinished(Peer peer, boolean isTimeout) {
            for (PeerConnectionListener listener : listeners) {
                listener.onPeerStateChanged(peer, isTimeout);
            }
        }
    }

    public interface PeerConnectionListener {
        void onPeerStateChanged(Peer peer, boolean isTimeout);

        void onLineEvent(int nLineId, Peer peer);

        void onConnectResult(int nLineId, int transitMode, Peer peer);

        void onConnectError(int nLineId, Peer peer);
    }
}
