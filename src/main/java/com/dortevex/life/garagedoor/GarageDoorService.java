/*
 * Carries a garage door's single boolean "on" state as the IoT service named "garagedoor". setOn
 * keeps the state in the field and also stores it as the service's "on" value. The constructor
 * that takes an IoTService and parseValue both read "on" back from another service.
 */
package com.dortevex.life.garagedoor;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class GarageDoorService  extends IoTService {

    public static final String NAME = "garagedoor";

    private boolean on;

    public GarageDoorService() {
        super(NAME);
    }

    public GarageDoorService(String jid) {
        super(NAME, jid);
    }

    public GarageDoorService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    /**
     * Copies only the "on" value; no jid or connection is taken from the source service.
     */
    public GarageDoorService(IoTService iotService) {
        super(NAME);
        this.on = iotService.getBoolean("on");
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;

        putBoolean("on", on);
    }

    @Override
    public void parseValue(IoTService iotService) {
        this.on = iotService.getBoolean("on");
    }
}
