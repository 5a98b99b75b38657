/*
 * Wraps an IoTService named "smokesensor" that carries an alarm flag. The constructors pass that
 * name with an optional jid and connection. The IoTService-taking constructor copies the "alarm"
 * boolean and the timestamp from a generic service. setAlarm keeps the field and the stored
 * "alarm" value in step.
 */
package com.dortevex.life.smokesensor;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class SmokesensorService extends IoTService {

	public final static String NAME = "smokesensor";

	public SmokesensorService() {
		super(NAME);
	}

	public SmokesensorService(String jid) {
		super(NAME, jid);
	}

	public SmokesensorService(String jid, XMPPConnection connection) {
		super(NAME, jid, connection);
	}

	public SmokesensorService(IoTService service) {
		super(NAME);
		this.alarm = service.getBoolean("alarm");
		setTimestamp(service.getTimestamp());
	}

	private boolean alarm;

	public boolean isAlarm() {
		return alarm;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
		putBoolean("alarm", alarm);
	}
}
