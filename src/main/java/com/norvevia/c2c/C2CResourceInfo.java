/*
 * Holds a socket handle, network mode, two relay ports and a peer address and port as a
 * serializable record marked deprecated. Public getters expose it, while construction and the
 * setters stay package-private, so only code in this package fills it in.
 */
package com.norvevia.c2c;

import java.io.Serializable;

@Deprecated
public class C2CResourceInfo implements Serializable
{
	private static final long serialVersionUID = 3469641301689405927L;

	/**
	 * Values meant for the mode field; mode is not checked against them, since setMode and the
	 * constructor accept any int.
	 */
	public static final int NETWORK_MODE_UDP = 0;

	public static final int NETWORK_MODE_TCP = 1;

	private int socket;

	private int mode;

	private int relayCalleePort;

	private int relayCallerPort;

	private String peerIPAddr;

	private int peerPort;

	/**
	 * Leaves every int field at 0 and peerIPAddr null until the package setters run.
	 */
	C2CResourceInfo()
	{
	}

	C2CResourceInfo(int socket, int mode, int relayCalleePort, int relayCallerPort, String peerIPAddr, int peerPort)
	{
		this.socket = socket;
		this.mode = mode;
		this.relayCalleePort = relayCalleePort;
		this.relayCallerPort = relayCallerPort;
		this.peerIPAddr = peerIPAddr;
		this.peerPort = peerPort;
	}

	public int getMode()
	{
		return mode;
	}

	public String getPeerIPAddr()
	{
		return peerIPAddr;
	}

	public int getPeerPort()
	{
		return peerPort;
	}

	public int getRelayCalleePort()
	{
		return relayCalleePort;
	}

	public int getRelayCallerPort()
	{
		return relayCallerPort;
	}

	public int getSocket()
	{
		return socket;
	}

	void setMode(int mode)
	{
		this.mode = mode;
	}

	void setPeerIPAddr(String peerIPAddr)
	{
		this.peerIPAddr = peerIPAddr;
	}

	void setPeerPort(int peerPort)
	{
		this.peerPort = peerPort;
	}

	void setRelayCalleePort(int relayCalleePort)
	{
		this.relayCalleePort = relayCalleePort;
	}

	void setRelayCallerPort(int relayCallerPort)
	{
		this.relayCallerPort = relayCallerPort;
	}

	void setSocket(int socket)
	{
		this.socket = socket;
	}

	/**
	 * Writes one "label : value" line per field, the last without a trailing newline; a null
	 * address prints as "null".
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Socket : " + this.socket + "\n");
		builder.append("Network Mode : " + this.mode + "\n");
		builder.append("Relay Callee Port : " + this.relayCalleePort + "\n");
		builder.append("Relay Caller Port : " + this.relayCallerPort + "\n");
		builder.append("Peer IP Address : " + this.peerIPAddr + "\n");
		builder.append("Peer Port : " + this.peerPort);
		return builder.toString();
	}
}
