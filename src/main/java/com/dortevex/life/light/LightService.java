/*
 * Describes one light command or state as a named IoT service. Each setter stores its value in a
 * field and puts it, in the device's integer units, under its key; parseValue reads those keys
 * back into the fields. Most setters also set the on field. Callers set only what changed and then
 * call the inherited update().
 */
package com.dortevex.life.light;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 彩光灯服务
 */
public class LightService extends IoTService {
	public static final String NAME = "light";
	
    public static final int MODE_HUE = 0;// 色相
    public static final int MODE_WARM = 1;// 暖灯
    public static final int MODE_COLD = 2;// 冷灯
    public static final int MODE_MIX = 3;
    public static final int MODE_RED = 4;
    public static final int MODE_GREEN = 5;
    public static final int MODE_BLUE = 6;
    

    public static final int EFFECT_NONE = 0;// 不闪烁
    public static final int EFFECT_BREATHING = 1;// 呼吸
    public static final int EFFECT_CHAMELEON = 2;// 变色
    public static final int EFFECT_BREATHING_CHAMELEON = 3;// 呼吸+变色
	
	private boolean on;
	private int mode;
	private float hue;
	private float saturation;
	private float brightness;
	private int effect;
	private String version;
	private int color;
	
	
	public LightService() {
		super(NAME);
	}
	public LightService(String jid) {
		super(NAME, jid);
	}

	
	public LightService(String jid, XMPPConnection connection) {
		super(NAME, jid, connection);
	}
	/**
	 * Copies only the on flag and the timestamp from the given service.
	 */
	public LightService(IoTService s) {
		super(NAME);
		this.on = s.getBoolean("on");
		setTimestamp(s.getTimestamp());
	}
	
	/**
	 * 是否开关
	 */
	public boolean isOn() {
		return on;
	}
	public void setOn(boolean on) {
		this.on = on;
		putBoolean("on", on);
	}
	
	/**
	 * 获取颜色
	 */
	public float getHue() {
		return hue;
	}
	/**
	 * Hue is sent as whole degrees, so 59.8 becomes 59.
	 */
	public void setHue(float hue) {
		this.on = true;
		this.mode = MODE_HUE;
		this.hue = hue;
		putInt("hue", (int)hue);
	}
	
	/**
	 * 获取饱和度
	 */
	public float getSaturation() {
		return saturation;
	}
	public void setSaturation(float saturation) {
		// Clamped to 0..1 then sent as a truncated percent: 1.5 sends 100, 0.456 sends 45.
		if (saturation > 1) {
			saturation = 1;
		}else if (saturation < 0) {
			saturation = 0;
		}
		this.on = true;
		this.mode = MODE_HUE;
		this.saturation = saturation;
		putInt("saturation", (int)(saturation * 100));
	}
	
	/**
	 * 获取明亮度
	 */
	public float getBrightness() {
		return brightness;
	}
	/**
	 * Same clamp and percent conversion as saturation, but the mode is left unchanged.
	 */
	public void setBrightness(float brightness) {
		if (brightness > 1) {
			brightness = 1;
		}else if (brightness < 0) {
			brightness = 0;
		}
		this.on = true;
		this.brightness = brightness;
		putInt("brightness", (int)(brightness * 100));
	}
	
	/**
	 * 获取效果
	 */
	public int getEffect() {
		return effect;
	}
	public void setEffect(int effect) {
		this.on = true;
		this.effect = effect;
		putInt("effect", effect);
	}
	public void setColor(int color) {
		this.on = true;
		this.mode = MODE_HUE;
		this.color = color;
		// Sent as a lowercase hex string of the whole int, so Color.RED becomes "ffff0000".
		putString("color", Integer.toHexString(color));
	}
	public int getColor() {
		return color;
	}
	/**
	 * 获取模式
	 */
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.on = true;
		this.mode = mode;
		putInt("mode", mode);
	}
	
	public void setMusic(boolean music) {
		putBoolean("music", music);
	}

	
	@Override
	public void parseValue(IoTService s) {
		this.on = s.getBoolean("on");
		hue = s.getInt("hue");
		saturation = s.getInt("saturation") / 100f;
		brightness = s.getInt("brightness") / 100f;
		effect = s.getInt("effect");
		mode = s.getInt("mode");
	}
	
}
