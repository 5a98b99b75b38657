/*
 * Scans a device QR code with the camera and routes the decoded text into the add-device flow.
 * onResume builds a fresh CameraManager and either starts the camera at once or waits for
 * surfaceCreated, which first secures the CAMERA permission on Android 6.0 and later. initCamera2
 * then opens the driver and creates the CaptureHandler that drives preview and decoding. A decode
 * arrives in handleDecode, which turns the text into a uid, checks DeviceDatabase for a duplicate
 * and opens the next step. onPause stops the handler before closing the camera, and surfaceReady
 * carries whether the preview surface exists between these callbacks.
 */
package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.scanner.BeepManager;
import com.rallaria.linkbell.sdk.scanner.FinishOnCancelListener;
import com.rallaria.linkbell.sdk.scanner.InactivityTimer;
import com.rallaria.linkbell.sdk.scanner.ScanController;
import com.rallaria.linkbell.sdk.scanner.ScanStatus;
import com.rallaria.linkbell.sdk.scanner.camera.CameraManager;
import com.rallaria.linkbell.sdk.scanner.handler.CaptureHandler;
import com.rallaria.linkbell.sdk.scanner.view.ViewfinderView;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.widget.CustomDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

public final class QRCodeScan extends Activity implements SurfaceHolder.Callback,
        View.OnClickListener {
    private static final String TAG = QRCodeScan.class.getSimpleName();
    private ScanController scanController;
    private ViewfinderView viewfinderView;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume uses it to choose between starting
     * the camera now and registering for the surface callback.
     */
    private boolean surfaceReady;
    private CameraManager cameraManager;

    //跳过配网步骤标志
    private boolean skipNetConfig = false;

    private CaptureHandler captureHandler;

    /**
     * Set on each decode and cleared by showViewfinder; while it is set and status is NONE, the
     * back key restarts the preview instead of leaving.
     */
    private Result lastResult;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private boolean flashOn;
    private Map<DecodeHintType, ?> decodeHints;

    private Collection<BarcodeFormat> decodeFormats;
    private String characterSet;
    private ScanStatus status;
    /**
     * Holds a result that arrived while no CaptureHandler existed; deliverResult forwards it once
     * a handler is there.
     */
    private Result pendingResult;
    private Handler messageHandler = new ActivityMessageHandler(this);

    private DeviceDatabase dbHelper;

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * activity alive; code 200 toasts the parsed text from msg.obj and 300 toasts a parse failure.
     */
    static class ActivityMessageHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public ActivityMessageHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    Toast.makeText(activityRef.get(), "解析成功，结果为：" + msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 300:
                    Toast.makeText(activityRef.get(), "解析图片失败", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public ViewfinderView getViewfinderView() {
        return this.viewfinderView;
    }

    /**
     * Posts restart_preview to the capture handler after the delay, if the camera is running, and
     * shows the viewfinder at once, which also clears lastResult.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (this.captureHandler != null) {
            this.captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        this.showViewfinder();
    }

    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        String rstData = rawResult.getText();
        this.scanController.onActivity();
        this.lastResult = rawResult;
        this.inactivityTimer.onResult();
        // Empty text gets an error dialog whose message is just the format-error string; OK
        // restarts the preview after 500 ms so scanning resumes.
        if("".equals(rstData)) {
            rstData = this.getResources().getString(R.string.add_device_format_error) + rstData;
            AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeScan.this);
            builder.setTitle(getResources().getString(R.string.add_device_error_title)).setMessage(rstData)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    restartPreviewAfterDelay(500);
                                }
                            }).show();
        } else {
            // 判断是否重复添加设备
            String uid = rstData + "@";
            char domain = rstData.charAt(0);
            if(domain == 'A') {
                uid += GlobalConfig.DOMAIN_DEFAULT;
            } else if(domain == 'B') {
                uid += GlobalConfig.DOMAIN_YA;
            }
            boolean deviceExists = false;
            // A failing lookup is printed and the device is treated as new.
            try {
                deviceExists = dbHelper.exists(uid);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // A known uid skips configuration: after the toast, the completion activity from
            // LinkBellSdk opens with CLEAR_TOP, and this branch does not finish the scanner
            // itself.
            if(deviceExists) {
                Toast.makeText(this, getString(R.string.add_device_step2_2_already_exist), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(QRCodeScan.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                QRCodeScan.this.startActivity(intent);
            } else {
                // With SKIP_NET_CONFIG set, the uid goes straight to step 2_2 with FROM=1;
                // otherwise it goes to step 2_1 for network setup. Either way the scanner then
                // finishes.
                if(skipNetConfig) {
                    Intent intent = new Intent(QRCodeScan.this, AddDeviceStep2_2Activity.class);
                    intent.putExtra("FROM", 1);
                    intent.putExtra("UID", uid);
                    QRCodeScan.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(QRCodeScan.this, AddDeviceStep2_1Activity.class);
                    intent.putExtra("UID", uid);
                    QRCodeScan.this.startActivity(intent);
                }
                QRCodeScan.this.finish();
            }
        }
    }

    public Handler getHandler() {
        return this.captureHandler;
    }

    /**
     * Without a handler, the argument replaces pendingResult, even when null. With a handler, a
     * non-null argument wins over the stashed result, which is sent as decode_succeeded and then
     * cleared, so it is delivered at most once.
     */
    private void deliverResult(Bitmap barcode, final Result rawResult) {
        if (this.captureHandler == null) {
            this.pendingResult = rawResult;
        } else {
            if (rawResult != null) {
                this.pendingResult = rawResult;
            }

            if (this.pendingResult != null) {
                Message message = Message.obtain(this.captureHandler, R.id.decode_succeeded,
                        this.pendingResult);
                this.captureHandler.sendMessage(message);
            }
            this.pendingResult = null;
        }
    }

    /**
     * Clearing lastResult here stops the back key from restarting the preview again.
     */
    private void showViewfinder() {
        this.viewfinderView.setVisibility(View.VISIBLE);
        this.lastResult = null;
    }

    public CameraManager getCameraManager() {
        return this.cameraManager;
    }

    public void drawViewfinder() {
        this.viewfinderView.drawViewfinder();
    }

    @Override
    public void onClick(View v) {
        int mID = v.getId();
        // Opens a chooser for any image type; the pick comes back under request code 100.
        if (mID == R.id.capture_scan_photo) {
            // 图片识别
            Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
            innerIntent.setType("image/*");
            Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
            this.startActivityForResult(wrapperIntent, 100);
        } else if (mID == R.id.capture_flashlight) {
            // flashOn mirrors the torch state so each tap flips it; it is not reset in onResume.
            if (this.flashOn) {
                this.cameraManager.setTorch(false);
                this.flashOn = false;
            } else {
                this.cameraManager.setTorch(true);
                this.flashOn = true;
            }
        } else if (mID == R.id.btn_qr_capture_back) {
            // 取消扫描
            Intent intent = new Intent();
            intent.putExtra("UID", "");
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.qr_capture);

        // Read once here; handleDecode uses it to choose the next step.
        skipNetConfig = getIntent().getBooleanExtra("SKIP_NET_CONFIG", false);
        this.surfaceReady = false;
        this.scanController = new ScanController(this);
        this.inactivityTimer = new InactivityTimer(this);
        this.beepManager = new BeepManager(this);
        findViewById(R.id.capture_scan_photo).setOnClickListener(this);
        findViewById(R.id.capture_flashlight).setOnClickListener(this);
        findViewById(R.id.btn_qr_capture_back).setOnClickListener(this);

        dbHelper = new DeviceDatabase(this);
    }

    @Override
    protected void onDestroy() {
        // Only the scan controller and the database are released here; the camera driver was
        // already closed in onPause.
        this.scanController.shutdown();
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys zoom and the camera and focus keys are swallowed, all reaching the final
        // return true; back only restarts the preview while a result is held and status is NONE.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                this.cameraManager.zoomIn();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.cameraManager.zoomOut();
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (this.status == ScanStatus.NONE && this.lastResult != null) {
                    this.restartPreviewAfterDelay(0L);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The handler is quit synchronously before closeDriver, so decoding stops before the
        // camera is released; setting it to null makes deliverResult stash results until the next
        // initCamera2.
        if (this.captureHandler != null) {
            this.captureHandler.quitSynchronously();
            this.captureHandler = null;
        }

        this.scanController.onPause();
        this.beepManager.stop();
        this.inactivityTimer.stop();
        this.cameraManager.closeDriver();
        // onResume adds the callback only when the surface was not ready, so it is removed in the
        // same case.
        if (!surfaceReady) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as from an interrupted request, only goes to super. A denial
        // shows the same dialog as surfaceCreated, which asks again or finishes. A grant does
        // nothing here; the camera then starts on the next onResume, which calls initCamera2
        // because surfaceCreated has already set surfaceReady.
        if(grantResults.length > 0) {
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                new CustomDialog.Builder(this)
                        .setTitle(R.string.authority_request_title)
                        .setMessage(getString(R.string.authority_request_camera))
                        .setPositiveButton(R.string.authority_allow,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(QRCodeScan.this,
                                                new String[]{Manifest.permission.CAMERA}, 0);
                                    }
                                })
                        .setNegativeButton(R.string.authority_deny,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        QRCodeScan.this.finish();
                                    }
                                })
                        .create()
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager on every resume, since onPause closed the previous driver; the
        // viewfinder is pointed at it before either start path runs.
        this.cameraManager = new CameraManager(this.getApplication());
        this.viewfinderView = (ViewfinderView) findViewById(R.id.capture_viewfinder_view);
        this.viewfinderView.setCameraManager(this.cameraManager);
        this.captureHandler = null;
        this.lastResult = null;
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // With the surface still alive the camera starts now; otherwise surfaceCreated starts it
        // when the callback fires.
        if (this.surfaceReady) {
            this.initCamera2(surfaceHolder);
        } else {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
        }

        this.inactivityTimer.start();
        this.beepManager.start(this.cameraManager);
        this.scanController.onResume();
        // Decode settings are reset to null on every resume and passed as they stand to the next
        // CaptureHandler.
        this.status = ScanStatus.NONE;
        this.decodeFormats = null;
        this.characterSet = null;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera2 then throws IllegalStateException for it if a
        // start is attempted.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!this.surfaceReady) {
            // Set before the permission check, so a later onResume starts the camera directly once
            // permission is settled.
            this.surfaceReady = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The explanation dialog appears when the user has denied before; Allow
                    // requests the permission with code 0 and Deny finishes the activity.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(QRCodeScan.this, Manifest.permission.CAMERA)) {
                        new CustomDialog.Builder(this)
                                .setTitle(R.string.authority_request_title)
                                .setMessage(getString(R.string.authority_request_camera))
                                .setPositiveButton(R.string.authority_allow,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ActivityCompat.requestPermissions(QRCodeScan.this,
                                                        new String[]{Manifest.permission.CAMERA}, 0);
                                            }
                                        })
                                .setNegativeButton(R.string.authority_deny,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                QRCodeScan.this.finish();
                                            }
                                        })
                                .create()
                                .show();
                    } else {
                        // 申请打开权限
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA}, 0);
                        // Returns without starting the camera; the start waits for the permission
                        // answer.
                        return;
                    }
                } else {
                    this.initCamera2(holder);
                }
            } else {
                this.initCamera2(holder);
            }
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
    }

    /**
     * Throws on a null holder and does nothing if the camera is already open, which covers a late
     * surface callback after onResume already started it. An IOException or RuntimeException from
     * opening the driver ends in the camera error dialog.
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        } else if (this.cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
        } else {
            try {
                this.cameraManager.openDriver(surfaceHolder);
                if (this.captureHandler == null) {
                    this.captureHandler = new CaptureHandler(this,
                            this.decodeFormats, this.decodeHints, this.characterSet,
                            this.cameraManager);
                }

                // Flushes any result stashed while no handler existed.
                this.deliverResult(null, null);
            } catch (IOException e) {
                Log.w(TAG, e);
                this.showCameraError();
            } catch (RuntimeException e) {
                Log.w(TAG, "Unexpected error initializing camera", e);
                this.showCameraError();
            }

        }
    }

    /**
     * The dialog carries only the app name as its title; cancelling it runs the listener built
     * with this activity.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(FileUtils.getAppName(this));
        builder.setOnCancelListener(new FinishOnCancelListener(this));
        builder.show();
    }
}
