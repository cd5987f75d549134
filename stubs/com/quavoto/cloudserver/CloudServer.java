// Stands in for the sleep cloud's web API (sign-in, sync, sound upload, latest version): a small
// HTTP server on loopback that keeps accounts, their entries and uploaded files in memory.
package com.quavoto.cloudserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavoto.ghongcarpente0308.db.Synchronizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class CloudServer {
	// Category ids of movement and sound data in the rows.
	public static final int MOVEMENT = 1;
	public static final int VOICE = 2;
	public static final String BUCKET = "sleepbot-voice";

	/** Uploaded files by remote path ("bucket:key"). */
	public final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final ObjectMapper mapper = new ObjectMapper();
	private final SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final HttpServer server;
	private final int latest;
	private final String url;

	private static class Account {
		int id;
		String password;
		String token;
		long categoryStart;
		final List<Map<String, Object>> rows = new ArrayList<>();
	}

	public CloudServer(int port, int latest, String url) throws IOException {
		this.latest = latest;
		this.url = url;
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::exchange);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base address to give the app's api_domain setting. */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	/** The rows an account keeps. */
	public synchronized List<Map<String, Object>> rows(String email) {
		return accounts.get(email).rows;
	}

	private void exchange(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
		}
		Map<String, Object> reply;
		try {
			reply = handle(ex.getRequestURI().getPath().substring("/api/".length()), query, ex.getRequestBody().readAllBytes());
		} catch (Exception e) {
			reply = reply(400, "error", String.valueOf(e.getMessage()));
		}
		byte[] out = mapper.writeValueAsBytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders((Integer) reply.get("status"), out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	@SuppressWarnings("unchecked")
	private synchronized Map<String, Object> handle(String path, Map<String, String> query, byte[] body) throws IOException, ParseException {
		if (path.equals("version")) {
			return reply(200, "version", latest, "url", url);
		}
		if (path.equals("login")) {
			Map<String, Object> in = mapper.readValue(body, Map.class);
			Account a = accounts.get(in.get("email"));
			if (a == null) {
				// An unknown email signs up.
				a = new Account();
				a.id = accounts.size() + 1;
				a.password = (String) in.get("password");
				accounts.put((String) in.get("email"), a);
			} else if (!a.password.equals(in.get("password"))) {
				return reply(401, "error", "Wrong password.");
			}
			a.token = UUID.randomUUID().toString();
			return reply(200, "token", a.token, "id", a.id);
		}
		Account a = null;
		for (Account x : accounts.values()) {
			if (String.valueOf(x.id).equals(query.get("id")) && x.token != null && x.token.equals(query.get("token"))) {
				a = x;
			}
		}
		if (a == null) {
			return reply(401, "error", "Invalid session.");
		}
		if (path.equals("upload")) {
			String remote = BUCKET + ":" + a.id + "/" + query.get("name");
			files.put(remote, body);
			return reply(200, "path", remote);
		}
		if (!path.equals("sync")) {
			return reply(404, "error", "Unknown request.");
		}
		Map<String, Object> in = mapper.readValue(body, Map.class);
		long start = Long.parseLong((String) in.get("categoryStart"));
		// The sleep state with the later change (the larger magnitude) wins.
		if (Math.abs(start) > Math.abs(a.categoryStart)) {
			a.categoryStart = start;
		}
		for (Map<String, Object> row : (List<Map<String, Object>>) in.get("data")) {
			Map<String, Object> values = (Map<String, Object>) row.get("values");
			if (values.containsKey("movement")) {
				values.put(String.valueOf(MOVEMENT), values.remove("movement"));
			}
			if (values.containsKey("voice")) {
				values.put(String.valueOf(VOICE), values.remove("voice"));
			}
			merge(a.rows, row);
		}
		return reply(200, "extras", map("movement", MOVEMENT, "voice", VOICE),
				"softwareSettings", map("categoryStart", String.valueOf(a.categoryStart)), "data", a.rows);
	}

	/** Keeps the later modified of two copies of one entry, by the app's own rule. */
	private void merge(List<Map<String, Object>> rows, Map<String, Object> row) throws ParseException {
		Synchronizer.Entry in = entry(row);
		for (int i = 0; i < rows.size(); i++) {
			Synchronizer.Entry old = entry(rows.get(i));
			int c = in.compareTo(old);
			// 0 is also the same entry with the same modified date.
			if (c == 0 && (in.created_date != old.created_date || !in.user.equals(old.user))) {
				continue;
			}
			if (c <= 0) {
				rows.set(i, row);
			}
			return;
		}
		rows.add(row);
	}

	private Synchronizer.Entry entry(Map<String, Object> row) throws ParseException {
		Synchronizer.Entry e = new Synchronizer.Entry();
		e.user = String.valueOf(row.get("user"));
		e.created_date = gmt.parse((String) row.get("created")).getTime();
		e.modified_date = gmt.parse((String) row.get("modified")).getTime();
		return e;
	}

	private static Map<String, Object> reply(int status, Object... pairs) {
		Map<String, Object> m = map("status", status);
		m.putAll(map(pairs));
		return m;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/** Arguments: port, latest version, and the update's address (optional). */
	public static void main(String[] args) throws IOException {
		CloudServer s = new CloudServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "");
		s.start();
		System.out.println("Cloud server at " + s.getAddress());
	}
}
