/*
 * Starts a local JDK HTTP server on a free port, points WebService at it and calls getUserType.
 * The server's handler records the request line and the form body, then answers with JSON. The
 * test pumps the main looper until the response handler has read the type, then checks both what
 * the server received and what the handler saw.
 */
package com.dortevex.life.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	/**
	 * Created inside the test and stopped in tearDown so its port is released.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	/** Calls go to the host that initialize() receives, with the form the cloud reads. */
	@Test
	public void userTypeGoesToTheInitializedHost() throws Exception {
		final String[] seen = new String[2];
		// Port 0 lets the system pick a free port, which is read back for initialize.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			// Reads until read returns -1 at the end of the body.
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			seen[1] = body.toString("UTF-8");
			byte[] out = "{\"code\":200,\"type\":\"setter\"}".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The length given here must match the bytes written below.
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();

		WebService.initialize(RuntimeEnvironment.getApplication(), "localhost:" + server.getAddress().getPort());
		final String[] type = new String[1];
		WebService.getUserType("13800000000", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				type[0] = response.optString("type");
			}
		});
		// Up to 100 waits of 50 ms, about 5 seconds in all; idling the main looper runs the
		// handler callback that fills type[0], which ends the loop early.
		for (int i = 0; i < 100 && type[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("POST /jdsmart/user/type", seen[0]);
		assertEquals("username=13800000000", seen[1]);
		assertEquals("setter", type[0]);
	}
}
