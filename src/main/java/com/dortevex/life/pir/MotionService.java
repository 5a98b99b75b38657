/*
 * Service object named "Motion" that carries a fire flag; the copy constructor builds one from a
 * generic IoTService by reading its "fire" boolean and timestamp, while the other constructors
 * leave fire false.
 */
package com.dortevex.life.pir;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class MotionService extends IoTService {
	
	public static final String NAME = "Motion";
	private boolean fire;
	
	public MotionService() {
		super(MotionService.NAME);
	}
	
	public MotionService(String jid) {
		super(MotionService.NAME, jid);
	}

	public MotionService(String jid, XMPPConnection connection) {
		super(MotionService.NAME, jid, connection);
	}
	
	public MotionService(IoTService service) {
		super(MotionService.NAME);
		this.fire = service.getBoolean("fire");
		this.setTimestamp(service.getTimestamp());
	}
	
	public boolean isFire() {
		return fire;
	}

	public void setFire(boolean fire) {
		this.fire = fire;
	}
}
