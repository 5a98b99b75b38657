// Stand-in for an unconfigured device's SoftAP XMPP port (devices.txt station=<address>, port 5222): a plain
// XMPP stream, no TLS and no login, for the phone on the device's access point. It answers urn:xmpp:iot:control
// get/set IQs of the "station" service {ssid, password, status}: a set makes the device join that Wi-Fi
// (status 1 connecting, then 5 got IP, after which device/online lists it there); a get reports the status.
package cloud;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

final class SoftAp {
	static void listen(Device d, String host) {
		new Thread(() -> {
			try (ServerSocket server = new ServerSocket(5222, 5, InetAddress.getByName(host))) {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> {
						try (Socket c = s) {
							serve(d, c);
						} catch (Exception e) {
							System.err.println(d.udid + " SoftAP: " + e);
						}
					}).start();
				}
			} catch (Exception e) {
				System.err.println(d.udid + " SoftAP " + host + ": " + e);
			}
		}, d.udid + "-softap").start();
	}

	private static void serve(Device d, Socket s) throws Exception {
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		XmlPullParser p = new MXParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.END_TAG && p.getDepth() == 1)
				return;
			if (ev != XmlPullParser.START_TAG)
				continue;
			if (p.getDepth() == 1) {
				// features without starttls and with SASL offered, so a client that never logs in is connected
				out.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
						+ d.udid + "' from='" + Device.DOMAIN + "' version='1.0'><stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
						+ "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
			} else if (p.getName().equals("iq")) {
				String id = p.getAttributeValue("", "id");
				boolean set = "set".equals(p.getAttributeValue("", "type"));
				Svc in = null;
				for (int depth = p.getDepth(); (ev = p.next()) != XmlPullParser.END_TAG || p.getDepth() != depth; )
					if (ev == XmlPullParser.START_TAG && p.getName().equals(Svc.SET) && Svc.NS.equals(p.getNamespace()))
						in = Svc.parse(p, p.getDepth());
				XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement("iq").optAttribute("id", id)
						.attribute("from", d.jid() + "/" + Device.RESOURCE);
				if (in == null || !"station".equals(in.name)) {
					xml.attribute("type", "error").rightAngleBracket().halfOpenElement("error").attribute("type", "cancel").rightAngleBracket()
							.halfOpenElement("service-unavailable").xmlnsAttribute("urn:ietf:params:xml:ns:xmpp-stanzas").closeEmptyElement()
							.closeElement("error");
				} else {
					xml.attribute("type", "result").rightAngleBracket().halfOpenElement(Svc.SET).xmlnsAttribute(Svc.NS).rightAngleBracket();
					station(d, in, set).write(xml);
					xml.closeElement(Svc.SET);
				}
				out.write(xml.closeElement("iq").toString());
			}
			out.flush();
		}
	}

	private static Svc station(Device d, Svc in, boolean set) {
		synchronized (d) {
			Svc s = d.svc("station");
			if (s.get("status") == null)
				s.put("status", 0);
			String ssid = in.get("ssid");
			if (set && ssid != null) {
				s.put("ssid", ssid).put("status", 1);
				d.later("station", 500, () -> {
					d.ssid = ssid;
					d.svc("station").put("status", 5);
					System.out.println(d.udid + " joined " + ssid);
				});
			}
			return s.copy();
		}
	}
}
