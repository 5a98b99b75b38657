/*
 * Lets the user choose one of four unlock modes for the current device's door lock and sends the
 * choice to the lock, using a content provider row as the confirmation channel. On create it finds
 * or inserts the row for the device jid and registers an observer on it, and each change re-reads
 * the row to check the matching radio button. Pressing done maps the checked button to a 1-based
 * mode and compares it with the stored mode. If the mode differs, it asks for the master password,
 * sends mode and password through DoorlockService, shows a progress dialog and starts a 10 second
 * timeout. A row change whose unmode equals the request closes the screen; if no change arrives,
 * the timeout shows a failure toast.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.widget.MyProgressDialog;

public class DoorlockUnlockModeSettingActivity extends DeviceActivity {

    /**
     * Array order defines the mode numbers: the button at index i stands for mode i+1, so
     * fingerCardButton is mode 4.
     */
    private static final int[] mModeIds = new int[] {
        R.id.autoModeButton, 
        R.id.fingerPwdButton,
        R.id.cardPwdButton,
        R.id.fingerCardButton
    };
    private RadioGroup mUnlockModeGroup;
    private Uri mDoorLockUri;
    private MyProgressDialog mProgressDialog;
    /**
     * Mode sent by the last done press, 1 to 4; while the dialog shows, it is compared with the
     * unmode read from the provider.
     */
    private int mUnlockMode;

    /**
     * The Handler is created with the activity on the main thread, so onChange runs there and may
     * touch views.
     */
    private ContentObserver mDoorLockObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            updateDoorLockView();
        }

    };

    private Handler mHandler = new Handler();
    /**
     * Runs only if no provider change cancels it within 10 s of the update being sent.
     */
    private Runnable mUpdateUnlockModeTimeout = new Runnable() {

        @Override
        public void run() {
            mProgressDialog.dismiss();
            Toast.makeText(DoorlockUnlockModeSettingActivity.this, R.string.door_operation_failed, Toast.LENGTH_SHORT).show();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonText(R.string.done);
        setContentView(R.layout.activity_unlock_mode_setting);
        
        mUnlockModeGroup = (RadioGroup)findViewById(R.id.unlockModeGroup);
        
        // Must precede updateDoorLockView and the observer registration, since both use this uri.
        mDoorLockUri = getDoorLockUri(mDevice.getJid());
        updateDoorLockView();
        
        getContentResolver().registerContentObserver(mDoorLockUri, false, mDoorLockObserver);
    }
    
    /**
     * Returns the uri of the row whose jid matches; if none exists, it inserts a row holding only
     * the jid, so later queries on the uri find a row.
     */
    private Uri getDoorLockUri(String jid) {
        Uri uri;

        Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, 
                "jid=?", new String[] {jid}, null);
        if(c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            uri = ContentUris.withAppendedId(DoorlockMetaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put("jid", jid);
            uri = getContentResolver().insert(DoorlockMetaData.CONTENT_URI, values);
        }
        c.close();
        
        return uri;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Removing the pending timeout stops it from touching the dialog or showing a toast after
        // the activity is gone.
        mHandler.removeCallbacks(mUpdateUnlockModeTimeout);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        getContentResolver().unregisterContentObserver(mDoorLockObserver);
    }
    
    @Override
    protected void onRightButtonClick(View v) {
        // Stays 1 if no button in mModeIds is checked.
        mUnlockMode = 1;
        int i = 0;
        for(int mode : mModeIds) {
            if(mode == mUnlockModeGroup.getCheckedRadioButtonId()) {
                // i is 0-based and the stored mode 1-based: fingerPwdButton (i = 1) with stored
                // mode 2 means nothing changed, so the screen just closes.
                if(i == getDoorUnlockMode()-1) {
                    onBackPressed();
                    return ;
                }
                mUnlockMode = i+1;
                break;
            }
            ++i;
        }
        
        View myView = getLayoutInflater().inflate(R.layout.dialog_door_lock, null);
        
        final TextView passwdTextView = (TextView)myView.findViewById(R.id.password);
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.door_management_master_password)
        .setView(myView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                String password = passwdTextView.getText().toString();
                if(TextUtils.isEmpty(password)) {
                    Toast.makeText(DoorlockUnlockModeSettingActivity.this, R.string.door_password_cannot_be_empty, 
                            Toast.LENGTH_SHORT).show();
                } else {
                    DoorlockService doorLock = new DoorlockService(mDevice.getJid(), LifeKit.getConnection());
                    doorLock.setUnmode(mUnlockMode);
                    doorLock.setPassword(password);
                    doorLock.update();
                    
                    mProgressDialog = MyProgressDialog.show(DoorlockUnlockModeSettingActivity.this);
                    // Cancelled by updateDoorLockView on the next change to the row.
                    mHandler.postDelayed(mUpdateUnlockModeTimeout, 10000);
                }
            }
            
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    }

    private void updateDoorLockView() {
        // Any change to the row cancels the timeout and closes the dialog, whether or not the mode
        // matches; waiting keeps whether a request was pending.
        mHandler.removeCallbacks(mUpdateUnlockModeTimeout);
        
        boolean waiting = mProgressDialog != null && mProgressDialog.isShowing();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        Cursor c = getContentResolver().query(mDoorLockUri, null, null, null, null);
        if(c.moveToFirst()) {
            // 15: wrong password reported by the lock
            if(c.getInt(c.getColumnIndex("police")) == 15) {
                Toast.makeText(this, R.string.door_password_mistake, Toast.LENGTH_SHORT).show();
            }
            int unlockMode = c.getInt(c.getColumnIndex("unmode"));
            
            // The screen closes only when a request was pending and the lock reports the requested
            // mode.
            if(waiting) {
                if(unlockMode == mUnlockMode) {
                    mHandler.removeCallbacks(mUpdateUnlockModeTimeout);
                    mProgressDialog.dismiss();
                    onBackPressed();
                }
            }
            
            // Clamping keeps the index in 0..3; a fresh row with unmode 0 checks autoModeButton,
            // and unmode 7 checks fingerCardButton.
            if(unlockMode < 1) {
                unlockMode = 1;
            } else if(unlockMode > 4) {
                unlockMode = 4;
            }
            mUnlockModeGroup.check(mModeIds[unlockMode-1]);
        }
        c.close();
    }
    
    /**
     * Reads the stored unmode without clamping, defaulting to 1 when the row is missing.
     */
    private int getDoorUnlockMode() {
        int unlockMode = 1;
        Cursor c = getContentResolver().query(mDoorLockUri, null, null, null, null);
        if(c.moveToFirst()) {
            unlockMode = c.getInt(c.getColumnIndex("unmode"));
        }
        c.close();

        return unlockMode;
    }
}
