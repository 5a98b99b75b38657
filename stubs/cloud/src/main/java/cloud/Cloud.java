// Stand-in for the maker's cloud: its HTTP endpoints (ports 80, 8080, 9090 and 443 over TLS) and its Wi-Fi
// devices (XMPP clients of prosody). Started by stubs/cloud/run; accounts are made through the admin API of
// stubs/xmpp/mod_life.lua (127.0.0.1:5280); what clients send is kept in <run>/store.properties and
// <run>/tables.bin, what devices announce in <run>/events.bin.
package cloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public final class Cloud {
	/** stubs/cloud (data files) and the run dir (state, keystore). */
	final Path data, run;
	final List<Device> devices;
	/** Trusts prosody's certificate: for devices made while running (ApiLinkbell). */
	SSLContext client;
	/** Owners whose password was set in this run (setting it again would reset their sessions). */
	private final Set<String> owners = new HashSet<>();
	private final Properties store = new Properties();
	/** Records of the HTTP routes by table (scenes, orders, profiles, groups...); touched under the Http lock only. */
	private final HashMap<String, List<Map<String, Object>>> tables;
	/** What devices announced (the last 5000), oldest first: {@udid, @svc, @t (ms), key: value...}. */
	private final ArrayList<Map<String, Object>> events;

	private Cloud(Path root, Path run) throws IOException {
		this.data = root.resolve("stubs/cloud");
		this.run = run;
		Files.createDirectories(run);
		if (Files.exists(run.resolve("store.properties")))
			try (Reader in = Files.newBufferedReader(run.resolve("store.properties"), StandardCharsets.UTF_8)) {
				store.load(in);
			}
		devices = Device.load(data.resolve("devices.txt"));
		tables = read("tables.bin", new HashMap<>());
		events = read("events.bin", new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	private <T> T read(String file, T empty) {
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(run.resolve(file)))) {
			return (T) in.readObject();
		} catch (Exception e) {
			return empty;
		}
	}

	private void write(String file, Object o) {
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(run.resolve(file)))) {
			out.writeObject(o);
		} catch (IOException e) {
			System.err.println(file + ": " + e);
		}
	}

	/** A table's rows (live); call save() after a change. */
	List<Map<String, Object>> rows(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	void save() {
		write("tables.bin", tables);
	}

	/** A new unique id. */
	synchronized String id() throws IOException {
		String n = String.valueOf(Integer.parseInt(store.getProperty("seq", "0")) + 1);
		put("seq", n);
		return n;
	}

	void log(String udid, Svc s) {
		Map<String, Object> e = Api.obj("@udid", udid, "@svc", s.name, "@t", System.currentTimeMillis());
		s.values.forEach((k, v) -> e.put(k, v[1]));
		synchronized (events) {
			events.add(e);
			if (events.size() > 5000)
				events.remove(0);
			write("events.bin", events);
		}
	}

	/** The device's announcements, newest first. */
	List<Map<String, Object>> events(String udid) {
		List<Map<String, Object>> out = new ArrayList<>();
		synchronized (events) {
			for (Map<String, Object> e : events)
				if (e.get("@udid").equals(udid))
					out.add(e);
		}
		Collections.reverse(out);
		return out;
	}

	/** args: repository root, run dir, PKCS12 keystore (password "cloud") with the localhost key and certificate. */
	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args[0]);
		Cloud cloud = new Cloud(root, Paths.get(args[1]));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2])) {
			ks.load(in, "cloud".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "cloud".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		// devices trust the certificate prosody presents, the app's asset kingsun.cer
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		try (InputStream in = Files.newInputStream(root.resolve("src/main/assets/kingsun.cer"))) {
			trust.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		cloud.client = client;

		Http http = new Http();
		Api.routes(http, cloud);
		for (int port : new int[] {80, 8080, 9090})
			http.listen(port, null);
		http.listen(443, server);
		for (Device d : cloud.devices)
			d.start(cloud, client);
		SmartConfig.listen(cloud);
		System.out.println("cloud: HTTP 80 8080 9090, HTTPS 443, " + cloud.devices.size() + " devices");
	}

	synchronized String get(String key) {
		return store.getProperty(key);
	}

	/** Stores (null removes) and saves at once. */
	synchronized void put(String key, String value) throws IOException {
		if (value == null)
			store.remove(key);
		else
			store.setProperty(key, value);
		try (Writer out = Files.newBufferedWriter(run.resolve("store.properties"), StandardCharsets.UTF_8)) {
			store.store(out, "cloud stand-in state");
		}
	}

	Device device(String udid) {
		for (Device d : devices)
			if (d.udid.equalsIgnoreCase(udid))
				return d;
		return null;
	}

	/** What the user holds: his roster's contacts he is subscribed to (bare jid -> his name for it), from prosody. */
	Map<String, String> roster(String user) throws IOException {
		Map<String, String> out = new HashMap<>();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5280/life/roster/" + URLEncoder.encode(user, "UTF-8")).openConnection();
		if (c.getResponseCode() == 200)
			try (InputStream in = c.getInputStream()) {
				for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
					if (!line.isEmpty())
						out.put(line.split("\t", 2)[0], line.split("\t", 2)[1]);
			}
		c.disconnect();
		return out;
	}

	/** Creates the XMPP account (or sets its password unless createOnly); false when createOnly and it exists. */
	boolean account(String user, String password, boolean createOnly) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5280/life/user/" + URLEncoder.encode(user, "UTF-8")).openConnection();
		c.setRequestMethod(createOnly ? "POST" : "PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(password.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		c.disconnect();
		if (status == 409)
			return false;
		if (status / 100 != 2)
			throw new IOException("prosody admin API: " + status + " for " + user);
		return true;
	}

	/** Puts the device in its owner's roster (subscription both) by logging in as the owner, once. */
	void bind(Device d, SSLContext ssl) throws Exception {
		if (d.users().contains(d.owner))
			return;
		synchronized (owners) {
			if (owners.add(d.owner))
				account(d.owner, d.ownerPassword, false);
		}
		if (get("user." + d.owner) == null)
			put("user." + d.owner, "normal");
		XMPPTCPConnection c = Device.connection(d.owner, d.ownerPassword, "cloud-" + d.udid, ssl);
		try {
			c.connect().login();
			Roster roster = Roster.getInstanceFor(c);
			// named as the device calls itself (a camera's info name), else by its model
			Svc info = d.get("info");
			roster.createEntry(d.jid(), info != null && info.get("name") != null ? info.get("name") : d.model, null);
			for (int i = 0; i < 100; i++) {
				RosterEntry e = roster.getEntry(d.jid());
				if (e != null && e.getType() == ItemType.both)
					return;
				Device.sleep(100);
			}
			throw new IOException(d.owner + " could not subscribe to " + d.jid());
		} finally {
			c.disconnect();
		}
	}
}
