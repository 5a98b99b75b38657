/*
 * Wraps a text command and an optional tag as a C2CCommand whose structure id is fixed at 1 and
 * whose type defaults to CMD_MESSAGE (0) until setComandType changes it.
 */
package com.norvevia.c2c;

public final class StringCommand implements C2CCommand
{

	private static final long serialVersionUID = -8393914078962751968L;

	public static final int CMD_MESSAGE = 0;

	public static final int CMD_ACK = 1;

	int commandType;

	private String tag;

	private String command;

	/**
	 * Leaves the tag null.
	 */
	public StringCommand(String command)
	{
		this(null, command);
	}

	public StringCommand(String tag, String command)
	{
		this.tag = tag;
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}

	public int getCommandStructure()
	{
		return 1;
	}

	public int getCommandType()
	{
		return commandType;
	}

	public String getTag()
	{
		return tag;
	}

	public void setComandType(int commandType)
	{
		this.commandType = commandType;
	}
}
