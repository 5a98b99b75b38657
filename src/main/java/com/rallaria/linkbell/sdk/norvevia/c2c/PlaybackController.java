/*
 * Starts and stops playback on a channel by submitting PlaybackCommand tasks, and reports progress
 * through overridable callbacks that all run on the main thread. Each request first posts a start
 * notice (onStarted), then submits a task; a refused submission posts onError with code -1.
 * Replies from the task arrive on the same handler. Status messages call onStopped and result
 * messages call onError with the code the task supplied.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 回放控制类
 */
public class PlaybackController extends PlaybackCommand {

    private static final String TAG = PlaybackController.class.getSimpleName();

    private C2CManager playbackManager;

    private PlaybackHandler playbackHandler;

    private int channel;

    private int streamType;

    private int quality;

    private int option;

    public PlaybackController() {
        super();

        // Required because PlaybackHandler, created below, binds to the current thread's Looper,
        // which puts every callback on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("must be run on main thread");

        playbackManager = C2CManager.getInstance2();
        playbackHandler = new PlaybackHandler(this);
    }

    /**
     * 回放命令执行成功时的回调
     * @param requestId 任务ID
     */
    protected void onStopped(int requestId, boolean stop) {

    }

    /**
     * 回放命令提交时的回调
     * @param requestId 任务ID
     */
    protected void onStarted(int requestId, boolean start) {

    }

    /**
     * 标识启动或停止回放命令解析失败时的回调
     * @param requestId 任务ID
     * @param request true:开启播放 false:关闭播放
     * @param error 错误码
     */
    protected void onError(int requestId,
                           boolean request,
                           int error) {

    }

    public void stopPlayback(int infraredFlag) {

        Message startMsg = playbackHandler.obtainMessage();
        startMsg.what = 1;
        // Uses the channel saved by the last startPlayback, or 0 if startPlayback has never been
        // called.
        startMsg.arg1 = channel;
        startMsg.arg2 = 0x00;
        playbackHandler.sendMessage(startMsg);

        // Each request creates a new task that reports to this controller's handler.
        PlaybackCommand task = new PlaybackCommand(channel, false, playbackHandler);

        // The onStarted message is queued before this check, so a refused submission produces
        // onStarted followed by onError(channel, false, -1), in that order.
        if (CommandDispatcher.getInstance().submit(task) == false) {
            Message errorMsg = playbackHandler.obtainMessage();
            errorMsg.what = 2;
            errorMsg.arg1 = channel;
            errorMsg.arg2 = 0x00;
            playbackHandler.sendMessage(errorMsg);
        }
    }

    public void startPlayback(int channel, int streamType, int quality, int infraredFlag) {

        // The channel is kept so that a later stopPlayback targets the same one.
        this.channel = channel;
        this.streamType = streamType;
        this.quality = quality;
        this.option = infraredFlag;

        Message startMsg = playbackHandler.obtainMessage();
        startMsg.what = 1;
        startMsg.arg1 = this.channel;
        startMsg.arg2 = 0x01;
        playbackHandler.sendMessage(startMsg);

        PlaybackCommand task = new PlaybackCommand(this.channel, true, playbackHandler);

        if (CommandDispatcher.getInstance().submit(task) == false) {
            Message errorMsg = playbackHandler.obtainMessage();
            errorMsg.what = 2;
            errorMsg.arg1 = this.channel;
            errorMsg.arg2 = 0x01;
            playbackHandler.sendMessage(errorMsg);
        }
    }

    /**
     * Keeps a strong reference to its controller for as long as messages are pending.
     */
    private static class PlaybackHandler extends Handler {

        PlaybackController owner;

        public PlaybackHandler(PlaybackController controller) {
            super();

            owner = controller;
        }

        @Override
        public void handleMessage(Message msg) {

            int code = msg.what;

            if (1 == code) {

                // arg2 is nonzero for an enable request and zero for a disable request; this holds
                // for every message code handled here.
                owner.onStarted(msg.arg1, msg.arg2 != 0x00);
            } else if (2 == code) {

                owner.onError(msg.arg1, msg.arg2 != 0x00, -1);
            } else if (32769 == code) {

                owner.onStopped(msg.arg1, msg.arg2 != 0x00);
            } else if (32770 == code) {

                // Safe to unbox because sendResult always puts an Integer in obj for what 32770.
                int error = (Integer) msg.obj;

                owner.onError(msg.arg1, msg.arg2 != 0x00, error);
            }
        }
    }
}
