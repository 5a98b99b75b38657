package com.dortevex.life.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

// <iq type='get'><query xmlns='urn:xmpp:client:version:1' jid='udid@localhost'/></iq> -> result <query jid='…' model='…' type='…' version='…' manufacturer='…' sn='…' owner='owner@localhost'/>
/**
 * What the server knows of a device: its catalogue model and type, firmware version, maker, serial
 * number and the bare jid of its owner.
 */
public class ClientVersion extends IQ {
	private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

	public ClientVersion(String bareJid) {
		super("query", "urn:xmpp:client:version:1");
		mAttributes.put("jid", bareJid);
	}

	public String get(String attribute) {
		return mAttributes.get(attribute);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
			xml.optAttribute(attribute.getKey(), attribute.getValue());
		}
		xml.setEmptyElement();
		return xml;
	}

	public static class Provider extends IQProvider<ClientVersion> {
		@Override
		public ClientVersion parse(XmlPullParser parser, int initialDepth) {
			ClientVersion version = new ClientVersion(null);
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				version.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			return version;
		}
	}
}
