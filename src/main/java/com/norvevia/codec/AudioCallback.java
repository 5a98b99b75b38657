package com.norvevia.codec;

/**
 * Receives PCM from the audio decoder.
 */
public interface AudioCallback {
	void onAudioDecoded(short[] pcm, int size, int timestamp, int sampleRate, int channelCount);
}
