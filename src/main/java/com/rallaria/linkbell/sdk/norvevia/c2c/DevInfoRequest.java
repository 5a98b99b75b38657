/*
 * Builds a "DEV_INFO=seq;ch;" command for one peer and turns the peer's reply into a DevInfoParam
 * or a negative error code. The reply arrives in onProtocolResult, which maps negative reply types
 * to error codes, checks peer id, tag, sequence and channel, then parses the fields. Each outcome
 * is posted to a ResultHandler, so the onDevInfo and onError hooks, empty for subclasses to
 * override, run on the handler's looper thread rather than the caller's thread.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

public class DevInfoRequest implements C2CCommandTask.ProtocolResultListener,
        CommandDispatcher.Command {

    private final static String TAG = DevInfoRequest.class.getSimpleName();

    private int sequence;
    private int channel;
    private Peer peer;
    private DevInfoParam param;
    private ResultHandler handler;

    /**
     * 创建設備信息採集請求類
     * @param sequence 請求命令編號
     * @param channel 請求命令通道ID
     * @param peer 接受命令的設備信息
     * @param param 設備信息
     * @param timeout 未使用
     */
    public DevInfoRequest(int sequence, int channel, @NonNull Peer peer,
            @NonNull DevInfoParam param, int timeout) {
        if (peer == null) {
            throw new NullPointerException("peer is null");
        }
        if (param == null) {
            throw new NullPointerException("param is null");

        }
        this.sequence = sequence;
        this.channel = channel;
        this.peer = peer;
        this.param = param;

        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the request must be created on a thread that has one; results are delivered there.
        this.handler = new ResultHandler(this);
    }

    /**
     * 设备信息采集命令语句
     */
    @Override
    public final String getExtra() {
        // Example: sequence 3 and channel 0 give "DEV_INFO=3;0;".
        return "DEV_INFO=" + this.sequence + ";" + this.channel + ";";
    }

    /**
     * 空操作
     */
    @Deprecated
    @Override
    public final String getData() {
        // do nothing
        return "";
    }

    /**
     * 空操作，无线路
     */
    @Deprecated
    @Override
    public final int getLineId() {
        return Integer.MIN_VALUE;
    }

    /**
     * 命令类型
     */
    @Override
    public final int getType() {
        return 2;
    }

    /**
     * 命令接收者
     */
    @Override
    public final Peer getPeer() {
        return peer;
    }

    /**
     * 错误回调，负数错误码
     */
    protected void onError(int code) {
        /* left empty for subclass to override */
    }

    /**
     * unused.
     */
    @Override
    public final void onProtocolAck(C2CCommandTask task, int lineId, int ret) {
        // do nothing
    }

    /**
     * Expected field indexes: 0 tag, 1 sequence, 2 channel, 3 uid, 4 name, 5 model, 6 firmware, 7
     * capability, 8 device type, and 9 IP address, read only when there are at least 10 entries.
     */
    @Override
    public final void onProtocolResult(C2CCommandTask task, int lineId, int what,
            String peerId,
            String result) {
        Log.v(TAG, "result: get command line ID(" + lineId + ")" +
                ", type(" + what + ")" +
                ", peerId(" + peerId + ")" +
                ", msg(" + result + ")");

        // 负数类型为协议错误，映射为设备信息错误码
        switch (what) {
            case -7:
                handler.sendEmptyMessage(-8007);
                break;

            case -6:
                handler.sendEmptyMessage(-8003);
                break;

            case -5:
                handler.sendEmptyMessage(-8006);
                break;

            case -4:
                handler.sendEmptyMessage(-8005);
                break;

            case -3:
                handler.sendEmptyMessage(-8004);
                break;

            case -2:
                handler.sendEmptyMessage(-8002);
                break;

            case -1:
                handler.sendEmptyMessage(-8001);
                break;

            default:
                // A reply from another peer is only logged; neither onDevInfo nor onError is
                // called for it.
                if (!peer.getPeerId().equals(peerId)) {
                    Log.e(TAG, "peerId is not match" +
                            ", send(" + peer.getPeerId() + ")" +
                            ", recv(" + peerId + ")");
                    return;
                }
                SparseArray<String> fields = CommandDispatcher.parseParams(result);
                DevInfoParam param = new DevInfoParam();
                String resultTag = fields.get(0);
                if (!resultTag.equals("DEV_INFO_ACK")) {
                    Log.e(TAG, "result: receive command tag is not unrocognized" +
                            ", msg(" + result + ")");
                    handler.sendEmptyMessage(-8111); // 不是设备信息采集结果
                    return;
                }
                int size = fields.size();
                String sequenceValue = fields.get(1);
                // Compared as strings, so a reply sequence of "03" does not match 3.
                if (!String.valueOf(sequence).equals(sequenceValue)) {
                    Log.e(TAG, "result: receive 'sequence' is not match" +
                            ", send(" + sequence + ")" +
                            ", recv(" + sequenceValue + ")");
                    handler.sendEmptyMessage(-8013); // 序列号不同
                    return;
                }

                String channelValue = fields.get(2);
                if (!String.valueOf(channel).equals(channelValue)) {
                    Log.e(TAG, "result: receive 'channel' is not match" +
                            ", send(" + channel + ")" +
                            ", recv(" + channelValue + ")");
                    handler.sendEmptyMessage(-8014);// 通道不相同
                    return;
                }

                param.setUid(fields.get(3));
                param.setName(fields.get(4));
                param.setModel(fields.get(5));
                param.setFirmwareVersion(fields.get(6));
                if (size >= 10) {
                    param.setIpAddress(fields.get(9));
                }
                // A missing capability (null) also throws NumberFormatException and so reports
                // -8123, the same as a non-numeric value.
                try {
                    param.setCapability(Integer.valueOf(fields.get(7)));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "result: parse 'capability' format fail, not numbers (" + fields
                            .get(7) + ")");
                    handler.sendEmptyMessage(-8123);
                    return;
                }

                try {
                    param.setDevType(Integer.valueOf(fields.get(8)));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "result: parse 'dev type' format fail, not numbers (" + fields
                            .get(8) + ")");
                    handler.sendEmptyMessage(-8123);
                    return;
                }
                // Success is sent with the line id as what; ResultHandler treats any what of 0 or
                // more as success, so the line id must not be negative or the result would reach
                // onError.
                Message message = handler.obtainMessage();
                message.what = lineId;
                message.obj = param;

                handler.sendMessage(message);
                break;
        }
    }

    /**
     * 处理设备信息
     */
    protected void onDevInfo(DevInfoRequest request, DevInfoParam param) {
        /* left empty for subclass to override */
    }

    /**
     * Negative what values are error codes for onError; all others mean success, with the
     * DevInfoParam carried in obj.
     */
    private static class ResultHandler extends Handler {
        private DevInfoRequest owner;

        public ResultHandler(DevInfoRequest owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what >= 0) {
                owner.onDevInfo(owner, (DevInfoParam) msg.obj);
            } else {
                owner.onError(what);
            }
        }
    }

}
