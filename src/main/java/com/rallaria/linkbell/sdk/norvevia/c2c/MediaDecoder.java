/*
 * Decodes incoming audio and video packets and passes the decoded PCM samples and image buffers to
 * registered listeners. One shared instance must be initialized, then started on the main thread,
 * before putAudio or putVideo accept data. stop and release undo those steps, and release calls
 * stop itself when the decoder is still started. With hardware decoding, packets go straight to
 * the codec objects; otherwise they wait in two queues of 255 entries that two worker threads
 * drain, video through the codec and audio through Faad. All decoded output comes back through one
 * DecodeCallback, which forwards it to the listener sets only while the decoder is started.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.AudioCodec;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoCodec;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 音视频解码类
 */
public final class MediaDecoder {

    private static final String TAG = MediaDecoder.class.getSimpleName();

    /**
     * Created on first use by getInstance and then shared by every caller.
     */
    private static MediaDecoder instance;

    private VideoCodec videoCodec;

    /**
     * A new instance is made in each start, so its first-frame flags reset for every session. stop
     * sets this field to null, and AudioFrameQueue checks for that before forwarding audio.
     */
    private DecodeCallback decodeCallback;

    /**
     * Copy-on-write sets let listeners be added or removed while a decode thread iterates over
     * them. Adding a listener that is already present changes nothing. The sets are created in
     * initialize and are null after release.
     */
    private CopyOnWriteArraySet<VideoListener> videoListeners;

    private CopyOnWriteArraySet<AudioListener> audioListeners;

    private AudioCodec audioCodec;

    /**
     * Used only in software mode; putVideo fills it and VideoDecodeThread drains it.
     */
    private VideoFrameQueue videoQueue;

    /**
     * Used only in software mode; putAudio fills it and AudioDecodeThread drains it.
     */
    private AudioFrameQueue audioQueue;

    private ControlHandler controlHandler;

    private VideoDecodeThread videoThread;

    private AudioDecodeThread audioThread;

    /**
     * Set by initialize and cleared by release. Most public methods throw RuntimeException while
     * it is false; the is* getters do not.
     */
    private boolean initialized;

    /**
     * Set at the end of start and cleared at the end of stop. While it is false, the put methods
     * throw and DecodeCallback drops decoded output.
     */
    private boolean started;

    private StartStopAction startStopAction;

    /**
     * Fixed at initialize. It chooses between direct codec calls and the queue-and-thread path in
     * putAudio and putVideo.
     */
    private boolean useHardwareDecode; // true:硬解码 false:软解码

    /**
     * 音频数据监听器
     */
    public interface AudioListener {

        /**
         * 接收到第一帧音频数据
         * @param pcms 音频数据
         * @param size 音频数据长度
         * @param sampleRate 音频采样率
         * @param reserve1 保留数据 1
         * @param reserve2 保留数据 2
         */
        public void onFirstAudio(short[] pcms, int size, int sampleRate, int reserve1, int reserve2);

        /**
         * 接收到音频数据
         * @param pcms 音频数据
         * @param size 音频数据长度
         * @param sampleRate 音频采样率
         * @param reserve1 保留数据 1
         * @param reserve2 保留数据 2
         */
        public void onAudio(short[] pcms, int size, int sampleRate, int reserve1, int reserve2);
    }

    /**
     * 视频数据监听器
     */
    public interface VideoListener {

        /**
         * 接收到第一帧视频数据
         * @param imageBuffers 视频数据
         * @param size 视频数据长度
         * @param frameWidth 帧宽度
         * @param frameHeight 帧高度
         */
        public void onFirstVideo(byte[] imageBuffers, int size, int frameWidth, int frameHeight);

        /**
         * 接收到视频数据
         * @param imageBuffers 视频数据
         * @param size 视频数据长度
         * @param frameWidth 帧宽度
         * @param frameHeight 帧高度
         */
        public void onVideo(byte[] imageBuffers, int size, int frameWidth, int frameHeight);
    }

    /**
     * Audio or Video decode action
     */
    private interface StartStopAction {

        public void onStart();

        public void onStop();
    }

    /**
     * Runs start and stop actions on the Looper of the thread that created it. start creates it on
     * the main thread, so the actions run there. what 1 means start and what 2 means stop; a null
     * obj is ignored.
     */
    private static class ControlHandler extends Handler {

        public ControlHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            int code = msg.what;
            StartStopAction action = (StartStopAction) msg.obj;

            if (1 == code) {
                if (action != null)
                    action.onStart();
            } else if (2 == code) {
                if (action != null)
                    action.onStop();
            }
        }
    }

    /**
     * 视频帧队列, 由视频解码线程取出并解码
     */
    private class VideoFrameQueue extends CommandQueue {

        public VideoFrameQueue(int capacity) {
            super(capacity);
        }

        @Override
        protected boolean dispatch(byte[] buffers, int length, int flag,
                                   int width, int height,
                                   int timestamp, int frameType) {

            // Runs on the video decode thread. A negative codec result becomes false, which the
            // thread logs before moving on to the next frame.
            int value = videoCodec.decode(buffers, length, flag,
                    timestamp, width, frameType, height);

            if (value < 0)
                return false;

            return true;
        }
    }

    private class AudioFrameQueue extends FrameQueue {

        public AudioFrameQueue(int capacity) {
            super(capacity);
        }

        @Override
        protected boolean handleFrame(byte[] buffers, int length,
                                      int unit, int timestamp, int frameInfo) {
            Integer outputSampleRate = new Integer(0);
            short[] pcms = Faad.decode(buffers, length, outputSampleRate);

            if (pcms != null) {
                // Read once into a local because stop can set the field to null from another
                // thread between the check and the call.
                DecodeCallback callback = decodeCallback;
                if (callback != null)
                    callback.onAudioDecoded(pcms, pcms.length, timestamp, outputSampleRate, 1);
            }

            // Always true, even when decoding produced no samples, so audio decode failures never
            // reach the thread's error log.
            return true;
        }
    }

    /**
     * The single sink registered with both codecs in start. Each instance keeps its own
     * first-frame flags.
     */
    private class DecodeCallback implements VideoCallback, AudioCallback {

        /**
         * Once any listener has received onFirstVideo, every later delivery in this session uses
         * onVideo.
         */
        private boolean videoFirstSent;

        private boolean audioFirstSent;

        @Override
        public void onVideoDecoded(byte[] yuvs, int size, int width, int height, int frameInfo) {
            // Frames that arrive while the decoder is not started are dropped, not buffered.
            if (videoListeners != null) {
                if (started) {
                    Iterator<VideoListener> it = videoListeners.iterator();
                    while (it.hasNext()) {
                        VideoListener listener = it.next();

                        if (!videoFirstSent) {
                            listener.onFirstVideo(yuvs, size, width, height);
                            videoFirstSent = true;
                        } else {
                            listener.onVideo(yuvs, size, width, height);
                        }

                    }
                }
            }

        }

        @Override
        public void onAudioDecoded(short[] pcms, int size, int timestamp, int sampleRate, int channelCount) {

            // Audio is dropped when the decoder is not started or after release has set the set to
            // null.
            if (audioListeners == null || !started)
                return;

            Iterator<AudioListener> it = audioListeners.iterator();
            while (it.hasNext()) {
                AudioListener listener = it.next();

                if (!audioFirstSent) {
                    listener.onFirstAudio(pcms, size, timestamp, sampleRate, channelCount);
                    audioFirstSent = true;
                } else {
                    listener.onAudio(pcms, size, timestamp, sampleRate, channelCount);
                }
            }
        }
    }

    /**
     * audio decode thread
     */
    private class AudioDecodeThread extends Thread {

        /**
         * Set by stop together with an interrupt and checked before each frame is taken.
         */
        boolean stopRequested;

        public AudioDecodeThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            stopRequested = false;

            // The loop ends when the flag is set or the thread is interrupted. An
            // InterruptedException thrown while taking a frame also ends it.
            while (!stopRequested && !isInterrupted()) {
                try {
                    // A false result is logged and the loop continues with the next frame.
                    if (audioQueue.takeFrame() == false) {
                        Log.e(TAG, "audio frame decode fail");
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * video decode thread
     */
    private class VideoDecodeThread extends Thread {

        boolean stopRequested;

        public VideoDecodeThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            stopRequested = false;

            // Ends on the stop flag, on interruption, or on an InterruptedException from consume.
            while (!stopRequested && !isInterrupted()) {
                try {
                    if (videoQueue.consume() == false) {
                        Log.e(TAG, "video frame decode fail");
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private MediaDecoder() {

    }

    /**
     * Construction does nothing, so initialize must be called before any other method.
     */
    public static MediaDecoder getInstance() {
        if (instance == null)
            instance = new MediaDecoder();

        return instance;
    }

    /**
     * 输入音频数据并提交解码
     * @param packets 音频原始数据
     * @param length 数据长度
     * @param sampleRate 采样频率
     * @param format 待解码音频流数据的封装格式
     * @param unitSize 音频帧单位大小
     * @return >= 0:解码输出大小 < 0:解码错误码
     */
    public int putAudio(byte[] packets, int length, int sampleRate, int format, int unitSize) {

        int outputLength;

        // The checks run in this order, so a call before initialize reports that problem even when
        // the data is null.
        if (initialized == false)
            throw new RuntimeException("not initialize the deocder");

        if (started == false)
            throw new RuntimeException("not started the decoder");

        if (packets == null)
            throw new RuntimeException("audio data is null");

        if (length < 1)
            throw new RuntimeException("audio data length is abnormal (" + length + ")");

        // Hardware mode returns the codec's own result. Software mode returns the length when the
        // frame is queued, or its negative when the queue throws IllegalStateException. For a
        // 512-byte packet that is 512 or -512.
        if (useHardwareDecode) {

            // 硬解码
            outputLength = audioCodec.decode(packets, length, sampleRate, format, unitSize);

        } else {

            // 软解码
            try {
                // Only queues the frame; decoding happens later on the audio thread, so a positive
                // return says nothing about decode success.
                audioQueue.offerFrame(packets, length, sampleRate, format, unitSize);

                // 数据成功放入队列
                outputLength = length;
            } catch (IllegalStateException e) {
                Log.e(TAG, "video frame queue is full, can not add the new frame, frameId = " +
                           unitSize);

                // 队列已满
                outputLength = -length;
            }
        }

        return outputLength;
    }

    /**
     * 输入视频数据并实施解码
     * @param images 视频原始数据
     * @param length 数据长度
     * @param frameWidth 视频帧宽度
     * @param frameHeight 视频帧高度
     * @param timeSize 时间戳大小
     * @param unitSize 视频帧单位大小
     * @param frameType 视频帧类型
     * @return >= 0:解码输出大小 < 0:解码错误码
     */
    public int putVideo(byte[] images, int length, int frameWidth, int frameHeight,
                        int timeSize, int unitSize, int frameType) {

        int outputLength;

        if (initialized == false)
            throw new RuntimeException("not initialize the decoder");

        if (started == false)
            throw new RuntimeException("not started the decoder");

        if (images == null)
            throw new RuntimeException("video data is null");

        if (length < 1)
            throw new RuntimeException("video data length is abnormal (" + length + ")");

        // Same return rule as putAudio: the codec's result in hardware mode, or plus or minus
        // length for a queued or rejected frame.
        if (useHardwareDecode) {

            // 硬解码
            outputLength = videoCodec.decode(images, length, frameWidth,
                    unitSize, frameHeight, frameType, timeSize);

        } else {

            // 软解码
            try {
                // A positive return only means the frame was queued. A decode failure appears
                // later as a log line from the video thread.
                videoQueue.enqueue(images, length, frameWidth, frameHeight, timeSize, unitSize, frameType);

                // 数据成功放入队列
                outputLength = length;
            } catch (IllegalStateException e) {
                Log.e(TAG, "video frame queue is full, can not add the new frame, frameId = " +
                           frameType);

                // 将视频数据放入队列里, 队列已满
                outputLength = -length;
            }
        }

        return outputLength;
    }

    /**
     * 初始化解码器
     * @param hardwareDecode true:硬解码 false:软解码
     */
    public synchronized void initialize(boolean hardwareDecode) {
        // Can run again only after release has cleared the flag.
        if (initialized)
            throw new RuntimeException("already initialize the decoder");

        // The queues and listener sets are created in both modes, so listener methods and release
        // work whichever mode is chosen.
        videoQueue = new VideoFrameQueue(255);
        audioQueue = new AudioFrameQueue(255);

        videoListeners = new CopyOnWriteArraySet<VideoListener>();
        audioListeners = new CopyOnWriteArraySet<AudioListener>();

        // Both codecs and Faad are initialized whatever the mode; release tears down the two
        // codecs.
        videoCodec = VideoCodec.getInstance();
        videoCodec.initial();
        audioCodec = AudioCodec.getInstacne();
        audioCodec.initial();
        Faad.init();

        useHardwareDecode = hardwareDecode;
        initialized = true;
    }

    /**
     * 添加 {@link AudioListener} 监听器
     * @param l 指定的监听器
     * @return true:添加成功 false:重复添加
     */
    public boolean addAudioListener(AudioListener l) {

        if (initialized == false)
            throw new RuntimeException("not initialize decoder");

        // A null listener returns false instead of throwing, the same result as a duplicate.
        if (l == null)
            return false;

        return audioListeners.add(l);
    }

    /**
     * 添加 {@link VideoListener} 监听器
     * @param l 指定的监听器
     * @return true:添加成功 false:重复添加
     */
    public boolean addVideoListener(VideoListener l) {

        if (initialized == false)
            throw new RuntimeException("not initialize decoder");

        if (l == null)
            return false;

        return videoListeners.add(l);
    }

    /**
     * Synchronized like initialize, release, start and stop, so it reads the flag under their
     * lock. The listener methods are not synchronized.
     */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * 删除指定 {@link AudioListener} 监听器
     * @param l 监听器对象
     * @return true:删除成功 false:删除失败
     */
    public boolean removeAudioListener(AudioListener l) {

        // Returns false for null or for a listener that is not registered.
        if (initialized == false)
            throw new RuntimeException("not initialize decoder");

        if (l == null)
            return false;

        return audioListeners.remove(l);
    }

    /**
     * 删除指定 {@link VideoListener} 监听器
     * @param l 监听器对象
     * @return true:删除成功 false:删除失败
     */
    public boolean removeVideoListener(VideoListener l) {

        if (initialized == false)
            throw new RuntimeException("not initialize decoder");

        if (l == null)
            return false;

        return videoListeners.remove(l);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * release audio or video decoder resources
     */
    public synchronized void release() {

        if (initialized == false)
            throw new RuntimeException("not initialize the decoder");

        // Stopping first joins the decode threads, so nothing is still reading the queues or
        // codecs when they are cleared and released below.
        if (started == true)
            stop();

        videoQueue.clear();
        videoQueue = null;

        audioQueue.clear();
        audioQueue = null;

        videoListeners.clear();
        audioListeners.clear();

        videoListeners = null;
        audioListeners = null;

        videoCodec.release();
        videoCodec = null;

        audioCodec.release();
        audioCodec = null;

        System.gc();

        // Cleared last; after this, initialize may be called again.
        initialized = false;
    }

    public synchronized void start() {

        // Must run on the main thread because the ControlHandler created below binds to the
        // current thread's Looper.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("must be running on main thread");

        if (initialized == false)
            throw new RuntimeException("not initialize the decoder");

        if (started)
            throw new RuntimeException("already started the decoder");

        // The callback is wired to both codecs before the threads start, so the first decoded
        // frame already has a sink.
        decodeCallback = new DecodeCallback();
        videoCodec.setVideoCallback(decodeCallback);
        audioCodec.setAudioCallback(decodeCallback);

        videoThread = new VideoDecodeThread("VIDEO");
        videoThread.start();
        audioThread = new AudioDecodeThread("AUDIO");
        audioThread.start();

        controlHandler = new ControlHandler();

        // The start action is posted rather than called, so it runs after start returns. started
        // becomes true only after the threads and handler exist.
        Message msg = controlHandler.obtainMessage();
        msg.what = 1; // start action
        msg.obj = startStopAction;
        controlHandler.sendMessage(msg);

        // update the control status
        started = true;
    }

    public synchronized void stop() {

        if (initialized == false)
            throw new RuntimeException("not initialize the decoder");

        if (started == false)
            throw new RuntimeException("not started the decoder");

        // Callbacks are detached first so that frames still finishing inside the codecs are not
        // delivered after stop.
        decodeCallback = null;
        videoCodec.setVideoCallback(null);
        audioCodec.setAudioCallback(null);

        // The interrupt wakes a thread blocked on its queue; the flag covers a thread that is
        // between iterations.
        videoThread.interrupt();
        videoThread.stopRequested = true;
        audioThread.interrupt();
        audioThread.stopRequested = true;

        Thread thread = videoThread;

        // Joins the video thread, then the audio thread. If the caller is interrupted during the
        // first join, the audio join is skipped and the warning names the thread that was being
        // awaited.
        try {
            thread.join();
            thread = audioThread;
            thread.join();
        } catch (InterruptedException e) {
            Log.w(TAG, "wait thread break error (" + thread.getName() + ")");
        }

        videoThread = null;
        audioThread = null;

        // The stop action is posted to the main thread and runs after stop returns. The handler is
        // then dropped, and the next start creates a new one.
        Message msg = controlHandler.obtainMessage();
        msg.what = 2; // stop action
        msg.obj = startStopAction;
        controlHandler.sendMessage(msg);
        controlHandler = null;

        started = false;
    }
}
