// Stand-in for the maker's HTTP back end: a route table (path prefix -> handler returning JSON) served on
// localhost over HTTP and HTTPS by the JDK's com.sun.net.httpserver.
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

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class Http implements HttpHandler {
	interface Route {
		/** Returns what is sent back: a byte[] as an HTML page, else as JSON (Map, Iterable, String, Number, Boolean or null). */
		Object serve(Req r) throws Exception;
	}

	static final class Req {
		final String method;
		/** The path segments after the route's prefix. */
		final String[] args;
		/** Query and form parameters. */
		final Map<String, String> params;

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
		String path = x.getRequestURI().getPath(), prefix = path;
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
				String type = x.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded"))
					form(new String(read(x.getRequestBody()), StandardCharsets.UTF_8), params);
				String rest = path.substring(prefix.length());
				String[] args = rest.length() > 1 ? rest.substring(1).split("/", -1) : new String[0];
				body = route.serve(new Req(x.getRequestMethod(), args, params));
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = Api.code(500, String.valueOf(e));
		}
		System.out.println(x.getRequestMethod() + " " + x.getLocalAddress().getPort() + " " + x.getRequestURI() + " -> " + status);
		boolean page = body instanceof byte[];
		byte[] out = page ? (byte[]) body : json(body, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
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
