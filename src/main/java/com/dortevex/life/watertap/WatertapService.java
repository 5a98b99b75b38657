/*
 * Water tap IoT service model holding one on/off flag that is mirrored into the IoTService key
 * "on". It can also be rebuilt from any IoTService by copying that key and its timestamp.
 */
package com.dortevex.life.watertap;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class WatertapService extends IoTService {
	public static final String NAME = "Watertap";
	
	private boolean on;
	
	public WatertapService() {
		super(NAME);
	}
	
	public WatertapService(String deviceJid) {
		super(NAME, deviceJid);
	}
	
	public WatertapService(String deviceJid, XMPPConnection connection) {
		super(NAME, deviceJid, connection);
	}

	/**
	 * Takes only the "on" value and the timestamp from other; no JID or connection is passed to
	 * the superclass.
	 */
	public WatertapService(IoTService other) {
		super(NAME);
		this.on = other.getBoolean("on");
		setTimestamp(other.getTimestamp());
	}
	
	public boolean isOn() {
		return on;
	}
	
	/**
	 * Writes both the field and the "on" key, so isOn() and getBoolean("on") agree afterwards.
	 */
	public void setOn(boolean on) {
		this.on = on;
		this.putBoolean("on", on);
	}

	@Override
	public void parseValue(IoTService other) {
		this.on = other.getBoolean("on");
	}
}
