// Stand-in for the EZVIZ SDK's old CameraInfoEx bean: capability list ("f-b-h") and video level.
package com.videogo.camera;

public class CameraInfoEx extends CameraInfo {
	private String mCapability = "";
	private int mVideoLevel;

	public String getCapability() {
		return mCapability;
	}

	public int getVideoLevel() {
		return mVideoLevel;
	}
}
