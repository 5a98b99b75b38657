/*
 * Bound to the looper of the thread that constructs it, it merges decode hints, starts a decode
 * thread, starts the preview and arms the first frame request. Each frame goes from the camera's
 * one-shot callback to the decode thread, whose result comes back here as decode_succeeded or
 * decode_failed; a failure arms the next frame, while a success stops the loop until
 * restart_preview is sent. After quitSynchronously clears running, any message still arriving is
 * ignored.
 */
package com.rallaria.linkbell.sdk.scanner.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.QRCodeScan;
import com.rallaria.linkbell.sdk.scanner.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan: starts the preview, decodes preview frames on a worker thread with zxing and
 * hands a result to QRCodeScan.handleDecode. Until then every failed frame asks for the next one.
 */
public final class CaptureHandler extends Handler {
    private final QRCodeScan activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Cleared by quitSynchronously; handleMessage checks it before anything else.
     */
    private boolean running = true;

    public CaptureHandler(QRCodeScan activity, Collection<BarcodeFormat> formats,
                          Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Caller formats replace any POSSIBLE_FORMATS in baseHints; null or empty means QR codes
        // only.
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                formats == null || formats.isEmpty() ? EnumSet.of(BarcodeFormat.QR_CODE) : formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        // Created after start() so getLooper returns the running thread's looper.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // obj is the preview bytes and arg1 and arg2 the width and height, as
                // CameraManager.requestPreviewFrame packs them.
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
        // The preview must run first, because requestPreviewFrame does nothing while it is
        // stopped.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Preview data starts with a full-size luminance plane, so the source reads only that
            // plane, cropped to the whole frame and not mirrored.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException | IllegalArgumentException e) {
            // not found in this frame
        } finally {
            // reset clears what decodeWithState keeps between calls, so each frame starts fresh,
            // including after a failure.
            reader.reset();
        }
        if (result != null) {
            // Posting to this handler moves the result off the decode thread to the thread that
            // built the handler.
            obtainMessage(R.id.decode_succeeded, result).sendToTarget();
        } else {
            sendEmptyMessage(R.id.decode_failed);
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            // No new frame is requested here, so scanning stops until restart_preview arrives.
            activity.handleDecode((Result) message.obj, null, 1f);
        } else if (message.what == R.id.decode_failed) {
            cameraManager.requestPreviewFrame(decodeHandler, 0);
        }
    }

    private void restartPreviewAndDecode() {
        cameraManager.requestPreviewFrame(decodeHandler, 0);
        activity.drawViewfinder();
    }

    /**
     * Stops the preview and the decode thread; no message is handled afterwards.
     */
    public void quitSynchronously() {
        // Cleared first so messages already queued are dropped by handleMessage.
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for the decode thread to end; a decode running longer is not
            // waited for.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue shutting down
        }
        // Removing pending messages leaves nothing queued from the scan after shutdown.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }
}
