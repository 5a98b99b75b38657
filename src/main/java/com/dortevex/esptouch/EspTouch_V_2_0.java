/*
 * Broadcasts Wi-Fi credentials by encoding them as the lengths of UDP broadcast packets, then
 * waits for a device to answer on a second port. start() runs on the caller's thread: it opens a
 * broadcast socket, builds the encoder from the credentials and the local address, starts a
 * listener thread, and repeats the encoded sequence for up to 40 seconds. The volatile flag is
 * shared by the send loop, the listener and stop(), and clearing it ends both loops. stop() also
 * closes the listening socket, which unblocks its receive.
 */
package com.dortevex.esptouch;

import com.dortevex.smart.config.ISmartConfig;
import com.dortevex.smart.config.OnSmartConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class EspTouch_V_2_0 implements ISmartConfig {
	private static final int PORT = 7001;
	private static final int LISTEN_PORT = 18266;
	
	private DatagramSocket mSocket;
    /**
     * Only the length of each packet carries data and these bytes are never written, so every
     * encoded value must be at most 1500; a larger one makes the DatagramPacket constructor throw,
     * and sendPacketAndSleep only prints that.
     */
    private final byte[] DUMMY_DATA = new byte[1500];
    private EspTouchEncoder_V_2_0 encoder;
    private String ssid;
    private String bssid;
    private String password;
    private boolean hidden;
    private volatile boolean flag;
    private OnSmartConfig onSmartConfig;
	private volatile DatagramSocket udpServerSocket;
    
	public EspTouch_V_2_0(String ssid,String bssid,String password,boolean hidden,OnSmartConfig onSmartConfig){
		this.ssid = ssid;
		this.password = password;
		this.bssid = bssid;
		this.hidden = hidden;;
		this.onSmartConfig = onSmartConfig;
	}
	@Override
	public void start() {
		
		flag = true;
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
		} catch (SocketException e) {
			e.printStackTrace();
			onSmartConfig.onStartFail(e);
			flag = false;
		}
        
        InetAddress ipAddress = null;
		try {
			ipAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			onSmartConfig.onStartFail(e);
			flag = false;
		}
        
        // After either failure the socket is closed if it was opened, and nothing is sent or
        // listened for.
        if(!flag){
        	if(mSocket != null){
        		mSocket.close();
        	}
        	return;
        }

        //创建编码器
        encoder = new EspTouchEncoder_V_2_0(ssid, bssid, password, hidden, ipAddress);
        
        onSmartConfig.onStart();
        
        //开启UDP接收等待
        listenResult();

        //获取编码是数据
        int[] encoded_data = encoder.getEncodedData();
        
        onSmartConfig.onTransfer(ssid, password);
        
        int index = 0;
        long startTime = System.currentTimeMillis();
        //指定时间内发送数据
        while (flag && System.currentTimeMillis() - startTime < 40000) {
        	index++;
        	
            for (int i = 0; i < encoded_data.length && flag; i++) {
                sendPacketAndSleep(encoded_data[i]);
            }
            onSmartConfig.onTransferComplate(index,ssid, password);
            
            if(flag){
            	//每次发送数据完后，等待一段时间
            	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        }
        
        mSocket.close();
        // stop() clears flag and closes the listening socket, which also ends the listener thread.
        stop();
        onSmartConfig.onStop();
        
	}

	private void sendPacketAndSleep(int length) {
        try {
            DatagramPacket pkg = new DatagramPacket(DUMMY_DATA, length,
                    InetAddress.getByName("255.255.255.255"), PORT);
            mSocket.send(pkg);
            Thread.sleep(5);
        } catch (Exception e) {
			e.printStackTrace();
        }
    }
	
	public void listenResult(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte revData[] = new byte[15000];
				try {
					udpServerSocket = new DatagramSocket(LISTEN_PORT);
					DatagramPacket packet = new DatagramPacket(revData,revData.length);
					while(flag){
						try {
							// receive has no timeout and blocks. When stop() closes the socket,
							// receive throws; the exception is printed and the cleared flag ends
							// the loop.
							udpServerSocket.receive(packet);
							byte[] receivedData = packet.getData();
							// String.valueOf turns a null ssid into the text null, so the expected
							// length can always be computed. For ssid home and password 12345678,
							// a reply is accepted when its first byte is 12.
							int length = (String.valueOf(ssid) + password).length();
							//通过长度判断数据是正确的返回数据
							if(receivedData[0] == length){
								onSmartConfig.onResult(packet.getAddress());
							}
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					udpServerSocket.close();
				} catch (SocketException e2) {
					e2.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	public void stop() {
		flag = false;
		if(udpServerSocket != null && !udpServerSocket.isClosed()){
			udpServerSocket.close();
		}
	}

	@Override
	public boolean isRunning() {
		return flag;
	}

}
