// Stand-in for the maker's MP4 container library (com.norvevia.ntilmpeg.mp4), whose source is not
// available: the video track description handed to MP4Context.createFile.
package com.norvevia.ntilmpeg.mp4;

public class MP4VideoInfo {
	/** 1 H264, 3 MPEG-4 part 2. */
	final int codec;
	final int width;
	final int height;
	final int fps;

	public MP4VideoInfo(int codec, int width, int height, int fps) {
		this.codec = codec;
		this.width = width;
		this.height = height;
		this.fps = fps;
	}
}
