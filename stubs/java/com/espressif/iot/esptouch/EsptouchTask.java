// Stand-in for Espressif's esptouch EsptouchTask (com.espressif.iot.esptouch), the smart-config sender of Wi-Fi
// settings to unconfigured modules. Instead of esptouch's radio encoding it broadcasts the settings as text
// (lines "esptouch", SSID, BSSID, password) to UDP port 7001, twice a second, where the simulated modules wait
// (stubs/cloud SmartConfig); each module that takes them answers with its MAC, which becomes one result.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EsptouchTask implements IEsptouchTask {
	private static final long TIMEOUT_MS = 60000;
	private static final int MODULE_PORT = 7001;
	private final byte[] mSettings;
	private IEsptouchListener mListener;
	private volatile boolean mInterrupted;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
		mSettings = ("esptouch\n" + apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void setEsptouchListener(IEsptouchListener listener) {
		mListener = listener;
	}

	/** Sends until that many modules answered, interrupt() or the timeout; each answer goes to the listener too. */
	@Override
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		Set<String> answered = new HashSet<String>();
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.setSoTimeout(500);
			while (!mInterrupted && results.size() < expectTaskResultCount && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(mSettings, mSettings.length, InetAddress.getByName("255.255.255.255"), MODULE_PORT));
				DatagramPacket answer = new DatagramPacket(new byte[64], 64);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String bssid = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
				if (answered.add(bssid)) {
					IEsptouchResult result = new Result(bssid, answer.getAddress());
					results.add(result);
					if (mListener != null) {
						mListener.onEsptouchResultAdded(result);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return results;
	}

	@Override
	public void interrupt() {
		mInterrupted = true;
	}

	private static final class Result implements IEsptouchResult {
		private final String mBssid;
		private final InetAddress mAddress;

		Result(String bssid, InetAddress address) {
			mBssid = bssid;
			mAddress = address;
		}

		@Override
		public String getBssid() {
			return mBssid;
		}

		@Override
		public InetAddress getInetAddress() {
			return mAddress;
		}
	}
}
