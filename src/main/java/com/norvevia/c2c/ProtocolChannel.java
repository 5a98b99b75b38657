/*
 * Describes a channel by a line number, a peer id and an optional login; the constructor chosen
 * fixes the channel kind that getChannel reports.
 */
package com.norvevia.c2c;

public class ProtocolChannel implements C2CChannel
{
	private static final long serialVersionUID = -3867375236156742477L;

	private int channel;

	private String peerId;

	private String loginAccount;

	private String loginPassword;

	private int line = -1;

	/**
	 * The line-only form sets channel 3 and leaves the peer id and login null.
	 */
	public ProtocolChannel(int line)
	{
		this.line = line;
		this.channel = 3;
	}

	public ProtocolChannel(int line, String peerId)
	{
		this.line = line;
		this.peerId = peerId;
		this.channel = 2;
	}

	/**
	 * Sets channel 2 like the line-and-peer form, but line keeps its default of -1.
	 */
	public ProtocolChannel(String peerId, String loginAccount, String loginPassword)
	{
		this.peerId = peerId;
		this.loginAccount = loginAccount;
		this.loginPassword = loginPassword;
		this.channel = 2;
	}

	public int getChannel()
	{
		return this.channel;
	}

	public int getLine()
	{
		return this.line;
	}

	public String getLoginAccount()
	{
		return loginAccount;
	}

	public String getLoginPassword()
	{
		return loginPassword;
	}

	public String getPeerId()
	{
		return this.peerId;
	}
}
