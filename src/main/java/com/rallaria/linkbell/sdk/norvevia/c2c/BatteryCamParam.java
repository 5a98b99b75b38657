/*
 * Holds a battery camera's settings, and its numeric setters keep input within the static limits:
 * they clamp to the nearest bound, or fall back to a default, and log a warning. It implements
 * Parcelable so a settings object can move between components. writeToParcel writes eleven ints in
 * a fixed order, and CREATOR reads them back in the same order. Values read from a parcel are
 * assigned directly and bypass the setters' range checks.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * 门铃参数
 */
public class BatteryCamParam implements Parcelable {

    private static final String TAG = BatteryCamParam.class.getSimpleName();

    public static int MAX_PIR_SENSITIVITY = 5;
    public static int DEFAULT_PIR_ON = 0b1;
    public static int MIN_PIR_SENSITIVITY = 0;
    
    public static int MAX_SD_RECORD_DURATION = 180;
    public static int MIN_SD_RECORD_DURATION = 10;

    public static int WORK_MODE_OFF = 0;
    public static int WORK_MODE_PIR = 1;
    public static int WORK_MODE_DEFAULT = 2;

    public static int MAX_BATTERY_WARN_LEVEL = 99;
    public static int MIN_BATTERY_WARN_LEVEL = 1;
    
    public static int MAX_AWAKE_DURATION = 180;
    public static int MIN_AWAKE_DURATION = 10;
    public static int AWAKE_DURATION_UNLIMITED = 0;
    
    public static int MAX_BATTERY_LIFE = 200;
    public static int MIN_BATTERY_LIFE = 1;
    
    public static int DEFAULT_TIME_ZONE = 8;
    public static int MAX_TIME_ZONE = 20;
    public static int MIN_TIME_ZONE = -20;
    
    public static int DEFAULT_AC_FREQ = 2;

    public static int DEFAULT_ENABLED = 1;

    /**
     * Every field default is a value its setter would accept, so a new object is in range without
     * any setter call.
     */
    private int pirSensitivity = MIN_PIR_SENSITIVITY; // pir敏感度
    private boolean pirEnabled = false; // pir是否激活
    private boolean sdRecordEnabled = false; // sd卡录像是否激活
    private int workMode = WORK_MODE_DEFAULT; // 工作模式
    private int sdRecordDuration = MIN_SD_RECORD_DURATION; //sd卡录像持续时间
    private int batteryWarnLevel = MIN_BATTERY_WARN_LEVEL; // 电量报警等级
    private int awakeDuration = MIN_AWAKE_DURATION; // 清醒持续时间
    private int batteryLife = MIN_BATTERY_LIFE; // 电池续航
    private int timeZone = DEFAULT_TIME_ZONE; // 时区
    private int acFreq = DEFAULT_AC_FREQ; // 频率
    private int notifyInterval = 2; // 通知间隔

    public BatteryCamParam() {
    }

    public int getPirSensitivity(){
        return pirSensitivity;
    }

    /**
     * 设置pir敏感度
     * @param pirSensitivity
     */
    public void setPirSensitivity(int pirSensitivity){
        // Clamps to 0..5 and logs a warning; for example 7 becomes 5 and -1 becomes 0.
        if (pirSensitivity > MAX_PIR_SENSITIVITY) {
            this.pirSensitivity = MAX_PIR_SENSITIVITY;
            Log.w(TAG, "over maximum PIR sensivity, setting to maximum " + MAX_PIR_SENSITIVITY);
        } else if (pirSensitivity < MIN_PIR_SENSITIVITY) {
            this.pirSensitivity = MIN_PIR_SENSITIVITY;
            Log.w(TAG, "less minimum PIR sensivity, setting to off " + MIN_PIR_SENSITIVITY);
        } else {
            this.pirSensitivity = pirSensitivity;
        }
    }

    /**
     * 设置pir是否激活
     * @param pirEnabled
     */
    public void setPirEnabled(boolean pirEnabled){
        this.pirEnabled = pirEnabled;
    }

    public void setWorkMode(int workMode){
        // Any value other than 0, 1 or 2 becomes WORK_MODE_DEFAULT (2) without a log; for example
        // 5 becomes 2.
        if (workMode != WORK_MODE_OFF && workMode != WORK_MODE_PIR && workMode != WORK_MODE_DEFAULT) {
            this.workMode = WORK_MODE_DEFAULT;
        } else {
            this.workMode = workMode;
        }
    }

    /**
     * 设置sd卡录像是否激活
     * @param sdRecordEnabled
     */
    public void setSdRecordEnabled(boolean sdRecordEnabled){
        this.sdRecordEnabled = sdRecordEnabled;
    }

    public boolean isPirEnabled(){
        return pirEnabled;
    }

    public void setSdRecordDuration(int duration){
        // Clamps to 10..180; for example 5 becomes 10 and 300 becomes 180.
        if (duration > MAX_SD_RECORD_DURATION) {
            this.sdRecordDuration = MAX_SD_RECORD_DURATION;
            Log.w(TAG, "over maximum SD record duration, setting to maximum " + MAX_SD_RECORD_DURATION);
        } else if (duration < MIN_SD_RECORD_DURATION) {
            this.sdRecordDuration = MIN_SD_RECORD_DURATION;
            Log.w(TAG, "less minimum SD record duration, setting to minimum " + MIN_SD_RECORD_DURATION);
        } else {
            this.sdRecordDuration = duration;
        }
    }

    public boolean isSdRecordEnabled(){
        return sdRecordEnabled;
    }

    public int getWorkMode(){
        return workMode;
    }

    public void setBatteryWarnLevel(int level){
        // Clamps to 1..99; for example 0 becomes 1 and 100 becomes 99.
        if (level > MAX_BATTERY_WARN_LEVEL) {
            this.batteryWarnLevel = MAX_BATTERY_WARN_LEVEL;
            Log.w(TAG, "over maximum battery warning level, setting to maximum " + MAX_BATTERY_WARN_LEVEL);
        } else if (level < MIN_BATTERY_WARN_LEVEL) {
            this.batteryWarnLevel = MIN_BATTERY_WARN_LEVEL;
            Log.w(TAG, "less minimum battery warning level, setting to minimum " + MIN_BATTERY_WARN_LEVEL);
        } else {
            this.batteryWarnLevel = level;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSdRecordDuration(){
        return sdRecordDuration;
    }

    public void setAwakeDuration(int duration){
        // Clamps to 10..180 but lets 0 (AWAKE_DURATION_UNLIMITED) through: 0 stays 0, 5 becomes 10
        // and 200 becomes 180. A negative value is below the minimum and is not 0, so it becomes
        // 10.
        if (duration > MAX_AWAKE_DURATION) {
            this.awakeDuration = MAX_AWAKE_DURATION;
            Log.w(TAG, "over maximum awake duration, setting to maximum " + MAX_AWAKE_DURATION);
        } else if (duration < MIN_AWAKE_DURATION && duration != AWAKE_DURATION_UNLIMITED) {
            this.awakeDuration = MIN_AWAKE_DURATION;
            Log.w(TAG, "over minimum awake duration, setting to minimum " + MIN_AWAKE_DURATION);
        } else {
            this.awakeDuration = duration;
        }
    }

    public int getBatteryWarnLevel(){
        return batteryWarnLevel;
    }

    /**
     * Package-private, so only this package can set it; clamps to 1..200 and logs at error level,
     * so for example 250 becomes 200.
     */
    void setBatteryLife(int batteryLife) {
        if (batteryLife > MAX_BATTERY_LIFE) {
            this.batteryLife = MAX_BATTERY_LIFE;
            Log.e(TAG, "over maximum battery life, setting to maximum " + MAX_BATTERY_LIFE);
        } else if (batteryLife < MIN_BATTERY_LIFE) {
            this.batteryLife = MIN_BATTERY_LIFE;
            Log.e(TAG, "over minimum battery life, setting to minimum " + MIN_BATTERY_LIFE);
        } else {
            this.batteryLife = batteryLife;
        }
    }

    public int getAwakeDuration(){
        return awakeDuration;
    }

    public void setTimeZone(int timeZone){
        // Out-of-range values are reset to the default 8 rather than clamped; for example 25 and
        // -30 both become 8, while -20 and 20 are kept.
        if (timeZone > MAX_TIME_ZONE) {
            this.timeZone = DEFAULT_TIME_ZONE;
            Log.w(TAG, "over maximum time zone, setting to default " + DEFAULT_TIME_ZONE);
        } else if (timeZone < MIN_TIME_ZONE ) {
            this.timeZone = DEFAULT_TIME_ZONE;
            Log.w(TAG, "less minimum time zone, setting to default " + DEFAULT_TIME_ZONE);
        } else {
            this.timeZone = timeZone;
        }
    }

    public int getBatteryLife(){
        return batteryLife;
    }

    public void setAcFreq(int acFreq){
        // Only 1 and 2 are accepted; anything else, such as 0 or 3, becomes 2.
        if (acFreq == 1 || acFreq == 2) {
            this.acFreq = acFreq;
        } else {
            Log.w(TAG, "ac freq:" + acFreq + " not correct, setting to default " + DEFAULT_AC_FREQ);
            this.acFreq = DEFAULT_AC_FREQ;
        }
    }

    public int getTimeZone(){
        return timeZone;
    }

    public void setNotifyInterval(int notifyInterval){
        // Only negatives are replaced with 2; there is no upper bound, so 0 and large values are
        // kept.
        if (notifyInterval < 0) {
            Log.w(TAG, "notifification interval, setting to default " + 2);
            this.notifyInterval = 2;
        } else {
            this.notifyInterval = notifyInterval;
        }
    }

    public int getAcFreq(){
        return acFreq;
    }

    // parcelable方法

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // This order is the parcel format; readFromParcel must read the same fields in the same
        // order, so a field added here must be added there too.
        out.writeInt(pirSensitivity);
        // Booleans are written as 1 or 0 and read back with a nonzero test.
        out.writeInt(pirEnabled ? 1 : 0);
        out.writeInt(sdRecordEnabled ? 1 : 0);
        out.writeInt(workMode);
        out.writeInt(sdRecordDuration);
        out.writeInt(batteryWarnLevel);
        out.writeInt(awakeDuration);
        out.writeInt(batteryLife);
        out.writeInt(timeZone);
        out.writeInt(acFreq);
        out.writeInt(notifyInterval);

    }

    public static final Parcelable.Creator<BatteryCamParam> CREATOR = new Parcelable.Creator<BatteryCamParam>() {

        public BatteryCamParam readFromParcel(Parcel in) {

            BatteryCamParam param = new BatteryCamParam();
            // Fields are assigned directly, so parceled values are not clamped by the setters.
            param.pirSensitivity = in.readInt();
            param.pirEnabled = in.readInt() != 0;
            param.sdRecordEnabled = in.readInt() != 0;
            param.workMode = in.readInt();
            param.sdRecordDuration = in.readInt();
            param.batteryWarnLevel = in.readInt();
            param.awakeDuration = in.readInt();
            param.batteryLife = in.readInt();
            param.timeZone = in.readInt();
            param.acFreq = in.readInt();
            param.notifyInterval = in.readInt();
            return param;

        }

        // newArray delegates here; the returned array holds nulls.
        public BatteryCamParam[] newParamArray(int size) {
            return new BatteryCamParam[size];
        }

        @Override
        public BatteryCamParam createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public BatteryCamParam[] newArray(int size) {
            return newParamArray(size);
        }

    };

}
