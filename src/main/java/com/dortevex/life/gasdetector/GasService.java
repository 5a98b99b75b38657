/*
 * Wraps the IoTService named gasdetector around an alarm flag. The IoTService constructor copies
 * alarm and timestamp out of a loaded service, and setAlarm writes the flag both to the field and
 * to the service's boolean values.
 */
package com.dortevex.life.gasdetector;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class GasService extends IoTService {
    public final static String NAME = "gasdetector";

    private boolean alarm;

    public GasService() {
        super(NAME);
    }

    public GasService(String jid) {
        super(NAME, jid);
    }

    public GasService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    public GasService(IoTService service) {
        super(NAME);
        this.alarm = service.getBoolean("alarm");
        this.setTimestamp(service.getTimestamp());
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
        putBoolean("alarm", alarm);
    }

}
