package com.dortevex.life.plug;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Payload for the "plug" IoT service: "on", and the metering plug's power P (W), voltage V and
 * current I (V and I ×1000).
 */
public class PlugService extends IoTService {

    public static final String NAME = "plug";

    private boolean on;
    private int p;
    private int v;
    private int i;

    public PlugService() {
        super(NAME);
    }

    public PlugService(String jid) {
        super(NAME, jid);
    }

    public PlugService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    /**
     * Copies the values out of a received service, to read a status report.
     */
    public PlugService(IoTService service) {
        super(NAME);
        parseValue(service);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        putBoolean("on", on);
    }

    public int getP() {
        return p;
    }

    public int getV() {
        return v;
    }

    public int getI() {
        return i;
    }

    @Override
    public void parseValue(IoTService service) {
        on = service.getBoolean("on");
        p = service.getInt("P");
        v = service.getInt("V");
        i = service.getInt("I");
    }
}
