// Stand-in for the maker's EZVIZ camera endpoints: may a user add a camera (canadd/<user>/<udid>: it has no master
// yet, he is its master, or its master lets guests in, see allowguest in ApiDevices), a user's standing with a camera
// (userhikvideo/load/<user>/<udid>: the first user who loads it becomes its master) and the verify code he reported
// (userhikvideo/vercode/report/<user>/<udid>/<code>). The TUTK camera query and register are ApiLinkbell's
// /plugins/thirdparty/service/camera routes (MAN=tutk).
package cloud;

final class ApiCameras {
	static void routes(Http h, Cloud c) {
		h.add("/core/hikvideo/canadd", r -> {
			String master = c.get("hikvideo.master." + r.arg(1));
			return Api.obj("code", 200, "canadd", master == null || master.equals(r.arg(0)) || "1".equals(c.get("allowguest." + r.arg(1))));
		});
		h.add("/core/userhikvideo/load", r -> {
			if (r.arg(1) == null)
				return Api.code(400, "user and udid required");
			if (c.get("hikvideo.master." + r.arg(1)) == null)
				c.put("hikvideo.master." + r.arg(1), r.arg(0));
			return Api.obj("code", 200, "userhikvideo", Api.obj("role", r.arg(0).equals(c.get("hikvideo.master." + r.arg(1))) ? "master" : "guest",
					"vercode", c.get("hikvideo.vercode." + r.arg(0) + "." + r.arg(1))));
		});
		h.add("/core/userhikvideo/vercode/report", r -> {
			if (r.arg(2) == null)
				return Api.code(400, "user, udid and code required");
			c.put("hikvideo.vercode." + r.arg(0) + "." + r.arg(1), r.arg(2));
			return Api.code(200, "reported");
		});
	}
}
