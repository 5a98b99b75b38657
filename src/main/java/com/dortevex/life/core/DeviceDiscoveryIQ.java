/*
 * Builds the empty LAN discovery query and reads a device's answer back from raw XML: parse walks
 * every event of the text and copies the attributes of each element named like this IQ's child
 * element into one map.
 */
package com.dortevex.life.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// <iq type='get'><query xmlns='urn:xmpp:device:discovery'/></iq> (UDP broadcast) -> each device answers <iq type='result'><query xmlns='urn:xmpp:device:discovery' udid='…' model='…' type='…'/></iq>
/**
 * LAN discovery request; parse reads the attributes of a device's answer.
 */
public class DeviceDiscoveryIQ extends IQ {

	public DeviceDiscoveryIQ() {
		super("query", "urn:xmpp:device:discovery");
	}

	public Map<String, String> parse(String xml) throws IOException, XmlPullParserException {
		Map<String, String> result = new HashMap<String, String>();
		XmlPullParser parser = PacketParserUtils.getParserFor(xml);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Matching is by element name only, without the namespace; when several such elements
			// occur, a later attribute overwrites an earlier one of the same name.
			if (event == XmlPullParser.START_TAG && getChildElementName().equals(parser.getName())) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
			}
		}
		return result;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// The request carries no attributes and no children.
		xml.setEmptyElement();
		return xml;
	}
}
