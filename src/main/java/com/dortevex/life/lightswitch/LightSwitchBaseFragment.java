/*
 * Holds per-page state for a light-switch tab: the activity hands in the device and reads back the
 * timer count stored through setTimerItems.
 */
package com.dortevex.life.lightswitch;

import android.support.v4.app.Fragment;
import android.text.format.DateFormat;

import com.dortevex.life.device.Device;

public class LightSwitchBaseFragment extends Fragment {
	private Device mDevice;
	private int mTimerItems;
	
	public void setDevice(Device d) {
		mDevice = d;
	}
	
	public Device getDevice() {
		return mDevice;
	}
	
	public boolean is24Hour() {
        return DateFormat.is24HourFormat(getActivity());
    }
	
	public void setTimerItems(int items) {
		mTimerItems = items;
	}
	
	public int getTimerItems() {
		return mTimerItems;
	}
}
