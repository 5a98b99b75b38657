/*
 * Declares the audio stream contract implemented by NativeAudioStream. Callers pass a sample rate
 * and channel count to startStreaming, write 16-bit PCM samples, and receive captured frames and
 * end-of-playback notices through AudioStreamCallback.
 */
package com.norvevia.media;

/**
 * Audio stream interface for capture, playback and echo cancellation.
 */
public interface IAudioStream {

	public void configureEchoCancellation(int delay, int effort, int mode,
			int level);

	public void destroy();

	public boolean isEchoCancellationOn();

	public void setCallback(AudioStreamCallback callback);

	public void setEchoCancellationOn(boolean enable);

	public void startStreaming(int sampleRate, int chnNumber) throws AudioStreamException;

	public void stopStreaming() throws AudioStreamException;

	public void write(short[] src, int offset, int size) throws AudioStreamException;

	/**
	 * In NativeAudioStream these methods are called from private methods that have no Java
	 * callers.
	 */
	public interface AudioStreamCallback {
		public abstract void onCapureFrame(short[] data);

		public abstract void onPlaybackFinished();
	}

}
