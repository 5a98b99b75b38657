// Stand-in for the maker's device firmware: what a simulated device does with a get or set of one of its
// services, chosen by service name. By default a set is stored and the service announced; the plug, the
// command and upgrade services are here, the others in Light, Curtain, Gateway and Doorlock.
package cloud;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

interface Behaviour {
	/** Services whose changes also go to the device's users as a message (the app's local notifications). */
	Set<String> ALERTS = new HashSet<>(Arrays.asList("doorsensor", "gasdetector", "smokesensor", "watersensor", "Motion", "Siren", "Accessory"));

	Behaviour STORE = (d, in, set) -> store(d, d.svc(in.name), in, set);

	/** Answers a get (set false) or applies a set, holding the device. */
	Svc handle(Device d, Svc in, boolean set);

	/** The state a request addresses. */
	default Svc state(Device d, Svc in) {
		return d.svc(in.name);
	}

	/** Whether presence carries only the changed keys. */
	default boolean delta() {
		return false;
	}

	static Behaviour of(String service) {
		switch (service) {
		case "light":
		case "delay":
			return new Light();
		case "Curtain":
			return new Curtain();
		case "Gateway":
		case "Accessory":
			return new Gateway();
		case "doorlock":
			return new Doorlock();
		case "plug":
			return Behaviour::plug;
		case "command":
			return Behaviour::command;
		case "upgrade":
			return Behaviour::upgrade;
		default:
			return STORE;
		}
	}

	static Svc store(Device d, Svc s, Svc in, boolean set) {
		if (set) {
			s.apply(in);
			d.announce(s.copy(), false);
		}
		return s.copy();
	}

	/** Switched on, the plug draws 100 W at 220 V (V in mV, I in mA). */
	static Svc plug(Device d, Svc in, boolean set) {
		if (set && in.get("on") != null) {
			int p = in.is("on") ? 100 : 0;
			in.put("P", p).put("V", 220000).put("I", p * 1000000 / 220000);
		}
		return STORE.handle(d, in, set);
	}

	/** restore=true: back to factory state. */
	static Svc command(Device d, Svc in, boolean set) {
		if (set && in.is("restore"))
			d.restore(true);
		return in;
	}

	/** {model, version, url}: installs that version, reporting status 1 (upgrading), then 2 (done). */
	static Svc upgrade(Device d, Svc in, boolean set) {
		String from = d.version, to = in.get("version");
		if (set && to != null) {
			d.later("upgrade", 1000, () -> d.announce(progress(1, from, to), false));
			d.later("upgraded", 3000, () -> {
				d.version = to;
				d.firmware();
				d.announce(progress(2, to, to), false);
			});
		}
		return in;
	}

	static Svc progress(int status, String cur, String last) {
		Svc s = new Svc("upgrade");
		s.ver = "2.0";
		return s.put("status", status).put("curVer", cur).put("lastVer", last);
	}
}
