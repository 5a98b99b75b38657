/*
 * Holds one video frame: byte buffer, length, frame type, timestamp, frame id, fps, line and
 * payload type. Both public constructors chain to the private one, then fill the payload from
 * either an integer code or a PayloadType value. There are no setters, so fields stay fixed after
 * construction, though the data array is shared by reference.
 */
package com.norvevia.c2c;

public final class BaseVideoFrame implements MediaFrame {
	/**
	 * 视频数据帧
	 */
	private static final long serialVersionUID = 2708017079482370416L;
	
	/**
	 * P帧
	 */
	public static final int FRAME_TYPE_P = 0;
	
	/**
	 * I帧
	 */
	public static final int FRAME_TYPE_I = 1;
	
	/**
	 * 关键帧
	 */
	public static final int FRAME_TYPE_IDR = 2;
	
	private int line = -1;
	
	private byte[] data = null;
	
	private int length = -1;
	
	private PayloadType payloadType = PayloadType.UNKNOWN;
	
	private int payloadTypeCode = -1;
	
	private int frameType = -1;
	
	private int timestamp = -1;
	
	private int frameId = -1;
	
	private int fps = -1;
	
	/**
	 * Shared by both public constructors, each of which then sets the payload type and its code
	 * from the form it is given.
	 */
	private BaseVideoFrame(int line, byte[] data, int length, int frameType, int timestamp, int frameId, int fps) {
		this.line = line;
		this.data = data;
		this.length = length;
		// Stored as given; nothing checks it against the FRAME_TYPE_P, FRAME_TYPE_I or
		// FRAME_TYPE_IDR constants.
		this.frameType = frameType;
		this.timestamp = timestamp;
		this.frameId = frameId;
		this.fps = fps;
	}
	
	public BaseVideoFrame(int line, byte[] data, int length, int frameType, int payloadTypeCode, int timestamp, int frameId, int fps) {
		this(line, data, length, frameType, timestamp, frameId, fps);
		this.payloadTypeCode = payloadTypeCode;
		// An unmatched code is still stored while payloadType stays UNKNOWN. If several constants
		// match, the last one wins.
		for (PayloadType temp : PayloadType.values()) {
			if (temp.getCode() == payloadTypeCode) {
				this.payloadType = temp;
			}
		}
	}
	
	public BaseVideoFrame(int line, byte[] data, int length, int frameType, PayloadType payloadType, int timestamp, int frameId, int fps) {
		this(line, data, length, frameType, timestamp, frameId, fps);
		this.payloadType = payloadType;
		// A null type leaves payloadTypeCode at -1 instead of throwing.
		if (payloadType != null) {
			this.payloadTypeCode = payloadType.getCode();
		}
	}
	
	@Override
	public byte[] getData() {
		return data;
	}
	
	public int getFPS() {
		return fps;
	}
	
	public int getFrameId() {
		return frameId;
	}
	
	public int getFrameType() {
		return frameType;
	}
	
	@Override
	public int getLength() {
		return length;
	}
	
	public int getLine() {
		return line;
	}

	@Override
	public PayloadType getPayloadType() {
		return payloadType;
	}
	
	@Override
	public int getPayloadTypeCode() {
		return payloadTypeCode;
	}

	public int getTimestamp() {
		return timestamp;
	}
	
}
