// Stand-in for the parking lock (QR prefix "DS"), a peripheral of the BLE library's module: served
// directly by BleService once put in BleService.PERIPHERALS under its address. It speaks the lock's
// ASCII protocol: "mac:<MAC12>" -> code:400 for its own MAC (any case), else code:401; then
// "pwd:<password>" -> code:200 and the status push battery:<0-100>, lock:<raised>, or code:201;
// once authenticated, "lock:true|false" raises/lowers (reply lock:<state>) and "open:<any>" lowers
// for a shared user (reply open:true). Battery, raised state and range can be changed from outside;
// changes are pushed while authenticated. A new link must authenticate again.
package com.ble.ble;

import java.util.ArrayList;
import java.util.List;

public class ParkingLockPeripheral {
	public final String address;
	private final String mPassword;
	public volatile int rssi = -60;
	private int mBattery = 80;
	private boolean mRaised = true;
	private boolean mInRange = true;
	private boolean mMacOk;
	private boolean mAuthed;
	private BleService mLink;
	/** Every text the app wrote, oldest first. */
	public final List<String> written = new ArrayList<String>();

	/** address: upper-case coloned MAC; password: the lock's connection password. */
	public ParkingLockPeripheral(String address, String password) {
		this.address = address;
		mPassword = password;
	}

	public synchronized boolean isRaised() {
		return mRaised;
	}

	public synchronized void setBattery(int battery) {
		mBattery = battery;
		push("battery:" + battery);
	}

	public synchronized void setRaised(boolean raised) {
		mRaised = raised;
		push("lock:" + raised);
	}

	/** Out of range drops the current link; the lock cannot be connected until back in range. */
	public synchronized void setInRange(boolean inRange) {
		mInRange = inRange;
		BleService link = mLink;
		if (!inRange && link != null) {
			mLink = null;
			link.dropped(address);
		}
	}

	synchronized boolean attach(BleService service) {
		if (mInRange) {
			mLink = service;
			mMacOk = mAuthed = false;
		}
		return mInRange;
	}

	synchronized void detach(BleService service) {
		if (mLink == service) {
			mLink = null;
		}
	}

	synchronized void write(BleService from, String text) {
		if (mLink != from) {
			return;
		}
		written.add(text);
		int colon = text.indexOf(':');
		String value = text.substring(colon + 1);
		switch (colon < 0 ? text : text.substring(0, colon)) {
			case "mac":
				mMacOk = value.equalsIgnoreCase(address.replace(":", ""));
				mAuthed &= mMacOk;
				reply(mMacOk ? "code:400" : "code:401");
				break;
			case "pwd":
				mAuthed = mMacOk && value.equals(mPassword);
				reply(mAuthed ? "code:200" : "code:201");
				push("battery:" + mBattery);
				push("lock:" + mRaised);
				break;
			case "lock":
				if (mAuthed) {
					setRaised(Boolean.parseBoolean(value));
				}
				break;
			case "open":
				if (mAuthed) {
					mRaised = false;
					reply("open:true");
				}
				break;
		}
	}

	private void push(String text) {
		if (mAuthed) {
			reply(text);
		}
	}

	private void reply(String text) {
		if (mLink != null) {
			mLink.notifyValue(address, text);
		}
	}
}
