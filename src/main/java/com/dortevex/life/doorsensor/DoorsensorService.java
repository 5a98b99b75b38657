/*
 * Holds a door sensor's fire and alarm flags as an IoTService named "doorsensor". The copy
 * constructor and parseValue both read the two flags from another service's values. setAlarm also
 * writes alarm back through putBoolean, whereas setFire only changes the field.
 */
package com.dortevex.life.doorsensor;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class DoorsensorService extends IoTService {


    public static final String NAME = "doorsensor";

    private boolean fire;
    private boolean alarm;

    public DoorsensorService() {
        super(NAME);
    }

    public DoorsensorService(String jid) {
        super(NAME, jid);
    }

    public DoorsensorService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    /**
     * Copies only the two flags, not the jid or connection. The provider uses it to decode an
     * incoming status.
     */
    public DoorsensorService(IoTService service) {
        super(NAME);
        this.fire = service.getBoolean("fire");
        this.alarm = service.getBoolean("alarm");
    }

    public boolean isFire() {
        return fire;
    }

    public void setFire(boolean fire) {
        this.fire = fire;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
        putBoolean("alarm",alarm);
    }

    @Override
    public void parseValue(IoTService service) {
        this.fire = service.getBoolean("fire");
        this.alarm = service.getBoolean("alarm");
    }
}
