/*
 * start registers this object for the default light sensor and remembers the camera; each reading
 * then switches the torch only while that camera is open, and stop unregisters and forgets the
 * camera. Readings between the two thresholds change nothing, so the torch does not flicker around
 * a single light level.
 */
package com.rallaria.linkbell.sdk.scanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.rallaria.linkbell.sdk.scanner.camera.CameraManager;

/**
 * Lights the torch in the dark while scanning: on below 45 lux, off above 450 lux.
 */
public final class BeepManager implements SensorEventListener {
    private final Activity activity;
    private CameraManager cameraManager;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // On a device without a light sensor nothing is registered and the torch is never switched
        // here.
        Sensor light = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (light != null) {
            sensors.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null) {
            sensors.unregisterListener(this);
        }
        // Cleared so a reading already queued cannot switch the torch after stop.
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        if (cameraManager != null && cameraManager.isOpen()) {
            if (lux <= 45f) {
                cameraManager.setTorch(true);
            } else if (lux >= 450f) {
                cameraManager.setTorch(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
