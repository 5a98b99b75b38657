/*
 * Holds one device's service under the fixed name command; restore puts restore=true and hands the
 * callback to update.
 */
package com.dortevex.life.iot;

import org.jivesoftware.smack.XMPPConnection;

public class CommandService extends IoTService {

    private static final String SERVICE_NAME = "command";

    public CommandService(String jid) {
        super(SERVICE_NAME, jid);
    }

    public CommandService(String jid, XMPPConnection connection) {
        super(SERVICE_NAME, jid, connection);
    }

    /**
     * Sends the restore command to the device.
     */
    public void restore(Callback callback) {
        this.putBoolean("restore", true);
        this.update(callback);
    }

}
