/*
 * C2C channel of kind 1 that carries the line number it was built with.
 */
package com.norvevia.c2c;

public class RTPChannel implements C2CChannel
{
	private static final long serialVersionUID = 1L;
	private int line;

	public RTPChannel(int line)
	{
		this.line = line;
	}

	public int getChannel()
	{
		return 1;
	}

	public int getLine()
	{
		return line;
	}
}
