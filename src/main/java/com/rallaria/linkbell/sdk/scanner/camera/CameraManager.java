/*
 * Holds at most one Camera, opened on demand by openDriver and released by closeDriver, and tracks
 * whether its preview runs so start and stop are not repeated. Each method that touches the camera
 * is synchronized and does nothing when none is open. Frames are delivered one at a time: each
 * requestPreviewFrame arms a one-shot callback that posts the next frame to a handler.
 */
package com.rallaria.linkbell.sdk.scanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera while the scan screen shows it: preview on a surface, one-shot preview
 * frames for decoding, torch and zoom.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
    private Camera camera;
    private boolean previewing;

    public CameraManager(Context context) {
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open opens the first back-facing camera and returns null when the device has
            // none.
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("No camera");
            }
            camera = opened;
        }
        // A second call reuses the open camera and only moves its preview to the new surface.
        camera.setPreviewDisplay(holder);
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous focus is set only where supported; otherwise the camera's default focus mode
        // stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release so previewing is false for the next open.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what: arg1 width, arg2 height, obj the
     * NV21 bytes.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // Nothing is armed while the preview is stopped, so such a request yields no frame and
        // must be repeated after startPreview.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // Size is read from the camera when the frame arrives and packed into arg1 and
                    // arg2.
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> flashModes = params.getSupportedFlashModes();
            // Unsupported modes are skipped without error, e.g. a camera with no flash lists no
            // torch mode.
            if (flashModes != null && flashModes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        }
    }

    public void zoomIn() {
        zoom(1);
    }

    public void zoomOut() {
        zoom(-1);
    }

    private synchronized void zoom(int step) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                // Zoom moves one step within 0..max; e.g. with max 30, zoomIn at 30 stays at 30
                // and zoomOut at 0 stays at 0.
                params.setZoom(Math.max(0, Math.min(params.getMaxZoom(), params.getZoom() + step)));
                camera.setParameters(params);
            }
        }
    }
}
