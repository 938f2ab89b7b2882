/*
 * Runs HttpUtil's request and download helpers against an in-process server started once for the
 * class. Each request uses a fresh connection, sends GET, POST, PUT or DELETE, and reads back the
 * echoed body. An error status makes both download calls throw, while downloadErrorContent still
 * returns the body.
 */
package jp.co.evnonix.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import jp.co.evnonix.io.Streams;

/** Against a JDK HttpServer on 127.0.0.1 that echoes "METHOD:body". */
public class HttpUtilTest {
	/**
	 * Shared by every test; it is started in startServer and stopped in stopServer.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which open reads back through getAddress when
		// building URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Streams.transfer(exchange.getRequestBody(), body);
			byte[] answer = (exchange.getRequestMethod() + ":" + body).getBytes("UTF-8");
			String path = exchange.getRequestURI().getPath();
			// A length of 0 in sendResponseHeaders selects chunked encoding, so /chunked answers
			// without Content-Length; /missing answers 404 with the same echo body.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static HttpURLConnection open(String path) throws Exception {
		return HttpUtil.newHttpURLConnection(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path));
	}

	@Test
	public void getPostPutDelete() throws Exception {
		HttpURLConnection http = open("/");
		HttpUtil.get(http);
		assertEquals("GET:", new String(HttpUtil.download(http), "UTF-8"));

		http = open("/");
		HttpUtil.post(http, new ByteArrayInputStream("abc".getBytes()), "text/plain");
		assertEquals("POST:abc", new String(HttpUtil.download(http), "UTF-8"));

		http = open("/");
		HttpUtil.put(http, new ByteArrayInputStream("xyz".getBytes()), "text/plain");
		assertEquals("PUT:xyz", new String(HttpUtil.download(http), "UTF-8"));

		http = open("/");
		// The final argument limits the upload to 3 bytes, so the server sees only 123.
		HttpUtil.post(http, new ByteArrayInputStream("12345".getBytes()), "text/plain", 3);
		assertEquals("POST:123", new String(HttpUtil.download(http), "UTF-8"));

		http = open("/");
		HttpUtil.delete(http);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpUtil.download(http, out);
		assertEquals("DELETE:", out.toString("UTF-8"));

		// Without Content-Length the whole body is read.
		http = open("/chunked");
		HttpUtil.get(http);
		assertEquals("GET:", new String(HttpUtil.download(http), "UTF-8"));
	}

	@Test
	public void errorContent() throws Exception {
		HttpURLConnection http = open("/missing");
		HttpUtil.get(http);
		assertEquals(404, http.getResponseCode());
		// Both download forms throw on the 404, yet the error stream still holds the echo that
		// downloadErrorContent returns.
		assertThrows(IOException.class, () -> HttpUtil.download(http));
		assertThrows(IOException.class, () -> HttpUtil.download(http, new ByteArrayOutputStream()));
		assertEquals("GET:", new String(HttpUtil.downloadErrorContent(http), "UTF-8"));
	}
}
