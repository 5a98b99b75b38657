/*
 * Holds one device's fields and carries them between screens as a Parcelable. writeToParcel writes
 * the id, then the seventeen strings as one array, then port and upgradeStatus, then three
 * booleans as one array. The Parcel constructor reads them back in exactly that order, so adding a
 * field means changing both methods together with aligned indexes. getUDID falls back to deriving
 * the id from the XMPP jid.
 */
package com.dortevex.life.device;

import android.os.Parcel;
import android.os.Parcelable;

import org.jxmpp.util.XmppStringUtils;

/**
 * In-memory form of a devices row (see DeviceActivity.queryDeviceByUri), plus the access-point and
 * camera fields the search and add screens fill in.
 */
public class Device implements Parcelable {

    /**
     * Database row id; 0 on a Device built with the empty constructor until setId is called.
     */
    private long id;
    /**
     * Any of these may be null; writeStringArray keeps nulls in place, so the array indexes stay
     * aligned.
     */
    private String name, jid, model, type, group, version, manufacturer, lastVersion, wifiSSID,
            serialNumber, mac, udid, serialVerifyCode, host, accessPointSSID, accessPointBSSID, password;
    /**
     * Both are 0 on a new Device until set.
     */
    private int port, upgradeStatus;
    /**
     * owner decides whether owner-only actions are offered, such as the delete button in
     * DeviceFriendActivity.
     */
    private boolean online, owner, accessPoint;

    public Device() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them; reading out of order would shift every
     * later value.
     */
    protected Device(Parcel in) {
        id = in.readLong();
        // Indexes 0 to 16 follow the array built in writeToParcel; for example, s[13] is host
        // because host is the fourteenth element written.
        String[] s = in.createStringArray();
        name = s[0]; jid = s[1]; model = s[2]; type = s[3]; group = s[4]; version = s[5];
        manufacturer = s[6]; lastVersion = s[7]; wifiSSID = s[8]; serialNumber = s[9]; mac = s[10];
        udid = s[11]; serialVerifyCode = s[12]; host = s[13]; accessPointSSID = s[14];
        accessPointBSSID = s[15]; password = s[16];
        port = in.readInt();
        upgradeStatus = in.readInt();
        // The booleans travel as one array: b[0] online, b[1] owner, b[2] accessPoint.
        boolean[] b = in.createBooleanArray();
        online = b[0]; owner = b[1]; accessPoint = b[2];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is a contract with the Parcel constructor.
        dest.writeLong(id);
        dest.writeStringArray(new String[] {name, jid, model, type, group, version, manufacturer,
                lastVersion, wifiSSID, serialNumber, mac, udid, serialVerifyCode, host,
                accessPointSSID, accessPointBSSID, password});
        dest.writeInt(port);
        dest.writeInt(upgradeStatus);
        dest.writeBooleanArray(new boolean[] {online, owner, accessPoint});
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Used by Android to rebuild a Device from an Intent extra or Bundle.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * The UDID set by the search screens, else the local part of the jid (udid@host/resource).
     */
    public String getUDID() {
        // An explicit udid wins, and with udid and jid both null the result is null; for example,
        // no udid and jid "abc@host/res" returns "abc".
        return udid != null || jid == null ? udid : XmppStringUtils.parseLocalpart(jid);
    }

    public void setUDID(String udid) { this.udid = udid; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getLastVersion() { return lastVersion; }
    public void setLastVersion(String lastVersion) { this.lastVersion = lastVersion; }
    public String getWifiSSID() { return wifiSSID; }
    public void setWifiSSID(String wifiSSID) { this.wifiSSID = wifiSSID; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public void setMac(String mac) { this.mac = mac; }
    public String getSerialVerifyCode() { return serialVerifyCode; }
    public void setSerialVerifyCode(String serialVerifyCode) { this.serialVerifyCode = serialVerifyCode; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getAccessPointSSID() { return accessPointSSID; }
    public void setAccessPointSSID(String accessPointSSID) { this.accessPointSSID = accessPointSSID; }
    public void setAccessPointBSSID(String accessPointBSSID) { this.accessPointBSSID = accessPointBSSID; }
    public void setPassword(String password) { this.password = password; }
    public int getUpgradeStatus() { return upgradeStatus; }
    public void setUpgradeStatus(int upgradeStatus) { this.upgradeStatus = upgradeStatus; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOwner() { return owner; }
    public void setOwner(boolean owner) { this.owner = owner; }
    public boolean isAccessPoint() { return accessPoint; }
    public void setAccessPoint(boolean accessPoint) { this.accessPoint = accessPoint; }
}
