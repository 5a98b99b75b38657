/*
 * IoTService tied to the fixed service name "Siren", exposing one alarm flag. setAlarm updates
 * both the field and the service's "alarm" value.
 */
package com.dortevex.life.siren;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class SirenService extends IoTService {
	
	public static final String NAME = "Siren";
	
	public SirenService() {
		super(NAME);
	}
	
	public SirenService(String jid) {
		super(NAME, jid);
	}
	
	public SirenService(String jid, XMPPConnection connection) {
		super(NAME, jid, connection);
	}
	
	public SirenService(IoTService service) {
		super(NAME);
		// Copies "alarm" into the field only, without putBoolean, and takes the timestamp from the
		// given service.
		this.alarm = service.getBoolean("alarm");
		setTimestamp(service.getTimestamp());
	}

	private boolean alarm;
	
	public boolean isAlarm() {
		return alarm;
	}
	
	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
		putBoolean("alarm", this.alarm);
	}
	
}
