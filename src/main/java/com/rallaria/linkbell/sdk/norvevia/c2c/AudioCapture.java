/*
 * Turns captured PCM from the shared native audio stream into byte frames for one registered
 * FrameListener, with echo cancellation switched on when the object is built. Each capture
 * callback converts the sample buffer to native-order bytes and passes it on with frameSize, a
 * masked millisecond timestamp and a running count. startStreaming and stopStreaming switch the
 * native stream under streamLock and track it in the streaming flag. getInstance creates one
 * shared instance on first use.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;
import com.norvevia.media.NativeAudioStream;

import java.nio.ByteOrder;

public class AudioCapture {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AudioCapture instance = null;
    /**
     * Raised before each delivery, so the first frame carries sequence 1; frames arriving with no
     * listener set are not counted, and the count is never reset by stop or start.
     */
    private int frameCount;
    /**
     * The native stream is given frameSize / 2 = 512, while the listener receives frameSize itself
     * (1024) as its size argument.
     */
    private int frameSize = 1024;
    private IAudioStream audioStream = null;
    private boolean streaming = false;
    private Object streamLock = new Object();
    private FrameListener frameListener = null;

    private IAudioStream.AudioStreamCallback streamCallback
            = new IAudioStream.AudioStreamCallback() {
        @Override
        public void onPlaybackFinished() {
        }

        @Override
        public void onCapureFrame(short[] pcmBuffer) {
            if (frameListener != null) {
                // The cast binds before the mask: the millisecond clock is cut to its low 32 bits
                // and the sign bit cleared, so the timestamp stays in 0..2^31-1 and wraps instead
                // of going negative.
                int timestamp = (int) System.currentTimeMillis() & 0x7FFFFFFF;
                frameCount++;
                // The byte array is twice as long as pcmBuffer, in the platform's native byte
                // order.
                frameListener.onFrame(shortsToBytes(pcmBuffer), frameSize, timestamp, frameCount);
            }
        }

    };

    public AudioCapture() {
        audioStream = NativeAudioStream.getInstance();
        audioStream.setCallback(streamCallback);
        audioStream.setEchoCancellationOn(true);
        // Echo cancellation gets the same first two arguments that startStreaming later passes.
        audioStream.configureEchoCancellation(16000000, frameSize / 2, 2400, 500);
    }

    public static AudioCapture getInstance() {
        if (instance == null) {
            instance = new AudioCapture();
        }
        return instance;
    }

    public void setFrameListener(FrameListener l) {
        frameListener = l;
    }

    public byte[] shortToBytes(short value) {
        return shortToBytesOrdered(value, isBigEndian());
    }

    /**
     * With big true the high byte goes first: 0x1234 gives {0x12, 0x34}, and with big false it
     * gives {0x34, 0x12}.
     */
    public byte[] shortToBytesOrdered(short value, boolean big) {
        byte[] buffer = new byte[2];
        if (big) {
            for (int i = buffer.length - 1; i >= 0; i--) {
                buffer[i] = (byte) (value & 0xFF);
                value = (short) (value >> 8);
            }
        } else {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) (value & 0xFF);
                value = (short) (value >> 8);
            }
        }
        return buffer;
    }

    /**
     * Sample i fills bytes 2i and 2i+1; an empty array gives an empty result.
     */
    public byte[] shortsToBytes(short[] values) {
        byte[] buffer = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            byte[] value = shortToBytes(values[i]);
            for (int b = 0; b < 2; b++) {
                buffer[(2 * i) + b] = value[b];
            }
        }
        return buffer;
    }

    public void startStreaming() {
        // A failed start only prints the exception and leaves streaming false, so a later call
        // tries again.
        if (!streaming) {
            synchronized (streamLock) {
                try {
                    audioStream.startStreaming(16000000, frameSize / 2);
                    streaming = true;
                } catch (AudioStreamException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopStreaming() {
        // If stopping throws, streaming stays true and the stream counts as still running.
        if (streaming) {
            synchronized (streamLock) {
                try {
                    audioStream.stopStreaming();
                    streaming = false;
                } catch (AudioStreamException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isBigEndian() {
        return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Called from inside the native capture callback, with the sequence taken from frameCount.
     */
    public interface FrameListener {
        void onFrame(byte[] buffer, int size, int timestamp, int sequence);
    }
}
