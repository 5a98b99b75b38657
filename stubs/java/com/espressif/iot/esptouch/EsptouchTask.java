// Stand-in for Espressif's esptouch EsptouchTask (com.espressif.iot.esptouch), the SmartConfig sender
// of Wi-Fi settings to unconfigured modules. No module listens here, so none answers: the task waits
// out its provisioning window (or an interrupt()) and returns the devices that answered, i.e. none.
// The app finds the configured devices by its own HTTP poll.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
	private static final long TIMEOUT_MS = 60000;
	private boolean mInterrupted;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
	}

	@Override
	public void setEsptouchListener(IEsptouchListener listener) {
	}

	/** Blocks until interrupt() or the timeout. */
	@Override
	public synchronized List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			for (long left; !mInterrupted && (left = end - System.currentTimeMillis()) > 0; ) {
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return new ArrayList<IEsptouchResult>();
	}

	@Override
	public synchronized void interrupt() {
		mInterrupted = true;
		notifyAll();
	}
}
