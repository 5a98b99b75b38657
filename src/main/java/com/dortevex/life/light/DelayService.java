/*
 * Wraps the "delay" IoTService. setTime and setAction each store a field and the matching "time"
 * or "action" value for sending. The copy constructor reads those two values and the timestamp
 * from a received service.
 */
package com.dortevex.life.light;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class DelayService extends IoTService {
    private final static String NAME = "delay";

    private int time;
    private String action;

    public DelayService(String jid) {
        super(NAME, jid);
    }

    public DelayService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    public DelayService(IoTService service) {
        super(NAME);
        action = service.getString("action");
        time = service.getInt("time");
        setTimestamp(service.getTimestamp());
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
        putString("action", action);
    }

    public int getTime() {
        return time;
    }

    /**
     * DelayActivity passes seconds here, and uses 0 to cancel the task.
     */
    public void setTime(int time) {
        this.time = time;
        putInt("time", time);
    }
}
