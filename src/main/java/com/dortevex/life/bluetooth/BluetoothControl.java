/*
 * Keeps one process-wide handle to a started and bound BluetoothService. initBluetoothControl
 * starts and binds the service through the application context, then sets up LeProxy. The binding
 * callback later stores the service and records whether its initialize() succeeded, which isInit
 * reports. Until that callback runs, getApplicationService returns null, so callers must wait for
 * the connection. unBindService undoes both the bind and the start.
 */
package com.dortevex.life.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BluetoothControl {

    /**
     * Created on the first getInstance call, with no synchronization.
     */
    private static BluetoothControl mInstance;

    private static Intent mServiceIntent;
    private static Context mContext;
    private BluetoothService mApplicationService;
    /**
     * Set only by the connection callbacks: true after initialize() succeeds, false when it fails
     * or the service disconnects.
     */
    private static boolean mIsInit;

    public static BluetoothControl getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothControl();
        }
        return mInstance;
    }

    public void initBluetoothControl(Context context){
        // The application context is stored statically, so the singleton never holds on to the
        // activity that called it.
        mContext = context = context.getApplicationContext();
        mServiceIntent = new Intent(context, BluetoothService.class);
        context.startService(mServiceIntent);
        context.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        LeProxy.getInstance().initBluetoothControl(context.getApplicationContext());
    }

    public boolean isInit() {
        return mIsInit;
    }

    public BluetoothService getApplicationService() {
        return mApplicationService;
    }

    public ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast works only when the binder is BluetoothService's LocalBinder, that is, when
            // the service runs in this process.
            mApplicationService = ((BluetoothService.LocalBinder) rawBinder).getService();

            if (!mApplicationService.initialize()) {
                mIsInit = false;
            }else {
                mIsInit = true;
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mApplicationService = null;
            mIsInit = false;
        }
    };

    /**
     * Uses the context and intent stored by initBluetoothControl, so it must come after that call.
     * Any exception, such as unbinding while not bound, is only printed.
     */
    public void unBindService(){
        try {
            mContext.unbindService(mServiceConn);
            mContext.stopService(mServiceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
