/*
 * Static helper that registers a legacy SensorListener for orientation and accelerometer events.
 * It forwards the orientation azimuth (values[0]) to mListener and, when saving is on, writes it
 * as the direction of the bluetooth row whose jid is the stored MAC. The write runs 2 s after an
 * event, then the listener is unregistered. All state is static and shared, so the most recent
 * initSensor call's context, MAC and save flag apply to every event.
 */
package com.dortevex.life.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.dortevex.life.device.DeviceMetaData;

public class CompassApi {

    /**
     * Set when initSensor registers the listener and cleared by the delayed save. A call made
     * while it is set only clears it.
     */
    private static boolean isFirst = false;

    private static Context mContext;

    private static SensorManager sensorManager;

    private static boolean mIsSave = false;

    private static String mMac;

    public interface SensorChangerListener {
        public void onRadiusChange(float radius);
    }

    public static SensorChangerListener mListener;

    private static SensorListener mSensorListener = new SensorListener() {
        public void onSensorChanged(int sensor, final float[] values) {
            // Accelerometer events also arrive because both sensors are registered; they are
            // ignored here.
            if(sensor != SensorManager.SENSOR_ORIENTATION) {
                return;
            }
            if(mListener != null) {
                mListener.onRadiusChange(values[0]);
            }

            // Each orientation event seen while saving is on posts its own delayed write, until
            // one of them unregisters the listener.
            if(mIsSave) {
                // store the direction once after a short delay, then stop listening
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("direction", values[0]);
                            mContext.getContentResolver().update(DeviceMetaData.CONTENT_BLUETOOTH_URI,
                                    contentValues,
                                    "jid=?",
                                    new String[] { mMac });
                            sensorManager.unregisterListener(mSensorListener);
                            // Cleared so the next initSensor call registers the listener again.
                            isFirst = false;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            }
        }
        public void onAccuracyChanged(int sensor, int accuracy) {}
    };

    /**
     * Example: the first call registers and sets isFirst. A second call before any save completes
     * only clears the flag and registers nothing. A third call registers again. The SensorManager
     * is fetched once and reused.
     */
    public static void initSensor(Context context, boolean isSaveValue, String mac) {
        mIsSave = isSaveValue;
        mMac = mac;
        mContext = context;
        if(isFirst) {
            isFirst = false;
        } else {
            isFirst = true;
            if (sensorManager == null) {
                sensorManager = (SensorManager) context
                        .getSystemService(Context.SENSOR_SERVICE);
            }
            sensorManager.registerListener(
                    mSensorListener,
                    SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
