/*
 * Carries a binary command: a data type, a byte array held by reference, and its length.
 * getCommandStructure always reports 2. The public constructor leaves commandType at -1, so only
 * code in this package can set it, through the package-private constructor.
 */
package com.norvevia.c2c;

public class ByteArrayCommand implements C2CCommand {
	
	/**
	 * 以二进制数组形式
	 * 发送/接收命令
	 * 相关信息
	 */
	private static final long serialVersionUID = -3317046346808174168L;
	
	private int commandType = -1;
	
	private int dataType;
	
	private byte[] data;
	
	private int length;
	
	ByteArrayCommand(int commandType, int dataType, byte[] data, int length) {
		this.commandType = commandType;
		this.dataType = dataType;
		this.data = data;
		this.length = length;
	}
	
	public ByteArrayCommand(int dataType, byte[] data, int length) {
		this(-1, dataType, data, length);
	}

	@Override
	public int getCommandStructure() {
		return 2;
	}
	
	public int getCommandType() {
		return commandType;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public int getDataType() {
		return dataType;
	}
	
	public int getLength() {
		return length;
	}
	
}
