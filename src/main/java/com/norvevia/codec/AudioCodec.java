/*
 * Singleton front end to the audio decoder on C2CHandle: getInstacne builds the instance once and
 * caches C2CHandle, while decode, initial and release delegate straight to it. setAudioCallback
 * stores the caller's listener and registers an internal forwarding callback with C2CHandle, which
 * relays decoded PCM.
 */
package com.norvevia.codec;

import com.norvevia.app.core.C2CHandle;

public class AudioCodec {
	
	private static C2CHandle c2cHandle;
	private AudioCallback callback;
	private static AudioCodec audioCodec;
	
	private AudioCodec() {
	}
	
	public static AudioCodec getInstacne() {
		if (audioCodec == null) {
			audioCodec  = new AudioCodec();
			c2cHandle = C2CHandle.getInstance();
		}
		
		return audioCodec;
	}

	public int decode(byte[] data, int size, int synNumber, int packetID,
			int packetCount) {

		return c2cHandle.CAudioDecoderPerform(data, size, synNumber, packetID,
				packetCount);
	}

	public void initial() {

		c2cHandle.CAudioDecoderInitial();
	}

	public void release() {

		c2cHandle.CAudioDecoderRelease();
	}
	

	public void setAudioCallback(AudioCallback callback) {
		this.callback = callback;
		c2cHandle.setAudioCallback(coreCallback);
	}
	
	/**
	 * The user callback is read on every decode event, so replacing it or setting it to null takes
	 * effect at once. A null callback drops frames.
	 */
	private AudioCallback coreCallback = new AudioCallback() {
		@Override
		public void onAudioDecoded(short[] pcm, int size, int timestamp,
				int sampleRate, int channelCount) {
			
			if (callback != null) {
				callback.onAudioDecoded(pcm, size, timestamp, sampleRate, channelCount);
			}
			
		}
	};
	
}
