/*
 * Collects startup settings: line count, server address, account, password and audio/video buffer
 * setup. The five-argument constructor routes every value through its setter, so the line count is
 * clamped to 1..8 and a null buffer setup becomes an all-zero C2CAVBufferSetup. The three-argument
 * form uses DEFAULT_LINE of 4 and that default setup. String getters turn null into an empty
 * string.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public class C2CInitInfo implements Serializable {
	/**
	 * C2C类的初始化信息类<br>
	 * 引用C2CAVBufferSetup类
	 */
	private static final long serialVersionUID = 1016067302901942063L;
	
	/**
	 * 可开启线路最小数目
	 */
	public static final int MIN_LINE = 1;
	/**
	 * 可开启线路最大数目
	 */
	public static final int MAX_LINE = 8;
	/**
	 * 可开启线路的默认数目
	 */
	public static final int DEFAULT_LINE = 4;
	
	/**
	 * 开启的线路数
	 */
	int maxLine;
	
	/**
	 * 服务器地址
	 */
	String serverAddr;             
	
	/**
	 * C2C注册账号
	 */
	String regAccount;              
	
	/**
	 * C2C注册密码
	 */
	String regPassword; 
	
	/**
	 * 音视频相关传输配置
	 */
	C2CAVBufferSetup avBufferSetup;
	
	/**
	 * 创建C2CInitInfo实例
	 * @param maxLine 开启的线路数（重设到最大和最小数目之间）
	 * @param serverAddress 服务器地址
	 * @param regAccount C2C注册账号
	 * @param regPassword C2C注册密码
	 * @param avBufferSetup 音视频相关传输配置（见类C2CAVBufferSetup）
	 */
	public C2CInitInfo(int maxLine, String serverAddress, 
			String regAccount, String regPassword, 
			C2CAVBufferSetup avBufferSetup) {
		setMaxLine(maxLine);
		setServerAddr(serverAddress);
		setRegAccount(regAccount);
		setRegPassword(regPassword);
		setAVBufferSetup(avBufferSetup);
	}
	
	public C2CInitInfo(String serverAddress, String regAccount, String regPassword) {
		this(DEFAULT_LINE, serverAddress, regAccount, regPassword, null);
	}
	
	
	public C2CAVBufferSetup getAVBufferSetup() {
		// The fields are package-private and can be assigned directly, so this still checks for
		// null. The fallback is a new all-zero object on each call and is not stored.
		return avBufferSetup == null ? new C2CAVBufferSetup() : avBufferSetup;
	}
	
	/**
	 * 获取可开启的线路数 
	 */
	public int getMaxLine() {
		return maxLine;
	}
	
	/**
	 * 获取C2C注册账号
	 */
	public String getRegAccount() {
		return regAccount == null ? "" : regAccount;
	}

	/**
	 * 获取C2C注册密码
	 */
	public String getRegPassword() {
		return regPassword == null ? "" : regPassword;
	}

	/**
	 * 获取C2C服务器地址
	 */
	public String getServerAddr() {
		return serverAddr == null ? "" : serverAddr;
	}

	/**
	 * 设置音视频相关传输配置
	 * @param value 见类C2CAVBufferSetup
	 */
	public void setAVBufferSetup(C2CAVBufferSetup value) {
		if(value == null) {
			this.avBufferSetup = new C2CAVBufferSetup();
		}
		else {
			this.avBufferSetup = value;
		}
	}
	
	/**
	 * 设置开启的线路数
	 * @param maxLine 可在最大和最小可开启线路数间设置
	 */
	public void setMaxLine(int maxLine) {
		// For example, 12 becomes 8, 0 or -3 becomes 1, and 5 stays 5.
		if(maxLine > MAX_LINE) {
			this.maxLine = MAX_LINE;
		}
		else if(maxLine < MIN_LINE) {
			this.maxLine = MIN_LINE;
		}
		else{
			this.maxLine = maxLine;
		}
	}
	
	/**
	 * 设置C2C注册账号
	 */
	public void setRegAccount(String regAccount) {
		this.regAccount = regAccount;
	}
	
	/**
	 * 设置C2C注册密码
	 */
	public void setRegPassword(String regPassword) {
		this.regPassword = regPassword;
	}
	
	/**
	 * 设置C2C服务器地址
	 * @param serverAddress
	 */
	public void setServerAddr(String serverAddress) {
		this.serverAddr = serverAddress;
	}
	
	@Override
	public String toString() {
		String info = ">> C2CInitInfo <<";
		info += ">> Server Address = " + serverAddr + "\n";
		info += ">> Account = " + regAccount + "\n";
		// The password is masked whenever it is set, even if empty. Other strings print raw, so a
		// null server address shows as null rather than the empty string the getters return.
		info += ">> Password = " + (regPassword == null ? "null" : "******") + "\n";
		// Relies on avBufferSetup being non-null, which both constructors and setAVBufferSetup
		// ensure.
		info += avBufferSetup.toString();
		return info;
	}

}
