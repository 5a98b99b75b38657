/*
 * A single shared bridge to native audio and video decoders. Java code calls the native initial,
 * perform and release functions. JPushAudio and JPushVideo hand decoded PCM samples or YUV bytes
 * to whichever AudioCallback or VideoCallback was last set. The libraries load once with the
 * class, and the callbacks are plain fields shared by every caller of getInstance.
 */
package com.norvevia.app.core;

import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.VideoCallback;

public final class C2CHandle {
	
	static {
		System.loadLibrary("decoder_video");
		System.loadLibrary("decoder_audio");
	}
	
	private static C2CHandle c2cHandle;
	public static C2CHandle getInstance() {
		if (c2cHandle == null) {
			c2cHandle = new C2CHandle();
		}
		return c2cHandle;
	}
	private C2CHandle() {
		
	}
	
	//音视频解码相关函数和接口
	@Deprecated
	public native int CAudioDecoderGetMeanDecodeDelay();
	
	@Deprecated
	public native int CAudioDecoderGetTimestamp();
	
	public native int CAudioDecoderInitial();
	
	public native int CAudioDecoderPerform(byte[] bytIn, int iInLen,
			int timestamp, int iPayLoadType, int frameId);
	
	public native int CAudioDecoderRelease();
	
	@Deprecated
	public native int CVideoDecoderGetMeanDecodeDelay();
	
	@Deprecated
	public native int CVideoDecoderGetTimestamp();
	
	public native int CVideoDecoderInitial();
	
	public native int CVideoDecoderPerform(byte[] bytIn, int iInLen,
			int timestamp, int iFrameType, int frameId, int fps,
			int iPayLoadType);
	
	public native int CVideoDecoderRelease();
	
	@Deprecated
	public native int CVideoDecoderSaveRGB555BMP(byte[] pbytIn, int iInLen,
			int timestamp, int frameId, String strSavePath);
	
	public int JPushAudio(short[] shtPCM, int iPCMLen, int timestamp,
			int iPayLoadType, int err_rate) { 
		// With no callback set, the decoded frame is dropped; 0 is returned either way.
		if(audioCallback != null) {
			audioCallback.onAudioDecoded(shtPCM, iPCMLen, timestamp, iPayLoadType, err_rate);
		}
	
		return 0;
	}
	
	public int JPushVideo(byte[] bytYUV, int iSize, int timestamp,
			int frameId, int err_rate) {
		if(videoCallback != null) {
			videoCallback.onVideoDecoded(bytYUV, iSize, timestamp, frameId, err_rate);
		}
		
		return 0;
	}
	
	/**
	 * The body is empty, so stream width, height, frame rate and payload type reported here are
	 * ignored.
	 */
	public void JPushVideoInfo(int iWidth, int iHeight, int payLoadType,
			int iFrameRate, int timestamp) {}
	
	private AudioCallback audioCallback;
	private VideoCallback videoCallback;
	
	public void setAudioCallback(AudioCallback audioCallback) {
		this.audioCallback = audioCallback;
	}
	
	public void setVideoCallback(VideoCallback videoCallback) {
		this.videoCallback = videoCallback;
	}
}
