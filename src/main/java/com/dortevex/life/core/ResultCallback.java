/*
 * Smack stanza listener that first runs the subclass hook processResult on the listener's thread.
 * If a Handler.Callback was given, it then posts the stanza to it on the main thread as a Message
 * with what 200 and the stanza as obj.
 */
package com.dortevex.life.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class ResultCallback implements StanzaListener {
	private Handler.Callback mCallback;
	public ResultCallback(Handler.Callback callback) {
		 mCallback = callback;
	}
	@Override
	public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
		processResult(packet);
		// Hand the packet to the callback on the main thread
		if (mCallback != null) {
			Message msg = Message.obtain();
			msg.what = 200;
			msg.obj = packet;
			new Handler(Looper.getMainLooper(), mCallback).sendMessage(msg);
		}
	}
	
	public void processResult(Stanza packet) {
	}
}
