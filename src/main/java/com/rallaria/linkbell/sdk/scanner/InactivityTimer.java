/*
 * start creates one ToneGenerator on the music stream at volume 80, kept until stop releases it;
 * onResult plays a 150 ms beep when one exists and vibrates 200 ms when a vibrator service is
 * present.
 */
package com.rallaria.linkbell.sdk.scanner;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Tells the user a code was read: a short beep and vibration. The tone is held between start()
 * and stop().
 */
public final class InactivityTimer {
    private final Activity activity;
    private ToneGenerator tone;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (tone == null) {
            try {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            } catch (RuntimeException e) {
                tone = null;
            }
        }
    }

    public void onResult() {
        if (tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200L);
        }
    }

    public void stop() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
