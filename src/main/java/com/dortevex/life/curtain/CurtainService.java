/*
 * Holds a curtain device's state as typed fields mirrored from the key-value store of IoTService.
 * The constructor that takes an IoTService and parseValue both read the keys type, cSta, cdPro,
 * cPro, hSta, hdPro, hPro, sSta, sdPro, sPro, error and on into fields. Speed fields are never
 * read from it. The setters for on, the three statuses and the three setting progresses also write
 * their key with put, while the other setters change only the field.
 */
package com.dortevex.life.curtain;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class CurtainService extends IoTService {
	public static final String NAME = "Curtain";
	public int type;
	public int curtainStatus;
	public int curtainSettingProgress;
	public int curtainProgress;
	public int halyardStatus;
	public int halyardSettingProgress;
	public int halyardProgress;
	public int screenStatus;
	public int screenSettingProgress;
	public int screenProgress;
	public int error;
	public float screenSpeed;
	public float curtainSpeed;
	public float halyardSpeed;
	public boolean on;
	public boolean isOn() {
		return on;
	}
	public void setOn(boolean on) {
		this.on = on;
		putBoolean("on", on);
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getCurtainStatus() {
		return curtainStatus;
	}
	public void setCurtainStatus(int curtainStatus) {
		this.curtainStatus = curtainStatus;
		put("cSta",curtainStatus);
	}
	public int getCurtainSettingPropgress() {
		return curtainSettingProgress;
	}
	public void setCurtainSettingPropgress(int curtainSettingProportion) {
		this.curtainSettingProgress = curtainSettingProportion;
		put("cdPro",curtainSettingProportion);
	}
	public int getHalyardStatus() {
		return halyardStatus;
	}
	public void setHalyardStatus(int halyardStatus) {
		this.halyardStatus = halyardStatus;
		put("hSta",halyardStatus);
	}
	public int getCurtainProgress() {
		return curtainProgress;
	}
	/**
	 * Sets only the field; unlike the status and setting-progress setters, it writes no cPro key
	 * to the store.
	 */
	public void setCurtainProgress(int curtainProgress) {
		this.curtainProgress = curtainProgress;
	}
	public int getHalyardSettingProgress() {
		return halyardSettingProgress;
	}
	public void setHalyardSettingProgress(int halyardSettingProgress) {
		this.halyardSettingProgress = halyardSettingProgress;
		put("hdPro",halyardSettingProgress);
	}
	public int getHalyardProgress() {
		return halyardProgress;
	}
	public void setHalyardProgress(int halyardProgress) {
		this.halyardProgress = halyardProgress;
	}
	public int getScreenStatus() {
		return screenStatus;
	}
	public void setScreenStatus(int screenStatus) {
		this.screenStatus = screenStatus;
		put("sSta",screenStatus);
	}
	public int getScreenSettingProgress() {
		return screenSettingProgress;
	}
	public void setScreenSettingProgress(int screenSettingProgress) {
		this.screenSettingProgress = screenSettingProgress;
		put("sdPro",screenSettingProgress);
	}
	public int getScreenProgress() {
		return screenProgress;
	}
	public void setScreenProgress(int screenProgress) {
		this.screenProgress = screenProgress;
	}
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	/**
	 * Speed fields change only through these setters; the provider takes its speeds from its own
	 * speed table instead.
	 */
	public float getCurtainSpeed() {
		return curtainSpeed;
	}
	public void setCurtainSpeed(float curtainSpeed) {
		this.curtainSpeed = curtainSpeed;
	}
	public float getHalyardSpeed() {
		return halyardSpeed;
	}
	public void setHalyardSpeed(float halyardSpeed) {
		this.halyardSpeed = halyardSpeed;
	}
	public float getScreenSpeed() {
		return screenSpeed;
	}
	public void setScreenSpeed(float screenSpeed) {
		this.screenSpeed = screenSpeed;
	}
	public CurtainService() {
		super(NAME);
	}
	/**
	 * Binds to a device jid and connection; the provider builds this form to call load when a
	 * device comes online.
	 */
	public CurtainService(String jid, XMPPConnection connection) {
		super(NAME,jid,connection);
	}
	/**
	 * Copies a published service's values into a new instance; the provider builds one this way
	 * for each status report and reads it through the getters.
	 */
	public CurtainService(IoTService publish){
		super(NAME);
		type = publish.getInt("type");
		curtainStatus = publish.getInt("cSta");
		curtainSettingProgress = publish.getInt("cdPro");
		curtainProgress = publish.getInt("cPro");
		halyardStatus = publish.getInt("hSta");
		halyardSettingProgress = publish.getInt("hdPro");
		halyardProgress = publish.getInt("hPro");
		screenStatus = publish.getInt("sSta");
		screenSettingProgress = publish.getInt("sdPro");
		screenProgress = publish.getInt("sPro");
		error = publish.getInt("error");
		on = publish.getBoolean("on");
	}
	
	/**
	 * Reads the same keys as the copying constructor, but into this existing instance.
	 */
	@Override
	protected void parseValue(IoTService publish) {
		type = publish.getInt("type");
		curtainStatus = publish.getInt("cSta");
		curtainSettingProgress = publish.getInt("cdPro");
		curtainProgress = publish.getInt("cPro");
		halyardStatus = publish.getInt("hSta");
		halyardSettingProgress = publish.getInt("hdPro");
		halyardProgress = publish.getInt("hPro");
		screenStatus = publish.getInt("sSta");
		screenSettingProgress = publish.getInt("sdPro");
		screenProgress = publish.getInt("sPro");
		error = publish.getInt("error");
		on = publish.getBoolean("on");
	}
}
