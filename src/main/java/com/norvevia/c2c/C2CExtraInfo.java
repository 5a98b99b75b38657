/*
 * Holds a message byte array and a feedback byte array, both stored by reference. Only code in
 * this package can build or change them, since the constructor and setters are package-private.
 */
package com.norvevia.c2c;

import java.io.Serializable;

@Deprecated
public class C2CExtraInfo implements Serializable {
	
	/**
	 * 会话开始前的自定义信息类
	 */
	private static final long serialVersionUID = 2989132200997979179L;
	
	private byte[] message;
	
	private byte[] feedback;
	
	C2CExtraInfo(byte[] message, byte[] feedback) {
		this.message = message;
		this.feedback = feedback;
	}
	
	public byte[] getFeedback() {
		return feedback;
	}
	
	public byte[] getMessage() {
		return message;
	}

	void setFeedback(byte[] feedback) {
		this.feedback = feedback;
	}

	void setMessage(byte[] message) {
		this.message = message;
	}

	@Override
	public String toString() {
		String info = ">> C2CExtraInfo <<";
		if(message == null) {
			info += ">> Message array is null\n";
		}
		else {
			// Bytes are decoded with the platform default charset; a null array is reported
			// instead of decoded.
			info += ">> Message = " + new String(message)
				+ ", size = " + message.length + "\n";
		}
		
		if(feedback == null) {
			info += ">> Feedback array is null\n";
		}
		else {
			info += ">> Feedback = " + new String(feedback)
						+ ", size = " + feedback.length + "\n";
		}
		
		return info;
	}
}
