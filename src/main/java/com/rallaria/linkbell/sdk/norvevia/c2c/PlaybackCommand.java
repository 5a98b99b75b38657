/*
 * Represents one playback on or off request sent through CommandDispatcher and turns the stream
 * replies for it into Handler messages. A reply carrying a recognized playback tag becomes a
 * status message (what 32769). A rejection, an unknown tag, an error, a timeout or an unknown type
 * becomes a result message (what 32770) with a negative code in obj. Both kinds carry the request
 * id in arg1, and arg2 is 1 for an enable request or 0 for a disable request.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;

public class PlaybackCommand implements C2CCommandTask.StreamResultListener,
        CommandDispatcher.Command {

    private static final String TAG = PlaybackCommand.class.getSimpleName();

    private int requestId;

    private boolean enabled;

    private Handler handler;

    /**
     * Leaves the handler null, so sendStatus and sendResult do nothing for an instance built this
     * way.
     */
    public PlaybackCommand() {
        requestId = Integer.MIN_VALUE;
    }

    public PlaybackCommand(int id, boolean enable, Handler h) {
        requestId = id;
        enabled = enable;
        handler = h;
    }

    @Override
    public final void onStreamAck(C2CCommandTask task, int requestId, int streamId) {
        // The streamId goes in the result message's obj slot, the same slot that failures use for
        // their codes.
        sendResult(requestId, enabled, streamId);
    }

    @Override
    public final void onStreamResult(C2CCommandTask task, int requestId, int streamId,
                                     int type, String data, String extra) {

        // requestId here is the callback argument, which shadows the field, so messages carry the
        // id that the stream reported.
        if (C2CHandle.RTP_COMMAND_ACK == type) {

            if ("PLAYBACK_ON".equals(data)) {
                sendStatus(requestId, enabled);
            } else if ("PLAYBACK_OFF".equals(data)) {
                sendStatus(requestId, enabled);
            } else if ("PLAYBACK_REJECT".equals(data)) {
                // For example, a PLAYBACK_REJECT ack to an enable request gives what 32770, arg1 =
                // requestId, arg2 = 1 and obj = -65523.
                sendResult(requestId, enabled, -65523);
            } else if ("PLAYBACK".equals(data)) {
                sendStatus(requestId, enabled);
            } else {
                Log.e(TAG, "receive command result, tag unrecognized (" + data + ")");
                sendResult(requestId, enabled, -65527);
            }
        } else if (C2CHandle.RTP_COMMAND_ERROR == type) {
            Log.w(TAG, "receive command result, rtp command error");
            sendResult(requestId, enabled, -65524);
        } else if (C2CHandle.RTP_COMMAND_TIMEOUT == type) {
            Log.w(TAG, "receive command result, rtp command timeout");
            sendResult(requestId, enabled, -65525);
        } else {
            Log.e(TAG, "receive command result, type unrecognized (" + type + ")");
            sendResult(requestId, enabled, -65526);
        }

    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final int getLineId() {
        return requestId;
    }

    @Override
    @Deprecated
    public final Peer getPeer() {
        return null;
    }

    @Override
    public final String getData() {
        return "PLAYBACK";
    }

    @Override
    public final String getExtra() {
        // The extra field encodes the request direction: "1" for enable and "0" for disable.
        return enabled ? "1" : "0";
    }

    protected void sendStatus(int requestId, boolean enabled) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 32769;
            msg.arg1 = requestId;
            msg.arg2 = enabled ? 0x01 : 0x00;
            handler.sendMessage(msg);
        }
    }

    protected void sendResult(int requestId, boolean enabled, int error) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 32770;
            msg.arg1 = requestId;
            msg.arg2 = enabled ? 0x01 : 0x00;
            // The code is autoboxed to Integer here; PlaybackController unboxes it again.
            msg.obj = error;
            handler.sendMessage(msg);
        }
    }
}
