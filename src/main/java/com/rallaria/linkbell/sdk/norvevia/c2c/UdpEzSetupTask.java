/*
 * Runs a broadcast UDP handshake that sends the values in a SmartEZParam to a peer and waits for
 * its reply. start opens a broadcast socket and launches SendThread, which resends the EZSETUP
 * datagram after each receive timeout until a reply arrives or retries run out. A valid reply must
 * echo sequence, channel, sender UID and peer SSID; its peer fields are copied back into the same
 * param and an acknowledgement follows. Outcomes reach Callback from the worker thread, and stop
 * ends the worker by flagging, interrupting and closing the shared socket.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class UdpEzSetupTask {
	
	private final static String TAG = UdpEzSetupTask.class.getSimpleName();

	private SmartEZParam param = null;
	
	private int sequence = 0;
	
	private int channel;
	
	private SendThread thread = null;
	
	private DatagramSocket socket;
	
	private int soTimeout;
	
	private int retryCount;
	
	private UdpEzSetupTask.Callback callback;
	
	public UdpEzSetupTask(int sequence, int channel, SmartEZParam p, 
			int timeout, int retry, Callback cb) {
		this.sequence = sequence;
		this.channel = channel;
		this.param = p;
		setTimeout(timeout);
		setRetryCount(retry);
		this.callback = cb;
	}

	public UdpEzSetupTask(int sequence, int channel, SmartEZParam p, Callback cb) {
		// Defaults are a 3000 ms receive timeout and 20 retries, the same values the setters use
		// for zero or negative input.
		this(sequence, channel, p, 3000, 20, cb);
	}

	private void setTimeout(int timeout) {
		if (timeout <= 0) {
			this.soTimeout = 3000;
		} else {
			this.soTimeout = timeout;
		}
	}

	private void setRetryCount(int retry)  {
		if (retry <= 0) {
			this.retryCount = 20;
		} else {
			this.retryCount = retry;
		}
	}

	/**
	 * A second call while a worker exists returns false without opening a socket. The shared
	 * socket is created before the thread starts.
	 */
	public boolean start() {
		boolean success = true;
		if (thread != null) {
			Log.e(TAG, "start fail, already started!");
			return false;
		}
		try {
			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(soTimeout);
			this.socket.setBroadcast(true);
		} catch (SocketException e) {
			Log.e(TAG, "create udp socket fail");
			e.printStackTrace();
			return false;
		}
		if (thread == null) {
			thread = new SendThread();
			this.thread.start();
		} else {
			Log.e(TAG, "start fail, already started!");
			success = false;
		}
		return success;
	}
	
	public void stop() {
		if (this.thread == null) {
			Log.e(TAG, "interrupt fail, not started!");
		} else {
			this.thread.stopped = true;
			this.thread.interrupt();
			// Closing the socket wakes a worker blocked in receive with a SocketException, which
			// the IOException branch reports as failure -32770 before the loop exits.
			this.socket.close();
			try {
				// Waits up to 2 s; the reference is cleared in finally even if the worker is still
				// running, so start can be called again.
				this.thread.join(2000);
			} catch (InterruptedException e) {
				Log.e(TAG, "wait task interrupt over 2 seconds, ignore task");
			} finally {
				this.thread = null;
			}
			Log.d(TAG, "interrupted");
		}
	}
	
	private class SendThread extends Thread {
		
		boolean stopped;
		
		@Override
		public void run() {
			String sequence = this.obtainSequence();
			String channel = this.obtainChannel();
			String senderUid = this.obtainSenderUid();
			String peerSsid = this.obtainPeerSsid();
			String wifiSsid = this.obtainWifiSsid();
			String wifiKey = this.obtainWifiKey();
			String timezone = this.obtainTimezone();
			String rspPeerPwd = this.obtainRspPeerPwd();
			// Eight fields each end in ';': with sequence 5 and channel 1 the payload starts
			// EZSETUP=5;1; followed by the six param strings, and a null string is written as
			// "null".
			byte[] data = ("EZSETUP=" +
					sequence + ";" + channel + ";" + senderUid + ";" + peerSsid + ";" +
					wifiSsid + ";" + wifiKey + ";" + timezone + ";" + rspPeerPwd + ";").getBytes();
			DatagramPacket snd = new DatagramPacket(data, data.length, param.getBroadcastAddress(), 40960);
			int retry = 0; this.stopped = false;
			// interrupted() is the static Thread.interrupted, which tests and then clears this
			// thread's interrupt flag.
			while (!this.stopped && !this.interrupted()) {
				try {
					socket.send(snd);
					Log.d(TAG, "wait response ...");
					DatagramPacket rsp = new DatagramPacket(new byte[1000], 1000);
					socket.receive(rsp);
					String rspstr = new String(rsp.getData(), 0, rsp.getLength());
					Log.v(TAG, "get response command (" + rspstr + "), size (" + rspstr.length() + ")");
					// Field 0 is read as the reply command, and fields 1 to 4 must echo what was
					// sent. Integer.valueOf throws NumberFormatException on a missing or
					// non-numeric field, which the outer catch reports as -32773.
					SparseArray<String> params = CommandDispatcher.parseParams(rspstr);
					int s = Integer.valueOf(params.get(1));
					if (UdpEzSetupTask.this.sequence != s) {
						Log.e(TAG, "sequence is not match, " +
								"send (" + sequence + ", recv (" + s + ")");
						if (callback != null) {
							callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
									-32773);
						}
						break;
					}
					int c = Integer.valueOf(params.get(2));
					if (UdpEzSetupTask.this.channel != c) {
						Log.e(TAG, "channel is not match, " +
								"send (" + channel + ", recv (" + c + ")");
						if (callback != null) {
							callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
									-32773);
						}
						break;
					}
					// A missing UID or SSID field is compared as an empty string, so it matches
					// only when the sent value is empty.
					String su = params.get(3) == null ? "" : params.get(3);
					if (!param.getSenderUid().equals(su)) {
						Log.e(TAG, "sender UID is not match, " +
								"send (" + param.getSenderUid() + ", recv (" + su + ")");
						if (callback != null) {
							callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
									-32773);
						}
						break;
					}
					String pp = params.get(4) == null ? "" : params.get(4);
					if (!param.getPeerSsid().equals(pp)) {
						Log.e(TAG, "peer SSID is not match, " +
								"send (" + param.getPeerSsid() + ", recv (" + pp + ")");
						if (callback != null) {
							callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
									-32773);
						}
						break;
					}
					String command = params.get(0);
					try {
						if ("EZSETUP_DONE".equals(command)) {
							String peerId = params.get(5);
							String peerAcc = params.get(6);
							String peerPwd = params.get(7);
							param.setRspPeerId(peerId);
							param.setRspPeerAcc(peerAcc);
							param.setRspPeerPwd(peerPwd);
							// The acknowledgement echoes the same four identifying fields and is
							// sent twice, 300 ms apart, before onSuccess is reported.
							String seq = this.obtainSequence() + ";";
							String chl = this.obtainChannel() + ";";
							String uid = this.obtainSenderUid() + ";";
							String pss = this.obtainPeerSsid() + ";";
							data = ("EZSETUP_DONE_ACK=" + seq + chl + uid + pss).getBytes();
							snd = new DatagramPacket(data, data.length, param.getBroadcastAddress(), 40960);
							socket.send(snd);
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							socket.send(snd);
							if (callback != null) {
								callback.onSuccess(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param);
							}
						} else if ("EZSETUP_DENY".equals(command)) {
							Log.w(TAG, "peer ezsetup deny!");
							if (callback != null) {
								callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
										-32769);
							}
						} else {
							Log.e(TAG, "response command uncognized!");
							if (callback != null) {
								callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
										-32772);
							}
						}
						// Any reply that passed the echo checks ends the task, whether it is
						// accepted, denied (-32769) or unrecognized (-32772).
						break;
					} catch (NumberFormatException e) {
						Log.e(TAG, "response sequence or channel parse to integer fail");
						if (callback != null) {
							callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
									-32773);
						}
						break;
					}
				} catch (NumberFormatException e) {
					Log.e(TAG, "response sequence or channel parse to integer fail");
					if (callback != null) {
						callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
								-32773);
					}
					break;
				} catch (SocketTimeoutException e) {
					// retry is compared before it is incremented. With retryCount 20, timeouts 1
					// to 20 each trigger a resend and the 21st reports -32771, so 21 datagrams go
					// out over about 63 s at the default timeout.
					if (retry++ < retryCount) {
						Log.w(TAG, "not receive peer response, resend command ... retry (" + retry + ")");
					} else {
						Log.w(TAG, "retry over times (" + retryCount + "), end task");
						if (callback != null) {
							callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
									-32771);
						}
						break;
					}
				} catch (IOException e) {
					if (callback != null) {
						callback.onFailure(UdpEzSetupTask.this.sequence, UdpEzSetupTask.this.channel, param, 
								-32770);
					}
					break;
				}
			}
			// The worker closes the socket on every exit, so each start must create a new one.
			if (socket != null) {
				socket.close();
			}
			this.stopped = true;
			this.interrupted();
			Log.d(TAG, "task finished");
		}

		private String obtainRspPeerPwd() {
			return param.getRspPeerPwd();
		}

		private String obtainWifiKey() {
			return param.getWifiKey();
		}

		private String obtainTimezone() {
			return String.valueOf(param.getTimezone());
		}

		private String obtainWifiSsid() {
			return param.getWifiSsid();
		}

		private String obtainPeerSsid() {
			return param.getPeerSsid();
		}

		private String obtainSenderUid() {
			return param.getSenderUid();
		}

		private String obtainChannel() {
			return String.valueOf(channel);
		}

		private String obtainSequence() {
			return String.valueOf(sequence);
		}
		
	}
	
	/**
	 * Both methods run on the worker thread and receive the task's sequence, channel and the same
	 * param object. On success, that param holds the peer ID, account and password from the reply.
	 */
	public interface Callback {
		public void onSuccess(int sequence, int channel, SmartEZParam param);
		public void onFailure(int sequence, int channel, SmartEZParam param, int failCode);
	}
	
}
