// Stand-in for the maker's HTTP endpoints: the route table (the start chain here, the other areas in
// ApiDevices, ApiDoorlock, ApiScenes, ApiAfterService, ApiParkinglock, ApiLinkbell, ApiCameras). Each endpoint stores what the client sends
// (Cloud.store, Cloud.rows) or reads the simulated devices, and answers from that.
package cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jxmpp.util.XmppStringUtils;

final class Api {
	private static final SecureRandom RANDOM = new SecureRandom();

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> code(int code, String message) {
		return obj("code", code, "message", message);
	}

	/** The first row whose key holds value, or null. */
	static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
		for (Map<String, Object> row : rows)
			if (String.valueOf(row.get(key)).equals(value))
				return row;
		return null;
	}

	/** Page "page" (from 1) of "size" (default 10) items. */
	static <T> List<T> page(List<T> all, Http.Req r) {
		int size = num(r.p("size"), 10), from = Math.min(all.size(), Math.max(0, (num(r.p("page"), 1) - 1) * size));
		return all.subList(from, Math.min(all.size(), from + size));
	}

	static int num(String s, int none) {
		return s == null || s.isEmpty() ? none : Integer.parseInt(s);
	}

	static void routes(Http h, Cloud c) {
		ApiDevices.routes(h, c);
		ApiDoorlock.routes(h, c);
		ApiScenes.routes(h, c);
		ApiAfterService.routes(h, c);
		ApiLinkbell.routes(h, c);
		ApiParkinglock.routes(h, c);
		ApiCameras.routes(h, c);
		// SMS verification code: the "SMS" goes to the log; the reply is a JSON array.
		h.add("/core/verify/jdsmart", r -> {
			String phone = r.arg(0), code = String.format("%06d", RANDOM.nextInt(1000000));
			c.put("verify." + phone, code);
			System.out.println("SMS to " + phone + ": verification code " + code);
			return Collections.singletonList(obj("mobile", phone));
		});
		// Creates the XMPP account; 202 when it exists.
		h.add("/jdsmart/user/register", r -> {
			String user = r.p("username"), password = r.p("password");
			if (user == null || password == null || user.isEmpty() || password.isEmpty())
				return code(400, "username and password required");
			if (!c.account(user, password, true))
				return code(202, "account exists");
			c.put("user." + user, r.p("type") == null ? "normal" : r.p("type"));
			return code(200, "registered");
		});
		// E-mail accounts: the XMPP user is the address as an escaped local part, as the app logs in with it.
		h.add("/jdsmart/user/email/register", r -> {
			String user = r.p("username"), password = r.p("password");
			if (user == null || password == null || user.isEmpty() || password.isEmpty())
				return code(201, "username and password required");
			if (!password.equals(r.p("repassword")))
				return code(203, "passwords differ");
			if (!c.account(XmppStringUtils.escapeLocalpart(user), password, true))
				return code(202, "account exists");
			c.put("user." + user, "normal");
			return code(200, "registered");
		});
		h.add("/jdsmart/user/email/reset", r ->
			c.get("user." + r.p("username")) == null ? code(205, "no such account") : code(200, "reset mail sent"));
		h.add("/jdsmart/user/type", r -> {
			String type = c.get("user." + r.p("username"));
			return type == null ? code(404, "no such user") : obj("code", 200, "type", type);
		});
		// Smart speaker bound to a user: set/<user>/<sn>, remove/<user>/<sn>, load/<user>
		h.add("/core/uservoice/set", r -> {
			c.put("voice." + r.arg(0), r.arg(1));
			return code(200, "bound");
		});
		h.add("/core/uservoice/remove", r -> {
			if (r.arg(1) == null || !r.arg(1).equals(c.get("voice." + r.arg(0))))
				return code(404, "not bound");
			c.put("voice." + r.arg(0), null);
			return code(200, "unbound");
		});
		h.add("/core/uservoice/load", r -> {
			String sn = c.get("voice." + r.arg(0));
			return obj("code", 200, "message", "", "record", sn == null ? null : obj("voicesn", sn));
		});
		// The user's devices (those whose presence the user sees), pageSize per page, page from 1; total = the number of
		// devices (the app asks for the next page while page < total).
		h.add("/core/loadvuserdevicedetail", r -> {
			String user = r.p("username");
			int page = r.p("page") == null ? 1 : Integer.parseInt(r.p("page"));
			int size = r.p("pageSize") == null ? 10 : Integer.parseInt(r.p("pageSize"));
			List<Object> all = new ArrayList<>();
			for (Device d : c.devices)
				if (d.users().contains(user))
					all.add(obj("udid", d.udid, "dvsstatus", d.isOnline() ? 1 : 0));
			int from = Math.min(all.size(), Math.max(0, (page - 1) * size));
			return obj("code", 200, "total", all.size(),
					"vuserdevicedetails", all.subList(from, Math.min(all.size(), from + size)));
		});
		// Devices online on the caller's network: POST {username,bssid}, GET {username,wifi}.
		h.add("/plugins/thirdparty/service/device/online", r -> {
			String wifi = r.p("wifi"), bssid = r.p("bssid");
			List<Object> found = new ArrayList<>();
			for (Device d : c.devices)
				if (d.isOnline() && (wifi != null && wifi.equals(d.ssid) || bssid != null && bssid.equalsIgnoreCase(d.bssid)))
					found.add(obj("udid", d.udid, "model", d.model, "type", d.type));
			return obj("code", 200, "devices", found);
		});
		// {udids: comma-joined} -> records[]{udid, status online|offline}
		h.add("/plugins/thirdparty/service/device/status", r -> {
			List<Object> records = new ArrayList<>();
			for (String udid : (r.p("udids") == null ? "" : r.p("udids")).split(",")) {
				Device d = c.device(udid);
				if (!udid.isEmpty())
					records.add(obj("udid", udid, "status", d != null && d.isOnline() ? "online" : "offline"));
			}
			return obj("code", 200, "records", records);
		});
		// Feedback mail /core/email/send/<to>/<user>/<text>: appended to the run dir's mail.txt.
		h.add("/core/email/send", r -> {
			if (r.args.length < 3)
				return code(400, "to/user/text required");
			String mail = "To: " + r.arg(0) + "\nFrom: " + r.arg(1) + "\n\n" + String.join("/", Arrays.copyOfRange(r.args, 2, r.args.length)) + "\n\n";
			Files.write(c.run.resolve("mail.txt"), mail.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return code(200, "sent");
		});
		// Product introductions from stubs/cloud/introductions.txt (title<TAB>text per line), each a page here.
		h.add("/jdsmart/introduction/list", r -> {
			List<Object> list = new ArrayList<>();
			List<String> lines = lines(c.data.resolve("introductions.txt"));
			for (int i = 0; i < lines.size(); i++)
				list.add(obj("title", lines.get(i).split("\t")[0], "url", "http://localhost/jdsmart/introduction/page/" + i));
			return obj("code", 200, "introductions", list);
		});
		h.add("/jdsmart/introduction/page", r -> {
			String[] f = lines(c.data.resolve("introductions.txt")).get(Integer.parseInt(r.arg(0))).split("\t", 2);
			return ("<html><body><h1>" + f[0] + "</h1><p>" + (f.length > 1 ? f[1] : "") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		});
	}

	/** The non-empty lines of a data file that are not # comments. */
	static List<String> lines(Path file) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				out.add(line);
		return out;
	}
}
