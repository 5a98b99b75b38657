/*
 * Queues peer commands for background execution through one shared instance whose single-thread
 * executor runs them one at a time, in submission order. submit reads the command type and checks
 * that the command also implements the listener its task reports to. It also checks that the
 * fields that type needs are valid, then wraps the command in a C2CCommandTask. parseParams
 * separately turns a "key=v1;v2" string into an index-keyed array.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CommandDispatcher {

    private static final String TAG = CommandDispatcher.class.getSimpleName();
    /**
     * Created lazily under the class lock in getInstance, so every caller shares one executor.
     */
    private static CommandDispatcher instance;

    /**
     * A single worker thread, so a later command's task never starts before an earlier one ends.
     */
    private ExecutorService executor;

    private CommandDispatcher() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Index 0 holds the text before the first "=", and indexes 1..n hold the ";"-separated values
     * after it; for example "ab=x;y" gives {0:"ab", 1:"x", 2:"y"}. Text after a second "=" is
     * ignored.
     */
    static SparseArray<String> parseParams(String paramString) {
        SparseArray<String> params = new SparseArray<>(10);
        String[] args = paramString.split("=");
        // With no "=" the split yields one element. String.split also drops trailing empty
        // strings, so "ab=" has length 1 and stores only an empty key.
        if(args.length < 2) {
            params.put(0, "");
        } else {
            String cmdId = args[0];
            params.put(0, cmdId);
            // An empty key, as in "=x", keeps only index 0 and skips the values.
            if(!cmdId.isEmpty()) {
                String[] vals = args[1].split(";");
                // Indexes are shifted by one so the values start after the key slot.
                for(int i = 1; i < vals.length + 1; i ++) {
                    params.put(i, vals[i - 1]);
                }
            }
        }

        return params;
    }

    public static synchronized CommandDispatcher getInstance() {
        if (instance == null) {
            instance = new CommandDispatcher();
        }
        return instance;
    }

    /**
     * Logs and returns false when validation fails, and returns true once the task is queued. True
     * means queued, not done, since the outcome goes to the listener the command itself
     * implements. A null command or an unknown type throws instead.
     */
    public boolean submit(Command command) {
        if(command == null)
            throw new NullPointerException("command is null");

        boolean isSubmitted = false;
        int commandType = command.getType();
        // Query: needs a non-negative line id. Null data and extra become empty strings, so the
        // task always gets non-null text.
        if(1 == commandType) {
            if(!(command instanceof C2CCommandTask.StreamResultListener)) {
                Log.e(TAG, "query command fail, command is not 'RtpCommandResponse' implement");
                return isSubmitted;
            }

            int lineId = command.getLineId();
            if(lineId < 0) {
                Log.e(TAG, "query command fail, lineId is negative (" + lineId + ")");
                return isSubmitted;
            }

            String data = command.getData() == null ? "" : command.getData();
            String extra = command.getExtra() == null ? "" : command.getExtra();

            C2CCommandTask task = new C2CCommandTask(lineId, data, extra, (C2CCommandTask.StreamResultListener) command);
            this.executor.submit(task);
            isSubmitted = true;
        } else if(2 == commandType) {
            if(!(command instanceof C2CCommandTask.ProtocolResultListener)) {
                Log.e(TAG, "query command fail, command is not 'ProtocolCommandResponse implement");
                return isSubmitted;
            }

            Peer peer = command.getPeer();
            if(peer == null) {
                Log.e(TAG, "query command fail, peer is null");
                return isSubmitted;
            }

            String deviceId = peer.getPeerId();
            String usr = peer.getAccount();
            String pwd = peer.getPassword();
            String extra = command.getExtra() == null ? "" : command.getExtra();

            C2CCommandTask task = new C2CCommandTask(deviceId, usr, pwd, extra, (C2CCommandTask.ProtocolResultListener) command);
            this.executor.submit(task);
            isSubmitted = true;
        } else if(3 == commandType) {
            if(!(command instanceof C2CCommandTask.ProtocolResultListener)) {
                Log.e(TAG, "query command fail, command is not 'ProtocolCommandResponse implement");
                return isSubmitted;
            }

            int lineId = command.getLineId();
            if(lineId < 0) {
                Log.e(TAG, "query command fail, lineId is negative (" + lineId + ")");
                return isSubmitted;
            }

            String extra = command.getExtra() == null ? "" : command.getExtra();

            C2CCommandTask task = new C2CCommandTask(lineId, extra, (C2CCommandTask.ProtocolResultListener) command);
            this.executor.submit(task);
            isSubmitted = true;
        } else {
            throw new IllegalArgumentException("command type is not supported (" + commandType + ")");
        }

        return isSubmitted;
    }

    public interface Command {

        /**
         * command type: 1 query, 2 connect, 3 disconnect
         */
        public int getType();

        /**
         * lineId for query and disconnect
         */
        public int getLineId();

        /**
         * for connect
         * @return Peer object
         */
        public Peer getPeer();

        /**
         * data for query
         */
        public String getData();

        /**
         * extra parameters
         */
        public String getExtra();

    }

}
