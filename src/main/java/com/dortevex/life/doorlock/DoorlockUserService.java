/*
 * Declares the IoT service named "users" for a JID and passes it to IoTService, with or without a
 * given XMPP connection.
 */
package com.dortevex.life.doorlock;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class DoorlockUserService extends IoTService {
    public static final String SERVICE_NAME = "users";

    public DoorlockUserService(String jid) {
        super(SERVICE_NAME, jid);
    }

    public DoorlockUserService(String jid, XMPPConnection connection) {
        super(SERVICE_NAME, jid, connection);
    }

}
