/*
 * Carries a logout's id, message and code as a serializable value; only classes in this package
 * can build or change it, because the constructor and setters are package-private.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public class C2CLogoutInfo implements Serializable
{
	private static final long serialVersionUID = -6830062582826085575L;

	private String id = "";

	private String message = "";

	private int code = 0;

	C2CLogoutInfo(String id, String message, int code)
	{
		this.id = id;
		this.message = message;
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public String getId()
	{
		// Returns empty text for null, which the constructor or setId can store despite the ""
		// default; toString prints the raw value, so null shows as "null" there.
		return id == null ? "" : id;
	}

	public String getMessage()
	{
		return message == null ? "" : message;
	}

	void setCode(int code)
	{
		this.code = code;
	}

	void setId(String id)
	{
		this.id = id;
	}

	void setMessage(String message)
	{
		this.message = message;
	}

	public String toString()
	{
		String result = ">> C2CLogoutInfo <<";
		result += (">> ID = " + this.id + "\n");
		result += (">> Message = " + this.message + "\n");
		result += (">> Code = " + this.code + "\n");
		return result;
	}
}
