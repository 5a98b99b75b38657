// Stand-in for the devices' LAN sockets on port 5222. SoftAP set-up of an unconfigured device (devices.txt
// ap=<address>): it sends status=0, reads ssid:<s> then password:<p>, answers uuid=<udid> and joins <s>,
// keeping the socket until the app closes it. Raw control port of the music light (lan=<address>): one
// IoT control message (<message><set xmlns=urn:xmpp:iot:control>...) per connection, applied as a set.
package cloud;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

final class Lan {
	static void listen(Device d, String host, boolean ap) {
		new Thread(() -> {
			try (ServerSocket server = new ServerSocket(5222, 5, InetAddress.getByName(host))) {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> {
						try (Socket c = s) {
							if (ap)
								softAp(d, c);
							else
								control(d, c);
						} catch (Exception e) {
							System.err.println(d.udid + " LAN: " + e);
						}
					}).start();
				}
			} catch (Exception e) {
				System.err.println(d.udid + " LAN " + host + ": " + e);
			}
		}, d.udid + "-lan").start();
	}

	private static void softAp(Device d, Socket s) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write("status=0".getBytes(StandardCharsets.UTF_8));
		out.flush();
		StringBuilder got = new StringBuilder();
		byte[] buf = new byte[1024];
		s.setSoTimeout(500);
		// the password is complete once nothing more comes for a while
		while (true) {
			try {
				int n = s.getInputStream().read(buf);
				if (n < 0)
					return;
				got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (SocketTimeoutException e) {
				if (got.indexOf("password:") >= 0)
					break;
			}
		}
		Matcher m = Pattern.compile("ssid:(.*)password:", Pattern.DOTALL).matcher(got);
		if (!m.find())
			return;
		d.ssid = m.group(1);
		System.out.println(d.udid + " joined " + d.ssid);
		out.write(("uuid=" + d.udid).getBytes(StandardCharsets.UTF_8));
		out.flush();
		s.setSoTimeout(0);
		while (s.getInputStream().read(buf) >= 0)
			;
	}

	private static void control(Device d, Socket s) throws Exception {
		XmlPullParser p = new MXParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next())
			if (ev == XmlPullParser.START_TAG && p.getName().equals("set")) {
				Svc in = Svc.parse(p, p.getDepth());
				if (in.name != null)
					d.update(in, true);
			}
	}
}
