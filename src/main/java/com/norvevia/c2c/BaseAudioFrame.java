/*
 * Holds one audio frame: its byte buffer and length, timestamp, frame id, line and payload type,
 * with the PayloadType value and its integer code kept together. Every public constructor chains
 * down to the private four-argument one, then sets the payload through one of the setPayloadType
 * overloads. Fields that are not given keep -1, null or UNKNOWN. The data array is stored and
 * returned by reference, not copied.
 */
package com.norvevia.c2c;

public final class BaseAudioFrame implements MediaFrame {
	/**
	 * 音频数据帧
	 */
	private static final long serialVersionUID = -3575091570450722823L;

	private int line = -1;
	
	private byte[] data = null;
	
	private int length = -1;
	
	private PayloadType payloadType = PayloadType.UNKNOWN;
	
	private int payloadTypeCode = -1;
	
	private int timestamp = -1;
	
	private int frameId = -1;
	
	private BaseAudioFrame(int line, byte[] data, int length, int timestamp, int frameId) {
		this(data, length, timestamp, frameId);
		this.line = line;
	}
	
	public BaseAudioFrame(int line, byte[] data, int length, int payloadTypeCode, int timestamp, int frameId) {
		this(line, data, length, timestamp, frameId);
		setPayloadType(payloadTypeCode);
	}
	
	public BaseAudioFrame(int line, byte[] data, int length, PayloadType payloadType, int timestamp, int frameId) {
		this(line, data, length, timestamp, frameId);
		setPayloadType(payloadType);
	}
	
	private BaseAudioFrame(byte[] data, int length, int timestamp, int frameId) {
		this.data = data;
		this.length = length;
		this.timestamp = timestamp;
		this.frameId = frameId;
	}
	
	public BaseAudioFrame(byte[] data, int length, int payloadTypeCode, int timestamp, int frameId) {
		this(data, length, timestamp, frameId);
		setPayloadType(payloadTypeCode);
	}
	
	public BaseAudioFrame(byte[] data, int length, PayloadType payloadType, int timestamp, int frameId) {
		this(data, length, timestamp, frameId);
		setPayloadType(payloadType);
	}
	
	@Override
	public byte[] getData() {
		return data;
	}
	
	public int getFrameId() {
		return frameId;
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
	
	public void setLine(int line) {
		this.line = line;
	}

	/**
	 * The code is stored even when no PayloadType matches it; payloadType then keeps its earlier
	 * value, UNKNOWN for a new frame, so the two can disagree. If several constants share a code,
	 * the last in declaration order wins.
	 */
	public void setPayloadType(int payloadTypeCode) {
		this.payloadTypeCode = payloadTypeCode;
		for(PayloadType temp : PayloadType.values()) {
			if(temp.getCode() == payloadTypeCode) {
				this.payloadType = temp;
			}
		}
	}
	
	/**
	 * A null argument throws NullPointerException at getCode, after payloadType has already been
	 * set to null.
	 */
	public void setPayloadType(PayloadType payloadType) {
		this.payloadType = payloadType;
		this.payloadTypeCode= payloadType.getCode();
	}
	
	@Override
	public String toString() {
		String info = "line=" + line;
		// Concatenating the array prints its identity, not its bytes; length and payloadTypeCode
		// are not included.
		info += "\ndata=" + data;
		info += "\npayloadType=" + payloadType;
		info += "\ntimestamp=" + timestamp;
		info += "\nframeId=" + frameId;
		return info;
	}
	
}
