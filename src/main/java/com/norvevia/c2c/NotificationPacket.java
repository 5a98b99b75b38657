/*
 * Holds a notification's type, uid and message text. Only package code can build it, and the final
 * class has no setters, so outside code can only read the values as they were given, null
 * included.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public final class NotificationPacket implements Serializable
{
	private static final long serialVersionUID = -2711657827137883818L;

	private int type;

	private String uid;

	private String message;

	NotificationPacket(int type, String uid, String message)
	{
		this.type = type;
		this.uid = uid;
		this.message = message;
	}

	public String getMessage()
	{
		return this.message;
	}

	public int getType()
	{
		return this.type;
	}

	public String getUID()
	{
		return this.uid;
	}
}
