/*
 * Gives a typed view of a humidifier's state on top of the generic IoTService key/value store. One
 * constructor binds the service to a device jid and connection for loading or sending, while the
 * copying constructor reads every key once into fields. Setters for controllable values update the
 * field and put the matching key so it is carried by the underlying service; the humidity,
 * temperature and lack-of-water setters change only the field.
 */
package com.dortevex.life.humidifier;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class HumidifierService extends IoTService {
    /**
     * Service name that HumidifierProvider compares with getServiceName to decide whether to wrap
     * a service in this type.
     */
    public static final String NAME = "Humidifier";

    /**
     * Possible values of mode; getMode returns the raw int, which is not checked against this
     * range.
     */
    public static final int WORK_MODE_AUTO = 0;// 0–自动控制加湿模式
    public static final int WORK_MODE_HEALTH = 1;// 1–健康加湿模式
    public static final int WORK_MODE_NIGHT = 2;// 2–夜灯模式
    public static final int WORK_MODE_BABY = 3;// 3–宝宝模式
    public static final int WORK_MODE_HOMOIOTHERMY = 4;// 4–恒温加湿模式
    public static final int WORK_MODE_MANUAL = 5;// 5–手动模式

    private boolean on;
    private boolean anion;
    private int backlight;
    private int humidity;
    private int heatUV;
    private int level;
    private int mode;
    private int setting;
    private int temperature;
    private int time;
    private boolean lackWater;
    private boolean heat;
    private boolean hyg;
    private int humSet;
    private int fog;


//    SPS-913a 石英加热:heat  湿膜加湿hyg

    public HumidifierService(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    /**
     * Takes a snapshot, so later changes to the source service are not seen; keys differ from
     * field names for backlight (light), humidity (hum) and temperature (temp).
     */
    public HumidifierService(IoTService service) {
        this.on = service.getBoolean("on");
        this.anion = service.getBoolean("anion");
        this.mode = service.getInt("mode");
        this.heatUV = service.getInt("heatUV");
        this.backlight = service.getInt("light");
        this.setting = service.getInt("setting");
        this.level = service.getInt("level");
        this.humidity = service.getInt("hum");
        this.temperature = service.getInt("temp");
        this.lackWater = service.getBoolean("lack");
        this.time = service.getInt("time");
        this.heat = service.getBoolean("heat");
        this.hyg = service.getBoolean("hyg");
        this.humSet = service.getInt("humSet");
        this.fog = service.getInt("fog");

    }

    public HumidifierService() {
        super(NAME);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        // The field caches the value for the getter; putBoolean stores it under key on, the same
        // key the copying constructor reads.
        this.putBoolean("on", on);
    }

    public boolean isAnion() {
        return anion;
    }

    public void setAnion(boolean anion) {
        this.anion = anion;
        this.putBoolean("anion", anion);
    }

    public int getBacklight() {
        return backlight;
    }

    /**
     * Stored under key light, not backlight, matching what the copying constructor reads.
     */
    public void setBacklight(int backlight) {
        this.backlight = backlight;
        this.putInt("light", backlight);
    }

    public int getHumidity() {
        return humidity;
    }

    /**
     * Only the local field changes; unlike the control setters, no key is put.
     */
    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public int getHeatUV() {
        return heatUV;
    }

    public void setHeatUV(int heatUV) {
        this.heatUV = heatUV;
        this.putInt("heatUV", heatUV);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        this.putInt("level", level);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        this.putInt("mode", mode);
    }

    public int getSetting() {
        return setting;
    }

    public void setSetting(int setting) {
        this.setting = setting;
        this.putInt("setting", setting);
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
        this.putInt("time", time);
    }

    public boolean isLackWater() {
        return lackWater;
    }

    public void setLackWater(boolean lackWater) {
        this.lackWater = lackWater;
    }

    public boolean isHeat() {
        return heat;
    }

    public void setHeat(boolean heat) {
        this.heat = heat;
        this.putBoolean("heat", heat);
    }

    public boolean isHyg() {
        return hyg;
    }

    public void setHyg(boolean hyg) {
        this.hyg = hyg;
        this.putBoolean("hyg", hyg);
    }

    public int getHumSet() {
        return humSet;
    }

    /**
     * humSet and humidity are separate values: humSet is put under its own key, while humidity is
     * only read from key hum.
     */
    public void setHumSet(int humSet) {
        this.humSet = humSet;
        this.putInt("humSet", humSet);
    }

    public int getFog() {
        return fog;
    }

    public void setFog(int fog) {
        this.fog = fog;
        this.putInt("fog", fog);
    }
}
