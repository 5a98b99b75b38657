/*
 * Holds a device's identity and status values and moves them between components as a Parcelable.
 * The parcel carries uid, name, model, firmwareVersion, batteryLevel, signalStrength and ipAddress
 * in that order. CREATOR reads them back in the same order into a fresh object.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备
 */
public class DevInfoParam implements Parcelable {

    private static final String TAG = DevInfoParam.class.getSimpleName();

    private String uid; // 设备UID
    private String name; // 设备名称
    private String model; // MODEL
    private String firmwareVersion; // 固件版本
    private int batteryLevel; // 电池电量
    private int signalStrength; // 信号强度
    private String ipAddress; // IP地址
    /**
     * Boxed fields default to null rather than 0 and accept null from their setters.
     */
    private Integer capability, devType;

    public DevInfoParam() {
    }

    public String getUid(){
        return uid;
    }

    /**
     * Setters store values unchanged; no range is checked on battery level or signal strength.
     */
    public void setBatteryLevel(int batteryLevel){
        this.batteryLevel = batteryLevel;
    }

    public void setUid(String uid){
        this.uid = uid;
    }

    public String getName(){
        return name;
    }

    public void setSignalStrength(int signalStrength){
        this.signalStrength = signalStrength;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getModel(){
        return model;
    }

    public void setModel(String model){
        this.model = model;
    }

    public String getIpAddress(){
        return ipAddress;
    }

    public void setFirmwareVersion(String firmwareVersion){
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setIpAddress(String ipAddress){
        this.ipAddress = ipAddress;
    }

    public void setCapability(Integer capability){
        this.capability = capability;
    }

    public void setDevType(Integer devType){
        this.devType = devType;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings and ints are interleaved, so the read side must call readString and readInt at
        // matching positions; for example batteryLevel is the fifth value and is read with
        // readInt.
        out.writeString(uid);
        out.writeString(name);
        out.writeString(model);
        out.writeString(firmwareVersion);
        out.writeInt(batteryLevel);
        out.writeInt(signalStrength);
        out.writeString(ipAddress);
    }

    public static final Parcelable.Creator<DevInfoParam> CREATOR = new Parcelable.Creator<DevInfoParam>() {

        public DevInfoParam readFromParcel(Parcel in) {
            // Builds a fresh object and assigns the seven parceled fields directly, leaving
            // capability and devType at their null defaults.
            DevInfoParam param = new DevInfoParam();
            param.uid = in.readString();
            param.name = in.readString();
            param.model = in.readString();
            param.firmwareVersion = in.readString();
            param.batteryLevel = in.readInt();
            param.signalStrength = in.readInt();
            param.ipAddress = in.readString();
            return param;
        }

        // newArray delegates here and gets an array of nulls.
        public DevInfoParam[] newInfoArray(int size) {
            return new DevInfoParam[size];
        }

        @Override
        public DevInfoParam createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public DevInfoParam[] newArray(int size) {
            return newInfoArray(size);
        }

    };
}
