// Stand-in for the maker's HTTP back end: a route table (path prefix -> handler returning JSON) served on
// localhost over HTTP and HTTPS by the JDK's com.sun.net.httpserver, one request at a time.
package cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class Http implements HttpHandler {
	interface Route {
		/** Returns what is sent back: a byte[] as an HTML page or PNG image, else as JSON (Map, Iterable, String, Number, Boolean or null). */
		Object serve(Req r) throws Exception;
	}

	static final class Req {
		final String method;
		/** The path segments after the route's prefix. */
		final String[] args;
		/** Query and form parameters; the files of a multipart form by part name. */
		final Map<String, String> params;
		final Map<String, byte[]> files = new HashMap<>();

		Req(String method, String[] args, Map<String, String> params) {
			this.method = method;
			this.args = args;
			this.params = params;
		}

		String p(String name) {
			return params.get(name);
		}

		String arg(int i) {
			return i < args.length ? args[i] : null;
		}
	}

	/** Thrown by a route to answer with that HTTP status. */
	static final class Status extends Exception {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<String, Route> routes = new HashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	/** Serves prefix and every path below it. */
	void add(String prefix, Route route) {
		routes.put(prefix, route);
	}

	/** Listens on 127.0.0.1 and ::1 (when there is IPv6); over TLS when ssl is given. */
	void listen(int port, SSLContext ssl) throws IOException {
		IOException first = null;
		int bound = 0;
		for (String a : new String[] {"127.0.0.1", "::1"}) {
			try {
				InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(a), port);
				HttpServer s;
				if (ssl != null) {
					HttpsServer t = HttpsServer.create(at, 0);
					t.setHttpsConfigurator(new HttpsConfigurator(ssl));
					s = t;
				} else {
					s = HttpServer.create(at, 0);
				}
				s.createContext("/", this);
				s.setExecutor(pool);
				s.start();
				bound++;
			} catch (IOException e) {
				if (first == null)
					first = e;
			}
		}
		if (bound == 0)
			throw first;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath(), prefix = path;
		while (!routes.containsKey(prefix) && prefix.lastIndexOf('/') > 0)
			prefix = prefix.substring(0, prefix.lastIndexOf('/'));
		Route route = routes.get(prefix);
		int status = 200;
		Object body;
		try {
			if (route == null) {
				status = 404;
				body = Api.code(404, "no route " + path);
			} else {
				Map<String, String> params = new LinkedHashMap<>();
				form(x.getRequestURI().getRawQuery(), params);
				String rest = path.substring(prefix.length());
				// each segment decoded after the split, so %2F stays inside its segment
				String[] args = rest.length() > 1 ? rest.substring(1).split("/", -1) : new String[0];
				for (int i = 0; i < args.length; i++)
					args[i] = URLDecoder.decode(args[i].replace("+", "%2B"), "UTF-8");
				Req req = new Req(x.getRequestMethod(), args, params);
				String type = x.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded"))
					form(new String(read(x.getRequestBody()), StandardCharsets.UTF_8), params);
				else if (type != null && type.startsWith("multipart/form-data"))
					multipart(new String(read(x.getRequestBody()), StandardCharsets.ISO_8859_1), type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), req);
				synchronized (this) {
					body = route.serve(req);
				}
			}
		} catch (Status e) {
			status = e.code;
			body = Api.code(status, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = Api.code(500, String.valueOf(e));
		}
		System.out.println(x.getRequestMethod() + " " + x.getLocalAddress().getPort() + " " + x.getRequestURI() + " -> " + status);
		boolean page = body instanceof byte[];
		byte[] out = page ? (byte[]) body : json(body, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8);
		boolean png = page && out.length > 3 && out[1] == 'P' && out[2] == 'N' && out[3] == 'G';
		x.getResponseHeaders().set("Content-Type", png ? "image/png" : (page ? "text/html" : "application/json") + "; charset=utf-8");
		x.sendResponseHeaders(status, out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	private static void form(String s, Map<String, String> params) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			params.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
		}
	}

	/** Parts of a multipart/form-data body (read as ISO-8859-1, so bytes stay as they are). */
	private static void multipart(String body, String boundary, Req r) {
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find() || name.start() > head)
				continue;
			byte[] data = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, head).contains("filename="))
				r.files.put(name.group(1), data);
			else
				r.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	static StringBuilder json(Object o, StringBuilder b) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				json(String.valueOf(e.getKey()), b.append(sep)).append(':');
				json(e.getValue(), b);
				sep = ",";
			}
			return b.append(sep.equals("{") ? "{}" : "}");
		}
		if (o instanceof Object[])
			o = Arrays.asList((Object[]) o);
		if (o instanceof Iterable) {
			String sep = "[";
			for (Object v : (Iterable<?>) o) {
				json(v, b.append(sep));
				sep = ",";
			}
			return b.append(sep.equals("[") ? "[]" : "]");
		}
		if (o instanceof Number || o instanceof Boolean || o == null)
			return b.append(o);
		b.append('"');
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"');
	}
}
