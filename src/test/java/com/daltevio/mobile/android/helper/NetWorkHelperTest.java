/*
 * Tests NetWorkHelper against a local HTTP server that echoes each request body back as the errmsg
 * of a success answer, so every test reads what was sent from the Accessible it gets back. Form
 * bodies are URL-decoded before they are echoed; multipart bodies stay raw. The connectivity test
 * drives Robolectric's shadow ConnectivityManager instead.
 */
package com.daltevio.mobile.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.daltevio.mobile.android.vo.interfaces.Accessible;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetWorkHelperTest {
	private HttpServer server;
	private String url;

	/** Plays the host app's server: answers success with what it received as errmsg. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// String.valueOf turns a missing header into "null" instead of throwing, and such a
			// body is then treated as a form.
			if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart")) {
				body = URLDecoder.decode(body, "UTF-8");
			}
			// JSONObject.quote escapes quotes, backslashes and line breaks, so a multipart body
			// stays a valid JSON string.
			byte[] bytes = ("{\"success\":true,\"errmsg\":" + JSONObject.quote(body) + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static Map<String, String> fields() {
		// A LinkedHashMap keeps name ahead of age, and the exact form string asserted below
		// depends on that order.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("name", "王小明");
		fields.put("age", "30");
		return fields;
	}

	@Test
	public void hadNetWorkFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(NetWorkHelper.hadNetWork(context));
		// Robolectric starts with an active network, as the assertion above shows; clearing it
		// must flip the result.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertFalse(NetWorkHelper.hadNetWork(context));
	}

	@Test
	public void executeHttpPostsTheFieldsAsAForm() throws Exception {
		Accessible result = NetWorkHelper.executeHttp(fields(), url);
		assertTrue(result.isSuccess());
		// The server decoded the body, so the non-ASCII name comes back as text; this checks both
		// the order and the encoding.
		assertEquals("name=王小明&age=30", result.getErrmsg());
	}

	@Test
	public void executedHttpEntityWithJsonPostsOneJsonField() throws Exception {
		String answer = EntityUtils.toString(NetWorkHelper.executedHttpEntityWithJson(fields(), url));
		String posted = NetWorkHelper.genAccessVO(answer).getErrmsg();
		// The whole map goes out as one form field, jsonStr, whose value is the fields written as
		// a JSON object.
		assertTrue(posted, posted.startsWith("jsonStr="));
		JSONObject json = new JSONObject(posted.substring("jsonStr=".length()));
		assertEquals("王小明", json.getString("name"));
		assertEquals("30", json.getString("age"));
	}

	@Test
	public void executeHttpWithAttachmentsPostsFieldsAndFiles() throws Exception {
		File file = File.createTempFile("attachment", ".txt");
		Files.write(file.toPath(), "file bytes 123".getBytes(StandardCharsets.UTF_8));
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("upload", file);

		Accessible result = NetWorkHelper.executeHttp(fields(), files, url);
		assertTrue(result.isSuccess());
		String posted = result.getErrmsg();
		assertTrue(posted, posted.contains("name=\"upload\"; filename=\"" + file.getName() + "\""));
		assertTrue(posted, posted.contains("file bytes 123"));
		// A multipart text part: its headers end with a blank line, followed by the value and then
		// CRLF before the next boundary.
		assertTrue(posted, posted.contains("name=\"name\"\r\n\r\n王小明\r\n"));

		// With the server stopped, the next post cannot connect. executeHttp must report this as
		// an unsuccessful result that carries the exception text, and it must accept a null file
		// map.
		server.stop(0);
		Accessible failed = NetWorkHelper.executeHttp(fields(), null, url);
		assertFalse(failed.isSuccess());
		assertTrue(failed.getErrmsg(), failed.getErrmsg().contains("refused"));
	}

	@Test
	public void genAccessVOReadsTheAnswerOrThrows() throws Exception {
		Accessible result = NetWorkHelper.genAccessVO("{\"success\":false,\"errmsg\":\"帳號錯誤\"}");
		assertFalse(result.isSuccess());
		assertEquals("帳號錯誤", result.getErrmsg());
		// Each answer lacks one of the two keys, and genAccessVO must throw for either one.
		for (String answer : new String[] { "{\"errmsg\":\"\"}", "{\"success\":true}" }) {
			try {
				NetWorkHelper.genAccessVO(answer);
				throw new AssertionError("no JSONException for " + answer);
			} catch (JSONException expected) {
			}
		}
	}
}
