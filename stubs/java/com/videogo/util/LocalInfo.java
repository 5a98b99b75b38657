// Stand-in for the EZVIZ SDK's LocalInfo: process-wide player preferences (sound on/off, record folder).
package com.videogo.util;

public class LocalInfo {
	private static final LocalInfo INSTANCE = new LocalInfo();
	private volatile boolean mSoundOpen;
	private volatile String mFilePath;

	public static LocalInfo getInstance() {
		return INSTANCE;
	}

	public void setFilePath(String path) {
		mFilePath = path;
	}

	public void setSoundOpen(boolean open) {
		mSoundOpen = open;
	}

	public boolean isSoundOpen() {
		return mSoundOpen;
	}
}
