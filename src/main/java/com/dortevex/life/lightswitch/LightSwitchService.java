/*
 * Carries three on/off values for a light-switch service. Each setter keeps its value in a field
 * and also records it with putBoolean under the matching key "switch_1" to "switch_3". The copy
 * constructor and parseValue read those same keys back from another service.
 */
package com.dortevex.life.lightswitch;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class LightSwitchService extends IoTService {
	
	public static final String NAME = "lightswitch";

	private boolean switch_1;
	private boolean switch_2;
	private boolean switch_3;

	public LightSwitchService() {
		super(LightSwitchService.NAME);
	}

	public LightSwitchService(String jid) {
		super(LightSwitchService.NAME, jid);
	}

	public LightSwitchService(String jid, XMPPConnection localhost) {
		super(LightSwitchService.NAME, jid, localhost);
	}

	/**
	 * Copies the three values from a generic service received from the device; only the service
	 * name is passed on, not a jid or connection.
	 */
	public LightSwitchService(IoTService service) {
		super(LightSwitchService.NAME);
		switch_1 = service.getBoolean("switch_1");
		switch_2 = service.getBoolean("switch_2");
		switch_3 = service.getBoolean("switch_3");
	}

	

	public boolean isSwitch_1() {
		return switch_1;
	}

	public void setSwitch_1(boolean switch_1) {
		this.switch_1 = switch_1;
		this.putBoolean("switch_1", switch_1);
	}

	public boolean isSwitch_2() {
		return switch_2;
	}

	public void setSwitch_2(boolean switch_2) {
		this.switch_2 = switch_2;
		this.putBoolean("switch_2", switch_2);
	}

	public boolean isSwitch_3() {
		return switch_3;
	}

	public void setSwitch_3(boolean switch_3) {
		this.switch_3 = switch_3;
		this.putBoolean("switch_3", switch_3);
	}

	/**
	 * Refreshes the fields from another service's data without recording them through putBoolean.
	 */
	@Override
	public void parseValue(IoTService service) {
		this.switch_1 = service.getBoolean("switch_1");
		this.switch_2 = service.getBoolean("switch_2");
		this.switch_3 = service.getBoolean("switch_3");
	}

}
