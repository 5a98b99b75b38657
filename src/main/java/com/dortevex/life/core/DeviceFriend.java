/*
 * Models the sharing list of one device: a request writes the device jid, an owner when known and
 * one item child per user, and the Provider turns the server's answer into a new instance whose
 * owner and users come from the query's attributes and item children.
 */
package com.dortevex.life.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// <iq type='get'><query xmlns='urn:xmpp:device:relationship' jid='udid@localhost'/></iq> -> result <query jid='…' owner='owner@localhost'><item jid='user@localhost'/>…</query>; type='set' with <item jid='…'/>s (owner only) removes those users
/**
 * The users a device is shared with, besides its owner.
 */
public class DeviceFriend extends IQ {
	private final String mJid;
	/**
	 * Set only by the Provider; on an instance built for a request it stays null and the owner
	 * attribute is left out.
	 */
	private String mOwner;
	private final List<String> mUsers = new ArrayList<String>();

	public DeviceFriend(String bareJid) {
		super("query", "urn:xmpp:device:relationship");
		mJid = bareJid;
	}

	public String getOwner() {
		return mOwner;
	}

	public List<String> getUsers() {
		// The list itself is returned; users added to it are written as item children when the IQ
		// is serialized.
		return mUsers;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.attribute("jid", mJid);
		xml.optAttribute("owner", mOwner);
		// Closes the opening tag so the item children can follow it.
		xml.rightAngleBracket();
		for (String user : mUsers) {
			xml.halfOpenElement("item").attribute("jid", user).closeEmptyElement();
		}
		return xml;
	}

	public static class Provider extends IQProvider<DeviceFriend> {
		@Override
		public DeviceFriend parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			DeviceFriend friend = new DeviceFriend(parser.getAttributeValue("", "jid"));
			friend.mOwner = parser.getAttributeValue("", "owner");
			// Reads until the end tag at the starting depth, the query's own end tag; any element
			// named item below it counts, at whatever depth.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					friend.mUsers.add(parser.getAttributeValue("", "jid"));
				}
			}
			return friend;
		}
	}
}
