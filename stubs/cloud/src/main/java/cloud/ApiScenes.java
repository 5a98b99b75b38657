// Stand-in for the maker's scene-preset endpoints: get-home/leave-home presets (door lock and lights) and
// the door-lock alarm linkage (lock, PIR, siren), kept per user as the app sends them in the path:
// load/{user}, add/{user}/{fields...}, modify/{id}/{user}/{fields...}, remove/{id}.
package cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ApiScenes {
	static void routes(Http h, Cloud c) {
		presets(h, c, "/jdsmart/leaveorbackhomescene/", "leaveorbackhomescenes", "id",
				"doorlockudid", "doorlocknickname", "doorlockstatus", "lightservicelist", "enablevalue", "scenename", "description");
		presets(h, c, "/jdsmart/doorlockalertscene/", "doorlockalertscenes", "doorlockalertsceneid",
				"doorlockudid", "doorlocknickname", "pirudid", "pirnickname", "sirenudid", "sirennickname", "enablevalue");
	}

	private static void presets(Http h, Cloud c, String path, String table, String id, String... fields) {
		h.add(path + "load", r -> {
			List<Object> mine = new ArrayList<>();
			for (Map<String, Object> row : c.rows(table))
				if (row.get("username").equals(r.arg(0)))
					mine.add(row);
			return Api.obj("code", 200, table, mine);
		});
		h.add(path + "add", r -> {
			if (r.args.length < 1 + fields.length)
				return Api.code(400, "fields missing");
			c.rows(table).add(fill(Api.obj(id, c.id(), "username", r.arg(0)), fields, r, 1));
			c.save();
			return Api.code(200, "added");
		});
		h.add(path + "modify", r -> {
			Map<String, Object> row = Api.find(c.rows(table), id, r.arg(0));
			if (row == null || !row.get("username").equals(r.arg(1)) || r.args.length < 2 + fields.length)
				return Api.code(404, "no such scene");
			fill(row, fields, r, 2);
			c.save();
			return Api.code(200, "modified");
		});
		h.add(path + "remove", r -> {
			if (!c.rows(table).remove(Api.find(c.rows(table), id, r.arg(0))))
				return Api.code(404, "no such scene");
			c.save();
			return Api.code(200, "removed");
		});
	}

	/** The fields from path segment from on; lights are udid==nickname==status==delaytime joined by ||. */
	private static Map<String, Object> fill(Map<String, Object> row, String[] fields, Http.Req r, int from) {
		for (int i = 0; i < fields.length; i++) {
			String f = fields[i], v = r.arg(from + i);
			Object value = v;
			if (f.equals("doorlockstatus"))
				value = Integer.valueOf(v);
			else if (f.equals("enablevalue"))
				value = Boolean.valueOf(v);
			else if (f.equals("lightservicelist")) {
				List<Object> lights = new ArrayList<>();
				for (String light : v.isEmpty() ? new String[0] : v.split("\\|\\|")) {
					String[] l = light.split("==", -1);
					lights.add(Api.obj("udid", l[0], "nickname", l[1], "status", l[2], "delaytime", l[3].matches("\\d+") ? Long.valueOf(l[3]) : null));
				}
				value = lights;
			}
			row.put(f, value);
		}
		return row;
	}
}
