package com.norvevia.c2c;

import java.io.Serializable;

/**
 * Each String getter returns "" in place of null, so readers never get null through them.
 * authLevel defaults to 0.
 */
@Deprecated
public class C2CCallInfo implements Serializable {
	
	/**
	 * 呼叫信息类
	 */
	private static final long serialVersionUID = -623695839778216891L;
	
	/**
	 * 对端ID（被呼叫者）
	 */
	private String peerId;  
	
	/**
	 * 本地ID（呼叫者）
	 */
	private String localId; 
	
	/**
	 * 授权等级
	 */
	private int authLevel; 
	
	/**
	 * 用户自定义数据
	 */
	private String customInfo;
	
	/**
	 * Leaves every String null and authLevel at 0. The getters still return "".
	 */
	public C2CCallInfo() {
		
	}
	
	/**
	 * @param peerId 对端ID
	 * @param localId 本地ID
	 * @param authLevel 授权等级
	 * @param customInfo 用户自定义数据
	 */
	public C2CCallInfo(String peerId, String localId, 
			int authLevel, String customInfo) {
		this.peerId = peerId;
		this.localId = localId;
		this.authLevel = authLevel; 
		this.customInfo = customInfo; 
	}
	
	/**
	 * 获取授权等级
	 * @return 授权等级
	 */
	public int getAuthLevel() {
		return authLevel;
	}
	
	/**
	 * 获取自定义数据
	 * @return 自定义数据字符串
	 */
	public String getCustomInfo() {
		return customInfo == null ? "" : customInfo;
	}
	
	/**
	 * 获取本地ID
	 * @return 本地ID字串
	 */
	public String getLocalId() {
		return localId == null ? "" : localId;
	}
	
	/**
	 * 获取对端ID
	 * @return 对端ID字串
	 */
	public String getPeerId() {
		return peerId == null ? "" : peerId;
	}
	
	/**
	 * 设置授权等级
	 * @param authLevel 授权等级
	 */
	public void setAuthLevel(int authLevel) {
		this.authLevel = authLevel;
	}

	/**
	 * 设置用户自定义数据
	 * @param customInfo
	 */
	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}
	
	/**
	 * 设置本地ID
	 * @param localId
	 */
	public void setLocalId(String localId) {
		this.localId = localId;
	}
	
	/**
	 * 设置对端ID
	 * @param peerId
	 */
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}
	
	/**
	 * Reads the fields directly, so unset IDs print as "null" rather than "".
	 */
	@Override
	public String toString() {
		String info = "Class : " + "C2CCallInfo";
		info += "\n>> Peer ID = " + peerId;
		info += "\n>> Local ID = " + localId;
		info += "\n>> AuthLevel = " + authLevel;
		info += "\n>> Custom Info = " + customInfo;
		return info;
	}

}
