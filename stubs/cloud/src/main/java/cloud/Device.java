// Stand-in for the maker's Wi-Fi devices: an XMPP client <udid>@localhost/IoT per line of devices.txt that
// accepts users' subscriptions, keeps its state per IoT service, answers urn:xmpp:iot:control get/set IQs,
// applies control messages and announces state changes in presence; what a service does is in Behaviour.
package cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class Device {
	static final String DOMAIN = "localhost", RESOURCE = "IoT";
	private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2);

	static {
		ProviderManager.addIQProvider(Svc.SET, Svc.NS, new IQProvider<Svc.ControlIQ>() {
			@Override
			public Svc.ControlIQ parse(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
				return new Svc.ControlIQ(Svc.parse(p, depth));
			}
		});
		ProviderManager.addExtensionProvider(Svc.SET, Svc.NS, new ExtensionElementProvider<Svc.Ext>() {
			@Override
			public Svc.Ext parse(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
				return new Svc.Ext(Svc.parse(p, depth));
			}
		});
		ReconnectionManager.setEnabledPerDefault(true);
	}

	final String udid, model, owner, ownerPassword, type;
	/** Firmware version (changed by an upgrade) and the Wi-Fi it is on (changed by SoftAP set-up or smart config). */
	volatile String version, ssid, bssid;
	/** LAN addresses (devices.txt ap=, lan=, station=): SoftAP set-up port and raw control port, see Lan; SoftAP XMPP port, see SoftAp. */
	private String ap, lan, station;
	/** The module's MAC when it waits for smart config (devices.txt esptouch=), see SmartConfig. */
	String esptouch;
	Cloud cloud;
	/** Service state by key: the service name, or name#n for one of several (gateway accessories). */
	final Map<String, Svc> state = new LinkedHashMap<>();
	private final Map<String, Svc> initial = new LinkedHashMap<>();
	private final Map<String, Future<?>> tasks = new HashMap<>();
	private volatile XMPPTCPConnection conn;

	/** One line of devices.txt: udid model type version owner[:password] ssid bssid [ap=|lan=address] service.key=type:value... ("-" = none). */
	Device(String[] f) {
		udid = f[0];
		model = f[1];
		type = f[2];
		version = f[3];
		String[] o = f[4].split(":", 2);
		owner = none(o[0]);
		ownerPassword = o.length > 1 ? o[1] : null;
		ssid = none(f[5]);
		bssid = none(f[6]);
		for (int i = 7; i < f.length; i++) {
			String[] kv = f[i].split("=", 2), sk = kv[0].split("\\.", 2);
			if (sk.length < 2) {
				if (sk[0].equals("ap"))
					ap = kv[1];
				else if (sk[0].equals("station"))
					station = kv[1];
				else if (sk[0].equals("esptouch"))
					esptouch = kv[1];
				else
					lan = kv[1];
			} else {
				initial.computeIfAbsent(sk[0], k -> new Svc(k.split("#")[0])).values.put(sk[1], kv[1].split(":", 2));
			}
		}
		restore(false);
	}

	/** Back to the state of devices.txt (the restore command). */
	void restore(boolean announce) {
		state.clear();
		initial.forEach((k, s) -> state.put(k, s.copy()));
		if (announce)
			for (Svc s : state.values())
				announce(s.copy(), false);
	}

	/** The first service of devices.txt, the one an RF child's control goes to. */
	String primary() {
		return initial.values().iterator().next().name;
	}

	/** A service's live state (made when missing), by key; only while holding this device. */
	Svc svc(String key) {
		return state.computeIfAbsent(key, k -> new Svc(k.split("#")[0]));
	}

	/** A copy of a service's state, or null. */
	synchronized Svc get(String key) {
		Svc s = state.get(key);
		return s == null ? null : s.copy();
	}

	private static String none(String s) {
		return "-".equals(s) ? null : s;
	}

	static List<Device> load(Path file) throws IOException {
		List<Device> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				list.add(new Device(line.split("\\s+")));
		}
		return list;
	}

	String jid() {
		return XmppStringUtils.completeJidFrom(udid, DOMAIN);
	}

	boolean isOnline() {
		XMPPTCPConnection c = conn;
		return c != null && c.isAuthenticated();
	}

	/** Users (localparts) that see this device: subscription from or both. */
	Set<String> users() {
		Set<String> users = new TreeSet<>();
		XMPPTCPConnection c = conn;
		if (c != null)
			for (RosterEntry e : Roster.getInstanceFor(c).getEntries())
				if (e.getType() == ItemType.both || e.getType() == ItemType.from)
					users.add(XmppStringUtils.parseLocalpart(e.getUser()));
		// the user an RF child is bound to over HTTP (gateway/child/bind)
		String bound = cloud == null ? null : cloud.get("child." + udid);
		if (bound != null)
			users.add(bound);
		return users;
	}

	static XMPPTCPConnection connection(String user, String password, String resource, SSLContext ssl) {
		return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost(DOMAIN).setPort(5222)
				.setServiceName(DOMAIN).setUsernameAndPassword(user, password).setResource(resource)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(ssl).build());
	}

	/** Logs in (the account's password is its udid), retrying until the server is there. */
	void start(Cloud cloud, SSLContext ssl) {
		XMPPTCPConnection c = connection(udid, udid, RESOURCE, ssl);
		Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.manual);
		c.addAsyncStanzaListener(this::subscription, StanzaTypeFilter.PRESENCE);
		c.addAsyncStanzaListener(this::message, new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter(Svc.SET, Svc.NS)));
		for (IQ.Type t : new IQ.Type[] {IQ.Type.get, IQ.Type.set})
			c.registerIQRequestHandler(new AbstractIqRequestHandler(Svc.SET, Svc.NS, t, IQRequestHandler.Mode.async) {
				@Override
				public IQ handleIQRequest(IQ iq) {
					return control((Svc.ControlIQ) iq);
				}
			});
		// reports what it is to the server at each login (stubs/xmpp/mod_life.lua keeps it for firmware checks)
		c.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void authenticated(XMPPConnection x, boolean resumed) {
				firmware();
			}
		});
		conn = c;
		this.cloud = cloud;
		if (ap != null)
			Lan.listen(this, ap, true);
		if (lan != null)
			Lan.listen(this, lan, false);
		if (station != null)
			SoftAp.listen(this, station);
		new Thread(() -> {
			String failure = null;
			while (!c.isAuthenticated()) {
				try {
					cloud.account(udid, udid, false);
					c.connect().login();
				} catch (Exception e) {
					if (!String.valueOf(e).equals(failure))
						System.err.println(udid + ": " + (failure = String.valueOf(e)) + " (retrying)");
					c.disconnect();
					sleep(2000);
				}
			}
			try {
				if (owner != null) {
					Roster.getInstanceFor(c).reloadAndWait();
					cloud.bind(this, ssl);
				}
			} catch (Exception e) {
				System.err.println(udid + ": " + e);
			}
		}, udid).start();
	}

	/** Reports model, type and version to the server (stubs/xmpp/mod_life.lua keeps it for firmware checks). */
	void firmware() {
		Svc info = get("info"); // what else it reports (a camera: manufacturer, sn), see ApiLinkbell
		IQ firmware = new IQ("query", "urn:xmpp:iot:firmware") {
			@Override
			protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
				xml.rightAngleBracket().halfOpenElement("item").attribute("jid", jid()).rightAngleBracket();
				xml.element("model", model).element("type", type).element("curVersion", version).element("os", "IoT");
				if (info != null)
					info.values.forEach((k, v) -> xml.element(k, v[1]));
				xml.closeElement("item");
				return xml;
			}
		};
		firmware.setType(IQ.Type.set);
		try {
			conn.sendStanza(firmware);
		} catch (SmackException.NotConnectedException e) {
			System.err.println(udid + ": " + e);
		}
	}

	/** Test hook: an available or unavailable presence, the device staying logged in. */
	void presence(boolean available) throws SmackException.NotConnectedException {
		conn.sendStanza(new Presence(available ? Presence.Type.available : Presence.Type.unavailable));
	}

	/** Runs r holding this device after ms; a task under the same key is cancelled first. */
	void later(String key, long ms, Runnable r) {
		Future<?> old = tasks.put(key, TIMER.schedule(() -> {
			synchronized (this) {
				r.run();
			}
		}, ms, TimeUnit.MILLISECONDS));
		if (old != null)
			old.cancel(false);
	}

	void cancel(String key) {
		Future<?> f = tasks.remove(key);
		if (f != null)
			f.cancel(false);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Accepts every subscription and subscribes back; forgets a user who unsubscribes. */
	private void subscription(Stanza s) throws SmackException.NotConnectedException {
		Presence p = (Presence) s;
		String from = XmppStringUtils.parseBareJid(p.getFrom());
		Roster roster = Roster.getInstanceFor(conn);
		RosterEntry e = roster.getEntry(from);
		if (p.getType() == Presence.Type.subscribe) {
			send(Presence.Type.subscribed, from);
			if (e == null || (e.getType() != ItemType.to && e.getType() != ItemType.both))
				send(Presence.Type.subscribe, from);
		} else if (p.getType() == Presence.Type.unsubscribe) {
			send(Presence.Type.unsubscribed, from);
			try {
				if (e != null)
					roster.removeEntry(e);
			} catch (Exception x) {
				System.err.println(udid + ": " + x);
			}
		}
	}

	private void send(Presence.Type type, String to) throws SmackException.NotConnectedException {
		Presence p = new Presence(type);
		p.setTo(to);
		conn.sendStanza(p);
	}

	private IQ control(Svc.ControlIQ iq) {
		Svc in = iq.svc;
		if (in == null || in.name == null)
			return IQ.createErrorResponse(iq, new XMPPError(XMPPError.Condition.bad_request));
		Svc.ControlIQ r = new Svc.ControlIQ(update(in, iq.getType() == IQ.Type.set));
		r.setType(IQ.Type.result);
		r.setStanzaId(iq.getStanzaId());
		r.setTo(iq.getFrom());
		return r;
	}

	private void message(Stanza m) {
		Svc in = ((Svc.Ext) m.getExtension(Svc.SET, Svc.NS)).svc;
		if (in.name != null)
			update(in, true);
	}

	/** Answers a get or applies a set (IQ or control message) as the service's Behaviour says. */
	synchronized Svc update(Svc in, boolean set) {
		return Behaviour.of(in.name).handle(this, in, set);
	}

	/** A change the device makes by itself (test admin endpoint): stored, announced, and sent to its users. */
	synchronized void change(Svc in) {
		Behaviour b = Behaviour.of(in.name);
		Svc s = b.state(this, in);
		s.apply(in);
		announce(b.delta() ? in : s.copy(), true);
	}

	/** Presence with the service; also a message to the device's users for alerts (or when asked: headline, so not kept
	 * for an offline user); logged by the cloud. */
	void announce(Svc out, boolean message) {
		try {
			Presence p = new Presence(Presence.Type.available);
			p.addExtension(new Svc.Ext(out));
			conn.sendStanza(p);
			if (message || Behaviour.ALERTS.contains(out.name))
				for (String user : users()) {
					Message m = new Message(XmppStringUtils.completeJidFrom(user, DOMAIN), Message.Type.headline);
					m.addExtension(new Svc.Ext(out));
					conn.sendStanza(m);
				}
		} catch (SmackException.NotConnectedException e) {
			System.err.println(udid + ": " + e);
		}
		cloud.log(udid, out);
	}
}
