/*
 * Holds the settings for one setup exchange: a broadcast IPv4 address, sender uid, peer and Wi-Fi
 * SSIDs, Wi-Fi key, timezone, and the peer id, account and password from the reply. Setters turn
 * null into "", and setTimezone replaces values outside -20..20 with 8. Parcelling writes and
 * reads the fields in the same fixed order. broadcastIp itself is not parcelled, so on an
 * unparcelled copy it is null.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class SmartEZParam implements Parcelable {
	
	private static final String TAG = SmartEZParam.class.getSimpleName();
	/**
	 * Bounds and fallback for setTimezone; both ends are inclusive.
	 */
	public static int minTimezone = -20, defaultTimezone = 8, maxTimezone = 20;
	
	public static final Parcelable.Creator<SmartEZParam> CREATOR
			= new Parcelable.Creator<SmartEZParam>() {
		@Override
		public SmartEZParam createFromParcel(Parcel in) {
			return new SmartEZParam(in);
		}

		@Override
		public SmartEZParam[] newArray(int size) {
			return new SmartEZParam[size];
		}
	};

	private Inet4Address broadcastAddress;
	private String senderUid, peerSsid;
	private String wifiSsid, wifiKey;
	private int timezone;
	private String rspPeerId, rspPeerAcc, rspPeerPwd;
	
	private String broadcastIp;
	
	private SmartEZParam(Parcel in) {
		// Read order must match writeToParcel one for one, or fields would swap.
		broadcastAddress = (Inet4Address) in.readSerializable();
		senderUid = in.readString();
		peerSsid = in.readString();
		wifiSsid = in.readString();
		wifiKey = in.readString();
		timezone = in.readInt();
		rspPeerId = in.readString();
		rspPeerAcc = in.readString();
		rspPeerPwd = in.readString();
	}
	
	/**
	 * An unresolvable host becomes a RuntimeException. The second argument becomes the starting
	 * rspPeerPwd, the other strings start empty and the timezone starts at 8.
	 */
	public SmartEZParam(String broadcastIp, String path) {
		try {
			this.broadcastIp = broadcastIp;
			broadcastAddress = (Inet4Address) Inet4Address.getByName(broadcastIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException("unknown host (" + broadcastIp + ")");
		}
		senderUid = "";
		peerSsid = "";
		wifiSsid = "";
		wifiKey = "";
		timezone = defaultTimezone;
		rspPeerId = "";
		rspPeerAcc = "";
		rspPeerPwd = path;
	}

	Inet4Address getBroadcastAddress() {
		return broadcastAddress;
	}

	/**
	 * Set the time zone; values outside -20 ~ 20 fall back to the default.
	 * 
	 * @param timezone
	 * 		-20 ~ 20
	 */
	public void setTimezone(int timezone) {
		// For example, 25 and -21 both become 8, while -20 and 20 are kept.
		if (timezone > maxTimezone) {
			this.timezone = defaultTimezone;
			Log.w(TAG, "over maximum time zone, setting to default " + defaultTimezone);
		}
		else if (timezone < minTimezone) {
			this.timezone = defaultTimezone;
			Log.w(TAG, "less minimum time zone, setting to default " + defaultTimezone);
		}
		else {
			this.timezone = timezone;
		}
	}

	public void setSenderUid(String senderUid) {
		// Null becomes "", so this field never holds null after a set.
		if (senderUid == null) {
			this.senderUid = "";
		}
		else {
			this.senderUid = senderUid;
		}
	}
	
	public String getSenderUid() {
		return senderUid;
	}

	/**
	 * Set peer SSID
	 * 
	 * @param peerSsid
	 */
	public void setPeerSsid(String peerSsid) {
		if (peerSsid == null) {
			this.peerSsid = "";
		}
		else {
			this.peerSsid = peerSsid;
		}
	}
	
	/**
	 * Get peer SSID
	 */
	public String getPeerSsid() {
		return peerSsid;
	}

	public void setWifiSsid(String wifiSsid) {
		if (wifiSsid == null) {
			this.wifiSsid = "";
		}
		else {
			this.wifiSsid = wifiSsid;
		}
	}
	
	public String getWifiSsid() {
		return wifiSsid;
	}

	/**
	 * Set wireless ssid password
	 * 
	 * @param wifiKey
	 */
	public void setWifiKey(String wifiKey) {
		if (wifiKey == null) {
			this.wifiKey = "";
		}
		else {
			this.wifiKey = wifiKey;
		}
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}
	
	/**
	 * Get wireless ssid password
	 */
	public String getWifiKey() {
		return wifiKey;
	}

	/**
	 * Package-private, so only code in this package sets the reply fields.
	 */
	void setRspPeerId(String rspPeerId) {
		if (rspPeerId == null) {
			this.rspPeerId = "";
		}
		else {
			this.rspPeerId = rspPeerId;
		}
	}
	
	/**
	 * Get timezone config 
	 */
	public int getTimezone() {
		return timezone;
	}

	void setRspPeerAcc(String rspPeerAcc) {
		if (rspPeerAcc == null) {
			this.rspPeerAcc = "";
		}
		else {
			this.rspPeerAcc = rspPeerAcc;
		}
	}
	
	public String getRspPeerId() {
		return rspPeerId;
	}

	void setRspPeerPwd(String rspPeerPwd) {
		if (rspPeerPwd == null) {
			this.rspPeerPwd = "";
		}
		else {
			this.rspPeerPwd = rspPeerPwd;
		}
	}
	
	public String getRspPeerAcc() {
		return rspPeerAcc;
	}
	
	public String getRspPeerPwd() {
		return rspPeerPwd;
	}
	
	@Override
	public String toString() {
		String info;
		info = "[SmartEZParam] toString() ...\n";
		info += ">> broadcast ip (" + broadcastIp + ")\n";
		info += ">> sender uid (" + senderUid + ")\n";
		info += ">> peer ssid (" + peerSsid + ")\n";
		info += ">> wifi ssid (" + wifiSsid + ")\n";
		info += ">> wifi key (" + wifiKey + ")\n";
		info += ">> timezone (" + timezone + ")\n";
		info += ">> rsp peer id (" + rspPeerId + ")\n";
		info += ">> rsp peer acc (" + rspPeerAcc + ")\n";
		info += ">> rsp peer pwd (" + rspPeerPwd + ")\n";
		return info;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Serialized as an object, not as a string, and read back the same way in the Parcel
		// constructor.
		dest.writeSerializable(broadcastAddress);
		dest.writeString(senderUid);
		dest.writeString(peerSsid);
		dest.writeString(wifiSsid);
		dest.writeString(wifiKey);
		dest.writeInt(timezone);
		dest.writeString(rspPeerId);
		dest.writeString(rspPeerAcc);
		dest.writeString(rspPeerPwd);
	}
}
