/*
 * Typed view of an IoT service named "watersensor" carrying a boolean alarm. The copy constructor
 * reads alarm and timestamp from a generic service. setAlarm updates both the field and the
 * service's "alarm" value.
 */
package com.dortevex.life.watersensor;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class WatersensorService extends IoTService{

	public final static String NAME = "watersensor";
	private boolean alarm;
	
	public WatersensorService() {
		super(NAME);
	}
	
	public WatersensorService(String jid) {
		super(NAME, jid);
	}
	
	public WatersensorService(String jid, XMPPConnection connection) {
		super(NAME, jid, connection);
	}
	
	public WatersensorService(IoTService service) {
		super(NAME);
		this.alarm = service.getBoolean("alarm");
		setTimestamp(service.getTimestamp());
	}
	
	
	public boolean isAlarm() {
		return alarm;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
		putBoolean("alarm", alarm);
	}

}
