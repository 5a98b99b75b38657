/*
 * IAudioStream backed entirely by JNI: the static initializer loads the native library when the
 * class loads, and getInstance creates the shared instance and runs nativeInitialize once. Each
 * public method forwards its arguments to a matching native method. The private onCaptureFrame and
 * onPlabackFinished methods, which nothing in Java calls, pass events on to the
 * AudioStreamCallback given to setCallback.
 */
package com.norvevia.media;

public class NativeAudioStream implements IAudioStream {

	static {
		System.loadLibrary("com_norvevia_media_NativeAudioStream");
	}

	private static NativeAudioStream mInstance = null;

	private final String TAG = "NativeAudioStream";
	private final boolean DEBUG = false;

	private IAudioStream.AudioStreamCallback mCallback;

	public static IAudioStream getInstance() {
		if (mInstance == null) {
			mInstance = new NativeAudioStream();
			mInstance.nativeInitialize();
		}
		return mInstance;
	}

	private native void nativeInitialize();

	private native void nativeDestroy();

	private native void nativeWrite(short[] src, int offset, int size);

	private native void nativeStartStreaming(int sampleRate, int channels);

	private native void nativeStopStreaming();

	private native void nativeConfigureEchoCancellation(int delay, int effort,
			int mode, int level);

	private native void nativeSetEchoCancellationOn(boolean enable);

	private native boolean nativeIsEchoCancellationOn();

	/**
	 * Public, so code that builds an instance directly skips the nativeInitialize call that
	 * getInstance performs.
	 */
	public NativeAudioStream() {
	}

	// Debug tracing is disabled
	private final void trace(String msg) {
	}

	private void onPlabackFinished() {
		// mCallback is not null-checked, so setCallback must be called before playback finishes,
		// or this throws NullPointerException.
		mCallback.onPlaybackFinished();
	}

	private void onCaptureFrame(short[] data) {
		mCallback.onCapureFrame(data);
	}

	public void destroy() {
		nativeDestroy();
		// Clearing the singleton makes the next getInstance call build and natively initialise a
		// fresh instance.
		mInstance = null;
	}

	public void configureEchoCancellation(int delay, int effort, int mode,
			int level) {
		trace("configureEchoCancellation");
		nativeConfigureEchoCancellation(delay, effort, mode, level);
	}

	public void setEchoCancellationOn(boolean enable) {
		trace("setEchoCancellationOn");
		nativeSetEchoCancellationOn(enable);
	}

	public boolean isEchoCancellationOn() {
		trace("isEchoCancellationOn");
		return nativeIsEchoCancellationOn();
	}

	public void setCallback(AudioStreamCallback callback) {
		trace("setCallback");
		mCallback = callback;
	}

	/**
	 * Unlike the interface, this implementation declares no AudioStreamException, so callers
	 * holding this concrete type need no try block.
	 */
	public void startStreaming(int sampleRate, int channels) {
		trace("startStreaming");
		nativeStartStreaming(sampleRate, channels);
	}

	public void stopStreaming() {
		trace("stopStreaming");
		nativeStopStreaming();
	}

	public void write(short[] src, int offset, int size) {
		trace("write");
		nativeWrite(src, offset, size);
	}

}
