/*
 * The state of the server stand-in (see ChatServer), kept in memory only: accounts, sessions,
 * profiles, pictures, chat requests, next-game likes, groups, rooms, blocks, bans, reports,
 * purchases and the push outbox. All of it comes from requests; nothing is preset. Callers hold
 * the lock of the one ChatData object while they use it.
 */
package zenrero.chat.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ChatData {

	static final long HOUR = 60L * 60 * 1000;
	static final long ONLINE_TIME = 5L * 60 * 1000;
	static final int FREE_REQUESTS_PER_DAY = 5;
	static final int MAX_GROUP = 50;
	/** Shop items 1 smiley pack, 2 no ads, 3 premium. */
	static final int[] PRICES = { 0, 30, 50, 100 };

	static class User {
		int id;
		String name;
		String key;
		String password;
		String gcm;
		String deviceId;
		String geschlecht;
		String cpgeschlecht;
		String geburtsdatum;
		LocalDate birth;
		Integer minAlter;
		Integer maxAlter;
		int aus = 99;
		String ubermich = "";
		String cpaus = "";
		String instagram;
		boolean echt;
		boolean pro;
		String installer;
		int cp;
		Set<Integer> items = new HashSet<>();
		long bannedUntil;
		long lastSeen;
		byte[] picture;
		Set<String> blocked = new HashSet<>();
		/** Keys of the users whose chat request to this user is open, oldest first. */
		List<String> requestsIn = new ArrayList<>();
		/** Keys of the users whose next-game like to this user is open, oldest first. */
		List<String> likesIn = new ArrayList<>();
		/** Keys this user liked or matched in the next game. */
		Set<String> liked = new HashSet<>();
		LocalDate requestDay;
		int requestsToday;
		int extraRequests;
		int nextgameLastId;
		/** The last other user whose profile or next-game card was shown (buy_write's partner). */
		String lastPartner;
		LocalDate dailyDay;
		Set<String> dailyShown = new HashSet<>();

		boolean banned() {
			return bannedUntil > now();
		}

		Integer alter() {
			return birth == null ? null : Period.between(birth, LocalDate.now()).getYears();
		}

		boolean premium() {
			return pro || items.contains(3);
		}

		boolean online() {
			return now() - lastSeen < ONLINE_TIME;
		}
	}

	static class Group {
		String name;
		String admin;
		List<String> members = new ArrayList<>();
	}

	static class Session {
		String userKey;
		/** The registration id that the device of this session gave. */
		String gcm;
		String searchFilter;
		/** The id of the last user on the last page of the search (of the review), 0 for none. */
		int searchLast;
		String reviewFilter;
		int reviewLast;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	/** Room name to (user key to time of the user's last message there). */
	final Map<String, Map<String, Long>> rooms = new HashMap<>();
	/** Pairs of users who may chat ("a\nb", keys sorted). */
	final Set<String> partners = new HashSet<>();
	final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
	final LinkedHashSet<String> reviewQueue = new LinkedHashSet<>();
	/** Users waiting in the legacy partner search (findchat*.php): true = by their wishes. */
	final Map<String, Boolean> waiting = new LinkedHashMap<>();
	/** Users paired while they waited in a legacy queue, with the partner found for them. */
	final Map<String, String> pairedFor = new HashMap<>();
	final List<String[]> reports = new ArrayList<>();
	final List<String[]> feedback = new ArrayList<>();
	private int nextId = 1;
	private final SecureRandom random = new SecureRandom();

	/**
	 * Wall-clock time. Read through java.time so that a test framework that rewrites calls to
	 * System.currentTimeMillis in loaded classes does not move the server's clock.
	 */
	static long now() {
		return Instant.now().toEpochMilli();
	}

	static String key(String name) {
		return name == null ? null : name.toLowerCase(Locale.ROOT);
	}

	User user(String name) {
		return name == null ? null : users.get(key(name));
	}

	User newUser(String name, String password) {
		User u = new User();
		u.id = nextId++;
		u.name = name;
		u.key = key(name);
		u.password = password;
		users.put(u.key, u);
		return u;
	}

	String newSession(User u, String gcm) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sid = new StringBuilder();
		for (byte x : b) {
			sid.append(String.format("%02x", x));
		}
		Session s = new Session();
		s.userKey = u.key;
		s.gcm = gcm;
		sessions.put(sid.toString(), s);
		return sid.toString();
	}

	Session session(String sid) {
		Session s = sid == null ? null : sessions.get(sid);
		return s != null && users.containsKey(s.userKey) ? s : null;
	}

	/**
	 * Ends a session; the device of the session gets no more pushes, nor does a user left with no
	 * session.
	 */
	void endSession(String sid) {
		Session s = sid == null ? null : sessions.remove(sid);
		if (s == null) {
			return;
		}
		User u = users.get(s.userKey);
		if (u != null && u.gcm != null && u.gcm.equals(s.gcm)) {
			u.gcm = null;
		}
		for (Session o : sessions.values()) {
			if (o.userKey.equals(s.userKey)) {
				return;
			}
		}
		if (u != null) {
			u.gcm = null;
		}
		waiting.remove(s.userKey);
	}

	void endSessionsOf(User u) {
		sessions.values().removeIf(s -> s.userKey.equals(u.key));
	}

	/** A registration id belongs to one account at a time: giving it here takes it from others. */
	void setGcm(User u, String gcm) {
		for (User o : users.values()) {
			if (o != u && gcm.equals(o.gcm)) {
				o.gcm = null;
			}
		}
		u.gcm = gcm;
	}

	/** Records a push for the user's device; values are strings, absent keys are left out. */
	void push(User to, String... keyValues) {
		if (to == null || to.gcm == null) {
			return;
		}
		Map<String, String> p = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				p.put(keyValues[i], keyValues[i + 1]);
			}
		}
		pushes.computeIfAbsent(to.gcm, k -> new ArrayList<>()).add(p);
	}

	List<Map<String, String>> takePushes(String gcm) {
		List<Map<String, String>> list = gcm == null ? null : pushes.remove(gcm);
		return list == null ? new ArrayList<>() : list;
	}

	static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a;
	}

	void addPartners(User a, User b) {
		partners.add(pair(a.key, b.key));
	}

	boolean arePartners(User a, User b) {
		return partners.contains(pair(a.key, b.key));
	}

	static boolean blockedEither(User a, User b) {
		return a.blocked.contains(b.key) || b.blocked.contains(a.key);
	}

	/** Whether a's wishes (cpgeschlecht, minAlter..maxAlter) accept b. */
	static boolean accepts(User a, User b) {
		if (("m".equals(a.cpgeschlecht) || "w".equals(a.cpgeschlecht)) && !a.cpgeschlecht.equals(b.geschlecht)) {
			return false;
		}
		Integer age = b.alter();
		if (age != null && a.minAlter != null && age < a.minAlter) {
			return false;
		}
		return age == null || a.maxAlter == null || age <= a.maxAlter;
	}

	/** Users another user may be shown or paired with: with a profile, not banned, no block. */
	List<User> others(User me) {
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (u != me && u.geschlecht != null && !u.banned() && (me == null || !blockedEither(me, u))) {
				list.add(u);
			}
		}
		return list;
	}

	static boolean isRoom(String name) {
		if ("Gruppenchat".equals(name)) {
			return true;
		}
		for (int i = 2; i <= 15; i++) {
			if (("Gruppenchat" + i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Users who wrote in the room in the last hour, most recent first. */
	List<User> roomMembers(String room) {
		Map<String, Long> writers = rooms.getOrDefault(room, new HashMap<>());
		List<Map.Entry<String, Long>> recent = new ArrayList<>();
		for (Map.Entry<String, Long> e : writers.entrySet()) {
			if (now() - e.getValue() < HOUR && users.containsKey(e.getKey())) {
				recent.add(e);
			}
		}
		recent.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
		List<User> list = new ArrayList<>();
		for (Map.Entry<String, Long> e : recent) {
			list.add(users.get(e.getKey()));
		}
		return list;
	}

	Group group(String name) {
		return name == null ? null : groups.get(key(name));
	}

	void leaveGroup(Group g, User u) {
		g.members.remove(u.key);
		if (g.members.isEmpty()) {
			groups.remove(key(g.name));
		} else if (g.admin.equals(u.key)) {
			g.admin = g.members.get(0);
		}
	}

	/** Deletes an account and every trace of it that other users could run into. */
	void deleteUser(User u) {
		endSessionsOf(u);
		users.remove(u.key);
		for (Group g : new ArrayList<>(groups.values())) {
			if (g.members.contains(u.key)) {
				leaveGroup(g, u);
			}
		}
		for (User o : users.values()) {
			o.blocked.remove(u.key);
			o.requestsIn.remove(u.key);
			o.likesIn.remove(u.key);
			o.liked.remove(u.key);
			o.dailyShown.remove(u.key);
			if (u.key.equals(o.lastPartner)) {
				o.lastPartner = null;
			}
		}
		partners.removeIf(p -> p.startsWith(u.key + "\n") || p.endsWith("\n" + u.key));
		for (Map<String, Long> writers : rooms.values()) {
			writers.remove(u.key);
		}
		reviewQueue.remove(u.key);
		waiting.remove(u.key);
		pairedFor.remove(u.key);
		pairedFor.values().removeIf(v -> v.equals(u.key));
	}

	/** Parses d.M.yyyy (also with zero padding); null when it is no date. */
	static LocalDate parseDate(String s) {
		try {
			String[] p = s.trim().split("\\.");
			return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
