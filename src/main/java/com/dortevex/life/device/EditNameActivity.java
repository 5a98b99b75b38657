/*
 * Lets the user rename the device held by the base activity. The field starts with the current
 * name, and the done button sends a changed name through LifeKit. On success, the new name is
 * written to the local device content provider. If the device is a camera found in the LinkBell
 * camera list captured at creation, the SDK's device list is updated too. Success and failure both
 * close the screen.
 */
package com.dortevex.life.device;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.dortevex.life.R;
import com.dortevex.life.core.Callback;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.linkbell.LinkBellManager;

import java.util.List;

public class EditNameActivity extends DeviceActivity
{
    private EditText mNameEditText;
    private List<LinkBellSdk.DeviceItemInfo> mDeviceList;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_name);
		setRightButtonText(R.string.action_done);
		
		mNameEditText = (EditText) findViewById(R.id.name);
		mNameEditText.setText(mDevice.getName());
        
        // The camera list is captured only once, here. If the device is not a camera or the list
        // is null, mDeviceList stays null and the LinkBell update after a rename is skipped.
        if (mDevice.getType()!=null && mDevice.getType().equalsIgnoreCase("camera") && LinkBellManager.getLinkBellCameraList() != null) {
        	mDeviceList = LinkBellManager.getLinkBellCameraList();
        }
	}

    @Override
	protected void onRightButtonClick(View v)
	{
		final String name = mNameEditText.getText().toString();
		// Empty text only shows a toast and keeps the screen open. A name equal to the current one
		// closes the screen without sending any request.
		if (TextUtils.isEmpty(name))
		{
			Toast.makeText(EditNameActivity.this, R.string.add_device_name_null, Toast.LENGTH_LONG).show();
		}
		else if (name.equals(mDevice.getName()))
		{
			onBackPressed();
		}
		else
		{
			showProgressDialog();
			LifeKit.changeDeviceName(mDevice.getJid(), name, new Callback()
			{
				@Override
				public void onSuccess()
				{
					dismissProgressDialog();
					// RosterEntry.setName keeps the new name itself, so the roster reports no change to mirror
					ContentValues values = new ContentValues();
					values.put("name", name);
					// Updates the local row whose jid matches this device, so screens reading the
					// provider show the new name.
					getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] {mDevice.getJid()});

					if (mDevice.getType() != null && mDevice.getType().equalsIgnoreCase("camera") && isLinkBellCamera(mDevice.getSerialNumber()) && getLinkBellUid(mDevice.getSerialNumber()) != null) {
		    			com.rallaria.linkbell.sdk.LinkBellSdk.getInstance().changeDevNameInDevList(getLinkBellUid(mDevice.getSerialNumber()), name);
		    		}
					onBackPressed();
				}
				
				@Override
				public void onFailure(Exception e)
				{
					// A failed rename tells the user, closes the screen and leaves the camera
					// list unchanged.
					dismissProgressDialog();
					Toast.makeText(EditNameActivity.this, "The device name could not be changed.", Toast.LENGTH_LONG).show();
					onBackPressed();
				}
			});
		}
	}
	
    @Override
	public void onDeviceStatusChange(boolean online)
	{
	}
    
    private boolean isLinkBellCamera(String uid) {
		if (mDeviceList != null && mDeviceList.size() > 0) {
    		for (int i=0; i<mDeviceList.size(); i++) {
    			if (uid.equalsIgnoreCase(mDeviceList.get(i).mUid)) {
    				return true;
    			}
    		}
    	}
    	return false;
	}
    
    private String getLinkBellUid(String uid) {
    	if (mDeviceList != null && mDeviceList.size() > 0) {
    		for (int i=0; i<mDeviceList.size(); i++) {
    			if (uid.equalsIgnoreCase(mDeviceList.get(i).mUid)) {
    				// Returns the list's own spelling of the uid: a serial "abc1" matching an
    				// entry "ABC1" yields "ABC1" for the SDK call.
    				return mDeviceList.get(i).mUid;
    			}
    		}
    	}
    	return null;
    }
}
