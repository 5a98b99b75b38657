// Stand-in for the maker's MP4 container library (com.norvevia.ntilmpeg.mp4), whose source is not
// available: the audio track description handed to MP4Context.createFile.
package com.norvevia.ntilmpeg.mp4;

public class MP4AudioInfo {
	/** 10 AAC in ADTS frames, 11 16-bit little-endian PCM. */
	final int codec;
	final int sampleRate;
	final int bytesPerSample;
	final int channels;

	public MP4AudioInfo(int codec, int sampleRate, int bytesPerSample, int channels) {
		this.codec = codec;
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
		this.channels = channels;
	}
}
