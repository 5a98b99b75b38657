// Stand-in for the maker's camera and door-bell endpoints: cameras registered by maker and serial number (each
// becomes a device <udid>@localhost that reports its maker and serial number as "info", see Device.firmware;
// devices.txt may hold such cameras too), the camera password a user reports (vercode), the door lock paired
// with a door bell, a user's door bells (those he holds and reported a password for, by his name for them) and
// the door bell's OTA version server (firmware per device type in stubs/cloud/ota.txt).
package cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class ApiLinkbell {
	static void routes(Http h, Cloud c) {
		for (Map<String, Object> row : c.rows("cameras"))
			c.devices.add(camera(row));
		h.add("/plugins/thirdparty/service/camera", r -> {
			Device d = camera(c, r.p("MAN"), r.p("SN"));
			return d == null ? Api.code(404, "not registered") : Api.obj("code", 200, "udid", d.udid);
		});
		h.add("/plugins/thirdparty/service/camera/register", r -> {
			String man = r.p("MAN"), sn = r.p("SN");
			if (man == null || sn == null || sn.isEmpty())
				return Api.code(400, "MAN and SN required");
			Device d = camera(c, man, sn);
			if (d == null) {
				Map<String, Object> row = Api.obj("udid", (man + sn.split("@")[0]).toLowerCase().replaceAll("[^a-z0-9]", ""), "MAN", man,
						"SN", sn, "MODEL", r.p("MODEL"), "TYPE", r.p("TYPE"), "VERSION", r.p("VERSION"), "NAME", r.p("NAME"));
				c.rows("cameras").add(row);
				c.save();
				c.devices.add(d = camera(row));
				d.start(c, c.client);
				// answered once it has logged in and said what it is, so the app's roster add finds that
				for (int i = 0; i < 100 && !d.isOnline(); i++)
					Device.sleep(100);
				Device.sleep(300);
			}
			return Api.obj("code", 200, "message", "registered", "udid", d.udid);
		});
		// report/<user>/<udid>/<password>, load/<user>/<udid>
		h.add("/core/userdevice/vercode/report", r -> {
			c.put("vercode." + r.arg(0) + "." + r.arg(1), r.arg(2));
			return Api.code(200, "reported");
		});
		h.add("/core/userdevice/vercode/load", r -> {
			String password = c.get("vercode." + r.arg(0) + "." + r.arg(1));
			return password == null ? Api.code(404, "no password") : Api.obj("code", 200, "userdevice", password);
		});
		// report/<lockid>/<sn with '@' as $40 and '.' as $2E>
		h.add("/jdsmart/doorlockdoorbell/report", r -> {
			if (r.args.length < 2 || "null".equals(r.arg(0)) || "null".equals(r.arg(1)))
				return Api.code(400, "lock id and serial number required");
			c.put("doorbell." + r.arg(1).replace("$40", "@").replace("$2E", "."), r.arg(0));
			return Api.code(200, "reported");
		});
		// the user's bells: those he holds (in his roster) and reported a password for, named as he named them
		h.add("/core/vuserdevice/load", r -> {
			List<Object> list = new ArrayList<>();
			Map<String, String> held = c.roster(r.arg(0));
			for (Device d : c.devices) {
				Svc info = d.get("info");
				String password = c.get("vercode." + r.arg(0) + "." + d.udid), nick = held.get(d.jid());
				if (info != null && password != null && nick != null)
					list.add(Api.obj("sn", info.get("sn"), "nick", nick.isEmpty() ? Objects.toString(info.get("name"), d.model) : nick,
							"vercode", password, "lockid", Objects.toString(c.get("doorbell." + info.get("sn")), "")));
			}
			return Api.obj("code", 200, "vuserdeviceList", list);
		});
		h.add("/otaversion", r -> {
			for (String line : Api.lines(c.data.resolve("ota.txt"))) {
				String[] f = line.split("\\s+");
				if (f[0].equals(r.p("devtype")))
					return Api.obj("version", f[1], "md5", f[2], "size", f[3]);
			}
			throw new Http.Status(404, "no firmware for " + r.p("devtype"));
		});
	}

	private static Device camera(Map<String, Object> row) {
		return new Device(new String[] {(String) row.get("udid"), (String) row.get("MODEL"), (String) row.get("TYPE"), (String) row.get("VERSION"),
				"-", "-", "-", "info.manufacturer=string:" + row.get("MAN"), "info.sn=string:" + row.get("SN"), "info.name=string:" + row.get("NAME")});
	}

	private static Device camera(Cloud c, String man, String sn) {
		for (Device d : c.devices) {
			Svc info = d.get("info");
			if (info != null && Objects.equals(info.get("manufacturer"), man) && Objects.equals(info.get("sn"), sn))
				return d;
		}
		return null;
	}
}
