/*
 * Wraps the singleton C2CHandle bridge and is itself reached as a singleton through getInstance2.
 * initialize2 registers this object as the handle's protocol, command and media callback and, when
 * the CSBC classes are present, starts that library too; release undoes both. Outgoing calls
 * (connect, register, commands, notifications, audio) pass straight to the handle and return its
 * int codes. Incoming media and command streams go to single callback slots, while
 * receiveProtocolMessage routes protocol messages first to a waiting upgradeFirmware call, then to
 * the single protocol callback, else to the registered list. upgradeFirmware and getServiceAddress
 * block their caller for up to 30 seconds until the matching callback fills a shared waiter object
 * and notifies it.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.csbc.CSBCHandle;

import java.util.concurrent.CopyOnWriteArraySet;

public class C2CManager implements C2CHandle.MediaStreamCallback,
        C2CHandle.ProtocolMessageCallback,
        C2CHandle.StreamCommandCallback, C2CHandle.StreamStateCallback,
        CSBCHandle.InfoCallback {

    private static final String TAG = C2CManager.class.getSimpleName();

    private static C2CManager instance;
    /**
     * Selects which handle method sendNotification uses; any other type value sends nothing and
     * makes sendNotification return 0.
     */
    public static int TYPE_C2C = 0;
    public static int TYPE_NOTIFICATION = 1;

    /**
     * Set only when the handle's initialize returns a non-negative code; initialize2 refuses to
     * run while it is true and release refuses to run while it is false.
     */
    private boolean initialized;
    /**
     * Non-null only while upgradeFirmware is between creating it and its finally block (or its
     * send-failure path); receiveProtocolMessage reads it to hand over the reply.
     */
    private PendingCommand pendingCommand;
    private C2CHandle.MediaStreamCallback mediaCallback;
    /**
     * Each entry is a two-element array {callback, int[] types or null}. The set compares arrays
     * by identity, so adding the same callback twice yields two entries and two deliveries;
     * copy-on-write lets receiveProtocolMessage iterate while others add or remove.
     */
    private CopyOnWriteArraySet<Object[]> callbacks = new CopyOnWriteArraySet<Object[]>();
    private C2CHandle.ProtocolMessageCallback protocolCallback;
    private C2CHandle.StreamCommandCallback commandCallback;
    /**
     * Credentials used by startRegister; setAuthInfo and the getters both turn null into "", so
     * startRegister never passes null.
     */
    private String server;
    private String account;
    private String password;
    private CSBCHandle csbcHandle;
    /**
     * Non-null only during getServiceAddress; onInfoCallback fills it and wakes the waiting
     * caller.
     */
    private OtaRequest.OtaAddress otaWaiter;
    private C2CHandle c2cHandle = C2CHandle.getInstance();

    private C2CManager() {
    }

    public final static C2CManager getInstance2() {
        if (instance == null) {
            instance = new C2CManager();
        }
        return instance;
    }

    /**
     * Splits "TAG=a;b;c" into index 0 = tag and indexes 1..n = fields. Example:
     * "UPGRADE_FW_ACK=5;0;1;200;60" gives 0:"UPGRADE_FW_ACK", 1:"5" … 5:"60", size 6. Text without
     * "=" stores only 0:"" (so "TAG=" also yields an empty tag, as split drops trailing empties);
     * an empty tag stores no fields; a trailing ";" adds no field; text after a second "=" is
     * ignored.
     */
    private static SparseArray<String> splitFields(String ack) {
        SparseArray<String> array = new SparseArray<String>(10);
        String[] segments = ack.split("=");
        if (segments.length < 2) {
            array.put(0, "");
        } else {
            String tag = segments[0];
            array.put(0, tag);
            if (!tag.isEmpty()) {
                String[] fields = segments[1].split(";");
                for (int i = 1; i < fields.length + 1; i++) {
                    array.put(i, fields[i - 1]);
                }
            }
        }
        return array;
    }



    /**
     * Returns the handle's code unchanged; the log is the only side effect.
     */
    public int terminateConnection2(int lineId) {
        int result = c2cHandle.terminateConnection(lineId);
        Log.d(TAG, "termiante (" + result + ")");

        return result;
    }








    /**
     * Sends over an already open line, unlike sendProtocolCommand which addresses a peer by id and
     * credentials.
     */
    public int sendProtocolCommandOnConnection(int lineId, String cmd) {
        int result = c2cHandle.sendCommandByProtocolViaConnection(lineId, cmd);
        Log.d(TAG, "send command by Protocol via connection (" + lineId + ")" +
                ", lineId=" + lineId +
                ", msg=" + cmd);
        return result;
    }

    /**
     * The handle's last argument is always passed as true; the handle's code is returned
     * unchanged.
     */
    public int sendRtpCommand(int lineId, String tag, String cmd) {

        int result = c2cHandle.sendCommandByRtp(lineId, tag, cmd, true);

        Log.d(TAG, "send command by RTP (" + result + ")" + ", tag = " + tag +", msg = " + cmd);
        return result;
    }

    public int sendNotification(int type, @NonNull String notifyId,
            @NonNull String destId, int code, @NonNull String msg,
            String url) {
        if (notifyId == null) {
            throw new NullPointerException("notify ID is null");
        } else if (notifyId.isEmpty()) {
            throw new IllegalArgumentException("notify ID is not allow empty");
        }

        if (destId == null) {
            throw new NullPointerException("peer ID is null");
        } else if (destId.isEmpty()) {
            throw new IllegalArgumentException("peer ID is not allow empty");
        }

        if (code < 0) {
            throw new IllegalArgumentException("code is not be negative ("
                    + code + ")");
        }
        int result = 0;
        if (type == TYPE_C2C) {
            result = c2cHandle.setC2CNotification(notifyId, destId, "admin", msg,
                    code, url);
        } else if (type == TYPE_NOTIFICATION) {
            result = c2cHandle.setNotification(notifyId, destId, "admin", msg, code,
                    url);
        }

        return result;
    }



    /**
     * Plain pass-through; the handle's return code is returned as is.
     */
    public int putAudioData(int lineId, byte[] data, int offset, int length,
            int audec, int tick, int op) {
        return c2cHandle.audioPutInData(lineId, data, offset, length, audec, tick, op);
    }

    /**
     * Throws if already initialized. A negative handle result is logged and returned, callbacks
     * are not registered and initialized stays false, but the CSBC setup below still runs.
     */
    public synchronized int initialize2(String hAddress) {
        int result;

        if (initialized) {
            throw new IllegalStateException("not released");
        }

        // Only the address is supplied; the other two handle arguments are empty strings.
        result = c2cHandle.initialize(hAddress, "", "");
        if (result < 0) {
            Log.e(TAG, "initialize fail (" + result + ")");
        } else {
            Log.d(TAG, "initialize success");

            c2cHandle.enableVersion2();
            c2cHandle.setProtocolMessageCallback(this);
            c2cHandle.setStreamCommandCallback(this);
            c2cHandle.setMediaStreamCallback(this);
            initialized = true;
        }

        // Runs only when no CSBC handle exists yet. Class.forName probes whether the optional CSBC
        // classes are present; a missing class or a runtime failure is only logged, and
        // getServiceAddress later rejects calls while csbcHandle is null.
        if (csbcHandle == null) {
            try {
                Class.forName("com.norvevia.c2c.csbc.CSBCHandle");
                c2cHandle.enableCSBCLib();
                csbcHandle = CSBCHandle.getInstance();
                csbcHandle.initialize(this);
                Log.i(TAG, "CSBC library initialized");
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "not found CSBC library");
            } catch (RuntimeException e) {
                Log.w(TAG, "not found CSBC library");
            }
        }

        return result;
    }

    /**
     * Addresses the peer by id and credentials; the password is masked in the log.
     */
    public int sendProtocolCommand(String peerId, String acc, String pwd,
            String cmd) {
        int result = c2cHandle.sendCommandByProtocol(peerId, acc, pwd, cmd);

        Log.d(TAG, "send command by Protocol (" + result + ")" +
                ", peerId=" + peerId +
                ", acc=" + acc +
                ", pwd=***" +
                ", msg=" + cmd);
        return result;
    }

    /**
     * Carries the handle's code, event and sub-code; each subclass fills the values it does not
     * have with Integer.MIN_VALUE.
     */
    public static class CommandException extends Exception {
        int code;
        int event;
        int subCode;

        public CommandException(String message, int code, int event,
                int subCode) {
            super(message);

            this.code = code;
            this.event = event;
            this.subCode = subCode;
        }
    }

    /**
     * Thrown when the handle's send call returns a negative code, which getCode exposes.
     */
    public static class CommandSendException extends CommandException {
        public CommandSendException(String message, int code) {
            super(message, code, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Thrown for an error reply or when no reply arrives within the wait; event and subCode come
     * from the reply or are C2C_COMMAND_ERROR and C2C_TIMEOUT on timeout.
     */
    public static class CommandReceiveException extends CommandException {
        public CommandReceiveException(String message, int event, int subCode) {
            super(message, Integer.MIN_VALUE, event, subCode);
        }

        public int getSubCode() {
            return subCode;
        }
    }

    public static class CommandParseException extends Exception {
        public CommandParseException(String message) {
            super(message);
        }
    }

    /**
     * Line and peer that an ACK reply arrived from.
     */
    public static class CommandSource {
        int lineId;
        String peerId;

        CommandSource(int lineId, String peerId) {
            this.lineId = lineId;
            this.peerId = peerId;
        }
    }

    /**
     * Numeric fields of an ACK in the order parseUpgradeAck reads them: sequence, channel, result,
     * code, expires.
     */
    public static class CommandResult {
        CommandSource source;
        String tag;
        int sequence;
        int channel;
        int result;
        int code;
        int expires;

        CommandResult() {
        }

        public int getResult() {
            return result;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Accepts only tag UPGRADE_FW_ACK with exactly 6 entries, the tag plus five integers. Example:
     * "UPGRADE_FW_ACK=5;0;1;200;60" passes with sequence 5 and expires 60; dropping the last
     * number gives size 5 and throws. Any non-integer field also throws CommandParseException.
     */
    private static CommandResult parseUpgradeAck(String ack)
            throws CommandParseException {
        CommandResult parsedResult = new CommandResult();
        SparseArray<String> fields = splitFields(ack);
        String tag = fields.get(0);
        if (!tag.equals("UPGRADE_FW_ACK")) {
            String error = "Parser >> command tag is not unrocognized" +
                    ", ack(" + ack + ")";
            Log.e("C2CProcess", error);
            throw new CommandParseException(error);
        }
        int size = fields.size();
        final int COMMAND_ITEMS_SIZE = 6;
        if (size != COMMAND_ITEMS_SIZE) {
            String error = "Parser >> command item size is not match" +
                    ". need size(" + COMMAND_ITEMS_SIZE + ")" +
                    ", ack(" + ack + " [" + size + "])";
            Log.e("C2CProcess", error);
            throw new CommandParseException(error);
        }

        try {
            parsedResult.sequence = Integer.parseInt(fields.get(1));
            parsedResult.channel = Integer.parseInt(fields.get(2));
            parsedResult.result = Integer.parseInt(fields.get(3));
            parsedResult.code = Integer.parseInt(fields.get(4));
            parsedResult.expires = Integer.parseInt(fields.get(5));
        } catch (NumberFormatException e) {
            String error = "Parser >> parse number format fail" +
                    ", seq(" + fields.get(1) + ")" +
                    " ch(" + fields.get(2) + ")" +
                    " result(" + fields.get(3) + ")";
            error += " code(" + fields.get(4) + ")" +
                    " expires(" + fields.get(5) + ")";

            Log.e("C2CProcess", error);
            throw new CommandParseException(error);
        }

        // The tag is set only after every number has parsed.
        parsedResult.tag = tag;

        return parsedResult;
    }

    /**
     * Blocks until the peer answers or 30 seconds pass; the timeout argument is only sent to the
     * peer and does not change the local wait.
     */
    public CommandResult upgradeFirmware(Peer peer, int sequence, int channel,
            String model,
            String hardwareVersion, String softwareVersion,
            String urlCheck, String urlUpgrade, long timeout)
            throws CommandReceiveException, CommandSendException,
            CommandParseException {
        if (peer == null) {
            throw new NullPointerException("peer is null");
        }
        CommandResult parsedResult = null;
        // Published before sending so a reply that arrives before the wait starts is still
        // recorded; the ready flag then lets the wait be skipped.
        pendingCommand = new PendingCommand();
        pendingCommand.ready = false;
        String peerId = peer.getPeerId();
        String acc = peer.getAccount();
        String pwd = peer.getPassword();
        // Builds "UPGRADE_FW=seq;ch;model;hw;sw;urlCheck;urlUpgrade;timeout;". Example: 5, 0, "M",
        // "1", "2", "u", null, 60 gives "UPGRADE_FW=5;0;M;1;2;u;0;60;"; a null or empty urlUpgrade
        // is sent as "0", while other null strings are appended as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("UPGRADE_FW=");
        builder.append(String.valueOf(sequence) + ";");
        builder.append(String.valueOf(channel) + ";");
        builder.append(model + ";");
        builder.append(hardwareVersion + ";");
        builder.append(softwareVersion + ";");
        builder.append(urlCheck + ";");
        builder.append(((urlUpgrade == null || urlUpgrade.isEmpty()) ? "0"
                : urlUpgrade) + ";");
        builder.append(String.valueOf(timeout) + ";");

        Log.d("C2CProcess", "FWUpgrade >> prepare send command");
        Log.d("C2CProcess",
                "FWUpgrade >> peerId(" + peerId + ") acc(" + acc +
                        ") pwd(***) msg(" + builder + ")");

        int result = c2cHandle.sendCommandByProtocol(peerId, acc, pwd,
                builder.toString());
        if (result < 0) {
            String error = "FWUpgrade >> send protocol command fail (" +
                    result + ")";
            Log.e("C2CProcess", error);
            pendingCommand = null;
            throw new CommandSendException(error, result);
        }
        Log.d("C2CProcess", "FWUpgrade >> send protocol command (" + result +
                ")");
        // wait can return on timeout, interrupt or a spurious wakeup, so ready is checked again
        // afterwards; timeout and interrupt both become CommandReceiveException with
        // C2C_COMMAND_ERROR and C2C_TIMEOUT.
        synchronized (pendingCommand) {
            try {
                if (!pendingCommand.ready)
                {
                    pendingCommand.wait(30000);
                    // timeout or interrupted, check is ready again;
                    if (!pendingCommand.ready) {
                        Log.w("C2CProcess", "FWUpgrade >> send command time out");
                        throw new CommandReceiveException(
                                "FWUpgrade >> send command time out", C2C_COMMAND_ERROR, C2C_TIMEOUT);
                    }
                }
                int resultLineId = pendingCommand.lineId;
                int event = pendingCommand.event;
                // 22: command ack, 21: command error
                if (C2C_COMMAND_ACK == event) {
                    String ack = pendingCommand.message;

                    String resultPeerId = pendingCommand.peerId;
                    parsedResult = parseUpgradeAck(ack);
                    parsedResult.source = new CommandSource(resultLineId,
                            resultPeerId);
                    Log.d("C2CProcess",
                            "FWUpgrade >> receive command (" + ack +
                                    ") from peerId(" + resultPeerId + ")");
                } else if (C2C_COMMAND_ERROR == event) {
                    int subCode = pendingCommand.subCode;
                    String error = "FWUpgrade >> receive command error" +
                            ", lineId(" + resultLineId + ")" +
                            " event(" + event + ")" +
                            " sub(" + subCode + ")";
                    Log.d("C2CProcess", error);
                    throw new CommandReceiveException(error, event, subCode);
                }
            } catch (InterruptedException e) {
                Log.w("C2CProcess", "FWUpgrade >> send command time out");
                throw new CommandReceiveException(
                        "FWUpgrade >> send command time out", C2C_COMMAND_ERROR, C2C_TIMEOUT);
            } finally {
                // Clearing it here lets later replies flow to the registered callbacks again,
                // whatever the outcome.
                pendingCommand = null;
            }

            return parsedResult;
        }
    }



    /**
     * Nulls become ""; returns this so calls can be chained, for example before startRegister.
     */
    public C2CManager setAuthInfo(String server, String account,
            String password) {
        this.server = server == null ? "" : server;
        this.account = account == null ? "" : account;
        this.password = password == null ? "" : password;

        return this;
    }

    /**
     * A null UID from the handle is returned as "".
     */
    public String getRegistrationUid(String peerId, String pwd) {
        String uid = c2cHandle.getRegistrationUID(peerId, pwd);

        return uid == null ? "" : uid;
    }

    public void setMediaCallback(C2CHandle.MediaStreamCallback callback) {
        this.mediaCallback = callback;
    }

    public void setDebugEnabled(boolean enabled) {
        c2cHandle.showDebugMessage(enabled);
    }

    /**
     * Removes only the first entry holding this exact callback instance; a callback added twice
     * needs two calls. Returns false when none matches.
     */
    public boolean removeProtocolCallback(C2CHandle.ProtocolMessageCallback callback) {
        boolean result = false;
        for (Object[] arg : callbacks) {
            if (arg[0] == callback) {
                result = callbacks.remove(arg);
                break;
            }
        }

        return result;
    }

    /**
     * A null types array subscribes to every message type that reaches the list; with an array,
     * only listed types are delivered, and command and byte types are never delivered through it.
     */
    public boolean addProtocolCallback(C2CHandle.ProtocolMessageCallback callback, int[] types) {
        if (callback == null) {
            throw new NullPointerException("callback is null");
        }

        return callbacks.add(new Object[] {callback, types});
    }

    /**
     * Single slot: the call fails and returns false while another callback is set;
     * clearCommandCallback with the current one must be called first.
     */
    public boolean setCommandCallback(C2CHandle.StreamCommandCallback callback) {
        boolean result = false;
        if (commandCallback == null) {
            commandCallback = callback;
            result = true;
        }

        return result;
    }

    /**
     * Returns the handle's connection code; the password is masked in the log.
     */
    public int connect(String peerId, String acc, String pwd) {
        int result = c2cHandle.startConnection(peerId, acc, pwd);
        Log.d(TAG, "connect (" + result + ")");
        Log.d(TAG, ">> peerId = " + peerId + ", acc = " + acc + ", pwd = ***");

        return result;
    }

    /**
     * OtaAddress is the waiter shared by getServiceAddress and onInfoCallback; its fields are
     * written and read under its own monitor.
     */
    private static class OtaRequest {
        public static class OtaAddress {
            boolean ready;
            String host;
            int port;
        }
    }

    /**
     * Requires a CSBC handle from initialize2 and throws RuntimeException otherwise. Requests the
     * "ota" service info and waits up to 30 seconds; the returned bundle holds "host" and "port".
     * The timeout messages reuse the firmware upgrade wording.
     */
    public Bundle getServiceAddress(String serviceName)
            throws CommandReceiveException {
        if (csbcHandle == null) {
            Log.e("C2CProcess", "CSBC library was not initial");
            throw new RuntimeException("CSBC library was not initial");
        }
        Bundle bundle = new Bundle();
        // Assigned before the request is issued so a fast callback still finds it and sets ready
        // before the wait begins.
        otaWaiter = new OtaRequest.OtaAddress();
        otaWaiter.ready = false;
        csbcHandle.getServiceInfo("ota", serviceName);
        synchronized (otaWaiter) {
            try {
                if (!otaWaiter.ready) {
                    otaWaiter.wait(30000);
                    // timeout or interrupted, check is ready again;
                    if (!otaWaiter.ready) {
                        Log.w("C2CProcess",
                                "FWUpgrade >> send command time out");
                        throw new CommandReceiveException(
                                "FWUpgrade >> send command time out", C2C_COMMAND_ERROR, C2C_TIMEOUT);

                    }
                }
                String host = otaWaiter.host;
                int port = otaWaiter.port;
                bundle.putString("host", host);
                bundle.putInt("port", port);
            } catch (InterruptedException e) {
                Log.w("C2CProcess", "FWUpgrade >> send command time out");
                throw new CommandReceiveException(
                        "FWUpgrade >> send command time out", C2C_COMMAND_ERROR, C2C_TIMEOUT);
            } finally {
                otaWaiter = null;
            }
            return bundle;
        }
    }

    /**
     * Lazily turns a null value into "" so callers never get null.
     */
    public String getServer() {
        if (server == null) {
            server = "";
        }

        return server;
    }

    /**
     * Single slot like setCommandCallback: returns false while another protocol callback is set.
     */
    public boolean setProtocolCallback(C2CHandle.ProtocolMessageCallback callback) {
        boolean result = false;
        if (protocolCallback == null) {
            protocolCallback = callback;
            result = true;
        }

        return result;
    }

    /**
     * Clears only when given the instance currently set, so one client cannot remove another's
     * callback.
     */
    public boolean clearCommandCallback(C2CHandle.StreamCommandCallback callback) {
        boolean result = false;
        if (this.commandCallback == callback) {
            commandCallback = null;
            result = true;
        }

        return result;
    }

    public String getAccount() {
        if (account == null) {
            account = "";
        }

        return account;
    }

    /**
     * A null password from the handle is returned as "".
     */
    public String getRegistrationPassword2(String uid) {
        String password = c2cHandle.getRegistrationPassword(uid);

        return password == null ? "" : password;
    }

    /**
     * Same identity rule as clearCommandCallback.
     */
    public boolean clearProtocolCallback(C2CHandle.ProtocolMessageCallback callback) {
        boolean result = false;
        if (protocolCallback == callback) {
            protocolCallback = null;
            result = true;
        }

        return result;
    }

    public String getPassword() {
        if (password == null) {
            password = "";
        }

        return password;
    }

    /**
     * Throws unless a successful initialize2 came first. Detaches all three callbacks from the
     * handle before deinitializing it; the CSBC handle is released separately and nulled so the
     * next initialize2 probes for it again.
     */
    public synchronized void release() {
        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }

        c2cHandle.setProtocolMessageCallback(null);
        c2cHandle.setStreamCommandCallback(null);
        c2cHandle.setMediaStreamCallback(null);
        c2cHandle.deInitialize();

        initialized = false;
        Log.d(TAG, "released");

        if (csbcHandle != null) {
            csbcHandle.setInfoCallback(null);
            csbcHandle.deInitialize();
            csbcHandle = null;
            Log.i(TAG, "CSBC library released");
        }
    }

    /**
     * Uses the values from setAuthInfo, or "" for each one never set.
     */
    public int startRegister() {
        String server = getServer();
        String account = getAccount();
        String password = getPassword();

        int result = c2cHandle.startRegisterProcess(server, account, password);
        Log.d(TAG, "register (" + result + ")");
        Log.d(TAG, ">> server = " + server);
        Log.d(TAG, ">> uid = " + account);
        Log.d(TAG, ">> password = ***");

        return result;
    }

    /**
     * Handles only the "ota" service. otaWaiter is copied to a local so that getServiceAddress's
     * finally nulling the field cannot affect this call. Only the first address is used. notifyAll
     * runs even when no address came back, so the waiting caller wakes at once and, finding ready
     * false, reports a timeout.
     */
    @Override
    public void onInfoCallback(CSBCHandle.InfoCB cb) {
        if ("ota".equals(cb.getServiceName())) {
            OtaRequest.OtaAddress waiter = otaWaiter;
            if (waiter != null) {
                synchronized (waiter) {
                    CSBCHandle.ServiceAddressGroup addr = cb.getAddress();
                    if (addr.getAddressNumber() > 0) {
                        CSBCHandle.ServiceAddress sAddress = addr.getServiceAddress(0);
                        String address = sAddress.getAddress();
                        int port = sAddress.getPort();
                        waiter.host = address;
                        waiter.port = port;
                        waiter.ready = true;
                    } else {
                        Log.e(TAG,
                                "InfoCallback >> not get OTA address and port");
                    }

                    waiter.notifyAll();
                }
            }
        }
    }

    /**
     * Stream start and stop events are ignored.
     */
    @Override
    public void onStreamStart(int channelID) {

    }

    @Override
    public void onStreamStop(int channelID) {

    }

    /**
     * Audio is dropped when no media callback is set.
     */
    @Override
    public void receiveAudioStream(int lineId, byte[] data, int offset, int length,
            int op, int tick) {
        if (mediaCallback != null) {
            mediaCallback.receiveAudioStream(lineId, data, offset, length, op, tick);
        }
    }

    /**
     * Returns the command callback's reply, or null when none is set.
     */
    @Override
    public String receiveCommandStream(int channelId, int lineId, String tag,
            String command) {
        String msg = null;
        if (commandCallback != null) {
            msg = commandCallback.receiveCommandStream(channelId, lineId, tag,
                    command);
        }

        return msg;
    }

    /**
     * 接收事件回调
     * 
     * @param lineId 通道ID
     * @param messageType 回调消息类型
     * @param messageSubType 事件原因
     * @param irp 消息参数
     * @return 协议回调的返回值，分发给已注册回调时为null
     */
    @Override
    public Object receiveProtocolMessage(int lineId, int messageType, int messageSubType, Bundle irp) {
        // Three-way routing: an ACK or ERROR while an upgrade waits goes only to that upgrade;
        // otherwise command and byte types go to the single protocol callback when one is set;
        // everything else goes to the list. Example: with protocolCallback null, a
        // C2C_COMMAND_MESSAGE reaches only list entries registered with null types. Only
        // protocolCallback's return value is passed back; list callbacks' returns are discarded.
        Object result = null;

        // The reply of upgradeFirmware, which waits for it.
        PendingCommand pending = pendingCommand;
        // Any ACK or ERROR arriving while an upgrade waits is taken as its reply and not passed
        // on.
        if (pending != null && (C2C_COMMAND_ACK == messageType || C2C_COMMAND_ERROR == messageType)) {
            synchronized (pending) {
                pending.lineId = lineId;
                pending.event = messageType;
                pending.subCode = messageSubType;
                pending.peerId = irp.getString("peerId");
                pending.message = irp.getString("msg");
                pending.ready = true;
                pending.notifyAll();
            }
            return null;
        }
        if (protocolCallback != null && (C2C_COMMAND_ACK == messageType
                || C2C_COMMAND_ERROR == messageType
                || C2C_COMMAND_MESSAGE == messageType
                || C2C_BYTE_MESSAGE == messageType
                || C2C_BYTE_ACK == messageType
                || C2C_BYTE_ERROR == messageType)) {
            result = protocolCallback.receiveProtocolMessage(lineId, messageType,
                    messageSubType, irp);
        } else {
            C2CHandle.ProtocolMessageCallback callback;
            int[] types;
            // 通知所有用户
            for (Object[] arg : callbacks) {
                callback = (C2CHandle.ProtocolMessageCallback) arg[0];

                // A null types array means the callback receives every message reaching this
                // branch, including command and byte types.
                if (arg[1] == null) {
                    callback.receiveProtocolMessage(lineId, messageType,
                            messageSubType, irp);
                } else {
                    types = (int[]) arg[1];
                    // A type listed twice in the array causes two deliveries of the same message.
                    for (int type : types) {
                        if (type == messageType
                                && (type != C2C_COMMAND_ACK
                                && type != C2C_COMMAND_ERROR
                                && type != C2C_COMMAND_MESSAGE
                                && type != C2C_BYTE_MESSAGE
                                && type != C2C_BYTE_ACK
                        && type != C2C_BYTE_ERROR)) {
                            callback.receiveProtocolMessage(lineId, messageType,
                                    messageSubType, irp);
                        }
                    }
                }
            }


        }

        return result;
    }

    /**
     * Video is dropped when no media callback is set.
     */
    @Override
    public void receiveVideoStream(int lineId, byte[] data, int offset,
            int length, int op, int tick, int frameId, int frameRate) {
        if (mediaCallback != null) {
            mediaCallback.receiveVideoStream(lineId, data, offset, length, op,
                    tick, frameId, frameRate);
        }
    }









    /**
     * Filled by receiveProtocolMessage under its own monitor and read by upgradeFirmware after the
     * wait; ready tells whether the other fields are valid.
     */
    private static class PendingCommand {
        String peerId;
        boolean ready;
        int lineId;
        int event;
        int subCode;
        String message;

        PendingCommand() {
            ready = false;
        }

    }

}
