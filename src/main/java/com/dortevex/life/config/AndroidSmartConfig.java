/*
 * Adapts SmartConfig for Android: it accepts the protocol as a name string as well as a number,
 * and moves every SmartConfig callback onto the main thread. setOnSmartConfig wraps the caller's
 * listener, so each event is posted to a main-looper Handler and reaches the caller there, in the
 * order it was posted. The stored Context is only kept for getContext and setContext.
 */
package com.dortevex.life.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortevex.smart.config.OnSmartConfig;
import com.dortevex.smart.config.SmartConfig;

import java.net.InetAddress;

public class AndroidSmartConfig extends SmartConfig {
    private Context mContext;
    /**
     * Bound to the main looper when the object is built, so posted callbacks run on the UI thread
     * whatever thread raised them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AndroidSmartConfig(String ssid, String pass, int version) {
        super(ssid, pass, version);
    }

    public AndroidSmartConfig(String ssid, String pass, String gatewayBssid, boolean plc, int version) {
        super(ssid, pass, gatewayBssid, plc, version);
    }

    public AndroidSmartConfig(String ssid, String pass, String gatewayBssid, boolean plc, String version) {
        // Passes 0 as the version, then maps the name: "airkiss" gives 1, "esptouch_v1.0" gives 2
        // and "esptouch_v2.0" gives 3. Any other name leaves the 0 given to super. A null name
        // throws NullPointerException, because a switch on a String dereferences it.
        super(ssid, pass, gatewayBssid, plc, 0);
        switch (version) {
            case "airkiss":
                setVersion(1);
                break;
            case "esptouch_v1.0":
                setVersion(2);
                break;
            case "esptouch_v2.0":
                setVersion(3);
                break;
        }
    }

    public AndroidSmartConfig(String ssid, String asciiOrHex, String version) {
        // Same as the name-based constructor with no gateway BSSID and plc set to false; the
        // second argument goes through as the password.
        this(ssid, asciiOrHex, null, false, version);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setOnSmartConfig(final OnSmartConfig onSmartConfig) {
        // Parameters are final so the posted Runnables can capture them. Each event reaches
        // onSmartConfig later, on the main thread, not during the call. onSmartConfig must be
        // non-null, because every posted Runnable calls into it.
        super.setOnSmartConfig(new OnSmartConfig() {
            @Override
            public void onStart() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSmartConfig.onStart();
                    }
                });
            }

            @Override
            public void onStartFail(final Exception e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSmartConfig.onStartFail(e);
                    }
                });
            }

            @Override
            public void onTransfer(final String ssid, final String mac) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSmartConfig.onTransfer(ssid, mac);
                    }
                });
            }

            @Override
            public void onTransferComplate(final int code, final String ssid, final String mac) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSmartConfig.onTransferComplate(code, ssid, mac);
                    }
                });
            }

            @Override
            public void onResult(final InetAddress inetAddress) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSmartConfig.onResult(inetAddress);
                    }
                });
            }

            @Override
            public void onStop() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSmartConfig.onStop();
                    }
                });
            }
        });
    }

}
