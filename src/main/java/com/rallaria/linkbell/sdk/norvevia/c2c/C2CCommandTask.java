/*
 * Sends one command through the shared C2CManager session and blocks the calling thread until the
 * matching reply arrives or 60 seconds pass. The constructor picks one of three modes: a protocol
 * command addressed by peer id, account and password; a protocol command on a known line id; or a
 * stream command on a line. execute registers this task as the session callback, sends, waits in
 * awaitResponse and then clears the callback. The receive methods filter by commandId and mode,
 * pass the reply to the listener, then set responded and wake the waiting thread. execute resets
 * every field at its end, so each instance serves a single send.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Bundle;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;

import java.util.concurrent.Callable;

public final class C2CCommandTask implements C2CHandle.ProtocolMessageCallback,
		C2CHandle.StreamCommandCallback, Callable {

	public interface ProtocolResultListener {
		void onProtocolAck(C2CCommandTask that, int lineId, int sendResult);

		void onProtocolResult(C2CCommandTask that, int lineId, int resultType,
							  String peerId, String recvdMsg);
	}

	public interface StreamResultListener {
		void onStreamAck(C2CCommandTask that, int lineId, int sendResult);

		void onStreamResult(C2CCommandTask that, int lineId, int sendResult,
							int resultType, String tag, String recvdMsg);
	}

	private static final String TAG = C2CCommandTask.class.getSimpleName();
	private static final int MODE_PROTOCOL_COMMAND = 1,
			MODE_PROTOCOL_COMMAND_CONNECTION = 2, MODE_STREAM_COMMAND = 3;
	private C2CManager session;
	/**
	 * commandId and sendResult start at Integer.MIN_VALUE, so no reply matches until an id is set.
	 */
	private int mode, commandId, sendResult;
	/**
	 * Set under the lock when a reply arrives, so a reply that beats awaitResponse keeps the
	 * sender from waiting at all.
	 */
	private boolean responded;
	private String payload, peerId, account, password;
	private String streamCommand;
	private ProtocolResultListener protocolListener;
	private StreamResultListener streamListener;

	/**
	 * Every public constructor runs this first, then fills in its mode's fields.
	 */
	private C2CCommandTask() {
		session = C2CManager.getInstance2();
		reset();
	}

	/* stream command on a command line */
	public C2CCommandTask(int commandId, String streamCommand, String payload,
						  StreamResultListener listener) {
		this();
		this.commandId = commandId;
		this.streamCommand = streamCommand;
		this.payload = payload;
		streamListener = listener;
		mode = MODE_STREAM_COMMAND;
	}

	/* protocol command on an existing command line */
	public C2CCommandTask(int commandId, String payload,
						  ProtocolResultListener listener) {
		this();
		this.commandId = commandId;
		this.payload = payload;
		protocolListener = listener;
		mode = MODE_PROTOCOL_COMMAND_CONNECTION;
	}

	/* protocol command for peer id, username, password */
	public C2CCommandTask(String peerId, String account, String password,
						  String payload, ProtocolResultListener listener) {
		this();
		this.peerId = peerId;
		this.account = account;
		this.password = password;
		this.payload = payload;
		protocolListener = listener;
		mode = MODE_PROTOCOL_COMMAND;
	}

	/**
	 * Once cleared, commandId is MIN_VALUE again, so a reply arriving after execute finishes no
	 * longer matches.
	 */
	private void reset() {
		commandId = Integer.MIN_VALUE;
		sendResult = Integer.MIN_VALUE;
		streamCommand = null;
		payload = null;
		peerId = null;
		account = null;
		password = null;
		streamListener = null;
		protocolListener = null;
		responded = false;
	}

	private void awaitResponse() {
		// Waits only when the send succeeded and no response has come yet. It returns on notify,
		// on the 60 s timeout, or on interrupt; on a timeout the listener is never called.
		if (sendResult >= 0) {
			synchronized (this) {
				try {
					if (!responded) wait(60 * 1000);
				} catch (InterruptedException e) {
					Log.e(TAG, "send command ok, but timeout 60 seconds");
				}
			}
		}
	}

	public Integer execute() {
		if (MODE_PROTOCOL_COMMAND == mode) {
			// If registration fails, -8002 is returned and the listener is never called.
			if (!session.setProtocolCallback(this)) {
				Log.e(TAG,
						"request protocol stream callback fail, command not send");
				return -8002;
			}
			// The lock holds back a reply that comes before its id is stored in commandId.
			synchronized (this) {
				sendResult = session.sendProtocolCommand(peerId, account, password,
						payload);
				if (sendResult >= 0) commandId = sendResult;
			}
			if (sendResult < 0) {
				Log.w(TAG, "send protocol command fail, (" + sendResult + ")");
				// No line id exists after a failed send, so the ack reports Integer.MIN_VALUE.
				protocolListener.onProtocolAck(this,
						Integer.MIN_VALUE, sendResult);
			} else {
				// The id returned by the send became commandId, so incoming messages can be
				// matched to this task.
				// wait response
				awaitResponse();
				if (!session.clearProtocolCallback(this)) {
					Log.w(TAG, "abandon protocol command callback fail");
				}
			}
		} else if (MODE_PROTOCOL_COMMAND_CONNECTION == mode) {
			if (!session.setProtocolCallback(this)) {
				Log.e(TAG,
						"request protocol command callback fail, command not send");
				return -8002;
			}
			// Here the line id comes from the constructor, so it already matches before the send.
			sendResult = session.sendProtocolCommandOnConnection(commandId,
					payload);
			if (sendResult < 0) {
				Log.w(TAG, "send protocol command fail, (" + sendResult + ")");
				protocolListener.onProtocolAck(this,
						commandId, sendResult);
			} else {
				// wait response
				awaitResponse();
				if (!session.clearProtocolCallback(this)) {
					Log.w(TAG, "abandon protocol command callback fail");
				}
			}
		} else if (MODE_STREAM_COMMAND == mode) {
			if (!session.setCommandCallback(this)) {
				Log.e(TAG, "request command stream callback fail, command not send");
				// The stream path reports -8001 on failure, and the protocol paths report -8002.
				return -8001;
			}
			sendResult = session.sendRtpCommand(commandId, streamCommand, payload);
			if (sendResult < 0) {
				Log.w(TAG, "send command stream fail, (" + sendResult + ")");
				streamListener.onStreamAck(this, commandId, sendResult);
			} else {
				// wait response
				awaitResponse();
				if (!session.clearCommandCallback(this)) {
					Log.w(TAG, "abandon command stream callback fail");
				}
			}
		} else {
			Log.e(TAG, "not found command type (" + mode + ")");
		}
		// Also drops the listeners and ids for this task.
		reset();
		return sendResult;
	}

	@Override
	public Object call() {
		// Returns the boxed Integer from execute.
		return execute();
	}

	@Override
	public Object receiveProtocolMessage(int commandId, int resultType,
			int resultExtra, Bundle message) {
		synchronized (this) {
			// Read under the same lock execute holds while storing the id, so a reply racing the
			// send sees the final commandId.
			if (this.commandId != commandId) return null;
		}
		if (MODE_PROTOCOL_COMMAND != mode
				&& MODE_PROTOCOL_COMMAND_CONNECTION != mode) return null;
		String peerId = message.getString("peerId");
		String msg = message.getString("msg");
		// Stays -1 for an unknown result type or error extra; an ack becomes 0 and known errors
		// become -2 to -7.
		int code = -1;
		// map the result type and extra to a result code
		if (C2C_COMMAND_ACK == resultType) {
			code = 0;
		} else if (C2C_COMMAND_ERROR == resultType || C2C_BYTE_ERROR == resultType) {
			switch (resultExtra) {
			case C2C_UNAUTHORIZED:
				code = -2;
				break;
			case C2C_REMOTE_BUSY:
				code = -3;
				break;
			case C2C_REMOTE_UNREACHED:
				code = -4;
				break;
			case C2C_REMOTE_NO_RESP:
				code = -5;
				break;
			case C2C_MESSAGE_TOO_LARGE:
				code = -7;
				break;
			case C2C_FORBIDDEN:
				code = -6;
				break;
			}
		}
		// The listener runs on the callback thread before the waiting execute is woken.
		protocolListener.onProtocolResult(this,
				commandId, code, peerId, msg);
		synchronized (this) {
			responded = true;
			notify();
		}
		return null;
	}

	@Override
	public String receiveCommandStream(final int commandId,
			final int resultType, String tag, final String message) {
		if (this.commandId != commandId) return null;
		if (MODE_STREAM_COMMAND != mode) return null;
		// Gets the sendResult stored when the command was sent.
		streamListener.onStreamResult(this, commandId, sendResult, resultType, tag, message);
		synchronized (this) {
			responded = true;
			notify();
		}
		return null;
	}

}
