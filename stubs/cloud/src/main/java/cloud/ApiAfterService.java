// Stand-in for the maker's after-sales service and its billing: user profiles and ID photos, the ID-card
// check, repair orders (apply, cancel, claim, deal, pay, comment) and the Alipay/Tenpay order lookups.
// Billing answers unpaid unless a test marked the order paid with POST /stub/pay/<processinstanceid>.
package cloud;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class ApiAfterService {
	private static final String[] PROFILE = {"name", "mobile", "idcard", "province", "city", "district", "town", "village", "street", "no",
			"community", "building", "unit", "room", "housenumber", "address", "longitude", "latitude", "type"};
	private static final String[] ORDER = {"processinstanceid", "username", "type", "name", "mobile", "address", "question", "latitude",
			"longitude", "applytime", "setterusername", "claimtime", "dealedtime", "dealprocess", "cost", "paytime", "commenttime", "comment",
			"commentstar", "canceltime"};

	static void routes(Http h, Cloud c) {
		String as = "/afterservice/";
		h.add(as + "userbaseinfo/load", r -> Api.obj("code", 200, "userbaseinfo", Api.find(c.rows("profiles"), "username", r.p("username"))));
		h.add(as + "userbaseinfo/supply", r -> {
			Map<String, Object> p = Api.find(c.rows("profiles"), "username", r.p("username"));
			if (r.p("username") == null)
				return Api.code(400, "username required");
			if (p == null)
				c.rows("profiles").add(p = Api.obj("username", r.p("username")));
			for (String k : PROFILE)
				if (r.p(k) != null || !p.containsKey(k))
					p.put(k, r.p(k));
			c.save();
			return Api.code(200, "saved");
		});
		h.add("/appuser/useridcard/auth", r -> Api.code(idcard(String.valueOf(r.arg(1))) && r.args.length > 2 && !r.arg(2).isEmpty() ? 200 : 400, ""));
		// /{type}/modify, multipart: username and the file part {type}
		h.add("/jdsmart/userbaseinfo", r -> {
			byte[] file = r.files.get(r.arg(0));
			Path dir = photos(c, r.p("username"));
			if (file == null || dir == null)
				return Api.code(400, "username and file required");
			Files.createDirectories(dir);
			Files.write(dir.resolve(r.arg(0) + ".png"), file);
			return Api.code(200, "stored");
		});
		h.add("/resources/fileupload/userbaseinfo", r -> {
			Path dir = photos(c, r.arg(0)), file = dir == null ? null : dir.resolve(String.valueOf(r.arg(1))).normalize();
			if (file == null || !file.getParent().equals(dir) || !Files.isRegularFile(file))
				throw new Http.Status(404, "no such file");
			return Files.readAllBytes(file);
		});
		h.add(as + "normal/apply", r -> {
			String user = r.p("username");
			if (user == null || open(c, user) != null)
				return Api.code(400, "an order is open");
			Map<String, Object> o = new LinkedHashMap<>(), p = Api.find(c.rows("profiles"), "username", user);
			for (String k : ORDER)
				o.put(k, null);
			for (String k : new String[] {"username", "type", "name", "address", "question", "mobile"})
				o.put(k, r.p(k));
			o.put("processinstanceid", c.id());
			o.put("latitude", p == null ? null : p.get("latitude"));
			o.put("longitude", p == null ? null : p.get("longitude"));
			o.put("applytime", System.currentTimeMillis());
			c.rows("orders").add(o);
			c.save();
			return Api.code(200, "applied");
		});
		h.add(as + "normal/applying", r -> Api.obj("code", 200, "afterservice", open(c, r.p("username"))));
		h.add(as + "normal/history", r -> Api.obj("code", 200, "afterserviceHistorys",
				orders(c, o -> o.get("username").equals(r.p("username")) && (o.get("canceltime") != null || o.get("paytime") != null))));
		h.add(as + "setter/canclaim", r -> Api.obj("code", 200, "afterserviceList", orders(c, o -> open(o) && o.get("claimtime") == null)));
		h.add(as + "setter/claimed", r -> Api.obj("code", 200, "claimed", orders(c, o -> claimed(o, r.p("setterUsername")))));
		h.add(as + "setter/dealed", r -> Api.obj("code", 200, "dealed",
				orders(c, o -> o.get("dealedtime") != null && o.get("setterusername").equals(r.p("setterUsername")))));
		h.add(as + "normal/cancel", r -> {
			Map<String, Object> o = order(c, r);
			if (o == null || !open(o) || o.get("claimtime") != null)
				return Api.code(400, "not cancellable");
			return done(c, o, "canceltime", System.currentTimeMillis());
		});
		h.add(as + "setter/claim", r -> {
			Map<String, Object> o = Api.find(c.rows("orders"), "processinstanceid", r.p("processInstanceId"));
			String setter = r.p("setterUsername");
			if (o == null || setter == null || !open(o) || o.get("claimtime") != null || !orders(c, x -> claimed(x, setter)).isEmpty())
				return Api.code(400, "not claimable");
			o.put("setterusername", setter);
			return done(c, o, "claimtime", System.currentTimeMillis());
		});
		h.add(as + "setter/deal", r -> {
			Map<String, Object> o = Api.find(c.rows("orders"), "processinstanceid", r.p("processInstanceId"));
			if (o == null || !claimed(o, (String) o.get("setterusername")) || !String.valueOf(r.p("cost")).matches("\\d*\\.?\\d+")
					|| Double.parseDouble(r.p("cost")) <= 0)
				return Api.code(400, "not dealable");
			o.put("dealprocess", r.p("dealprocess"));
			o.put("cost", r.p("cost"));
			return done(c, o, "dealedtime", System.currentTimeMillis());
		});
		h.add(as + "normal/pay", r -> {
			Map<String, Object> o = order(c, r);
			if (o == null || o.get("dealedtime") == null || !open(o) || !paid(c, o))
				return Api.code(402, "not paid");
			return done(c, o, "paytime", System.currentTimeMillis());
		});
		h.add(as + "normal/comment", r -> {
			Map<String, Object> o = order(c, r);
			if (o == null || o.get("paytime") == null || o.get("commenttime") != null || !String.valueOf(r.p("commentstar")).matches("[0-5]"))
				return Api.code(400, "not commentable");
			o.put("comment", r.p("comment"));
			o.put("commentstar", Integer.valueOf(r.p("commentstar")));
			return done(c, o, "commenttime", System.currentTimeMillis());
		});
		h.add("/jdsmart/alipay/getorder", r -> bill(c, r.p("username"), r.p("name")));
		h.add("/jdsmart/tenpay/getorder", r -> bill(c, r.p("username"), r.p("subject")));
		h.add("/stub/pay", r -> {
			c.put("paid." + r.arg(0), "true");
			return Api.code(200, "paid");
		});
	}

	private static Path photos(Cloud c, String user) {
		return user == null || !user.matches("[\\w.@-]+") ? null : c.run.resolve("userbaseinfo").resolve(user);
	}

	/** Open = neither cancelled nor paid. */
	private static boolean open(Map<String, Object> o) {
		return o.get("canceltime") == null && o.get("paytime") == null;
	}

	private static Map<String, Object> open(Cloud c, String user) {
		List<Map<String, Object>> mine = orders(c, o -> o.get("username").equals(user) && open(o));
		return mine.isEmpty() ? null : mine.get(0);
	}

	private static boolean claimed(Map<String, Object> o, String setter) {
		return open(o) && o.get("claimtime") != null && o.get("dealedtime") == null && o.get("setterusername").equals(setter);
	}

	private static List<Map<String, Object>> orders(Cloud c, Predicate<Map<String, Object>> which) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> o : c.rows("orders"))
			if (which.test(o))
				out.add(o);
		return out;
	}

	/** The caller's own order. */
	private static Map<String, Object> order(Cloud c, Http.Req r) {
		Map<String, Object> o = Api.find(c.rows("orders"), "processinstanceid", r.p("processInstanceId"));
		return o != null && o.get("username").equals(r.p("username")) ? o : null;
	}

	private static Object done(Cloud c, Map<String, Object> o, String key, Object value) {
		o.put(key, value);
		c.save();
		return Api.code(200, key);
	}

	private static boolean paid(Cloud c, Map<String, Object> o) {
		return "true".equals(c.get("paid." + o.get("processinstanceid")));
	}

	/** name/subject = jdsmartAfterService-<processinstanceid> */
	private static Object bill(Cloud c, String user, String name) {
		Map<String, Object> o = Api.find(c.rows("orders"), "processinstanceid", String.valueOf(name).replaceFirst("^jdsmartAfterService-", ""));
		if (o == null || !o.get("username").equals(user))
			return Api.code(404, "no such order");
		return Api.obj("code", 200, "orderid", o.get("processinstanceid"), "paid", paid(c, o));
	}

	/** A PRC identity card number: 18 digits (birth date, region, MOD 11-2 check character) or 15 (old form). */
	static boolean idcard(String id) {
		if (!id.matches("[1-8]\\d{5}(\\d{9}|\\d{11}[\\dXx])"))
			return false;
		try {
			LocalDate.parse(id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14),
					DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
		} catch (RuntimeException e) {
			return false;
		}
		if (id.length() == 15)
			return true;
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
