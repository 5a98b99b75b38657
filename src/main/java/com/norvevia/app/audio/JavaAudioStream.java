/*
 * Streams mono 16-bit PCM both ways on two background threads. One thread reads the microphone,
 * cuts the samples into fixed-size frames and passes each to the callback. The other sends frames
 * from write to a voice-call output track, and sends silence when none is waiting. startStreaming
 * starts both devices before the threads, and stopStreaming clears the loop flags and joins both
 * threads before it releases the devices. Echo cancellation always reports off and its setters do
 * nothing.
 */
package com.norvevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.norvevia.media.IAudioStream;

import java.util.Arrays;

public class JavaAudioStream implements IAudioStream {
    private static final boolean DEBUG = false;
    private static final String TAG = JavaAudioStream.class.getSimpleName();

    /**
     * Uses the smallest buffer the platform allows for mono 16-bit capture, and throws rather than
     * return a recorder whose native setup failed.
     */
    private static AudioRecord AudioRecordCreate(int sampleRateInHz) {
        int min = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioRecord audio = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRateInHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                min);

        if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new RuntimeException("AudioRecord initialize failed");
        }

        return audio;
    }

    /**
     * Uses the same pattern as the recorder factory, here for a streaming track on the voice-call
     * stream.
     */
    private static AudioTrack AudioTrackCreate(int sampleRateInHz) {
        int min = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack audio = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                sampleRateInHz,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                min,
                AudioTrack.MODE_STREAM);

        if (audio.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new RuntimeException("AudioTrack initialize failed");
        }

        return audio;
    }

    /**
     * DEBUG is false, so this returns at once and logs nothing.
     */
    private static void trace(String string) {
        if (!DEBUG) {
            return;
        }

        Log.d(TAG, string);
    }

    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;

    private volatile boolean mPlaybackLooping;
    private Thread mPlaybackThread;

    /**
     * Holds at most one waiting output frame. write sets it on the caller's thread and the
     * playback thread clears it once played, which is why it is volatile.
     */
    private volatile short[] mPlaybackBuffer = null;

    private volatile boolean mRecordLooping;
    private Thread mRecordThread;

    /**
     * Sized to exactly one frame in startStreaming and refilled by every read.
     */
    private short[] mRecordBuffer;

    /**
     * Holds samples left after the last whole frame of a read, to be put in front of the next
     * read. It is null when the last read ended on a frame edge.
     */
    private short[] mRecordTempBuffer = null;

    private int mSampleRateInHz;
    private int mFrameSizeInSamples;
    private AudioStreamCallback mCallback;

    private Runnable mPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // The flag is checked only at the top of each pass, so a stop waits for the current
            // blocking write to finish.
            while (true) {
                if (!mPlaybackLooping) {
                    return;
                }

                int writeSamples;

                if (mPlaybackBuffer == null) {
                    trace("mPlaybackRunnable >> playback empty sound");
                    writeSamples = mAudioTrack.write(emptySound(), 0, mFrameSizeInSamples);
                } else {
                    trace("mPlaybackRunnable >> playback sound frame.");

                    writeSamples = mAudioTrack.write(mPlaybackBuffer, 0, mPlaybackBuffer.length);

                    // Cleared before the callback runs, so a write made from inside
                    // onPlaybackFinished fills an empty slot.
                    mPlaybackBuffer = null;

                    mCallback.onPlaybackFinished();

                    trace("mPlaybackRunnable >> playback sound frame. end");
                }

                // Each pass must write exactly one frame. A frame of 320 samples when the frame
                // size is 160 stops this thread with an exception.
                if (writeSamples != mFrameSizeInSamples) {
                    throw new RuntimeException("playback size wrong. writeSamples=" + writeSamples + " FrameSizeInSamples=" + mFrameSizeInSamples);
                }
            }
        }
    };

    private Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (mRecordLooping) {
                int readSamples = mAudioRecord.read(mRecordBuffer, 0, mRecordBuffer.length);

                // A negative result is an error code, so the pass is skipped and the read is tried
                // again.
                if (readSamples < 0) {
                    continue;
                }

                short[] samples;

                // Example with frame size 160: 40 samples carried over plus a 160-sample read give
                // 200 samples. That makes one frame, and 40 samples carry over again.
                if (mRecordTempBuffer != null) {
                    samples = new short[readSamples + mRecordTempBuffer.length];

                    System.arraycopy(mRecordTempBuffer, 0, samples, 0, mRecordTempBuffer.length);
                    System.arraycopy(mRecordBuffer, 0, samples, mRecordTempBuffer.length, readSamples);

                    mRecordTempBuffer = null;
                } else {
                    samples = new short[readSamples];

                    System.arraycopy(mRecordBuffer, 0, samples, 0, readSamples);
                }

                int count = samples.length / mFrameSizeInSamples;

                // keep the incomplete tail for the next read
                if (samples.length % mFrameSizeInSamples > 0) {
                    mRecordTempBuffer = Arrays.copyOfRange(samples, count * mFrameSizeInSamples, samples.length);
                }

                for (int i = 0; i < count; i++) {
                    short[] frame = new short[mFrameSizeInSamples];

                    System.arraycopy(samples, i * mFrameSizeInSamples, frame, 0, frame.length);

                    // Runs on the recording thread, and each frame is a new array the callback may
                    // keep.
                    mCallback.onCapureFrame(frame);
                }
            }
        }
    };

    @Override
    public void configureEchoCancellation(int delay, int offsetMs, int offsetMsStdDev, int delayStdDev) {
    }

    @Override
    public void destroy() {
        // not implemented
    }

    @Override
    public boolean isEchoCancellationOn() {
        return false;
    }

    private short[] emptySound() {
        short[] zeros = new short[mFrameSizeInSamples];

        Arrays.fill(zeros, (short) 0);

        return zeros;
    }

    /**
     * An interrupt ends the wait early and is ignored.
     */
    private void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Must be set before startStreaming, because both threads call it with no null check.
     */
    @Override
    public void setCallback(AudioStreamCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setEchoCancellationOn(boolean value) {
        // We do nothing here, you can't change it.
    }

    /**
     * The track starts first. If the recorder then fails, the track is stopped and released before
     * the exception is rethrown.
     */
    @Override
    public void startStreaming(int sampleRate, int frameSizeInSamples) {
        mSampleRateInHz = sampleRate / 1000;

        mRecordBuffer = new short[frameSizeInSamples];

        mFrameSizeInSamples = frameSizeInSamples;

        mRecordTempBuffer = null;

        mAudioTrack = JavaAudioStream.AudioTrackCreate(mSampleRateInHz);

        mAudioTrack.play();

        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            throw new RuntimeException("audio track start playing failed.");
        }

        try {
            mAudioRecord = JavaAudioStream.AudioRecordCreate(mSampleRateInHz);

            mAudioRecord.startRecording();

            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new RuntimeException("audio track start playing failed.");
            }
        } catch (RuntimeException e) {
            mAudioTrack.stop();
            mAudioTrack.release();
            throw e;
        }

        // The threads start only after both devices are running, so the loops never touch a device
        // that is not ready.
        mPlaybackLooping = true;
        mPlaybackThread = new Thread(mPlaybackRunnable);
        mPlaybackThread.start();

        mRecordLooping = true;
        mRecordThread = new Thread(mRecordRunnable);
        mRecordThread.start();
    }

    @Override
    public void stopStreaming() {
        // Both flags are cleared before either join, so the two threads can wind down at the same
        // time.
        mPlaybackLooping = false;
        mRecordLooping = false;

        join(mPlaybackThread);
        mPlaybackThread = null;

        join(mRecordThread);
        mRecordThread = null;

        // Release comes after the joins, so no thread can still be reading or writing a released
        // device.
        mAudioTrack.release();
        mAudioRecord.release();
    }

    @Override
    public void write(short[] frame, int offset, int length) {
        trace("write");

        // The copy lets the caller reuse its array. length must equal the frame size, or the
        // playback thread throws.
        short[] buffer = new short[length];

        System.arraycopy(frame, offset, buffer, 0, length);

        // This replaces any frame that has not been played yet.
        mPlaybackBuffer = buffer;

        trace("write end");
    }
}
