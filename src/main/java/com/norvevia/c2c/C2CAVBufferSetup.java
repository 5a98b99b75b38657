/*
 * Holds five buffer limits: video and audio frame counts, video and audio byte sizes, and video
 * frames per second. Every value goes through its setter, including from the constructor, so each
 * is clamped to at least 0. The no-argument constructor gives all zeros.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public final class C2CAVBufferSetup implements Serializable {
	/**
	 * 音视频缓冲区大小设置类<br>
	 * 设置参数的单位为<code>帧数</code>或<code>字节</code><br>
	 * 任何小于0的值，将被视为0
	 */
	private static final long serialVersionUID = 5250209969920558243L;

	private int maxVideoFrames;
	
	private int maxVideoSize;
	
	private int maxAudioFrames;
	
	private int maxAudioSize;
	
	private int maxVideoFramesInSec;
	
	public C2CAVBufferSetup() {
		this(0, 0, 0, 0, 0);
	}
	
	/**
	 * @param maxVideoFrames
	 * @param maxVideoSize
	 * @param maxAudioFrames
	 * @param maxAudioSize
	 * @param maxVideoFramesInSec
	 */
	public C2CAVBufferSetup(int maxVideoFrames, int maxVideoSize,
			int maxAudioFrames, int maxAudioSize, int maxVideoFramesInSec) {
		// Going through the setters applies the clamp here too: arguments (-1, 4096, 10, -3, 25)
		// store 0, 4096, 10, 0 and 25.
		setMaxVideoFrames(maxVideoFrames);
		setMaxVideoSize(maxVideoSize);
		setMaxAudioFrames(maxAudioFrames);
		setMaxAudioSize(maxAudioSize);
		setMaxVideoFramesInSec(maxVideoFramesInSec);
	}

	/**
	 * 获得音频缓冲区可存储的最大数据帧数
	 * @return
	 */
	public int getMaxAudioFrames() {
		return maxAudioFrames;
	}

	/**
	 * 获得音频缓冲区可存储的最大数据量
	 * @return 以字节为单位的数据
	 */
	public int getMaxAudioSize() {
		return maxAudioSize;
	}

	/**
	 * 获得视频缓冲区可存储的最大数据帧数
	 * @return
	 */
	public int getMaxVideoFrames() {
		return maxVideoFrames;
	}
	
	/**
	 * 获得每秒最大视频数据帧数
	 * @return
	 */
	public int getMaxVideoFramesInSec() {
		return maxVideoFramesInSec;
	}

	/**
	 * 获得视频缓冲区可存储的最大数据量
	 * @return 以字节为单位的数据
	 */
	public int getMaxVideoSize() {
		return maxVideoSize;
	}

	/**
	 * 设置音频缓冲区可存储的最大数据帧数
	 * @param maxAudioFrames 帧数
	 */
	public void setMaxAudioFrames(int maxAudioFrames) {
		// Only negative values are raised; 0 and positive values are stored unchanged, with no
		// upper bound.
		if(maxAudioFrames < 0) {
			this.maxAudioFrames = 0;
		}
		else{
			this.maxAudioFrames = maxAudioFrames;
		}
	}
	
	/**
	 * 设置音频缓冲区可存储的最大数据量
	 * @param maxAudioSize 以字节为单位的数据
	 */
	public void setMaxAudioSize(int maxAudioSize) {
		if(maxAudioSize < 0) {
			this.maxAudioSize = 0;
		}
		else {
			this.maxAudioSize = maxAudioSize;
		}
	}
	
	/**
	 * 设置视频缓冲区可存储的最大数据帧数
	 * @param maxVideoFrames 帧数
	 */
	public void setMaxVideoFrames(int maxVideoFrames) {
		if(maxVideoFrames < 0) {
			this.maxVideoFrames = 0;
		}
		else {
			this.maxVideoFrames = maxVideoFrames;
		}
	}
	
	/**
	 * 设置每秒最大视频数据帧数
	 * @param maxVideoFramesInSec
	 */
	public void setMaxVideoFramesInSec(int maxVideoFramesInSec) {
		// Also clamped at 0; nothing here relates this rate to maxVideoFrames.
		if(maxVideoFramesInSec < 0) {
			this.maxVideoFramesInSec = 0;
		}
		else{
			this.maxVideoFramesInSec = maxVideoFramesInSec;
		}
	}
	
	/**
	 * 设置视频缓冲区可存储的最大数据量
	 * @param maxVideoSize 以字节为单位的数据
	 */
	public void setMaxVideoSize(int maxVideoSize) {
		// For example, setMaxVideoSize(-5) stores 0.
		if(maxVideoSize < 0) {
			this.maxVideoSize = 0;
		}
		else {
			this.maxVideoSize = maxVideoSize;
		}
	}
	
	@Override
	public String toString() {
		// The header has no trailing newline, so the first entry follows it on the same line.
		String info = ">> C2CAVBufferSetup <<";
		info += ">> Max Video Frames = " + maxVideoFrames + "\n";
		info += ">> Max Video Size = " + maxVideoSize + "\n";
		info += ">> Max Audio Frames = " + maxAudioFrames + "\n";
		info += ">> Max Audio Size = " + maxAudioSize + "\n";
		info += ">> Max Video Frames in second = " + maxVideoFramesInSec + "\n";
		return info;
	}
}
