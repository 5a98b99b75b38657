/*
 * Holds one door lock's state as an IoTService under the service name "doorlock", with one field
 * per protocol key such as mode, lock, tamper, volume and password. Some setters also call put
 * with the field's key, and callers follow them with update(), as the settings screen does; the
 * other setters change only the local field. parseValue and the IoTService copy constructor read
 * the same keys back into the fields. syncRecord and syncUsers each put one boolean request flag
 * and then call update().
 */
package com.dortevex.life.doorlock;

import com.dortevex.life.iot.IoTService;

import org.jivesoftware.smack.XMPPConnection;

public class DoorlockService extends IoTService {

    public static final String SERVICE_NAME = "doorlock";
    /**
     * These are the values written under "mode". The settings screen switches between DEPLOYMENT
     * (3) and AUTO (0), and refuses to deploy while the cached mode is COUNTER_LOCK (2).
     */
    public static final int LOCK_MODE_AUTO = 0;
    public static final int LOCK_MODE_NORMALLY_OPEN = 1;
    public static final int LOCK_MODE_COUNTER_LOCK = 2;
    public static final int LOCK_MODE_DEPLOYMENT = 3;

    public String getBattery() {
        return battery;
    }

    public int getMode() {

        return mode;
    }

    /**
     * Both stores the value and puts it under "mode", so a later update() on this instance
     * includes it.
     */
    public void setMode(int mode) {
        this.mode = mode;
        put("mode", mode);
    }

    public int getUnmode() {
        return unmode;
    }

    public void setUnmode(int unmode) {
        this.unmode = unmode;
        put("unmode", unmode);
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
        put("lock", lock);
    }

    /**
     * Puts under "unlockappuser", the same key parseValue reads back.
     */
    public void setUnlockappuser(String unlockappuser) {
        this.unlockappuser = unlockappuser;
        put("unlockappuser", unlockappuser);
    }

    public int getUnlockType() {
        return unlockType;
    }

    /**
     * This setter and those for lockType, doorOn, police, tongue, bell, busy, user1, user2,
     * remote, battery and lockid only assign the field and never call put. Only setMode,
     * setUnmode, setLock, setUnlockappuser, setTamper, setMute, setVolume, setDisc and setPassword
     * add their key.
     */
    public void setUnlockType(int unlockType) {
        this.unlockType = unlockType;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public boolean isDoorOn() {
        return doorOn;
    }

    public void setDoorOn(boolean doorOn) {
        this.doorOn = doorOn;
    }

    public boolean isTamper() {
        return tamper;
    }

    public void setTamper(boolean tamper) {
        this.tamper = tamper;
        put("tamper", tamper);
    }

    public int getPolice() {
        return police;
    }

    public void setPolice(int police) {
        this.police = police;
    }

    public boolean isTongue() {
        return tongue;
    }

    public void setTongue(boolean tongue) {
        this.tongue = tongue;
    }

    public boolean isBell() {
        return bell;
    }

    public void setBell(boolean bell) {
        this.bell = bell;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        put("mute", mute);
    }

    public int getVolume() {
        return volume;
    }

    /**
     * The settings screen passes the index of the chosen list item here, so 0 is the first entry
     * of its volume list.
     */
    public void setVolume(int volume) {
        this.volume = volume;
        put("volume", volume);
    }

    public boolean isDisc() {
        return disc;
    }

    public void setDisc(boolean disc) {
        this.disc = disc;
        put("disc", disc);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Puts under "password". The tamper dialog sets it together with tamper in one update.
     */
    public void setPassword(String password) {
        this.password = password;
        put("password", password);
    }

    public int getUser1() {
        return user1;
    }

    public void setUser1(int user1) {
        this.user1 = user1;
    }

    public int getUser2() {
        return user2;
    }

    public void setUser2(int user2) {
        this.user2 = user2;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setLockid(String lockid) {
        this.lockid = lockid;
    }

    public int unlockType;

    public boolean tamper;
    public int police;

    public int mode;
    public int unmode;

    public int lockType;

    public boolean lock;

    public boolean doorOn;

    public boolean bell;

    public int volume;
    public boolean mute;
    public boolean disc;

    public String battery;

    public boolean tongue;

    public boolean busy;

    private String lockid;

    private boolean remote;

    /**
     * Reads every state key except "password" straight into the fields, bypassing the setters, so
     * nothing is put.
     */
    @Override
    public void parseValue(IoTService dataProtocol) {

        mode = dataProtocol.getInt("mode");
        unmode = dataProtocol.getInt("unmode");
        lock = dataProtocol.getBoolean("lock");

        unlockType = dataProtocol.getInt("unlockType");
        lockType = dataProtocol.getInt("lockType");

        battery = dataProtocol.getString("battery");

        doorOn = dataProtocol.getBoolean("doorOn");
        tamper = dataProtocol.getBoolean("tamper");

        police = dataProtocol.getInt("police");
        tongue = dataProtocol.getBoolean("tongue");

        bell = dataProtocol.getBoolean("bell");
        mute = dataProtocol.getBoolean("mute");
        volume = dataProtocol.getInt("volume");
        disc = dataProtocol.getBoolean("disc");

        busy = dataProtocol.getBoolean("busy");

        lockid = dataProtocol.getString("lockid");

        unlockappuser = dataProtocol.getString("unlockappuser");
    }

    private int user1;
    private int user2;

    public String unlockappuser;
    public String password;

    /**
     * Every constructor passes SERVICE_NAME. The variants that take a target and a connection are
     * the ones the settings screen uses to address a particular device.
     */
    public DoorlockService() {
        super(SERVICE_NAME);
    }

    public DoorlockService(String to) {
        super(SERVICE_NAME, to);
    }

    public DoorlockService(String to, XMPPConnection connection) {
        super(SERVICE_NAME, to, connection);
    }

    /**
     * Copies state from another IoTService by assigning the fields directly. It reads "password"
     * but not "lockid" or "unlockappuser", the opposite of parseValue. It gives no target, so the
     * result carries only what the super(SERVICE_NAME) constructor sets.
     */
    public DoorlockService(IoTService other) {
        super(SERVICE_NAME);
        mode = other.getInt("mode");
        unmode = other.getInt("unmode");
        lock = other.getBoolean("lock");

        unlockType = other.getInt("unlockType");
        lockType = other.getInt("lockType");

        battery = other.getString("battery");

        doorOn = other.getBoolean("doorOn");
        tamper = other.getBoolean("tamper");

        police = other.getInt("police");
        tongue = other.getBoolean("tongue");

        bell = other.getBoolean("bell");
        mute = other.getBoolean("mute");
        volume = other.getInt("volume");
        disc = other.getBoolean("disc");

        busy = other.getBoolean("busy");

        password = other.getString("password");
    }

    /**
     * 请求同步记录
     */
    public void syncRecord() {
        // The flag must be put before update() so that the update carries the request.
        putBoolean("syncRecord", true);
        update();
    }

    /**
     * 请求同步用户
     */
    public void syncUsers() {
        putBoolean("syncUsers", true);
        update();
    }
}
