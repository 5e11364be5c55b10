/*
 * ChatServer: a stand-in for the app's PHP server, which can't be had. It keeps everything in
 * memory (ChatData) and answers the app's calls under /smartphone/ the way the client code reads
 * them, on plain HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443) with one set of handlers. Pushes
 * that the real server sent through the push service are kept per registration id and handed
 * out by GET /gcm/pushes?id=<registration id>, which exists only here.
 *
 * Settings (system properties): chatserver.keystore (PKCS12 key for HTTPS, password changeit,
 * default stubs/server/localhost.p12), chatserver.admins (comma-separated user names that are
 * admins), chatserver.startcp (the CP a new account starts with, default 0).
 */
package zenrero.chat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import zenrero.chat.server.ChatData.Group;
import zenrero.chat.server.ChatData.Session;
import zenrero.chat.server.ChatData.User;

public class ChatServer {

	/** Set once the listeners run; a System property, so a second classloader sees it too. */
	private static final String RUNNING = "chatserver.running";
	private static boolean started;
	private static final ChatData data = new ChatData();

	/** Starts both listeners once per JVM; later calls (from any classloader) do nothing. */
	public static synchronized void start() {
		synchronized (System.class) {
			if (started || "true".equals(System.getProperty(RUNNING))) {
				return;
			}
			HttpServer http = null;
			try {
				HttpHandler handler = ChatServer::handle;
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "chatserver");
					t.setDaemon(true);
					return t;
				});
				InetAddress loopback = InetAddress.getByName("127.0.0.1");
				http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
				http.createContext("/", handler);
				http.setExecutor(pool);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				https.createContext("/", handler);
				https.setExecutor(pool);
				// The listeners' dispatcher threads take the daemon flag of the thread that starts
				// them: started from a daemon thread, they do not keep a test JVM alive.
				HttpServer plain = http;
				Thread starter = new Thread(() -> {
					plain.start();
					https.start();
				});
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (Exception e) {
				if (http != null) {
					http.stop(0);
				}
				if (e instanceof BindException) {
					throw new IllegalStateException("port 80 or 443 on 127.0.0.1 is taken", e);
				}
				throw new IllegalStateException("chat server stand-in could not start", e);
			}
			started = true;
			System.setProperty(RUNNING, "true");
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("chat server stand-in on http://127.0.0.1:80 and https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("chatserver.keystore", "stubs/server/localhost.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	// ---------------------------------------------------------------- requests and answers

	static class Req {
		String method;
		String path;
		String sid;
		Map<String, List<String>> params = new HashMap<>();

		/** The last value sent for the key (a key may come more than once). */
		String get(String key) {
			List<String> v = params.get(key);
			return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
		}
	}

	static class Res {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		Map<String, String> headers = new LinkedHashMap<>();
	}

	private static void handle(HttpExchange ex) {
		try {
			Req q = new Req();
			q.method = ex.getRequestMethod();
			q.path = ex.getRequestURI().getPath();
			// PHP fills $_POST only for urlencoded or multipart/form-data bodies; here the body is
			// always read as urlencoded, so a multipart body is also split on & and =.
			parseForm(ex.getRequestURI().getRawQuery(), q.params);
			// The body is form-urlencoded whatever the Content-Type header says.
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q.params);
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
				for (String part : header == null ? new String[0] : header.split(";")) {
					String c = part.trim();
					if (c.startsWith("PHPSESSID=") && c.length() > 10) {
						q.sid = c.substring(10).trim();
					}
				}
			}
			Res r;
			synchronized (data) {
				r = route(q);
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			for (Map.Entry<String, String> h : r.headers.entrySet()) {
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			}
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(r.body);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, List<String>> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	static Res json(Object o) {
		Res r = new Res();
		StringBuilder sb = new StringBuilder();
		writeJson(sb, o);
		r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Res obj(Object... keyValues) {
		return json(map(keyValues));
	}

	private static void writeJson(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(first ? "" : ",");
				first = false;
				writeJson(sb, String.valueOf(e.getKey()));
				sb.append(':');
				writeJson(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object x : (List<?>) o) {
				sb.append(first ? "" : ",");
				first = false;
				writeJson(sb, x);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c == '\n') {
					sb.append("\\n");
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	static Res text(String s) {
		Res r = new Res();
		r.type = "text/plain; charset=utf-8";
		r.body = s.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Res bytes(String type, byte[] b) {
		Res r = new Res();
		r.type = type;
		r.body = b;
		return r;
	}

	static Res redirect(String location) {
		Res r = new Res();
		r.status = 302;
		r.type = "text/html; charset=utf-8";
		r.headers.put("Location", location);
		return r;
	}

	static Res notFound() {
		Res r = text("not found");
		r.status = 404;
		return r;
	}

	/** The session cookie, readable for http:// and https:// alike (never Secure-only). */
	static Res withCookie(Res r, String sid) {
		r.headers.put("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
		return r;
	}

	static String str(Object o) {
		return o == null ? "null" : o.toString();
	}

	static Integer number(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	static boolean isAdmin(User u) {
		for (String name : System.getProperty("chatserver.admins", "").split(",")) {
			if (u != null && name.trim().equalsIgnoreCase(u.name)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- routing

	private static Res route(Req q) {
		if (q.path.equals("/gcm/pushes")) {
			return json(data.takePushes(q.get("id")));
		}
		if (!q.path.startsWith("/smartphone/")) {
			return notFound();
		}
		String name = q.path.substring("/smartphone/".length());
		if (name.startsWith("Profilbild/")) {
			return picture(name.substring("Profilbild/".length()));
		}
		Session s = data.session(q.sid);
		User me = s == null ? null : data.users.get(s.userKey);
		if (me != null) {
			me.lastSeen = ChatData.now();
		}
		switch (name) {
		// start, session, account
		case "startNew.php":
			return startNew(q, s, me);
		case "loginNew.php": {
			String[] sid = new String[1];
			int status = login(q, true, sid);
			Res r = obj("status", status, "cookie", sid[0] == null ? "" : sid[0]);
			return sid[0] == null ? r : withCookie(r, sid[0]);
		}
		case "registerNew.php": {
			String[] sid = new String[1];
			int status = register(q, true, sid);
			Res r = obj("status", status, "cookie", sid[0] == null ? "" : sid[0]);
			return sid[0] == null ? r : withCookie(r, sid[0]);
		}
		case "getUsernameNew.php":
		case "getUsername.php":
			return me == null ? obj() : json(ownData(me));
		case "logoutNew.php":
			data.endSession(q.sid);
			return obj("status", 1);
		case "accloeschen.php":
			if (me != null) {
				data.deleteUser(me);
			}
			return q.method.equals("GET") ? redirect("zenrero://loggedout") : obj("status", me == null ? 0 : 1);
		case "checkGcmId.php":
			return checkGcmId(q, me);
		case "ichbinda.php":
			return obj("status", me == null ? 0 : 1);

		// profile and pictures
		case "addprofilNewPart1.php":
			return obj("status", part1(me, q.get("geburtsdatum"), q.get("geschlecht")));
		case "addprofilNewPart2.php":
			return obj("status", part2(me, q));
		case "getProfil.php":
			return getProfil(q, me);
		case "uploadProfilbild2.php":
			return uploadPicture(q, me);
		case "pbildloeschenUser.php":
			if (me != null) {
				me.picture = null;
				data.reviewQueue.remove(me.key);
			}
			return obj("status", me == null ? 0 : 1);
		case "deleteInstagram.php":
			if (me != null) {
				me.instagram = null;
			}
			return obj("status", me == null ? 0 : 1);
		case "connectInstagram.php":
			return connectInstagram(q, me);
		case "getProfilbild.php":
		case "getProfilbildIndex.php": {
			User u = data.user(q.get("user"));
			if (u != null && u.picture != null) {
				return bytes("image/jpeg", u.picture);
			}
			// The WebView of the next game and the review screen shows this page; an <img> a 404.
			return name.equals("getProfilbild.php")
					? bytes("text/html; charset=utf-8", "<html><body style=\"background:transparent\"></body></html>".getBytes(StandardCharsets.UTF_8))
					: notFound();
		}
		case "report.php":
			return report(q, me);

		// chat list, partners, groups, blocks
		case "addUsernamev2.php": {
			User t = data.user(q.get("username"));
			if (me == null || t == null || t.banned()) {
				return obj("chatpartner", "2");
			}
			return obj("chatpartner", t.blocked.contains(me.key) ? "1" : t.name);
		}
		case "findchatv2.php":
			return findchatv2(me);
		case "findchat2v2.php":
		case "findchat2v2EN.php":
			return findchat2v2(q, me);
		case "addGruppe.php":
			return addGruppe(q, me);
		case "verlasseGruppe.php": {
			Group g = data.group(q.get("username"));
			if (me != null && g != null && g.members.contains(me.key)) {
				data.leaveGroup(g, me);
			}
			return obj("status", 1);
		}
		case "addban.php": {
			User t = data.user(q.get("chatpartner"));
			if (me != null && t != null && t != me) {
				me.blocked.add(t.key);
				me.requestsIn.remove(t.key);
				me.likesIn.remove(t.key);
				data.partners.remove(ChatData.pair(me.key, t.key));
			}
			return obj("status", 1);
		}
		case "getGruppenMitglieder.php": {
			Group g = data.group(q.get("chatpartner"));
			Map<String, Object> m = map();
			for (String k : g == null ? new ArrayList<String>() : g.members) {
				m.put(String.valueOf(m.size()), data.users.get(k).name);
			}
			return json(m);
		}
		case "checkGruppenAdmin.php": {
			Group g = data.group(q.get("chatpartner"));
			return obj("check", me != null && g != null && g.admin.equals(me.key) ? "1" : "2");
		}
		case "addUserToGruppe.php":
			return addUserToGruppe(q, me);
		case "kickGruppe.php": {
			Group g = data.group(q.get("gruppenname"));
			User t = data.user(q.get("chatpartner"));
			if (me == null || g == null || t == null || !g.admin.equals(me.key) || !g.members.contains(t.key)) {
				return obj("status", 0);
			}
			data.leaveGroup(g, t);
			return obj("status", 1);
		}

		// search, rooms, messages
		case "search.php":
			return batch(q, s, me, false);
		case "getOnline.php":
			return getOnline(q);
		case "sendMessage.php":
			return sendMessage(q, me);
		case "feedback.php":
			data.feedback.add(new String[] { me == null ? "" : me.name, String.valueOf(q.get("feedback")), String.valueOf(ChatData.now()) });
			return obj("status", 1);

		// chat requests
		case "getChatanfragen.php":
			return json(firstOpen(me == null ? null : me.requestsIn));
		case "answerChatanfrage.php":
			return answerChatanfrage(q, me);
		case "addChatanfrage.php":
			return addChatanfrage(q, me);
		case "buy_anfrage.php":
			if (me == null) {
				return obj("success", "3");
			}
			if (me.cp < 5) {
				return obj("success", "2");
			}
			me.cp -= 5;
			me.extraRequests++;
			return obj("success", "1");
		case "buy_write.php": {
			User t = me == null || me.lastPartner == null ? null : data.users.get(me.lastPartner);
			if (me == null || t == null) {
				return obj("success", "3");
			}
			if (me.cp < 10) {
				return obj("success", "2");
			}
			me.cp -= 10;
			data.addPartners(me, t);
			return obj("success", "1");
		}

		// next game and daily match
		case "nextgame.php":
			return nextgame(me);
		case "addnext.php": {
			User t = data.user(q.get("chatpartner"));
			if (me != null && t != null && t != me) {
				me.liked.add(t.key);
				if (!t.likesIn.contains(me.key) && !data.arePartners(me, t)) {
					t.likesIn.add(me.key);
				}
			}
			return obj("status", 1);
		}
		case "getMatchCount.php":
			return obj("points", me == null ? "0" : String.valueOf(me.likesIn.size()));
		case "getNextgameAnfragen.php":
			return json(firstOpen(me == null ? null : me.likesIn));
		case "answerNextgame.php": {
			User t = data.user(q.get("chatpartner"));
			if (me != null && t != null) {
				if ("1".equals(q.get("status"))) {
					match(me, t);
				} else {
					me.likesIn.remove(t.key);
				}
			}
			return obj("status", 1);
		}
		case "addnextMatch.php": {
			User t = data.user(q.get("chatpartner"));
			if (me != null && t != null && t != me) {
				match(me, t);
			}
			return obj("status", 1);
		}
		case "buy_nextgame.php": {
			User t = data.user(q.get("chatpartner"));
			if (me == null || t == null || t == me) {
				return obj("success", "3");
			}
			if (me.cp < 10) {
				return obj("success", "2");
			}
			me.cp -= 10;
			match(me, t);
			return obj("success", "1");
		}
		case "getDailyMatch.php":
			return getDailyMatch(me);

		// shop
		case "getShop.php": {
			Map<String, Object> m = map();
			for (int i = 1; i <= 3; i++) {
				m.put("i" + i, map("owns", me != null && me.items.contains(i) ? "1" : "0", "price", ChatData.PRICES[i], "id", i));
			}
			m.put("cp", me == null ? "0" : String.valueOf(me.cp));
			return json(m);
		}
		case "addShopBuys.php": {
			Integer item = number(q.get("itemid"));
			if (me == null || item == null || item < 1 || item > 3) {
				return obj("success", "0");
			}
			if (me.items.contains(item)) {
				return obj("success", "3");
			}
			if (me.cp < ChatData.PRICES[item]) {
				return obj("success", "2");
			}
			me.cp -= ChatData.PRICES[item];
			me.items.add(item);
			return obj("success", "1");
		}

		// admin
		case "gban.php":
		case "permban.php":
			return ban(q, me, name.equals("permban.php"));
		case "adduberpruftesMitglied.php": {
			User t = data.user(q.get("chatpartner"));
			if (!isAdmin(me) || t == null) {
				return text("nicht erlaubt");
			}
			t.echt = "1".equals(q.get("isecht"));
			return text(t.name + (t.echt ? " ist jetzt verifiziert" : " ist nicht mehr verifiziert"));
		}
		case "pbildadmin.php":
			return obj("chatpartner", isAdmin(me) ? nextForReview() : "null");
		case "pbildadmin2.php":
			return batch(q, s, isAdmin(me) ? me : null, true);
		case "pbildadmin2ok.php":
			if (!isAdmin(me)) {
				return obj("status", 0);
			}
			for (int i = 1; i <= 12; i++) {
				String c = q.get("c" + i);
				if (c != null) {
					data.reviewQueue.remove(ChatData.key(c));
				}
			}
			return obj("status", 1);
		case "pbildloeschen.php": {
			User t = data.user(q.get("chatpartner"));
			if (!isAdmin(me) || t == null) {
				return obj("status", 0);
			}
			t.picture = null;
			data.reviewQueue.remove(t.key);
			return obj("status", 1);
		}

		// pages of the older WebView screen and the form targets of its HTML assets
		case "logout.php":
			data.endSession(q.sid);
			return redirect("zenrero://loggedout");
		case "findchat.php":
			return legacyFind(me, false);
		case "findchat2.php":
			return legacyFind(me, true);
		case "startWeb.php":
			// As startNew's status 0: the registration id went to another account.
			return redirect(me == null ? "zenrero://notloggedin" : me.gcm == null ? "zenrero://gcmIdwrong/" : "zenrero://start/");
		case "loginWeb.php": {
			String[] sid = new String[1];
			return login(q, false, sid) == 1 ? withCookie(redirect("zenrero://login"), sid[0]) : redirect("zenrero://notloggedin");
		}
		case "registerWeb.php": {
			String[] sid = new String[1];
			return register(q, false, sid) == 1 ? withCookie(redirect("zenrero://login"), sid[0]) : redirect("zenrero://notloggedin");
		}
		case "userWeb.php":
			return userWeb(q, me);
		case "gcmIdWeb.php": {
			String gcm = q.get("gcmid");
			if (me == null) {
				return redirect("zenrero://notloggedin");
			}
			if (gcm != null && !gcm.isEmpty()) {
				data.setGcm(me, gcm);
				s.gcm = gcm;
			}
			return redirect("zenrero://start/");
		}
		default:
			return notFound();
		}
	}

	// ---------------------------------------------------------------- start and account

	private static Res startNew(Req q, Session s, User me) {
		if (q.sid == null) {
			return obj("status", 3);
		}
		if (me == null) {
			return obj("status", 4);
		}
		String gcm = q.get("newgcm");
		if (gcm != null && !gcm.isEmpty()) {
			data.setGcm(me, gcm);
			s.gcm = gcm;
			return obj("status", 1);
		}
		// The registration id went to another account (or the user logged out meanwhile).
		return obj("status", me.gcm == null ? 0 : 1);
	}

	/** loginNew's status: 1 ok (session id in sid[0]), 3 banned, 4 wrong, 5 no registration id. */
	private static int login(Req q, boolean needGcm, String[] sid) {
		User u = data.user(q.get("username"));
		String gcm = q.get("gcmid");
		if (u == null || !u.password.equals(q.get("password"))) {
			return 4;
		}
		if (u.banned()) {
			return 3;
		}
		if (needGcm && (gcm == null || gcm.isEmpty())) {
			return 5;
		}
		if (gcm != null && !gcm.isEmpty()) {
			data.setGcm(u, gcm);
		}
		if (q.get("deviceid") != null) {
			u.deviceId = q.get("deviceid");
		}
		sid[0] = data.newSession(u, gcm);
		return 1;
	}

	/**
	 * registerNew's status: 1 ok, 2 name taken or not allowed, 3 the device belongs to a
	 * permanently banned account, 4 the device belongs to an account banned for 24 hours,
	 * 5 no registration id.
	 */
	private static int register(Req q, boolean needGcm, String[] sid) {
		String name = q.get("username");
		String password = q.get("password");
		String password2 = q.get("password2");
		String gcm = q.get("gcmid");
		String device = q.get("deviceid");
		if (device != null && !device.isEmpty()) {
			for (User o : data.users.values()) {
				if (device.equals(o.deviceId) && o.banned()) {
					return o.bannedUntil == Long.MAX_VALUE ? 3 : 4;
				}
			}
		}
		if (needGcm && (gcm == null || gcm.isEmpty())) {
			return 5;
		}
		if (name == null || !name.matches("[A-Za-z0-9]{4,12}") || name.equalsIgnoreCase("null")
				|| ChatData.key(name).startsWith("gruppenchat") || data.user(name) != null
				|| password == null || password.length() < 4 || password.length() > 12
				|| (password2 != null && !password2.equals(password))) {
			return 2;
		}
		User u = data.newUser(name, password);
		Integer startCp = number(System.getProperty("chatserver.startcp", "0"));
		u.cp = startCp == null ? 0 : startCp;
		u.deviceId = device;
		if (gcm != null && !gcm.isEmpty()) {
			data.setGcm(u, gcm);
		}
		sid[0] = data.newSession(u, gcm);
		return 1;
	}

	private static Map<String, Object> ownData(User u) {
		return map("id", String.valueOf(u.id), "cpoint", String.valueOf(u.cp), "username", u.name,
				"isadmin", isAdmin(u) ? "true" : "false", "geschlecht", str(u.geschlecht),
				"cpgeschlecht", str(u.cpgeschlecht), "geburtsdatum", str(u.geburtsdatum), "alter", str(u.alter()),
				"minAlter", str(u.minAlter), "maxAlter", str(u.maxAlter), "aus", String.valueOf(u.aus),
				"ubermich", u.ubermich, "cpaus", u.cpaus);
	}

	private static Res checkGcmId(Req q, User me) {
		if (me != null) {
			if (q.get("deviceid") != null) {
				me.deviceId = q.get("deviceid");
			}
			me.pro = "1".equals(q.get("isPro"));
			me.installer = q.get("installer");
		}
		Map<String, Object> m = map(
				"success", me == null ? "0" : me.gcm == null ? "2" : "1",
				"chatanfragen", me == null ? "0" : String.valueOf(me.requestsIn.size()),
				"match", me == null ? "0" : String.valueOf(me.likesIn.size()),
				"cpoint", me == null ? "0" : String.valueOf(me.cp));
		m.put("anzahlG1", String.valueOf(data.roomMembers("Gruppenchat").size()));
		for (int i = 2; i <= 15; i++) {
			m.put("anzahlG" + i, String.valueOf(data.roomMembers("Gruppenchat" + i).size()));
		}
		m.put("rate", "null");
		m.put("shop", map("id1", owns(me, 1), "id2", owns(me, 2), "id3", owns(me, 3)));
		return json(m);
	}

	private static String owns(User u, int item) {
		return u != null && u.items.contains(item) ? "1" : "0";
	}

	// ---------------------------------------------------------------- profile

	/** addprofilNewPart1's status: 1 ok, 2 no session, 3 no valid date or gender, 4 under 16. */
	private static int part1(User me, String geburtsdatum, String geschlecht) {
		if (me == null) {
			return 2;
		}
		LocalDate birth = ChatData.parseDate(geburtsdatum);
		String g = "Männlich".equals(geschlecht) || "m".equals(geschlecht) ? "m"
				: "Weiblich".equals(geschlecht) || "w".equals(geschlecht) ? "w" : null;
		if (birth == null || g == null || birth.isAfter(LocalDate.now())) {
			return 3;
		}
		if (birth.plusYears(16).isAfter(LocalDate.now())) {
			return 4;
		}
		me.birth = birth;
		me.geburtsdatum = geburtsdatum.trim();
		me.geschlecht = g;
		return 1;
	}

	/** addprofilNewPart2's status: 1 ok, 2 no session, 3 a value missing or wrong, 4 ages out of range. */
	private static int part2(User me, Req q) {
		if (me == null) {
			return 2;
		}
		Integer aus = number(q.get("aus"));
		Integer min = number(q.get("minAlter"));
		Integer max = number(q.get("maxAlter"));
		String cpg = q.get("cpgeschlecht");
		if (aus == null || !(aus >= 0 && aus <= 11 || aus == 99) || min == null || max == null
				|| !("m".equals(cpg) || "w".equals(cpg) || "b".equals(cpg))) {
			return 3;
		}
		if (min < 16 || min >= max || max > 99) {
			return 4;
		}
		StringBuilder cpaus = new StringBuilder();
		for (String flag : new String[] { "de0", "de1", "de2", "de3", "de4", "de5", "de6", "de7", "de8", "de9", "a", "s" }) {
			String v = q.get(flag);
			if (v != null && !v.equals("false")) {
				cpaus.append(flag);
			}
		}
		me.aus = aus;
		me.minAlter = min;
		me.maxAlter = max;
		me.cpgeschlecht = cpg;
		me.ubermich = q.get("ubermich") == null ? "" : q.get("ubermich");
		me.cpaus = cpaus.toString();
		return 1;
	}

	private static Res getProfil(Req q, User me) {
		User u = data.user(q.get("user"));
		if (u == null) {
			return obj("username", "null", "geschlecht", "null", "aus", "null", "alter", "null", "ubermich", "null",
					"instagram", "null", "online", "0", "isPro", "0", "rate", "null");
		}
		if (me != null && u != me) {
			me.lastPartner = u.key;
		}
		return obj("username", u.name, "geschlecht", str(u.geschlecht), "aus", String.valueOf(u.aus),
				"alter", str(u.alter()), "ubermich", u.ubermich, "instagram", str(u.instagram),
				"online", u.online() ? "1" : "0", "isPro", u.premium() ? "1" : "0", "rate", "null");
	}

	private static Res uploadPicture(Req q, User me) {
		String image = q.get("image");
		if (me == null || image == null) {
			return obj("status", 0);
		}
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(image);
		} catch (IllegalArgumentException e) {
			return obj("status", 0);
		}
		if (jpeg.length == 0) {
			return obj("status", 0);
		}
		me.picture = jpeg;
		data.reviewQueue.remove(me.key);
		data.reviewQueue.add(me.key);
		return obj("status", 1);
	}

	/** Profilbild/<name>.jpg, Profilbild/middle/<name>.jpg, Profilbild/small/<name>.jpg. */
	private static Res picture(String file) {
		if (file.startsWith("middle/") || file.startsWith("small/")) {
			file = file.substring(file.indexOf('/') + 1);
		}
		if (!file.endsWith(".jpg")) {
			return notFound();
		}
		User u = data.user(file.substring(0, file.length() - 4));
		return u == null || u.picture == null ? notFound() : bytes("image/jpeg", u.picture);
	}

	private static Res connectInstagram(Req q, User me) {
		String code = q.get("code");
		if (me == null || code == null || code.isEmpty()) {
			String error = q.get("error") != null ? q.get("error") : me == null ? "nosession" : "nocode";
			return redirect("zenrero://error/" + encode(error));
		}
		me.instagram = code;
		return redirect("zenrero://instagram/" + encode(code));
	}

	private static Res report(Req q, User me) {
		User t = data.user(q.get("chatpartner"));
		if (me == null || t == null) {
			return obj("status", "false");
		}
		data.reports.add(new String[] { me.name, t.name, String.valueOf(q.get("reason")), String.valueOf(ChatData.now()) });
		return obj("status", "true");
	}

	/** The legacy profile form (user.html): the fields of part 1 and part 2 in one post. */
	private static Res userWeb(Req q, User me) {
		if (me == null) {
			return redirect("zenrero://notloggedin");
		}
		String birth = q.get("geburtsdatum");
		if (birth != null && !birth.isEmpty()) {
			int status = part1(me, birth, q.get("geschlecht") != null ? q.get("geschlecht") : me.geschlecht);
			if (status == 4) {
				return redirect("zenrero://makeToast/zuJung");
			}
			if (status != 1) {
				return redirect("zenrero://makeToast/Profilfehler");
			}
		}
		if (q.get("minAlter") != null && part2(me, q) != 1) {
			return redirect("zenrero://makeToast/Profilfehler");
		}
		return redirect("zenrero://profilupdateErfolgreich");
	}

	// ---------------------------------------------------------------- partners, groups, rooms

	private static void pushFrom(User from, User to, String message) {
		data.push(to, "message", message, "meinTitle", from.name, "von", from.name, "an", to.name);
	}

	/**
	 * A partner for "random chat partner": someone else who can take pushes, with a profile, not
	 * banned and with no block between them, the most recently active first, preferring users
	 * the caller has no chat with yet.
	 */
	private static User pickPartner(User me, Set<String> exclude, boolean allowPartners) {
		User best = null;
		for (User u : data.others(me)) {
			if (u.gcm == null || exclude.contains(u.key) || (!allowPartners && data.arePartners(me, u))) {
				continue;
			}
			if (best == null || (data.arePartners(me, best) && !data.arePartners(me, u))
					|| (data.arePartners(me, best) == data.arePartners(me, u) && u.lastSeen > best.lastSeen)) {
				best = u;
			}
		}
		return best;
	}

	private static Res findchatv2(User me) {
		User p = me == null ? null : pickPartner(me, new HashSet<>(), true);
		if (p == null) {
			return obj("status", 0, "chatpartner", "null");
		}
		data.addPartners(me, p);
		pushFrom(me, p, me.name + " ist dein neuer Chatpartner – sag hallo!");
		return obj("status", 1, "chatpartner", p.name);
	}

	private static Res findchat2v2(Req q, User me) {
		if (me == null) {
			return obj("chatpartner", "1");
		}
		Set<String> exclude = new HashSet<>();
		Integer n = number(q.get("a"));
		for (int i = 0; n != null && i < n && i < 100; i++) {
			if (q.get(String.valueOf(i)) != null) {
				exclude.add(ChatData.key(q.get(String.valueOf(i))));
			}
		}
		// A partner by the caller's wishes (gender, age range).
		for (User u : data.others(me)) {
			if (!ChatData.accepts(me, u)) {
				exclude.add(u.key);
			}
		}
		User p = pickPartner(me, exclude, false);
		if (p == null) {
			return obj("chatpartner", "1");
		}
		data.addPartners(me, p);
		pushFrom(me, p, me.name + " ist dein neuer Chatpartner – sag hallo!");
		return obj("chatpartner", p.name);
	}

	/**
	 * findchat.php (by the caller's wishes) and findchat2.php (random) of the older screen: pair
	 * the caller with someone waiting (whose own wishes, if they searched by them, must accept the
	 * caller), or let the caller wait. A waiter who was paired meanwhile gets startchat2.
	 */
	private static Res legacyFind(User me, boolean random) {
		if (me == null) {
			return redirect("zenrero://notloggedin");
		}
		String paired = data.pairedFor.remove(me.key);
		if (paired != null && data.users.containsKey(paired)) {
			return redirect("zenrero://startchat2/" + data.users.get(paired).name);
		}
		Integer age = me.alter();
		if (me.geschlecht == null || age == null) {
			return redirect("zenrero://go/user.html");
		}
		if (age < 16) {
			return redirect("zenrero://makeToast/zuJung");
		}
		for (Map.Entry<String, Boolean> w : data.waiting.entrySet()) {
			User u = data.users.get(w.getKey());
			if (u == null || u == me || u.banned() || u.gcm == null || ChatData.blockedEither(me, u)) {
				continue;
			}
			if ((random || ChatData.accepts(me, u)) && (!w.getValue() || ChatData.accepts(u, me))) {
				data.waiting.remove(u.key);
				data.waiting.remove(me.key);
				data.pairedFor.put(u.key, me.key);
				data.addPartners(me, u);
				pushFrom(me, u, "Neuen Chat gefunden: " + me.name + " will mit dir chatten");
				return redirect("zenrero://startchat/" + u.name + "-" + str(u.alter()) + "-" + u.geschlecht);
			}
		}
		data.waiting.put(me.key, !random);
		return redirect(random ? "zenrero://makeToast/waitchat" : "zenrero://makeToast/noChatpartner");
	}

	private static Res addGruppe(Req q, User me) {
		String name = q.get("username");
		if (me == null || name == null || !name.matches("#[A-Za-z]{4,10}")) {
			return obj("chatpartner", "1");
		}
		if (data.group(name) != null) {
			return obj("chatpartner", "2");
		}
		Group g = new Group();
		g.name = name;
		g.admin = me.key;
		g.members.add(me.key);
		data.groups.put(ChatData.key(name), g);
		return obj("chatpartner", name);
	}

	private static Res addUserToGruppe(Req q, User me) {
		Group g = data.group(q.get("gruppenname"));
		User t = data.user(q.get("username"));
		if (t == null || t.banned()) {
			return obj("chatpartner", "2");
		}
		if (me == null || g == null || !g.admin.equals(me.key) || ChatData.blockedEither(me, t)) {
			return obj("chatpartner", "1");
		}
		if (!g.members.contains(t.key)) {
			if (g.members.size() >= ChatData.MAX_GROUP) {
				return obj("chatpartner", "1");
			}
			g.members.add(t.key);
			data.push(t, "message", me.name + " hat dich zur Gruppe " + g.name + " hinzugefügt", "meinTitle", g.name, "an", g.name);
		}
		return obj("chatpartner", t.name);
	}

	private static Res getOnline(Req q) {
		String c = q.get("chatpartner");
		List<User> list = new ArrayList<>();
		if (ChatData.isRoom(c)) {
			list = data.roomMembers(c);
		} else if (data.group(c) != null) {
			for (String k : data.group(c).members) {
				list.add(data.users.get(k));
			}
		}
		Map<String, Object> m = map();
		for (User u : list) {
			m.put("i" + m.size(), map("username", u.name, "alter", str(u.alter()), "geschlecht", str(u.geschlecht), "aus", String.valueOf(u.aus)));
		}
		return json(m);
	}

	/** sendMessage.php: status 1 delivered, 2 refused (no session, unknown name, blocked). */
	private static Res sendMessage(Req q, User me) {
		String c = q.get("chatpartner");
		String text = q.get("message") == null ? "" : q.get("message");
		if (me == null || c == null) {
			return obj("status", 2);
		}
		if (ChatData.isRoom(c)) {
			data.rooms.computeIfAbsent(c, k -> new HashMap<>()).put(me.key, ChatData.now());
			for (User u : data.users.values()) {
				if (u != me) {
					data.push(u, "message", text, "von", c, "an", "all", "gruppevon", me.name);
				}
			}
			return obj("status", 1);
		}
		if (c.startsWith("#")) {
			Group g = data.group(c);
			if (g == null || !g.members.contains(me.key)) {
				return obj("status", 2);
			}
			for (String k : g.members) {
				User u = data.users.get(k);
				if (u != me && !u.blocked.contains(me.key)) {
					data.push(u, "message", me.name + ": " + text, "meinTitle", g.name, "an", g.name);
				}
			}
			return obj("status", 1);
		}
		User t = data.user(c);
		if (t == null || t.blocked.contains(me.key)) {
			return obj("status", 2);
		}
		data.addPartners(me, t);
		pushFrom(me, t, text);
		return obj("status", 1);
	}

	/**
	 * search.php (and pbildadmin2.php over the pictures not yet reviewed): 12 slots U/P/A 0..11.
	 * Each call of a session with the same filter goes on after the last user that the one before
	 * showed; slots past the end of the matches hold "" and 0.
	 */
	private static Res batch(Req q, Session s, User me, boolean review) {
		String g = q.get("geschlecht");
		Integer von = number(q.get("altervon"));
		Integer bis = number(q.get("alterbis"));
		List<User> list = new ArrayList<>();
		if (me != null || !review) {
			for (User u : data.users.values()) {
				boolean fits = review ? u.picture != null && data.reviewQueue.contains(u.key)
						: u != me && u.geschlecht != null && !u.banned() && (me == null || !u.blocked.contains(me.key));
				Integer age = u.alter();
				if (!fits || (("m".equals(g) || "w".equals(g)) && !g.equals(u.geschlecht))
						|| (von != null && (age == null || age < von)) || (bis != null && (age == null || age > bis))) {
					continue;
				}
				list.add(u);
			}
		}
		if (!review) {
			Collections.reverse(list); // newest accounts first
		}
		String filter = g + "|" + von + "|" + bis;
		int last = 0;
		if (s != null && filter.equals(review ? s.reviewFilter : s.searchFilter)) {
			last = review ? s.reviewLast : s.searchLast;
		}
		List<User> page = new ArrayList<>();
		for (User u : list) {
			// the list is in account order, the search's newest first
			if (page.size() < 12 && (last == 0 || (review ? u.id > last : u.id < last))) {
				page.add(u);
			}
		}
		Map<String, Object> names = map();
		Map<String, Object> places = map();
		Map<String, Object> ages = map();
		for (int i = 0; i < 12; i++) {
			User u = i < page.size() ? page.get(i) : null;
			names.put("U" + i, u == null ? "" : u.name);
			places.put("P" + i, u == null ? 0 : u.aus);
			ages.put("A" + i, u == null || u.alter() == null ? 0 : u.alter());
		}
		if (s != null) {
			int next = page.isEmpty() ? last : page.get(page.size() - 1).id;
			if (review) {
				s.reviewFilter = filter;
				s.reviewLast = next;
			} else {
				s.searchFilter = filter;
				s.searchLast = next;
			}
		}
		return json(map("username", names, "aus", places, "alter", ages));
	}

	// ---------------------------------------------------------------- requests and matches

	/** The profile card of getChatanfragen, getNextgameAnfragen and getDailyMatch. */
	private static Map<String, Object> card(User u) {
		return map("username", u.name, "geschlecht", str(u.geschlecht), "aus", String.valueOf(u.aus),
				"alter", str(u.alter()), "ubermich", u.ubermich, "isPro", u.premium() ? "1" : "0",
				"isEcht", u.echt ? "1" : "0", "online", u.online() ? "1" : "0", "adminmessage", "");
	}

	private static Map<String, Object> noCard(String username) {
		return map("username", username, "geschlecht", "null", "aus", "null", "alter", "null", "ubermich", "null",
				"isPro", "0", "isEcht", "0", "online", "0", "adminmessage", "");
	}

	private static Map<String, Object> firstOpen(List<String> keys) {
		for (String k : keys == null ? new ArrayList<String>() : keys) {
			if (data.users.containsKey(k)) {
				return card(data.users.get(k));
			}
		}
		return noCard("null");
	}

	private static Res addChatanfrage(Req q, User me) {
		User t = data.user(q.get("chatpartner"));
		if (me == null || t == null || t == me || t.banned() || t.blocked.contains(me.key)) {
			return obj("fail", "1");
		}
		if (t.requestsIn.contains(me.key) || data.arePartners(me, t)) {
			return obj("fail", "2");
		}
		if (!"1".equals(q.get("dailyMatch")) && !me.premium()) {
			LocalDate today = LocalDate.now();
			if (!today.equals(me.requestDay)) {
				me.requestDay = today;
				me.requestsToday = 0;
			}
			if (me.requestsToday < ChatData.FREE_REQUESTS_PER_DAY) {
				me.requestsToday++;
			} else if (me.extraRequests > 0) {
				me.extraRequests--;
			} else {
				return obj("fail", "3");
			}
		}
		t.requestsIn.add(me.key);
		data.push(t, "message", me.name + " möchte mit dir chatten", "meinTitle", "Neue Chatanfrage", "von", "1", "an", t.name);
		return obj("fail", "0");
	}

	private static Res answerChatanfrage(Req q, User me) {
		User t = data.user(q.get("chatpartner"));
		if (me != null && t != null) {
			// The next-game request screen accepts its likes through this endpoint as well.
			boolean request = me.requestsIn.remove(t.key);
			boolean like = me.likesIn.remove(t.key);
			if ((request || like) && "1".equals(q.get("status"))) {
				data.addPartners(me, t);
				me.liked.add(t.key);
				pushFrom(me, t, request ? me.name + " hat deine Chatanfrage angenommen" : "Next Game Match mit " + me.name + "!");
			}
		}
		return obj("status", 1);
	}

	private static void match(User me, User t) {
		me.likesIn.remove(t.key);
		me.liked.add(t.key);
		data.addPartners(me, t);
		pushFrom(me, t, "Next Game Match mit " + me.name + "!");
	}

	/**
	 * The next card of the swipe game: the other users who fit the caller's wishes and were not
	 * liked yet (else any other user), in account order after the last one shown, round the list.
	 */
	private static Res nextgame(User me) {
		if (me == null) {
			return obj("chatpartner", "");
		}
		List<User> fit = new ArrayList<>();
		for (User u : data.others(me)) {
			if (!me.liked.contains(u.key) && ChatData.accepts(me, u)) {
				fit.add(u);
			}
		}
		if (fit.isEmpty()) {
			fit = data.others(me);
		}
		if (fit.isEmpty()) {
			return obj("chatpartner", "");
		}
		User next = fit.get(0);
		for (User u : fit) {
			if (u.id > me.nextgameLastId) {
				next = u;
				break;
			}
		}
		me.nextgameLastId = next.id;
		me.lastPartner = next.key;
		return obj("chatpartner", next.name);
	}

	/**
	 * One new candidate per call: the users who fit the caller's wishes, have no chat with the
	 * caller and were not shown today, oldest account first; "null" when none is left today,
	 * "3" without a session or an own profile.
	 */
	private static Res getDailyMatch(User me) {
		if (me == null || me.geschlecht == null) {
			return json(noCard("3"));
		}
		if (!LocalDate.now().equals(me.dailyDay)) {
			me.dailyDay = LocalDate.now();
			me.dailyShown.clear();
		}
		for (User u : data.others(me)) {
			if (!me.dailyShown.contains(u.key) && !data.arePartners(me, u) && ChatData.accepts(me, u)) {
				me.dailyShown.add(u.key);
				return json(card(u));
			}
		}
		return json(noCard("null"));
	}

	// ---------------------------------------------------------------- admin

	private static Res ban(Req q, User me, boolean permanent) {
		User t = data.user(q.get("chatpartner"));
		boolean allowed = isAdmin(me) && (!permanent || me.name.equals("siteowner") || me.name.equals("superadmin"));
		if (!allowed || t == null) {
			return obj("status", 0);
		}
		t.bannedUntil = permanent ? Long.MAX_VALUE : ChatData.now() + 24 * ChatData.HOUR;
		data.endSessionsOf(t);
		t.gcm = null;
		data.waiting.remove(t.key);
		return obj("status", 1);
	}

	/** pbildadmin.php: the oldest picture not yet reviewed; showing it counts as reviewed. */
	private static String nextForReview() {
		for (String k : new ArrayList<>(data.reviewQueue)) {
			data.reviewQueue.remove(k);
			User u = data.users.get(k);
			if (u != null && u.picture != null) {
				return u.name;
			}
		}
		return "null";
	}
}
