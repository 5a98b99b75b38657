// Stand-in for the radio side of Espressif's smart config (esptouch): the modules waiting for it (devices.txt
// esptouch=<module MAC>) hear the Wi-Fi settings that the app's EsptouchTask stand-in broadcasts on UDP port 7001
// (lines "esptouch", SSID, BSSID, password). When the password is the one that Wi-Fi has in wifi.txt, each waiting
// module joins it (device/online then lists it there) and answers the phone with its MAC.
package cloud;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

final class SmartConfig {
	static void listen(Cloud c) {
		new Thread(() -> {
			try (DatagramSocket s = new DatagramSocket(7001)) {
				byte[] buf = new byte[1024];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					String[] f = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", -1);
					if (f.length != 4 || !f[0].equals("esptouch") || !f[3].equals(password(c, f[1], f[2])))
						continue;
					for (Device d : c.devices)
						if (d.esptouch != null) {
							if (!f[1].equals(d.ssid))
								System.out.println(d.udid + " joined " + f[1] + " by smart config");
							d.bssid = f[2];
							d.ssid = f[1];
							byte[] answer = d.esptouch.getBytes(StandardCharsets.UTF_8);
							s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
						}
				}
			} catch (Exception e) {
				System.err.println("smart config: " + e);
			}
		}, "smartconfig").start();
	}

	/** The password of the Wi-Fi with that SSID and BSSID in wifi.txt, or null. */
	private static String password(Cloud c, String ssid, String bssid) throws Exception {
		for (String line : Api.lines(c.data.resolve("wifi.txt"))) {
			String[] w = line.split("\\s+", 3);
			if (w.length == 3 && w[0].equals(ssid) && w[1].equalsIgnoreCase(bssid))
				return w[2];
		}
		return null;
	}
}
