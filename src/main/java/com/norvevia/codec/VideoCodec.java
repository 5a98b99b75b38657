/*
 * Singleton front end to the video decoder on C2CHandle: getInstance creates the instance and
 * caches C2CHandle once, and decode, initial and release pass their arguments through unchanged.
 * setVideoCallback keeps the caller's listener and registers a private forwarding callback with
 * C2CHandle.
 */
package com.norvevia.codec;

import com.norvevia.app.core.C2CHandle;

public class VideoCodec {

	private static VideoCodec videoCodec;
	private static C2CHandle c2cHandle;
	private VideoCallback callback;
	
	private VideoCodec() {
		
	}
	
	public static VideoCodec getInstance() {
	
		if (videoCodec == null) {
			videoCodec = new VideoCodec();
			c2cHandle = C2CHandle.getInstance();
		}
		
		return videoCodec;
	}
	
	public int decode(byte[] surface, int strideWidth, int strideHeight,
			int verticalHeight, int pictureType, int pictureID, int size) {
		
		return c2cHandle.CVideoDecoderPerform(surface, strideWidth, strideHeight,
				verticalHeight, pictureType, pictureID, size);
	}

	public void initial() {
		
		c2cHandle.CVideoDecoderInitial();
	}
	
	public void release() {
		
		c2cHandle.CVideoDecoderRelease();
	}
	
	public void setVideoCallback(VideoCallback callback) {
		this.callback = callback;
		
		c2cHandle.setVideoCallback(coreCallback);
	}
	
	/**
	 * Looks up the current user callback on every frame, so decoded frames are dropped while it is
	 * null, and a replacement applies from the next frame.
	 */
	private VideoCallback coreCallback = new VideoCallback() {
		
		@Override
		public void onVideoDecoded(byte[] surface, int size, int width,
				int height, int serialNumber) {
			if (callback != null) {
				callback.onVideoDecoded(surface, size, width, height, serialNumber);
			}
		}
	};
	
}
