package com.dortevex.life.core;

import android.os.Handler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

// <iq type='get|set'><query xmlns='urn:xmpp:device:allow' jid='udid@localhost' [allow='true|false' on set]/></iq> -> result <query jid='…' allow='true|false'/>
/**
 * get: may users add the device now (true when it has no owner or the owner allows others; the
 * owner's info screen shows it as a switch). set, by the owner: allow others to add the device.
 */
public class DeviceAllow extends IQ {
	private final String mJid;
	private final XMPPConnection mConnection;
	private boolean mAllow;

	public DeviceAllow(String bareJid, XMPPConnection connection) {
		super("query", "urn:xmpp:device:allow");
		mJid = bareJid;
		mConnection = connection;
	}

	public boolean isAllow() {
		return mAllow;
	}

	public void setAllow(boolean allow) {
		mAllow = allow;
	}

	private void read(Stanza reply) {
		if (reply instanceof DeviceAllow) {
			mAllow = ((DeviceAllow) reply).mAllow;
		}
	}

	public void load() throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
		setType(Type.get);
		read(mConnection.createPacketCollectorAndSend(this).nextResultOrThrow());
	}

	public void load(Handler.Callback callback) {
		setType(Type.get);
		send(callback);
	}

	public void update(Handler.Callback callback) {
		setType(Type.set);
		send(callback);
	}

	/** The reply reaches the callback on the main thread: what 200 after it was read, 400 on an error. */
	private void send(Handler.Callback callback) {
		ExceptionCallback exceptionCallback = new ExceptionCallback(callback);
		try {
			mConnection.sendIqWithResponseCallback(this, new ResultCallback(callback) {
				@Override
				public void processResult(Stanza packet) {
					read(packet);
				}
			}, exceptionCallback);
		} catch (SmackException.NotConnectedException e) {
			exceptionCallback.processException(e);
		}
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.attribute("jid", mJid);
		if (getType() != Type.get) {
			xml.attribute("allow", Boolean.toString(mAllow));
		}
		xml.setEmptyElement();
		return xml;
	}

	public static class Provider extends IQProvider<DeviceAllow> {
		@Override
		public DeviceAllow parse(XmlPullParser parser, int initialDepth) {
			DeviceAllow allow = new DeviceAllow(parser.getAttributeValue("", "jid"), null);
			allow.mAllow = Boolean.parseBoolean(parser.getAttributeValue("", "allow"));
			return allow;
		}
	}
}
