/*
 * Singleton bridge to a native service-information library: getInstance hands out the one shared
 * handle, initialize records the listener and starts the native side, and each getServiceInfo
 * overload funnels into one native request whose immediate result code is returned and logged.
 * Results are then passed back through the private callback method, which hands InfoCB objects to
 * whatever InfoCallback is currently registered. InfoCB, ServiceAddressGroup and ServiceAddress
 * only carry result data, such as up to three address/port pairs, with package-private fields.
 */
package com.norvevia.c2c.csbc;

import android.util.Log;

public class CSBCHandle {

	private static final String TAG = CSBCHandle.class.getSimpleName();
	/**
	 * Created lazily by the first getInstance call and never cleared afterwards, not even by
	 * deInitialize.
	 */
	private static CSBCHandle mCSBCHandle;
	public static final String VERSION = "1.0";
	public static final int BUILD = 1000001;

	public static final String SERVICE_CVR = "cvr";
	public static final String SERVICE_CVR_EVENT = "cvrevent";
	public static final String SERVICE_OTA = "ota";
	public static final String SERVICE_STREAMING_LIST = "streaminglist";
	public static final String SERVICE_ABCBACKEND = "abcbackend";

	public static final int CSBC_TIMEOUT = 1;
	public static final int CSBC_NOTFOUND_REQ = 2;

	public interface CBEvent {
		int ERROR = 0;
		int REQ_DONE = 1;
		int NOTICE = 2;
	}

	public interface InfoCallback {
		public void onInfoCallback(InfoCB info);
	}

	/**
	 * The fields have no setters, only getters, so they are filled only from inside this package
	 * or through JNI, which ignores Java access rules.
	 */
	public static class InfoCB {
		ServiceAddressGroup address;
		int callbackEvent;
		int errorCode;
		int expiresIn;
		String extraMsg;
		int noticeEvent;
		int responseCode;
		String serviceName;
		String token;
		String userId;

		public ServiceAddressGroup getAddress() {
			return address;
		}

		public int getCallbackEvent() {
			return callbackEvent;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public int getExpiresIn() {
			return expiresIn;
		}

		public String getExtraMessage() {
			return extraMsg;
		}

		public int getNoticeEvent() {
			return noticeEvent;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getServiceName() {
			return serviceName;
		}

		public String getToken() {
			return token;
		}

		public String getUserId() {
			return userId;
		}

		@Override
		public String toString() {
			String info = "callbackEvent=" + callbackEvent;
			info += " noticeEvent=" + noticeEvent;
			info += " errorCode=" + errorCode;
			info += " responseCode=" + responseCode;
			info += " serviceName=" + serviceName;

			ServiceAddressGroup sag = getAddress();
			if (sag != null) {
				int addrNum = sag.addressNumber;
				if (addrNum != 0) {
					info += " addrNum=" + addrNum;
					// The loop is bounded by both addressNumber and the fixed array length of 3,
					// so an addressNumber of 5 prints only indices 0 to 2. A negative
					// addressNumber prints its value but runs no iterations.
					for (int i = 0; i < addrNum && i < sag.service.length; i++) {
						String address = sag.service[i].address;
						int port = sag.service[i].port;
						info += " address[" + i + "]=" + address;
						info += " port[" + i + "]=" + port;
					}
				} else {
					info += " addrNum=0";
				}
			} else {
				info += " serviceAddressGroup is null";
			}

			info += " expiresIn=" + expiresIn;
			info += " userId=" + userId;
			info += " token=" + token;
			info += " extraMsg=" + extraMsg;
			return info;
		}
	}

	/**
	 * The setters normalise their input: a null address becomes "" and a negative port becomes 0,
	 * so setPort(-1) stores 0.
	 */
	public static class ServiceAddress {
		private String address = "";
		private int port = 0;

		ServiceAddress() {
			setAddress("");
			setPort(0);
		}

		ServiceAddress(String _address, int _port) {
			setAddress(_address);
			setPort(_port);
		}

		public String getAddress() {
			// A null can still get here because ServiceAddressGroup.setAddress writes the field
			// directly and skips setAddress's null check.
			if (address == null)
				address = "";
			return address;
		}

		public int getPort() {
			return port;
		}

		void setAddress(String _address) {
			if (_address == null)
				address = "";
			else
				address = _address;
		}

		void setPort(int _port) {
			if (_port < 0)
				port = 0;
			else
				port = _port;
		}
	}

	/**
	 * Always holds exactly three pre-filled empty slots. addressNumber tells how many of them are
	 * meaningful and is not checked against the array length.
	 */
	public static class ServiceAddressGroup {
		int addressNumber;
		ServiceAddress[] service = new ServiceAddress[3];

		ServiceAddressGroup() {
			for (int i = 0; i < service.length; i++) {
				service[i] = new ServiceAddress();
			}
		}

		public int getAddressNumber() {
			return addressNumber;
		}

		public ServiceAddress getServiceAddress(int index) {
			// Any index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			return service[index];
		}

		void setAddress(int index, String _address) {
			// Writes the fields directly, so the null-to-empty and negative-to-zero normalisation
			// in ServiceAddress's setters does not apply here.
			service[index].address = _address;
		}

		void setPort(int index, int _port) {
			service[index].port = _port;
		}
	}

	private CSBCHandle() {
	}

	public static CSBCHandle getInstance() {
		if (mCSBCHandle == null) {
			mCSBCHandle = new CSBCHandle();
		}
		return mCSBCHandle;
	}

	private InfoCallback mInfoCallback;

	/**
	 * Leaves mInfoCallback and the singleton in place, so a later initialize call reuses this same
	 * object.
	 */
	public void deInitialize() {
		_deInitialize();
		Log.i(TAG, "CSBC: deInitialized");
	}

	public int getServiceInfo(String serviceName, String userId) {
		return getServiceInfo(serviceName, userId, false);
	}

	public int getServiceInfo(String serviceName, String userId, boolean token) {
		// The default extraMsg is the four-letter string "null", not a null reference, so the
		// native side always receives a non-null string.
		return getServiceInfo(serviceName, userId, token, "null");
	}

	public int getServiceInfo(String serviceName, String userId, boolean token, String extraMsg) {
		// The native code returns its own code unchanged. The service data itself arrives
		// separately through callback as an InfoCB.
		int result = _getServiceInfo(serviceName, userId, token, extraMsg);
		Log.i(TAG, "CSBC: get service info (" + result + "), service=" + serviceName + " user=" + userId
				+ " token=" + token + " extra=" + extraMsg);
		return result;
	}

	public int initialize(InfoCallback callback) {
		// The callback is stored before _initialize runs, so any callback fired during native
		// setup already finds it. A null callback only logs a warning, and later results are then
		// dropped.
		mInfoCallback = callback;
		if (callback == null)
			Log.w(TAG, "CSBC: InfoCallback is null");

		int result = _initialize();
		if (result == 0)
			Log.i(TAG, "CSBC: initialize success (" + result + ")");
		else
			Log.e(TAG, "CSBC: initialize fail (" + result + ")");

		return result;
	}

	// Invoked from native code; forwards InfoCB results to the registered callback
	private void callback(Object payload, Object param2) {
		// Payloads that are not InfoCB, and the second argument, are ignored. When no InfoCallback
		// is registered the result is silently discarded.
		if (payload instanceof InfoCB) {
			InfoCB infoCB = (InfoCB) payload;
			if (mInfoCallback != null) {
				mInfoCallback.onInfoCallback(infoCB);
			}
		}
	}

	private native int _initialize();

	private native void _deInitialize();

	private native int _getServiceInfo(String serviceName, String userId, boolean token, String extraMsg);

	public void setInfoCallback(InfoCallback callback) {
		// Replaces the callback set by initialize. Passing null stops further delivery.
		mInfoCallback = callback;
	}
}
