// Stand-in for Facebook's Graph API server, for tests and the example: HTTPS on 127.0.0.1:443,
// reached as graph.facebook.com through stubs/hosts. Its key is stubs/graph.p12, the file that
// javax.net.ssl.trustStore names. It takes form or multipart posts to me/feed and me/photos,
// refuses one without access_token, and keeps the others for the caller to read.
package com.facebook.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer implements HttpHandler {

	/** One post as the server received it. */
	public static class Post {
		public String path;
		public final Map<String, String> fields = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	}

	private final HttpsServer server;
	private final List<Post> posts = new CopyOnWriteArrayList<Post>();

	private GraphServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/me/feed", this);
		server.createContext("/me/photos", this);
		server.start();
	}

	public static GraphServer start() throws Exception {
		return new GraphServer();
	}

	public void stop() {
		server.stop(0);
	}

	/** The posts kept so far, oldest first. */
	public List<Post> posts() {
		return posts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Any HTTP method is kept as a post here, unlike the Graph API, where a GET on me/feed
		// reads the feed.
		Post post = new Post();
		post.path = exchange.getRequestURI().getPath().substring(1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			readMultipart(post, body, type.substring(type.indexOf("boundary=") + 9));
		} else {
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					post.fields.put(URLDecoder.decode(nameValue[0], "UTF-8"),
							URLDecoder.decode(nameValue[1], "UTF-8"));
				}
			}
		}
		String answer;
		int status;
		if (post.fields.get("access_token") == null) {
			status = 400;
			answer = "{\"error\":{\"message\":\"An access token is required.\",\"type\":\"OAuthException\"}}";
		} else {
			posts.add(post);
			status = 200;
			answer = "{\"id\":\"" + posts.size() + "\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** body holds the raw bytes as ISO-8859-1 characters, so a file part keeps its bytes. */
	private static void readMultipart(Post post, String body, String boundary) {
		for (String part : body.split("--" + boundary)) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String headers = part.substring(0, end);
			String content = part.substring(end + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=")) {
				post.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				post.fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1),
						StandardCharsets.UTF_8));
			}
		}
	}
}
