// Stand-in for the maker's device endpoints: SSID reports, RF children (gateway/child: an RF child's udid is
// its MAC), guest access, curtain speed, light groups, plug electricity (kWh from the P the plug announced)
// and sensor histories (from what the devices announced); and the test-only POST /stub/device/<udid>
// (service=<name>&<key>=<type>:<value>...) with which a device changes state by itself; GET /stub/device/<udid> reads its state;
// POST /stub/firmware/<udid> and /stub/presence/<udid> (see below).
package cloud;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class ApiDevices {
	static void routes(Http h, Cloud c) {
		String child = "/plugins/thirdparty/service/gateway/child/", group = "/plugins/life/user/group/";
		h.add("/plugins/thirdparty/service/device/rjreportssid", r -> {
			Device d = mine(c, r.p("udid"), r.p("username"));
			if (d == null)
				return Api.code(404, "no such device");
			d.ssid = r.p("ssid");
			return Api.code(200, "reported");
		});
		h.add(child + "load", r -> {
			for (Device d : c.devices)
				if (d.model.equalsIgnoreCase(r.p("cmodel")) && d.udid.equalsIgnoreCase(r.p("cmac")))
					return Api.obj("code", 200, "message", "", "record", Api.obj("cudid", d.udid));
			return Api.code(404, "no such device");
		});
		h.add(child + "bind", r -> {
			Device d = c.device(r.p("cudid"));
			String user = r.p("username"), bound = d == null ? null : c.get("child." + d.udid);
			if (d == null || user == null)
				return Api.code(404, "no such device");
			if (bound != null && !bound.equals(user) || d.owner != null && !d.owner.equals(user))
				return Api.code(202, "bound to another user");
			c.put("child." + d.udid, user);
			return Api.code(200, "bound");
		});
		h.add(child + "unbind", r -> {
			if (r.p("cudid") == null || !String.valueOf(r.p("username")).equals(c.get("child." + r.p("cudid"))))
				return Api.code(404, "not bound");
			c.put("child." + r.p("cudid"), null);
			return Api.code(200, "unbound");
		});
		// cstatuses: type:key:value[:...], comma-joined, to the child's service
		h.add(child + "control", r -> {
			Device d = mine(c, r.p("cudid"), r.p("username"));
			if (d == null || r.p("cstatuses") == null)
				return Api.code(404, "no such device");
			Svc in = new Svc(d.primary());
			for (String status : r.p("cstatuses").split(",")) {
				String[] f = status.split(":");
				in.values.put(f[1], new String[] {f[0], f[2]});
			}
			d.update(in, true);
			return Api.code(200, "sent");
		});
		h.add("/core/hikvideo/allowguest/load", r -> Api.obj("code", 200, "allowguest", "1".equals(c.get("allowguest." + r.arg(0))) ? "1" : "0"));
		h.add("/core/hikvideo/allowguest/set", r -> {
			if (!"0".equals(r.arg(1)) && !"1".equals(r.arg(1)))
				return Api.code(400, "0 or 1");
			c.put("allowguest." + r.arg(0), r.arg(1));
			return Api.code(200, "set");
		});
		h.add("/plugins/thirdparty/service/jdsmart/curtain/speed", r -> c.device(r.p("udid")) == null ? Api.code(404, "no such device")
				: Api.obj("code", 200, "speed", Curtain.SPEED));
		h.add(group + "new", r -> {
			if (r.p("username") == null || r.p("groupname") == null || r.p("groupname").isEmpty())
				return Api.code(400, "username and groupname required");
			String id = c.id();
			c.rows("groups").add(Api.obj("groupid", id, "groupname", r.p("groupname"), "username", r.p("username"), "udids", new ArrayList<String>()));
			c.save();
			return Api.obj("code", 200, "groupid", id);
		});
		h.add(group + "load", r -> {
			List<Object> mine = new ArrayList<>();
			for (Map<String, Object> g : c.rows("groups"))
				if (g.get("username").equals(r.p("username")))
					mine.add(g);
			return Api.obj("code", 200, "userdevicegroups", mine);
		});
		h.add(group + "remove", r -> {
			c.rows("groups").remove(Api.find(c.rows("groups"), "groupid", r.p("groupid")));
			c.save();
			return Api.code(200, "removed");
		});
		h.add(group + "devices", r -> {
			Map<String, Object> g = Api.find(c.rows("groups"), "groupid", r.p("groupid"));
			if (g == null)
				return Api.code(404, "no such group");
			@SuppressWarnings("unchecked")
			List<String> udids = (List<String>) g.get("udids");
			// udids arrive as [a,b], unquoted
			List<String> in = Arrays.asList(String.valueOf(r.p("udids")).replaceAll("[\\[\\]\" ]", "").split(","));
			switch (String.valueOf(r.arg(0))) {
			case "add":
				udids.removeAll(in);
				udids.addAll(in);
				udids.remove("");
				break;
			case "remove":
				udids.removeAll(in);
				break;
			case "control":
				// status key;;value;;type to every member: hue 0..1 in degrees, colour as the light's color string
				String[] s = String.valueOf(r.p("status")).split(";;");
				for (String udid : udids) {
					Device d = mine(c, udid, (String) g.get("username"));
					Svc svc = new Svc(r.p("servicename"));
					if (s[0].equals("hue"))
						svc.put("hue", Math.round(Float.parseFloat(s[1]) * 360) % 360);
					else if (s[0].equals("color"))
						svc.put("color", s[1]);
					else
						svc.values.put(s[0], new String[] {s[2], s[1]});
					if (d != null)
						d.update(svc, true);
				}
				break;
			}
			c.save();
			return Api.obj("code", 200, "udids", udids);
		});
		// kWh per hour of a day, per day of a date range or month, per month of a year; timezone = whole hours
		h.add("/plugins/thirdparty/service/plug/electric", r -> {
			ZoneOffset zone = ZoneOffset.ofHours(Api.num(r.p("timezone"), 0));
			DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd");
			String kind = String.valueOf(r.arg(0));
			ZonedDateTime from = LocalDate.parse(kind.equals("loadday") ? r.p("date") : kind.equals("loaddates") ? r.p("startDate")
					: kind.equals("loadmonth") ? r.p("month") + "/01" : r.p("year") + "/01/01", f).atStartOfDay(zone);
			ChronoUnit unit = kind.equals("loadday") ? ChronoUnit.HOURS : kind.equals("loadyear") ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
			long n = kind.equals("loadday") ? 24 : kind.equals("loadyear") ? 12 : kind.equals("loadmonth") ? from.toLocalDate().lengthOfMonth()
					: ChronoUnit.DAYS.between(from.toLocalDate(), LocalDate.parse(r.p("endDate"), f)) + 1;
			List<Map<String, Object>> power = new ArrayList<>();
			for (Map<String, Object> e : c.events(r.p("udid")))
				if (e.containsKey("P"))
					power.add(0, e);
			List<Object> out = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				long a = from.plus(i, unit).toInstant().toEpochMilli(), b = from.plus(i + 1, unit).toInstant().toEpochMilli();
				double wms = 0;
				for (int j = 0; j < power.size(); j++) {
					long t0 = Math.max(a, (Long) power.get(j).get("@t"));
					long t1 = Math.min(b, j + 1 < power.size() ? (Long) power.get(j + 1).get("@t") : System.currentTimeMillis());
					if (t1 > t0)
						wms += Double.parseDouble((String) power.get(j).get("P")) * (t1 - t0);
				}
				out.add(unit == ChronoUnit.HOURS ? Api.obj("hour", i, "kwh", wms / 3.6e9) : Api.obj("kwh", wms / 3.6e9));
			}
			return Api.obj("code", 200, "electrics", out);
		});
		h.add("/plugins/thirdparty/service/siren/events", r -> events(c, r, "alarm", e -> Api.obj("timestamp", e.get("@t"), "alarm", bool(e, "alarm"))));
		h.add("/plugins/thirdparty/service/motion/events", r -> events(c, r, "fire", e -> bool(e, "fire") ? Api.obj("timestamp", e.get("@t")) : null));
		h.add("/plugins/thirdparty/service/gateway/accessory/history", r -> events(c, r, "open", e -> String.valueOf(e.get("id")).equals(r.p("id"))
				&& (r.p("type") == null || r.p("type").equals(e.get("type"))) ? Api.obj("timestamp", e.get("@t"), "open", bool(e, "open"), "low", bool(e, "low")) : null));
		h.add("/stub/device", r -> {
			Device d = c.device(r.arg(0));
			if (d != null && r.method.equals("GET")) {
				// the device's state (what it was told), for tests: {service: {key: value..., items: [...]}}
				Map<String, Object> out = new java.util.LinkedHashMap<>();
				synchronized (d) {
					d.state.forEach((k, s) -> {
						Map<String, Object> v = new java.util.LinkedHashMap<>();
						s.values.forEach((n, x) -> v.put(n, x[1]));
						v.put("items", new ArrayList<>(s.items));
						out.put(k, v);
					});
				}
				return out;
			}
			if (d == null || r.p("service") == null)
				return Api.code(404, "no such device or no service");
			Svc in = new Svc(r.p("service"));
			for (Map.Entry<String, String> e : r.params.entrySet())
				if (!e.getKey().equals("service") && e.getValue().indexOf(':') < 0)
					return Api.code(400, e.getKey() + ": type:value expected");
				else if (!e.getKey().equals("service"))
					in.values.put(e.getKey(), e.getValue().split(":", 2));
			d.change(in);
			return Api.code(200, "changed");
		});
		// test-only: the device runs firmware <version> again (POST /stub/firmware/<udid> version=), or shows itself
		// unavailable / available while staying logged in (POST /stub/presence/<udid> available=false|true)
		h.add("/stub/firmware", r -> {
			Device d = c.device(r.arg(0));
			if (d == null || r.p("version") == null)
				return Api.code(404, "no such device or no version");
			d.version = r.p("version");
			d.firmware();
			return Api.code(200, "set");
		});
		h.add("/stub/presence", r -> {
			Device d = c.device(r.arg(0));
			if (d == null)
				return Api.code(404, "no such device");
			d.presence(!"false".equals(r.p("available")));
			return Api.code(200, "sent");
		});
	}

	/** The device if the user sees it. */
	static Device mine(Cloud c, String udid, String user) {
		Device d = c.device(udid);
		return d != null && d.users().contains(user) ? d : null;
	}

	private static boolean bool(Map<String, Object> e, String key) {
		return Boolean.parseBoolean((String) e.get(key));
	}

	/** The udid's announcements with key, newest first, as f maps them (null = left out), paged. */
	private static Object events(Cloud c, Http.Req r, String key, Function<Map<String, Object>, Object> f) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> e : c.events(r.p("udid")))
			if (e.containsKey(key) && f.apply(e) != null)
				out.add(f.apply(e));
		return Api.obj("code", 200, "events", Api.page(out, r));
	}
}
