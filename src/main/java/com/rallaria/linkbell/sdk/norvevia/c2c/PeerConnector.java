/*
 * Runs one connection attempt to a peer at a time and reports it through the overridable
 * onStarted, onResult and onFinished hooks. start2 registers a protocol callback with C2CManager,
 * starts the connect and may schedule a timeout. The callback, cancel and the timeout race to end
 * the attempt, and the synchronized connecting flag lets only the first do so. Each outcome
 * becomes a message for ConnectHandler, built on the main thread, so hooks run on the main looper
 * whatever thread delivered the event.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CUtils;

public class PeerConnector {
    private static final String TAG = PeerConnector.class.getSimpleName();

    private C2CManager connectManager;
    private Peer peer;
    /**
     * True from start2 until a result, cancel, timeout or immediate failure ends the attempt;
     * guarded by this object's lock.
     */
    private boolean connecting;
    private MessageCallback callback;
    private ConnectHandler handler;
    /**
     * Negative means no live line: MIN_VALUE before any connect, the negative connect return on
     * failure, or -1 after cancel or timeout terminated it, so a line is never terminated twice.
     */
    private int lineId = Integer.MIN_VALUE;

    /**
     * The handler created here binds to the current thread's looper, which is why this must run on
     * the main thread.
     */
    public PeerConnector() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must running on UI thread");
        }
        this.connectManager = C2CManager.getInstance2();
        this.handler = new ConnectHandler(this);
    }

    /**
     * Returns connect's line id, negative on failure. Calling again while connecting throws.
     * onStarted is posted even when the connect failed.
     */
    public synchronized int start2(Peer peer, int timeout) {
        if (peer == null) {
            throw new RuntimeException("peer is null");
        }

        if (this.connecting) {
            throw new IllegalStateException("is connecting peer, can not start again");
        }
        this.peer = peer;
        this.connecting = true;

        this.connectManager = C2CManager.getInstance2();
        this.callback = new MessageCallback();
        // Registered before connect so events that arrive right after connect reach the callback.
        this.connectManager.addProtocolCallback(this.callback, new int[]{6, 9, 10, 11, 13, 12, 14, 36});

        String deviceId = peer.getPeerId();
        String usr = peer.getAccount();
        String pwd = peer.getPassword();
        this.lineId = this.connectManager.connect(deviceId, usr, pwd);
        // The callback is dropped at once, but connecting stays true here; with a timeout the
        // attempt stays open until the timeout message ends it.
        if (this.lineId < 0) {
            this.releaseCallback();
        }
        Message msg = this.handler.obtainMessage();
        msg.what = 1;
        msg.arg1 = this.lineId;
        msg.obj = this.peer;
        this.handler.sendMessage(msg);

        // With no timeout, a failed connect finishes the attempt at once.
        if (this.lineId < 0 && timeout <= 0) {
            this.connecting = false;
            Message finishedMsg = this.handler.obtainMessage();
            finishedMsg.what = 3;
            finishedMsg.obj = this.peer;
            this.handler.sendMessage(finishedMsg);
        }

        // ConnectHandler removes this delayed message when it handles a result or finish message
        // first.
        if (timeout > 0) {
            Message timeoutMsg = this.handler.obtainMessage();
            timeoutMsg.what = 4;
            timeoutMsg.obj = this.peer;
            this.handler.sendMessageDelayed(timeoutMsg, timeout);
        }

        return this.lineId;
    }

    protected void onStarted(int lineId, Peer peer) {

    }

    /**
     * On success lineId is the connected line; on failure it carries a negative code (-130, -120,
     * -140 or the negated protocol result) and transitMode is -1.
     */
    protected void onResult(int lineId, int transitMode, Peer peer) {

    }

    protected void onFinished(Peer peer, boolean isTimeout) {

    }

    public synchronized boolean isConnecting() {
        return this.connecting;
    }

    /**
     * Does nothing if no attempt is open. Otherwise it terminates a live line and ends the
     * attempt, so onFinished gets isTimeout false.
     */
    public synchronized void cancel() {
        if (!this.connecting) {
            return;
        }

        if (this.lineId >= 0) {
            int ret = connectManager.terminateConnection2(this.lineId);
            Log.d("LinkBell", "Terminate connect in cancel, mLineId:" + this.lineId + ",ret:" + ret);
            this.lineId = -1;
        }
        this.notifyDisconnected(this.peer);
    }

    /**
     * The connecting check makes this a no-op once another path has already ended the attempt.
     */
    private synchronized void notifyDisconnected(Peer peer) {
        if (this.connecting) {
            releaseCallback();
            this.connecting = false;
            Message msg = this.handler.obtainMessage();
            msg.what = 3;
            msg.obj = this.peer;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Only the first result while connecting is posted; later events are dropped.
     */
    private synchronized void postResult(int arg1, int arg2, Peer obj) {
        if (this.connecting) {
            releaseCallback();
            this.connecting = false;

            Message msg = this.handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            this.handler.sendMessage(msg);
        }
    }

    private void releaseCallback() {
        this.connectManager.removeProtocolCallback(this.callback);
        this.callback = null;
    }

    /**
     * Returns true only if this call closed the attempt, which tells the handler whether to report
     * a timeout. A stale timeout after a result or cancel returns false.
     */
    private synchronized boolean finishOnTimeout() {
        if (!this.connecting) {
            return false;
        }
        if (this.lineId >= 0) {
            int ret = connectManager.terminateConnection2(this.lineId);
            Log.d("LinkBell", "Terminate connect in timeout, mLineId:" + this.lineId + ",ret:" + ret);
            this.lineId = -1;
        }
        releaseCallback();
        this.connecting = false;
        return true;
    }

    private static class ConnectHandler extends Handler {
        private PeerConnector owner;

        public ConnectHandler(PeerConnector owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                int lineId = msg.arg1;
                Peer peer = (Peer)msg.obj;
                this.owner.onStarted(lineId, peer);
            } else if (2 == msg.what) {
                // The attempt is over, so a pending timeout must not report a second finish.
                this.removeMessages(4);

                int lineId = msg.arg1;
                int transitMode = msg.arg2;
                Peer peer = (Peer)msg.obj;
                this.owner.onResult(lineId, transitMode, peer);
            } else if (3 == msg.what) {
                this.removeMessages(4);
                Peer peer = (Peer)msg.obj;
                this.owner.onFinished(peer, false);
            } else if (4 == msg.what && this.owner.finishOnTimeout()) {
                Peer peer = (Peer)msg.obj;
                this.owner.onFinished(peer, true);
            }

        }
    }

    private class MessageCallback implements C2CHandle.ProtocolMessageCallback {
        private MessageCallback() {
        }

        @Override
        public Object receiveProtocolMessage(int lineId, int msgId, int msgResult, Bundle data) {
            Log.e(PeerConnector.TAG, "receive message = " + C2CUtils.getMainEventConstantName(msgId));
            // Ignores events when no attempt is open or when they belong to another line.
            if(PeerConnector.this.connecting) {
                if(PeerConnector.this.lineId == lineId) {
                    Log.e("PeerDebug", "start connect, receive message = " + C2CUtils.getMainEventConstantName(msgId));
                    if(C2C_OUTGOING_STATE == msgId) {
                        //nothing to do
                    } else if(C2C_OUTGOING_ERROR == msgId) {
                        postResult(-msgResult, -1, PeerConnector.this.peer);
                    } else if(C2C_REMOTE_RSP == msgId) {
                        //nothing to do
                    } else if(C2C_P2P_MODE == msgId || C2C_RELAY_MODE == msgId) {
                        // Either transport mode means the link is up, so the mode in use is
                        // queried and passed along with the real line id.
                        int transitMode = C2CHandle.getInstance().queryTransmissionMode(lineId);
                        postResult(lineId, transitMode, PeerConnector.this.peer);
                    } else if(C2C_RECV_BUSY == msgId) {
                        postResult(-130, -1, PeerConnector.this.peer);
                    } else if(C2C_RECV_404 == msgId) {
                        postResult(-120, -1, PeerConnector.this.peer);
                    } else if(C2C_NOANSWER == msgId) {
                        postResult(-140, -1, PeerConnector.this.peer);
                    }
                }
            }

            return null;
        }
    }

}
