/*
 * The preview surface drives the camera's lifetime: surfaceCreated opens the camera and starts the
 * preview, and surfaceDestroyed releases it. Each preview frame is handed to the QR reader, and
 * the first frame that decodes sets the result and finishes the activity. Without camera
 * permission the activity asks for it, then either recreates itself or finishes.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code with the back camera: preview frames are decoded until one holds a code, which
 * is returned with RESULT_OK as the String extra "result".
 */
public class ScanQRActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final QRCodeReader mReader = new QRCodeReader();
	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Until permission is granted, opening the camera in surfaceCreated fails and a toast
			// is shown.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Recreating rebuilds the surface, so surfaceCreated runs again and can now open the
			// camera.
			recreate();
		} else {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none; the next call then throws, and the catch below handles it.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) { // no camera, no permission yet, or in use
			e.printStackTrace();
			Toast.makeText(this, R.string.scanning_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The callback is cleared before release so that no frame is delivered for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The frame is read from its start as a full-size plane of luminance bytes, with no
			// crop and no mirroring. A ReaderException means this frame holds no code, and the
			// next frame is tried.
			String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			// The decoded text is returned as the String extra "result".
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}
}
