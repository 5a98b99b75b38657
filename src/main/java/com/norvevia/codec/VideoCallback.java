package com.norvevia.codec;

/**
 * Receives a decoded picture; the 3rd and 4th values are its width and height.
 */
public interface VideoCallback {
	void onVideoDecoded(byte[] surface, int size, int width, int height, int serialNumber);
}
