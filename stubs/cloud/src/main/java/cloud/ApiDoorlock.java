// Stand-in for the maker's door-lock endpoints: lock id and status from the lock stand-in's state, remote
// unlock (checked against the lock's password), unlock records and lock users from what the lock announced,
// adding a wired lock by its code, and the duress alarm, alarm switch and high-temperature contacts as the
// app stores them.
package cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

final class ApiDoorlock {
	static void routes(Http h, Cloud c) {
		String lock = "/plugins/thirdparty/service/doorlock/";
		h.add("/jdsmart/doorlockstatus/loadlockid", r -> {
			Svc s = state(c.device(r.arg(0)));
			return s == null ? Api.code(404, "no such lock") : Api.obj("code", 200, "lockid", s.get("lockid"));
		});
		h.add("/jdsmart/doorlockstatus/unlockstatus", r -> {
			Svc s = state(byLockid(c, r.arg(0)));
			return s == null ? Api.code(404, "no such lock") : Api.obj("code", 200, "unlockstatus", s.is("lock"), "police", s.num("police"));
		});
		h.add("/jdsmart/doorlockstatus", r -> {
			Svc s = state(c.device(r.arg(0)));
			return s == null ? Api.code(404, "no such lock") : Api.obj("code", 200, "doorlockstatus", Api.obj("battery", s.num("battery"),
					"police", s.num("police"), "unmode", s.num("unmode"), "unlocktype", s.num("unlockType"), "locktype", s.num("lockType"),
					"dooron", s.is("doorOn"), "lockmode", s.num("mode"), "unlockstatus", s.is("lock")));
		});
		// pwd: 3-4 random digits, each password digit + 5 in hex, 3-4 random digits (ApplicationService)
		h.add("/plugins/life/unlock/send", r -> {
			Device d = byLockid(c, r.p("lockid"));
			if (d == null || !d.users().contains(r.p("username")))
				return Api.code(404, "no such lock");
			String password = String.valueOf(state(d).get("password")), sent = "";
			for (char ch : password.toCharArray())
				sent += Integer.toHexString(ch - '0' + 5);
			boolean right = String.valueOf(r.p("pwd")).matches("\\d{3,4}" + sent + "\\d{3,4}");
			d.update(new Svc("doorlock").put("lock", true).put("password", right ? password : "-").put("unlockappuser", r.p("username")), true);
			return Api.code(200, "sent");
		});
		h.add("/plugins/thirdparty/service/device/rjcheck", r -> {
			for (Device d : c.devices) {
				Svc s = state(d);
				if (s != null && d.isOnline() && (d.udid.equalsIgnoreCase(r.p("sudid")) || String.valueOf(r.p("sudid")).equals(s.get("lockid")))
						&& (r.p("bssid") == null || r.p("bssid").equalsIgnoreCase(d.bssid)))
					return Api.obj("code", 200, "udid", d.udid);
			}
			return Api.code(404, "no such lock on this network");
		});
		h.add(lock + "unlock/load", r -> {
			List<Object> all = new ArrayList<>();
			for (Map<String, Object> e : unlocks(c, r.p("udid")))
				all.add(Api.obj("time", new SimpleDateFormat("MM-dd-HH-mm").format(new Date((Long) e.get("@t"))), "timestamp", e.get("@t"),
						"type", num(e, "unlockType"), "user1", num(e, "user1"), "user2", num(e, "user2"), "unlockappuser", e.get("unlockappuser")));
			int size = Api.num(r.p("size"), 10);
			return Api.obj("code", 200, "total", (all.size() + size - 1) / size, "page", Api.num(r.p("page"), 1), "records", Api.page(all, r));
		});
		// user1/user2 of an unlock are users of the types the app gives them per unlockType
		h.add(lock + "users/load", r -> {
			TreeSet<Integer> users = new TreeSet<>();
			for (Map<String, Object> e : unlocks(c, r.p("udid"))) {
				int t = num(e, "unlockType");
				String types = t == 1 ? "3" : t == 2 ? "1" : t == 3 ? "2" : t == 18 ? "31" : t == 19 ? "32" : t == 35 ? "12" : "";
				for (int i = 0; i < types.length(); i++)
					if (String.valueOf(types.charAt(i)).equals(r.p("type")))
						users.add(num(e, "user" + (i + 1)));
			}
			return Api.obj("code", 200, "users", users);
		});
		h.add(lock + "help/load", r -> {
			String u = r.p("udid");
			return Api.obj("code", 200, "result", Api.obj("enable", Boolean.parseBoolean(c.get("help.enable." + u)),
					"message", Objects.toString(c.get("help.message." + u), ""), "phone", Objects.toString(c.get("help.phone." + u), "")));
		});
		h.add(lock + "help/set", r -> {
			if (state(c.device(r.p("udid"))) == null)
				return Api.code(404, "no such lock");
			for (String k : new String[] {"enable", "message", "phone"})
				c.put("help." + k + "." + r.p("udid"), r.p(k));
			return Api.code(200, "set");
		});
		h.add("/service/doorlock/alarm", r -> {
			String key = "alarm." + r.p("udid") + "." + r.p("username");
			if (r.p("enable") != null)
				c.put(key, r.p("enable"));
			return Api.obj("code", 200, "result", Api.obj("enable", Boolean.parseBoolean(c.get(key))));
		});
		// /{udid}/{name}/{phone}[/{doorpwd}]
		h.add("/jdsmart/doorlock/notice/hightempman/add", r -> {
			if (state(c.device(r.arg(0))) == null || r.args.length < 3 || r.arg(2).isEmpty())
				return Api.code(404, "no such lock or no phone");
			c.rows("hightempman").add(Api.obj("udid", r.arg(0), "name", r.arg(1), "phone", r.arg(2), "doorpwd", r.arg(3)));
			c.save();
			return Api.code(200, "added");
		});
	}

	private static Svc state(Device d) {
		return d == null ? null : d.get("doorlock");
	}

	private static Device byLockid(Cloud c, String lockid) {
		for (Device d : c.devices)
			if (state(d) != null && String.valueOf(state(d).get("lockid")).equals(lockid))
				return d;
		return null;
	}

	private static int num(Map<String, Object> e, String key) {
		return Api.num((String) e.get(key), 0);
	}

	/** The lock's announcements that it was opened, newest first. */
	private static List<Map<String, Object>> unlocks(Cloud c, String udid) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> e : c.events(udid))
			if ("doorlock".equals(e.get("@svc")) && "true".equals(e.get("lock")))
				out.add(e);
		return out;
	}
}
