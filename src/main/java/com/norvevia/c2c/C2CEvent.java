package com.norvevia.c2c;

/**
 * Each constant is one shared instance, so everything set through the setters below belongs to the
 * constant itself. The values stay until they are overwritten, and every holder of a constant such
 * as C2C_BYTE_MESSAGE sees the same values. Read them before the next event of the same kind can
 * replace them.
 */
public enum C2CEvent {
	
	/**
	 * 正在注册（无超时）
	 */
	C2C_REGISTERING              (1, "Registering"),
	
	/**
	 * 再次尝试注册<br>
	 * 第一次注册失败后，会显示再次注册<br>
	 * 如果再次注册成功，C2C_REGISTER_DONE消息才会也显示出来<br>
	 * 如果再次注册失败，C2C_REGISTER_FAIL消息才会显示出来
	 */
	C2C_REGISTER_AGAIN              (2, "Register Again"),
	
	/**
	 * 注册成功
	 */
	C2C_REGISTER_DONE            (3, "Register Done"),
	
	/**
	 * 注册失败<br>
	 * 程序可以利用提供的错误码判断错误原因
	 */
	C2C_REGISTER_FAIL            (4, "Wait Server Response"),
	
	/**
	 * 呼叫连接过程中<br>
	 * 此阶段不超时
	 */
	C2C_OUTGOING_STATE           (5, "Connect Network"),
	
	/**
	 * 呼叫错误<br>
	 * 程序可以利用提供的错误码判断错误原因
	 */
	C2C_OUTGOING_ERROR           (6, "Please Retry"),
	
	/**
	 * 保留，暂不使用
	 */
	C2C_INCOMING_STATE           (7, "Incoming State"),
	
	/**
	 * 保留，暂不使用
	 */
	C2C_INCOMING_ERROR           (8, "Incoming Error"),
	
	/**
	 * 远端应答<br>
	 * <code>此</code>应答表示请求已被接受，正在寻找最佳路由
	 */
	C2C_REMOTE_RSP               (9, "Search Best Route"),
	
	/**
	 * 远端应答<br>
	 * 已在局域网内找到<br>
	 * 选择点对点模式
	 */
	C2C_P2P_MODE                 (10, "Remote Answered (P2P)"),
	
	/**
	 * 远端应答<br>
	 * 没在局域网内找到<br>
	 * 切换到通过中继传输数据模式
	 */
	C2C_RELAY_MODE               (11, "Remote Answered (Relay)"),
	
	/**
	 * 远端断开连接后，总使用呼叫该ID将返回该响应
	 */
	C2C_RECV_404                 (12, "Remote Offline"),
	
	/**
	 * 远端应答<br>
	 * 目前被呼叫端繁忙
	 */
	C2C_RECV_BUSY                (13, "Remote Busy"),
	
	/**
	 * 呼叫后，超时无应答
	 */
	C2C_NOANSWER                 (14, "No Response"),
	
	/**
	 * 呼叫连接成功后，一段时间内没有收到对方的数据包<br>
	 * 可作为底层判断通信是否断开的依据
	 */
	C2C_PACKET_LOSS              (15, "Packet Loss"),
	
	/**
	 * 结束通话
	 */
	C2C_CALL_TERMINATED          (16, "Disconnect"),
	
	/**
	 * 呼叫时，连接超时无应答
	 */
	C2C_CONNECT_TIMEOUT          (17, "Connect Timeout"),
	
	/**
	 * 暂不使用
	 * @see C2C(String, String)
	 * @see C2C(String, String, C2CCallInfo)
	 */
	C2C_LAN_SCAN_TIMEOUT         (18, "Lan Scan Timeout"),
	
	/**
	 * 暂不使用
	 * @see C2C(String, String)
	 * @see C2C(String, String, C2CCallInfo)
	 */
	C2C_LAN_SCAN_ERROR           (19, "Lan Scan Error"),
	
	/**
	 * 以文本形式接收到一个命令
	 * @see sendByteString (int, String)
	 */
	C2C_COMMAND_MESSAGE          (20, "Command Message"),
	
	/**
	 * 发送命令错误
	 * @see sendByteString (int, String)
	 */
	C2C_COMMAND_ERROR            (21, "Command Error"),
	
	/**
	 * 命令发送确认为成功
	 * @see sendByteString (int, String)
	 */
	C2C_COMMAND_ACK              (22, "Command Ack"),
	
	/**
	 * 音频传输模式、QoS等级从
	 * 主动模式/高优先模式/命令模式 退至普通模式
	 */
	C2C_QOS_LEVEL_DOWN           (23, "Qos Level Down"),
	
	/**
	 * 音频传输模式、QoS等级从
	 * 普通模式/主动模式/高优先模式 升至命令模式
	 */
	C2C_QOS_LEVEL_UP             (24, "Qos Level Up"),
	
	/**
	 * 从服务器退出登录
	 */
	C2C_LOGOUT_BY_SVR            (25, "Logout By Server"),
	
	/**
	 * NAT型绑定成功后，释放连接操作完成提示
	 */
	C2C_RELEASE_DONE             (26, "Release Done"),
	
	/**
	 * NAT型绑定成功后，使用NAT型释放连接操作失败
	 */
	C2C_RELEASE_FAIL             (27, "Release Fail"),
	
	/**
	 * SIP信道响铃可能性消息
	 */
	C2C_RECV_ALERT               (28, "Recv Alert"),
	
	/**
	 * SIP信道连接建立完成
	 */
	C2C_SETUP_DONE               (29, "Setup Done"),
	
	/**
	 * SIP信道连接建立错误
	 */
	C2C_SETUP_ERROR              (30, "Setup Error"),
	
	/**
	 * SIP消息的通用错误响应
	 */
	C2C_RECV_4XX                 (31, "Recv 4xx"),
	
	/**
	 * 释放连接或ARDT操作完成提示
	 */
	C2C_ARDT_DONE                (32, "ARDT Done"),
	
	/**
	 * 使用Relay型释放连接或ARDT操作失败
	 */
	C2C_ARDT_FAIL                (33, "ARDT Fail"),
	
	/**
	 * Agent收到Release请求
	 */
	C2C_RELEASE_REQ              (34, "Release Request"),
	
	/**
	 * Agent收到ARDT请求
	 */
	C2C_ARDT_REQ                 (35, "ARDT Request"),
	
	/**
	 * 被对端取消连接请求
	 */
	C2C_REQ_CANCELED             (36, "Request Canceled"),
	
	/**
	 * 对端通过CALL请求请求发来的INFORMATION消息提前
	 */
	C2C_INFO_MSG                 (37, "Information Message"),
	
	/**
	 * 发到对端的INFORMATION消息确认
	 */
	C2C_INFO_ACK                 (38, "Information ACK"),
	
	/**
	 * 对端通过CALL请求发来的二进制缓冲区消息
	 * @see GetReqByte
	 */
	C2C_BYTE_MESSAGE             (39, "Byte Message"),
	
	/**
	 * 发向对端的二进制缓冲区消息错误
	 * @see sendByteArray (int, byte[], int)
	 */
	C2C_BYTE_ERROR               (40, "Byte Error"),
	
	/**
	 * 发向对端的二进制缓冲区消息确认
	 * @see sendByteArray (int, byte[], int)
	 */
	C2C_BYTE_ACK                 (41, "Byte ACK"),
	
	/**
	 * 呼叫/连接状态指示
	 */
	C2C_CONNECT_STATE            (42, "Connect State"),
	
	/**
	 * 未连接到有效的服务器，连接时已切换到Relay型
	 */
	C2C_CONNECT_ERROR            (43, "Connect Error"),
	
	/**
	 * 表示选择了P2P的连接方式
	 */
	C2C_CONNECT_P2P              (44, "Connect P2P"),
	
	/**
	 * 表示选择了Relay的连接方式
	 */
	C2C_CONNECT_RELAY            (45, "Connect Relay"),
	
	/**
	 * C2C通过H.323部分发来的Notify消息提前
	 */
	C2C_NOTIFY_DONE              (46, "Notify Done"),
	
	/**
	 * 发向对端C2C对端的Notify消息错误
	 */
	C2C_NOTIFY_ERROR             (47, "Notify Error"),

	/**
	 * 表示C2C当前处于服务稳定状态，通信建立完毕
	 */
	C2C_SERVICE_READY            (48, "Service Ready"),
	
	/**
	 * 表示当前C2C模块正在处理某个命令，此时命令通道不再处于待机状态
	 */
	C2C_COMMAND_PROCESS          (49, "Command Process"),
	
	/**
	 * 表示当前C2C模块正在处理某个字节缓冲区，此时字节缓冲区不再处于待机状态
	 */
	C2C_BYTE_PROCESS             (50, "Byte Process"),
	
	/**
	 * 退出登录操作的确认
	 */
	C2C_LOGOUT_DONE              (51, "Logout Done"),
	
	/**
	 * 退出登录时状态不对
	 */
	C2C_LOGOUT_FAIL              (52, "Logout Fail"),
	
	/**
	 * 本地创建INFORMATION消息错误
	 */
	C2C_INFO_ERROR               (53, "Info Error");

	/**
	 * 错误码
	 */
	private int code;
	
	/**
	 * 提示/错误信息
	 * 文本说明
	 */
	private String info;
	
	/**
	 * Stays at -1 until setLine is called. After that the value remains on the constant for later
	 * events of the same kind.
	 */
	private int line = -1;
	
	private C2CSubEvent subEvent;
	
	/**
	 * 呼叫信息
	 */
	private C2CCallInfo callInfo;
	
	/**
	 * （目前没用）
	 * 额外信息<br>
	 *      针对回传Peer命令、Local信息、授权级别等<br>
	 *      使用方法参见C2C类和C2CExtraInfo类
	 */
	private C2CExtraInfo extraInfo;
	/**
	 * Like callInfo and extraInfo, null means absent. hasResourceInfo() and
	 * hasNotificationPacket() test exactly that.
	 */
	private C2CResourceInfo resourceInfo;
	private NotificationPacket notificationPacket;
	
	/**
	 * Codes run from 1 to 53 in declaration order. info is display text only and plays no part in
	 * matching.
	 */
	C2CEvent(int code, String info) {
		this.code = code;
		this.info = info;
	}
	
	/**
	 * 获取呼叫信息
	 */
	public C2CCallInfo getCallInfo() {
		return this.callInfo;
	}
	
	/**
	 * 获取Code
	 * @return Code
	 */
	@Deprecated
	public int getCode() {
		// Returns the same value as intValue().
		return this.code;
	}
	
	/**
	 * 获取额外信息（目前没用）
	 */
	public C2CExtraInfo getExtraInfo() {
		return extraInfo;
	}
	
	/**
	 * 获取Info
	 * @return Info
	 */
	public String getInfo() {
		return this.info;
	}
	
	public int getLine() {
		return line;
	}
	
	/**
	 * 获取通知包相关信息
	 * @return
	 */
	public NotificationPacket getNotificationPacket(){
		return notificationPacket;
	}
	
	public C2CResourceInfo getResourceInfo() {
		return this.resourceInfo;
	}
	
	public C2CSubEvent getSubEvent() {
		return subEvent;
	}
	
	/**
	 * 判断在这次操作中是否包含呼叫信息
	 */
	public boolean hasCallInfo() {
		// Stays true while any earlier setCallInfo left a non-null value, not only for the current
		// occurrence. The other has methods behave the same way.
		return this.callInfo != null;
	}
	
	/**
	 * 判断在这次操作中是否包含额外信息（目前没用）
	 */
	public boolean hasExtraInfo() {
		return this.extraInfo != null;
	}
	
	/**
	 * 判断在这次操作中是否包含了通知包相关信息
	 * @return
	 */
	public boolean hasNotificationPacket(){
		return this.notificationPacket != null;
	}
	
	/**
	 * 判断在这次操作中是否包含了媒体数据相关信息
	 * @return
	 */
	public boolean hasResourceInfo(){
		return this.resourceInfo != null;
	}
	
	/**
	 * 判断事件是否包含子事件
	 */
	public boolean hasSubEvent() {
		return this.subEvent != null;
	}
	
	/**
	 * 获取Code
	 * @return Code
	 */
	public int intValue() {
		// Returns the numeric code, the same value as getCode(), which is deprecated.
		return this.code;
	}
	
	/**
	 * 设置呼叫信息
	 * @param callInfo 呼叫信息
	 */
	public void setCallInfo(C2CCallInfo callInfo) {
		// Passing null clears the value and makes hasCallInfo() false. The other setters work the
		// same way with their has methods.
		this.callInfo = callInfo;
	}
	
	/**
	 * 设置额外信息
	 * @param extraInfo 额外信息
	 */
	public void setExtraInfo(C2CExtraInfo extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public void setLine(int line) {
		this.line = line;
	}
	
	/**
	 * 设置通知包相关信息
	 * @param pktNotify
	 */
	public void setNotificationPacket(NotificationPacket pktNotify){
		this.notificationPacket = pktNotify;
	}
	
	public void setResourceInfo(C2CResourceInfo resourceInfo) {
		this.resourceInfo = resourceInfo;
	}
	
	public void setSubEvent(C2CSubEvent subEvent) {
		this.subEvent = subEvent;
	}
}
