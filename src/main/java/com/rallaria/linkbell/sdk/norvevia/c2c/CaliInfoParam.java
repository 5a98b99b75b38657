/*
 * Holds eight string fields, each set through a setter that stores the value unchanged, and moves
 * them between components as a Parcelable. CREATOR rebuilds an object by reading the eight strings
 * in exactly the order writeToParcel writes them.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 校验参数类
 */
public class CaliInfoParam implements Parcelable {

    private static final String TAG = CaliInfoParam.class.getSimpleName();

    private String serverAddress;
    private String serverPort;
    private String deviceId;
    private String deviceName;
    private String calibrationKey;
    private String calibrationValue;
    private String timestamp;
    private String checksum;

    public CaliInfoParam() {
    }

    /**
     * No validation is done; null is stored as is and goes through writeString and readString as
     * null.
     */
    public void setServerAddress(String serverAddress){
        this.serverAddress = serverAddress;
    }

    public void setServerPort(String serverPort){
        this.serverPort = serverPort;
    }

    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName){
        this.deviceName = deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setCalibrationKey(String calibrationKey){
        this.calibrationKey = calibrationKey;
    }

    public void setCalibrationValue(String calibrationValue){
        this.calibrationValue = calibrationValue;
    }

    public void setTimestamp(String timestamp){
        this.timestamp = timestamp;
    }

    public void setChecksum(String checksum){
        this.checksum = checksum;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // Field order is the parcel format; changing it here without matching readFromParcel
        // shifts every later field, so for example swapping serverAddress and serverPort would
        // read the port into the address.
        out.writeString(serverAddress);
        out.writeString(serverPort);
        out.writeString(deviceId);
        out.writeString(deviceName);
        out.writeString(calibrationKey);
        out.writeString(calibrationValue);
        out.writeString(timestamp);
        out.writeString(checksum);

    }

    public static final Parcelable.Creator<CaliInfoParam> CREATOR = new Parcelable.Creator<CaliInfoParam>() {

        // Fields are assigned directly on a fresh object, bypassing the setters.
        public CaliInfoParam readFromParcel(Parcel in) {
            CaliInfoParam param = new CaliInfoParam();
            param.serverAddress = in.readString();
            param.serverPort = in.readString();
            param.deviceId = in.readString();
            param.deviceName = in.readString();
            param.calibrationKey = in.readString();
            param.calibrationValue = in.readString();
            param.timestamp = in.readString();
            param.checksum = in.readString();
            return param;

        }

        // newArray delegates here; the array starts filled with nulls.
        public CaliInfoParam[] newInfoArray(int size) {
            return new CaliInfoParam[size];
        }

        @Override
        public CaliInfoParam createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public CaliInfoParam[] newArray(int size) {
            return newInfoArray(size);
        }

    };
}
