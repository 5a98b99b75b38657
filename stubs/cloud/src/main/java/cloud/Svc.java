// Stand-in for the maker's device firmware: one IoT service's state in urn:xmpp:iot:control
// (<service name ver><int|long|string|boolean|float|double|byte name value/>* <item .../>*</service>).
package cloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class Svc {
	static final String NS = "urn:xmpp:iot:control", SET = "set";
	/** Attributes that identify an item (timer items by timestamp, gateway items by id, scenes by uuid). */
	private static final String[] ITEM_KEYS = {"timestamp", "id", "uuid"};

	String name, ver;
	/** key -> {type element, value text}; values stay text, typed by their element. */
	final Map<String, String[]> values = new LinkedHashMap<>();
	final List<Map<String, String>> items = new ArrayList<>();

	Svc(String name) {
		this.name = name;
	}

	Svc copy() {
		Svc s = new Svc(name);
		s.ver = ver;
		s.values.putAll(values);
		for (Map<String, String> it : items)
			s.items.add(new LinkedHashMap<>(it));
		return s;
	}

	String get(String key) {
		String[] v = values.get(key);
		return v == null ? null : v[1];
	}

	int num(String key) {
		String v = get(key);
		return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
	}

	boolean is(String key) {
		return Boolean.parseBoolean(get(key));
	}

	/** Sets a value, typed boolean, int or string by its class. */
	Svc put(String key, Object value) {
		values.put(key, new String[] {value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" : "string", String.valueOf(value)});
		return this;
	}

	/** Values overwrite by key; an item replaces the one with the same key, or is removed when it says so. */
	void apply(Svc in) {
		if (in.ver != null)
			ver = in.ver;
		values.putAll(in.values);
		for (Map<String, String> it : in.items) {
			for (String k : ITEM_KEYS) {
				String v = it.get(k);
				if (v != null) {
					items.removeIf(o -> v.equals(o.get(k)));
					break;
				}
			}
			if (!"remove".equals(it.get("type")) && !"delete".equals(it.get("crud")))
				items.add(it);
		}
	}

	void write(XmlStringBuilder xml) {
		xml.halfOpenElement("service").attribute("name", name).optAttribute("ver", ver).rightAngleBracket();
		for (Map.Entry<String, String[]> e : values.entrySet())
			xml.halfOpenElement(e.getValue()[0]).attribute("name", e.getKey()).attribute("value", e.getValue()[1]).closeEmptyElement();
		for (Map<String, String> it : items) {
			xml.halfOpenElement("item");
			for (Map.Entry<String, String> a : it.entrySet())
				xml.attribute(a.getKey(), a.getValue());
			xml.closeEmptyElement();
		}
		xml.closeElement("service");
	}

	/** Reads the children of <set> up to its end tag (at depth). */
	static Svc parse(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
		Svc s = new Svc(null);
		while (true) {
			int ev = p.next();
			if (ev == XmlPullParser.END_TAG && p.getDepth() == depth)
				return s;
			if (ev != XmlPullParser.START_TAG)
				continue;
			String tag = p.getName();
			if (tag.equals("service")) {
				s.name = p.getAttributeValue("", "name");
				s.ver = p.getAttributeValue("", "ver");
			} else if (tag.equals("item")) {
				Map<String, String> it = new LinkedHashMap<>();
				for (int i = 0; i < p.getAttributeCount(); i++)
					it.put(p.getAttributeName(i), p.getAttributeValue(i));
				s.items.add(it);
			} else if (p.getAttributeValue("", "name") != null) {
				s.values.put(p.getAttributeValue("", "name"), new String[] {tag, p.getAttributeValue("", "value")});
			}
		}
	}

	/** <iq><set xmlns=NS><service/></set></iq> */
	static final class ControlIQ extends IQ {
		Svc svc;

		ControlIQ(Svc svc) {
			super(SET, NS);
			this.svc = svc;
		}

		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
			xml.rightAngleBracket();
			if (svc != null)
				svc.write(xml);
			return xml;
		}
	}

	/** <set xmlns=NS><service/></set> in a message or presence. */
	static final class Ext implements ExtensionElement {
		final Svc svc;

		Ext(Svc svc) {
			this.svc = svc;
		}

		@Override
		public String getElementName() {
			return SET;
		}

		@Override
		public String getNamespace() {
			return NS;
		}

		@Override
		public XmlStringBuilder toXML() {
			XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
			svc.write(xml);
			return xml.closeElement(SET);
		}
	}
}
