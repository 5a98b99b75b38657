// Stand-in for the maker's parking-lock and phone-holder endpoints (POST, values in the path; MACs as 12 hex
// digits). A lock the maker made (parkinglocks.txt: MAC and pairing password) is bound to the user who paired
// it, who may share it with a phone number for a number of uses; that user gets an SMS code (to the log) and
// with it the lock's password, encoded: 3 random characters, each password digit + 6 in hex, 3 random
// characters. A phone holder's users are recorded as the app reports them; an SOS goes by "SMS" (the log)
// to the holder's SOS contacts.
package cloud;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ApiParkinglock {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String LOCKS = "parkinglocks", SHARES = "parkinglockshares", USERS = "phoneholderusers", SOS = "sos";

	static void routes(Http h, Cloud c) {
		String p = "/jdsmart/parkinglock/";
		// bind/{mac}/{user}/{name}/{lon}/{lat}/{address}: pairing again takes the lock over; the shares of an earlier owner end
		h.add(p + "bind", r -> {
			String mac = mac(r.arg(0));
			if (password(c, mac) == null || r.args.length < 6)
				return Api.code(404, "no such parking lock");
			Map<String, Object> lock = Api.find(c.rows(LOCKS), "mac", mac);
			if (lock == null)
				c.rows(LOCKS).add(lock = Api.obj("mac", mac));
			else if (!r.arg(1).equals(lock.get("owner")))
				c.rows(SHARES).removeIf(s -> mac.equals(s.get("mac")));
			lock.putAll(Api.obj("owner", r.arg(1), "name", r.arg(2), "longitude", r.arg(3), "latitude", r.arg(4), "address", r.arg(5)));
			c.save();
			return Api.code(200, "bound");
		});
		h.add(p + "unbind", r -> {
			Map<String, Object> lock = Api.find(c.rows(LOCKS), "mac", mac(r.arg(0)));
			if (lock == null)
				return Api.code(204, "not bound");
			if (!lock.get("owner").equals(r.arg(1)))
				return Api.code(403, "bound to another user");
			c.rows(LOCKS).remove(lock);
			c.rows(SHARES).removeIf(s -> lock.get("mac").equals(s.get("mac")));
			c.save();
			return Api.code(200, "unbound");
		});
		// share/add/{mac}/{owner}/{guest}/{number}/{status}
		h.add(p + "share/add", r -> {
			Map<String, Object> lock = Api.find(c.rows(LOCKS), "mac", mac(r.arg(0)));
			if (lock == null || !lock.get("owner").equals(r.arg(1)))
				return Api.code(404, "not your parking lock");
			if (r.args.length < 5 || r.arg(2).equals(r.arg(1)))
				return Api.code(400, "share with another phone number");
			for (Map<String, Object> s : c.rows(SHARES))
				if (s.get("mac").equals(lock.get("mac")) && s.get("guest").equals(r.arg(2)))
					return Api.code(202, "already shared with " + r.arg(2));
			c.rows(SHARES).add(Api.obj("sid", c.id(), "mac", lock.get("mac"), "master", r.arg(1), "guest", r.arg(2),
					"number", Api.num(r.arg(3), 0), "status", Api.num(r.arg(4), 0)));
			c.save();
			return Api.code(200, "shared");
		});
		// share/set/{sid}/{number}/{status}, share/num/{sid}/{number}, share/status/{sid}/{status}
		h.add(p + "share/set", r -> set(c, r.arg(0), r.arg(1), r.arg(2)));
		h.add(p + "share/num", r -> set(c, r.arg(0), r.arg(1), null));
		h.add(p + "share/status", r -> set(c, r.arg(0), null, r.arg(1)));
		h.add(p + "share/remove", r -> {
			if (!c.rows(SHARES).remove(Api.find(c.rows(SHARES), "sid", r.arg(0))))
				return Api.code(404, "no such share");
			c.save();
			return Api.code(200, "removed");
		});
		// one use of an enabled share
		h.add(p + "share/use", r -> {
			Map<String, Object> s = Api.find(c.rows(SHARES), "sid", r.arg(0));
			if (s == null || (Integer) s.get("status") != 1 || (Integer) s.get("number") < 1)
				return Api.code(403, "no share or no uses left");
			s.put("number", (Integer) s.get("number") - 1);
			c.save();
			return Api.code(200, "used");
		});
		h.add(p + "share/list/formaster", r -> shares(c, "master", r.arg(0)));
		h.add(p + "share/list/forguest", r -> shares(c, "guest", r.arg(0)));
		// the user's locks (type owner), shares made (share) and shares received (shared)
		h.add(p + "mix/list", r -> {
			List<Object> records = new ArrayList<>();
			for (Map<String, Object> l : c.rows(LOCKS))
				if (l.get("owner").equals(r.arg(0)))
					records.add(Api.obj("type", "owner", "sid", "", "mac", l.get("mac"), "owner", l.get("owner"), "shared", "", "name", l.get("name"),
							"longitude", l.get("longitude"), "latitude", l.get("latitude"), "address", l.get("address"), "sharenumber", 0, "sharestatus", 0));
			for (Map<String, Object> s : c.rows(SHARES))
				if (s.get("master").equals(r.arg(0)) || s.get("guest").equals(r.arg(0))) {
					Map<String, Object> l = Api.find(c.rows(LOCKS), "mac", s.get("mac"));
					records.add(Api.obj("type", s.get("master").equals(r.arg(0)) ? "share" : "shared", "sid", s.get("sid"), "mac", s.get("mac"),
							"owner", s.get("master"), "shared", s.get("guest"), "address", l == null ? null : l.get("address"),
							"sharenumber", s.get("number"), "sharestatus", s.get("status")));
				}
			return Api.obj("code", 200, "records", records);
		});
		// vercode/send/{mac}/{phone}: only to the phone of an enabled share with uses left
		h.add(p + "vercode/send", r -> {
			String mac = mac(r.arg(0));
			for (Map<String, Object> s : c.rows(SHARES))
				if (s.get("mac").equals(mac) && s.get("guest").equals(r.arg(1)) && (Integer) s.get("status") == 1 && (Integer) s.get("number") > 0) {
					String code = String.format("%06d", RANDOM.nextInt(1000000));
					c.put("plcode." + mac + "." + code, r.arg(1));
					System.out.println("SMS to " + r.arg(1) + ": parking lock code " + code);
					return Api.code(200, "code sent");
				}
			return Api.code(404, "no share for " + r.arg(1));
		});
		// password/get/{mac}/{code}: once per code
		h.add(p + "password/get", r -> {
			String mac = mac(r.arg(0)), key = "plcode." + mac + "." + r.arg(1), password = password(c, mac);
			if (password == null || c.get(key) == null)
				return Api.code(403, "wrong verification code");
			c.put(key, null);
			StringBuilder b = new StringBuilder(noise());
			for (char d : password.toCharArray())
				b.append(Integer.toHexString(d - '0' + 6));
			return Api.obj("code", 200, "message", "", "password", b.append(noise()).toString());
		});
		// sos/add/{mac}/{contact phone}/{app user}/{owner name}/{plate}/{contact name}
		h.add(p + "sos/add", r -> {
			if (r.args.length < 6 || r.arg(1).isEmpty())
				return Api.code(400, "contact missing");
			c.rows(SOS).add(Api.obj("sosid", c.id(), "mac", mac(r.arg(0)), "contact", r.arg(1), "username", r.arg(2), "name", r.arg(3),
					"platenumber", r.arg(4), "contactname", r.arg(5)));
			c.save();
			return Api.code(200, "contact added");
		});
		h.add(p + "sos/remove", r -> {
			if (!c.rows(SOS).remove(Api.find(c.rows(SOS), "sosid", r.arg(0))))
				return Api.code(404, "no such contact");
			c.save();
			return Api.code(200, "removed");
		});
		h.add(p + "sos/list", r -> Api.obj("code", 200, "records", rows(c, SOS, "mac", mac(r.arg(0)))));
		// sos/send/{mac}/{lon}/{lat}: "-1" when the phone had no position
		h.add(p + "sos/send", r -> {
			List<Object> contacts = rows(c, SOS, "mac", mac(r.arg(0)));
			for (Object o : contacts) {
				Map<?, ?> s = (Map<?, ?>) o;
				System.out.println("SMS to " + s.get("contact") + ": SOS from " + s.get("name") + " " + s.get("platenumber") + " at " + r.arg(1) + "," + r.arg(2));
			}
			return contacts.isEmpty() ? Api.code(404, "no SOS contacts") : Api.code(200, "sent to " + contacts.size());
		});
		// relationship/add/{mac}/{user}/{master|guest}: the user's current record if there is one
		h.add(p + "relationship/add", r -> {
			String mac = mac(r.arg(0));
			Map<String, Object> rel = null;
			for (Map<String, Object> u : c.rows(USERS))
				if (u.get("mac").equals(mac) && u.get("username").equals(r.arg(1)) && (Integer) u.get("ishistory") == 0)
					rel = u;
			if (rel == null) {
				c.rows(USERS).add(rel = Api.obj("rsid", c.id(), "mac", mac, "username", r.arg(1), "role", r.arg(2), "ishistory", 0));
				c.save();
			}
			return Api.obj("code", 200, "message", "", "record", rel);
		});
		h.add(p + "relationship/list", r -> Api.obj("code", 200, "records", rows(c, USERS, "mac", mac(r.arg(0)))));
		// a removed user stays as history
		h.add(p + "relationship/remove", r -> {
			Map<String, Object> rel = Api.find(c.rows(USERS), "rsid", r.arg(0));
			if (rel == null)
				return Api.code(404, "no such user");
			rel.put("ishistory", 1);
			c.save();
			return Api.code(200, "removed");
		});
		h.add(p + "relationship/load", r -> Api.obj("code", 200, "record", Api.find(c.rows(USERS), "rsid", r.arg(0))));
	}

	private static String mac(String s) {
		return s == null ? "" : s.replace(":", "").toUpperCase();
	}

	/** The pairing password of a lock the maker made, or null. */
	private static String password(Cloud c, String mac) throws Exception {
		for (String line : Api.lines(c.data.resolve("parkinglocks.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equalsIgnoreCase(mac))
				return f[1];
		}
		return null;
	}

	private static String noise() {
		String s = "";
		for (int i = 0; i < 3; i++)
			s += Integer.toHexString(RANDOM.nextInt(16));
		return s;
	}

	private static List<Object> rows(Cloud c, String table, String key, Object value) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> row : c.rows(table))
			if (row.get(key).equals(value))
				out.add(row);
		return out;
	}

	private static Map<String, Object> shares(Cloud c, String role, String user) {
		return Api.obj("code", 200, "records", rows(c, SHARES, role, user));
	}

	private static Map<String, Object> set(Cloud c, String sid, String number, String status) {
		Map<String, Object> s = Api.find(c.rows(SHARES), "sid", sid);
		if (s == null)
			return Api.code(404, "no such share");
		if (number != null)
			s.put("number", Api.num(number, 0));
		if (status != null)
			s.put("status", Api.num(status, 0));
		c.save();
		return Api.code(200, "changed");
	}
}
