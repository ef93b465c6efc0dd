// Stand-in for the game publisher's servers (the game's own server; not rebuilt): one small HTTP
// server on 127.0.0.1 answering what GalneniaUtil and GalneniaAccount send. Its tokens and ids are
// made from what it was sent, and it keeps what it issued and registered while it runs.
package com.galnenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PublisherServer {
	private static final String SESSION_COOKIE = "SID";

	private final HttpServer server;
	/** Issued token to the galnenia id it stands for. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Login session to the Google token it was opened with. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Set<String> registeredPurchases = ConcurrentHashMap.newKeySet();

	private PublisherServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "publisher-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
	}

	public static PublisherServer start() throws IOException {
		PublisherServer publisherServer = new PublisherServer();
		publisherServer.server.start();
		return publisherServer;
	}

	public void stop() {
		server.stop(0);
	}

	/** "127.0.0.1:port", the form AndroidAuthUtil.setGaeHost takes. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The base URL for GalneniaUtil's hosts and the shop URL. */
	public String url() {
		return "http://" + host();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> form = parse("POST".equals(exchange.getRequestMethod())
					? readBody(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
			switch (path) {
			case "/getAuthAmazon":
				getAuthAmazon(exchange, form.get("aih"));
				break;
			case "/getAsoid":
			case "/checkAuth":
				String id = form.get("at") == null ? null : tokens.get(form.get("at"));
				send(exchange, id == null ? 401 : 200, "/getAsoid".equals(path) && id != null ? id : "");
				break;
			case "/api/coinRegisterAmazon":
				send(exchange, 200, coinRegister(form).toString());
				break;
			case "/_ah/login":
				login(exchange, form.get("auth"), form.get("continue"));
				break;
			case "/authcreate":
				String auth = sessions.get(sessionOf(exchange));
				send(exchange, auth == null ? 401 : 200, auth == null ? "" : issue("google:" + auth));
				break;
			default:
				send(exchange, 404, "");
			}
		} catch (JSONException e) {
			send(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	private void getAuthAmazon(HttpExchange exchange, String aih) throws IOException, JSONException {
		if (aih == null || aih.isEmpty()) {
			send(exchange, 400, "");
			return;
		}
		send(exchange, 200, new JSONObject().put("at", issue("amazon:" + aih)).toString());
	}

	private JSONObject coinRegister(Map<String, String> form) throws JSONException {
		String code;
		String token = form.get("galnenia_token");
		if (token == null || !tokens.containsKey(token) || !tokens.get(token).equals(form.get("galnenia_id"))) {
			code = "10002";
		} else {
			String purchaseToken = null;
			try {
				purchaseToken = new JSONObject(form.get("receipt_data")).optString("purchaseToken", null);
			} catch (JSONException | NullPointerException e) {
				purchaseToken = null;
			}
			if (purchaseToken == null || purchaseToken.isEmpty()) {
				code = "20001";
			} else if (!registeredPurchases.add(purchaseToken)) {
				code = "40001";
			} else {
				code = "0";
			}
		}
		JSONArray results = new JSONArray().put(new JSONObject().put("result_code", code));
		return new JSONObject().put("receipt_result_code", code).put("receipt_result", results);
	}

	private void login(HttpExchange exchange, String auth, String next) throws IOException {
		if (auth == null || auth.isEmpty()) {
			send(exchange, 401, "");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, auth);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
		exchange.getResponseHeaders().add("Location", next == null ? "/" : next);
		send(exchange, 302, "");
	}

	/** The token for what was sent, and the galnenia id it stands for. */
	private String issue(String source) {
		String token = digest("token:" + source);
		tokens.putIfAbsent(token, digest("id:" + source).substring(0, 16));
		return token;
	}

	private static String sessionOf(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
					return pair[1];
				}
			}
		}
		return "";
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return form;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
