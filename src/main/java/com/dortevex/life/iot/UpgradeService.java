/*
 * Drives and reports a firmware upgrade through an IoTService named "upgrade". The FirmwareInfo
 * constructors build a request holding model, latest version and URL. The IoTService constructor
 * decodes a received status, handling both version "2.0" services and older start/finish reports.
 * start() sends the update, registers this object for value changes and arms a three-minute
 * main-thread timeout. Whichever of a finish report, the timeout or a request exception comes
 * first unregisters and reports to the OnUpgradeListener; stop() cancels both without reporting.
 */
package com.dortevex.life.iot;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jivesoftware.smack.XMPPConnection;

public class UpgradeService extends IoTService implements IoTService.OnValueChangeListener {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_UPGRADING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAIL = 3;
    /**
     * One of the STATUS_ constants. It stays STATUS_NONE when an old-style report has a type other
     * than "start" or "finish".
     */
    private int upgradeStatus;

    private static final String NAMESPACE = "http://wwww.dortevex.com.cn/upgrade";

    public static final String SERVICE_NAME = "upgrade";

    public OnUpgradeListener mUpgradeListener;

    private String type;
    private boolean status; // true finish success， false finish fail
    private String currentVersion;
    private String lastVersion;
    private Firmwares.FirmwareInfo info;

    /**
     * Bound to the main looper, so the timeout runnable and the listener calls it makes run on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Timeout action. It reports using the last parsed status, which is false unless a "finish"
     * report set it, so a device that never answers ends as a failure.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            removeOnValueChangeListener(UpgradeService.this);
            if (mUpgradeListener != null) {
                if (status) {
                    mUpgradeListener.upgradeSucess();
                } else {
                    mUpgradeListener.upgradeFail(new Exception("升级失败"));
                }
            }
        }
    };

    public interface OnUpgradeListener {
        void startUpgrade();

        void upgradeSucess();

        void upgradeFail(Exception exception);
    }

    public UpgradeService(Firmwares.FirmwareInfo info) {
        super(SERVICE_NAME, info.getJid());
        this.info = info;
        putString("model", info.getModel());
        putString("version", info.getLastVersion());
        putString("url", info.getUrl());
    }

    public UpgradeService(XMPPConnection connection, Firmwares.FirmwareInfo info) {
        super(SERVICE_NAME, info.getJid(), connection);
        this.info = info;
        putString("model", info.getModel());
        putString("version", info.getLastVersion());
        putString("url", info.getUrl());
    }

    /**
     * A version "2.0" report carries the numeric status directly. Older reports give a type and a
     * boolean: "start" maps to STATUS_UPGRADING, and "finish" maps to STATUS_SUCCESS or
     * STATUS_FAIL depending on that boolean.
     */
    public UpgradeService(IoTService property) {
        super(SERVICE_NAME);
        if ("2.0".equals(property.getVersion())) {
            upgradeStatus = property.getInt("status");
            currentVersion = property.getString("curVer");
            lastVersion = property.getString("lastVer");
        } else {
            type = property.getString("type");
            status = property.getBoolean("status");
            lastVersion = property.getString("upgrade_version");
            currentVersion = property.getString("pre_version");
            if ("start".equals(type)) {
                upgradeStatus = STATUS_UPGRADING;
            } else if ("finish".equals(type)) {
                if (status) {
                    upgradeStatus = STATUS_SUCCESS;
                } else {
                    upgradeStatus = STATUS_FAIL;
                }
            }
        }
        setTimestamp(property.getTimestamp());
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public int getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(int status) {
        this.upgradeStatus = status;
    }

    public void setOnUpgradeListener(OnUpgradeListener listener) {
        mUpgradeListener = listener;
    }

    public void start() {
        update(new Callback() {
            @Override
            public void complete(IoTService response) {
                if (mUpgradeListener != null) {
                    mUpgradeListener.startUpgrade();
                }
            }

            @Override
            public void exception(Exception e) {
                // Undoes the registration and timeout set up at the end of start(), since a failed
                // request will not lead to a finish report.
                removeOnValueChangeListener(UpgradeService.this);
                mHandler.removeCallbacks(mRunnable);
                if (mUpgradeListener != null) {
                    mUpgradeListener.upgradeFail(e);
                }
            }
        });
        // Registered after the update is issued. The timeout is 1000 * 60 * 3 = 180000 ms.
        addOnValueChangeListener(this);
        mHandler.postDelayed(mRunnable, 1000 * 60 * 3);
    }

    @Override
    public void parseValue(IoTService property) {
        Log.d("Upgrade", "parserProperty");
        type = property.getString("type");
        if ("start".equals(type)) {
        } else if ("finish".equals(type)) {
            status = property.getBoolean("status");
        }
    }

    public void stop() {
        mUpgradeListener = null;
        mHandler.removeCallbacks(mRunnable);
        removeOnValueChangeListener(this);
    }

    @Override
    public void onValueChange(IoTService service) {
        if (mUpgradeListener != null) {
            if ("start".equals(type)) {

            } else if ("finish".equals(type)) {
                if (status) {
                    mUpgradeListener.upgradeSucess();
                } else {
                    mUpgradeListener.upgradeFail(new Exception("升级失败"));
                }
                mUpgradeListener = null;
                mHandler.removeCallbacks(mRunnable);
                removeOnValueChangeListener(this);
            }
        }
    }
}
