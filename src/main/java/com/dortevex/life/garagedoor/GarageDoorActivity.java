/*
 * Shows a garage door's open or closed state and lets the user send a new state. onCreate finds or
 * creates the door's row in the garage door content provider by jid, draws it, and observes that
 * row URI. Each provider update then redraws the checkbox and image. A tap sends the checkbox's
 * checked state through a GarageDoorService and disables the checkbox for 300 ms.
 */
package com.dortevex.life.garagedoor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.widget.ActionSheet;

public class GarageDoorActivity extends MainDeviceActivity {

    private ImageView mGatageDoorImageView;
    private CheckBox mGatageDoorTextView;

    private Uri mGatagedoorUri;

    /**
     * Created during field initialisation on the main thread, so onChange runs on the UI thread.
     */
    private ContentObserver mGatageContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateGarageDoorView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatagedoor);

        setTitle(mDevice.getName());
        setRightButtonText(R.string.action_menu);

        mGatageDoorImageView = (ImageView)findViewById(R.id.gatagedoorImageview);
        mGatageDoorTextView = (CheckBox)findViewById(R.id.gatagesoorStatusText);

        // Finds this device's row by jid, or inserts one holding only the jid, so mGatagedoorUri
        // always names a row before it is observed.
        Cursor c = getContentResolver().query(GarageDoorMedaData.CONTENT_URI,null,"jid=?",new String[]{mDevice.getJid()},null);
        if(c.moveToFirst()){
            long id = c.getLong(c.getColumnIndex("_id"));
            mGatagedoorUri = ContentUris.withAppendedId(GarageDoorMedaData.CONTENT_URI,id);
        }else{
            ContentValues values = new ContentValues();
            values.put(GarageDoorMedaData.JID,mDevice.getJid());
            mGatagedoorUri = getContentResolver().insert(GarageDoorMedaData.CONTENT_URI,values);
        }
        c.close();

        // Draws the stored state before the observer starts listening.
        updateGarageDoorView();
        getContentResolver().registerContentObserver(mGatagedoorUri,false,mGatageContentObserver);
    }

    private void updateGarageDoorView(){
        Cursor c = getContentResolver().query(mGatagedoorUri,null,null,null,null);
        if(c.moveToFirst()){
            // A value of 1 means open and any other value closed. setChecked keeps the checkbox
            // matched to the provider row after each change.
            boolean on = c.getInt(c.getColumnIndex(GarageDoorMedaData.ON)) == 1;
            mGatageDoorTextView.setChecked(on);
            if(on){
                mGatageDoorTextView.setText(R.string.garagedoor_open);
                mGatageDoorImageView.setImageResource(R.drawable.ic_garagedoor_open);
            }else{
                mGatageDoorTextView.setText(R.string.garagedoor_off);
                mGatageDoorImageView.setImageResource(R.drawable.ic_garagedoor_close);
            }
        }
        c.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mGatageContentObserver);
    }

    @Override
    public void onDeviceInfoChange(Device device) {
        setTitle(device.getName());
    }

    @Override
    protected void onRightButtonClick(View v) {
        // The menu has a single entry, which opens DeviceInfoActivity.
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GarageDoorActivity.this,DeviceInfoActivity.class);
                startActivity(intent);
            }
        });

        actionSheet.show();
    }

    /**
     * Sends the checked state the checkbox holds when the click is handled. The provider row is
     * not written here; it changes only when the provider records the door's reported state.
     */
    public void onGatagedoorClick(final View view){
        GarageDoorService garageDoorService = new GarageDoorService(mDevice.getJid());
        garageDoorService.setOn(mGatageDoorTextView.isChecked());
        garageDoorService.update();
        // The checkbox stays disabled for 300 ms after each send, limiting rapid repeated
        // commands.
        mGatageDoorTextView.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGatageDoorTextView.setEnabled(true);

            }
        },300);
    }
}
