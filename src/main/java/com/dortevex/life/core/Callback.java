package com.dortevex.life.core;

/**
 * Result of a LifeKit roster call (removeDevice, changeGroup, changeDeviceName), run on the main thread.
 */
public interface Callback {
	void onSuccess();

	void onFailure(Exception e);
}
