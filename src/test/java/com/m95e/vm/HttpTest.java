/*
 * Tests the http plugin against a local echo server started before each test and stopped after it.
 * Each request clears the host's messages, calls the plugin and waits for the final message type.
 * The sequence of message types and the echoed request line show what was sent. Covered are get, a
 * file download, form and multipart posts, an error status and a failed connection.
 */
package com.m95e.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	private HttpServer _server;
	private String _base;
	private Host _host;

	/** Answers each request with what it got: method, query, content type and body. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which _base reads back once the server has
		// started.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies with "METHOD rawQuery contentType", a newline, then the request body; the path
		// /missing gets 404, any other path 200.
		_server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body)).getBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
		_host = Host.start();
	}

	@After
	public void stopServer() {
		_server.stop(0);
	}

	private JSONObject request(String type, String json, String reply) throws Exception {
		// Cleared so that types and await see only this request's messages.
		_host.messages.clear();
		_host.call(type, json);
		return _host.await(reply, 5000);
	}

	private String types() {
		String s = "";
		// Collapses consecutive repeats, so several progress messages show once, as in
		// "http.connectSuccess http.progress http.success".
		for (String[] m : _host.messages) if (!s.endsWith(m[1] + " ")) s += m[1] + " ";
		return s.trim();
	}

	@Test
	public void getAndFileReportConnectionProgressAndTheContent() throws Exception {
		// The space in the query must reach the server encoded as +; a GET has no content type, so
		// it echoes "null".
		JSONObject ok = request("http.get", "{\"token\":\"t1\",\"url\":\"" + _base + "/echo?q=a b&x=1\"}", "http.success");
		assertEquals("http.connectSuccess http.progress http.success", types());
		assertEquals("t1", ok.getString("token"));
		assertEquals(200, ok.getInt("statusCode"));
		assertEquals("GET q=a+b&x=1 null\n", ok.getString("contentValue"));

		String path = _host.activity.getCacheDir() + "/down/got.txt";
		// The down directory does not exist yet; the saved file must hold the echo "GET null
		// null\n".
		ok = request("http.file", "{\"token\":\"t2\",\"url\":\"" + _base + "/f\",\"path\":\"" + path + "\"}", "http.success");
		assertEquals(path, ok.getString("path"));
		assertEquals("GET null null\n", new String(Files.readAllBytes(new File(path).toPath())));
	}

	@Test
	public void postSendsFormDataOrMultipartWithFiles() throws Exception {
		// The data object is sent url-encoded, so "1 2" becomes a=1+2; http.postFinish comes
		// between connect and progress.
		JSONObject ok = request("http.post", "{\"url\":\"" + _base + "/p\",\"data\":{\"a\":\"1 2\"}}", "http.success");
		assertEquals("http.connectSuccess http.postFinish http.progress http.success", types());
		assertEquals("POST null application/x-www-form-urlencoded\na=1+2", ok.getString("contentValue"));

		File upload = new File(_host.activity.getCacheDir(), "up.txt");
		Files.write(upload.toPath(), "DATA".getBytes());
		// With files the body becomes multipart: each data field is a part, and each file a part
		// named by its key, with its file name and an octet-stream type.
		String body = request("http.post", "{\"url\":\"" + _base + "/p\",\"data\":{\"n\":\"v\"},\"files\":{\"f\":\""
				+ upload + "\"}}", "http.success").getString("contentValue");
		assertTrue(body.startsWith("POST null multipart/form-data; boundary="));
		assertTrue(body.contains("name=\"n\"\r\n\r\nv\r\n"));
		assertTrue(body.contains("name=\"f\"; filename=\"up.txt\"\r\nContent-Type: application/x-octet-stream\r\n\r\nDATA\r\n"));
	}

	@Test
	public void anErrorStatusOrAFailedRequestIsReported() throws Exception {
		// A 404 is an http.error carrying the status code and its reason phrase.
		JSONObject error = request("http.get", "{\"token\":\"t\",\"url\":\"" + _base + "/missing\"}", "http.error");
		assertEquals(404, error.getInt("statusCode"));
		assertEquals("Not Found", error.getString("message"));
		// With the server stopped the connection is refused, so statusCode is -1 and the message
		// names ConnectException.
		_server.stop(0);
		error = request("http.get", "{\"url\":\"" + _base + "/gone\"}", "http.error");
		assertEquals(-1, error.getInt("statusCode"));
		assertTrue(error.getString("message").contains("ConnectException"));
	}
}
