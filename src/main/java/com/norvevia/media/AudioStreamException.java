/*
 * Checked exception declared by IAudioStream's streaming and write methods. Each constructor
 * passes its arguments to Exception unchanged.
 */
package com.norvevia.media;

public class AudioStreamException extends Exception {

	public AudioStreamException() {
		super();
	}

	public AudioStreamException(String detailMessage) {
		super(detailMessage);
	}

	public AudioStreamException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AudioStreamException(Throwable throwable) {
		super(throwable);
	}

}
