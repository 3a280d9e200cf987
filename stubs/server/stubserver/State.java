// Stand-in for the app's server (see StubServer): everything the server knows, kept in memory and
// seeded at start from stubs/server/seed/. Requests change it; nothing is written back to disk.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds the server's records in maps keyed by id, or by upper-cased code for organizations and
 * access codes, filled once by load from the seed folder in this order: server.json settings and
 * organizations, book folders sorted by name, users (colours assigned in turn), groups, access
 * codes, plans and annotations. A missing array file counts as empty. A user naming a book that
 * was not loaded aborts the load with IOException, and so does a seed file that does not parse to
 * the expected JSON object or array. Seeded groups and annotations share one change time from
 * tick, which, like newId, is synchronized. The date helpers convert between epoch milliseconds
 * and the UTC text forms in their patterns, and parseDate gives 0 when no pattern matches.
 */
final class State {

	static final class User {
		String id;
		String userName;
		String password;
		String name;
		String role;
		String orgCode;
		int maxDevices;
		final Set<String> devices = new LinkedHashSet<>();
		int failedLogins;
		final List<Map<String, Object>> membership = new ArrayList<>();
		/** The user's books by id, in shelf order. */
		final Map<String, Entitlement> books = new LinkedHashMap<>();
		int colour;
	}

	/** One book on one user's shelf. */
	static final class Entitlement {
		String bookId;
		/** Subscriptions with start and expiry as epoch milliseconds. */
		final List<Subscription> subscriptions = new ArrayList<>();
		/** The version this user was last told about; null means the book's latest. */
		String deliveredVersion;
		/** The version whose details this user fetched; bookStatus is 0 until it equals the delivered one. */
		String detailsVersion;
		Map<String, Object> lastRead;
		boolean revoked;
		String revokeMessage = "";
	}

	static final class Subscription {
		String id;
		String type;
		long start;
		long expiry;
		boolean sample;
		String accessLevel = "";
		String tpSubscriptionId = "";
		boolean canShare = true;
	}

	static final class Group {
		String id;
		String bookId;
		String title;
		String code;
		final List<String> owners = new ArrayList<>();
		final List<String> subscribers = new ArrayList<>();
		final List<Invite> invites = new ArrayList<>();
		long changed;
		String lastModifiedTime;
	}

	static final class Invite {
		String email;
		boolean rejected;
	}

	static final class AccessCode {
		String code;
		String bookId;
		String type;
		int days;
		int maxUses;
		int used;
		long start;
		long deadline = Long.MAX_VALUE;
		String accessLevel = "";
		String tpSubscriptionId = "";
	}

	static final class Token {
		String token;
		String userId;
		long expires;
	}

	static final class Annotation {
		String id;
		String bookId;
		String owner;
		Map<String, Object> data;
		long changed;
		boolean deleted;
	}

	static final class Upload {
		String id;
		String userId;
		String bookId;
		String annotationId;
		String fileId;
		String name;
		String contentType;
		byte[] data;
	}

	static final class Attempt {
		String id;
		boolean finished;
	}

	static final class Mail {
		final String to;
		final String subject;
		final String body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	// configuration (seed/server.json)
	String basePath = "/ops";
	long tokenLifetimeMillis = 24L * 3600 * 1000;
	int maxLoginAttempts = 5;
	String minAppVersion = "";

	final Map<String, Map<String, Object>> organizations = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, BookPackage> books = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, AccessCode> accessCodes = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> plans = new LinkedHashMap<>();
	final Map<String, Token> tokens = new HashMap<>();
	/** Recovery code → user id. */
	final Map<String, String> recoveryCodes = new HashMap<>();
	final List<Mail> outbox = new ArrayList<>();
	final Map<String, Annotation> annotations = new LinkedHashMap<>();
	/** key user|book → bookmark id → bookmark. */
	final Map<String, Map<String, Map<String, Object>>> bookmarks = new HashMap<>();
	final Map<String, Upload> uploads = new LinkedHashMap<>();
	/** key user|book → attempts, oldest first. */
	final Map<String, List<Attempt>> attempts = new HashMap<>();
	/** key user|book → quiz statements received. */
	final Map<String, List<Map<String, Object>>> statements = new HashMap<>();

	private final SecureRandom random = new SecureRandom();
	private long lastTick;
	private int counter = 1000;

	/** A time in milliseconds that is later than every earlier tick, so change times never tie. */
	synchronized long tick() {
		long now = System.currentTimeMillis();
		lastTick = Math.max(now, lastTick + 1);
		return lastTick;
	}

	/** A new id, never that of a user or group already there (the seed's among them). */
	synchronized String newId(String prefix) {
		String id;
		do {
			id = prefix + (++counter);
		} while (users.containsKey(id) || groups.containsKey(id));
		return id;
	}

	String randomCode(int length) {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	String randomToken() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	User userByName(String name) {
		if (name == null) {
			return null;
		}
		for (User u : users.values()) {
			if (u.userName.equalsIgnoreCase(name.trim())) {
				return u;
			}
		}
		return null;
	}

	static String key(String userId, String bookId) {
		return userId + "|" + bookId;
	}

	// ------------------------------------------------------------------ dates

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** Subscription and membership dates, as the app's createDefaultSubscriptions writes them. */
	static String formatExpiry(long t) {
		return utc("EEE MMM dd yyyy HH:mm:ss.SSS zzz").format(new Date(t));
	}

	/** Group and annotation lastModifiedTime, as the app writes and parses it. */
	static String formatModified(long t) {
		return utc("EEE MMM dd yyyy kk:mm:ss zzzz").format(new Date(t));
	}

	/** lastSyncTime: the app only stores it and sends it back. */
	static String formatSyncTime(long t) {
		return utc("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date(t));
	}

	/** A lastSyncTime sent back by the app; 0 ("from scratch") when empty, "0" or unreadable. */
	static long parseSyncTime(String s) {
		if (s == null || s.trim().isEmpty() || s.trim().equals("0")) {
			return 0;
		}
		try {
			return utc("yyyy-MM-dd HH:mm:ss.SSSZ").parse(s.trim()).getTime();
		} catch (ParseException e) {
			return parseDate(s, false);
		}
	}

	/** A seed date "yyyy-MM-dd" (start of day, or 23:59 when endOfDay), a number, or one of the app's date forms; 0 when unreadable. */
	static long parseDate(String s, boolean endOfDay) {
		if (s == null || s.trim().isEmpty()) {
			return 0;
		}
		s = s.trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			// not a number
		}
		String[] patterns = { "yyyy-MM-dd", "EEE MMM dd yyyy HH:mm:ss.SSS zzz", "EEE MMM dd yyyy kk:mm:ss zzzz",
				"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss" };
		for (String p : patterns) {
			SimpleDateFormat f = utc(p);
			f.setLenient(false);
			try {
				long t = f.parse(s).getTime();
				if (p.equals("yyyy-MM-dd") && s.length() == 10 && endOfDay) {
					t += (23 * 60 + 59) * 60_000L;
				}
				return t;
			} catch (ParseException e) {
				// next
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ seed

	@SuppressWarnings("unchecked")
	static State load(File dir) throws IOException {
		State s = new State();
		File seed = new File(dir, "seed");
		if (!seed.isDirectory()) {
			throw new IOException("no seed folder at " + seed.getAbsolutePath()
					+ " (start from the project root, or set -Dstubserver.dir=<path of stubs/server>)");
		}
		Map<String, Object> config = readObject(new File(seed, "server.json"));
		if (config != null) {
			if (config.get("basePath") instanceof String) {
				s.basePath = (String) config.get("basePath");
			}
			s.tokenLifetimeMillis = Json.num(config, "tokenLifetimeMinutes", 1440) * 60_000L;
			s.maxLoginAttempts = (int) Json.num(config, "maxLoginAttempts", 5);
			s.minAppVersion = Json.str(config, "minAppVersion");
			List<Object> orgs = Json.arr(config, "organizations");
			if (orgs != null) {
				for (Object o : orgs) {
					Map<String, Object> org = (Map<String, Object>) o;
					s.organizations.put(Json.str(org, "code").toUpperCase(), org);
				}
			}
		}

		File[] bookDirs = new File(seed, "books").listFiles(File::isDirectory);
		if (bookDirs != null) {
			java.util.Arrays.sort(bookDirs);
			for (File bd : bookDirs) {
				BookPackage book = BookPackage.load(bd);
				s.books.put(book.id, book);
			}
		}

		int[] colours = { 0xC62828, 0x00838F, 0xF9A825, 0x4E342E, 0x283593, 0x558B2F };
		for (Object o : readArray(new File(seed, "users.json"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.id = Json.str(m, "id");
			u.userName = Json.str(m, "userName");
			u.password = Json.str(m, "password");
			u.name = Json.str(m, "name");
			u.role = Json.str(m, "role");
			u.orgCode = Json.str(m, "organizationCode");
			u.maxDevices = (int) Json.num(m, "maxDevices", 2);
			u.colour = colours[s.users.size() % colours.length];
			List<Object> membership = Json.arr(m, "membership");
			if (membership != null) {
				for (Object mo : membership) {
					u.membership.add((Map<String, Object>) mo);
				}
			}
			List<Object> books = Json.arr(m, "books");
			if (books != null) {
				for (Object bo : books) {
					Map<String, Object> bm = (Map<String, Object>) bo;
					Entitlement e = new Entitlement();
					e.bookId = Json.str(bm, "bookId");
					if (!s.books.containsKey(e.bookId)) {
						throw new IOException("users.json: unknown book " + e.bookId);
					}
					String v = Json.str(bm, "version");
					e.deliveredVersion = v.isEmpty() ? null : v;
					e.revoked = Json.bool(bm, "revoked", false);
					e.revokeMessage = Json.str(bm, "revokeMessage");
					List<Object> subs = Json.arr(bm, "subscriptions");
					if (subs != null) {
						for (Object so : subs) {
							e.subscriptions.add(subscription((Map<String, Object>) so));
						}
					}
					u.books.put(e.bookId, e);
				}
			}
			s.users.put(u.id, u);
		}

		long seedTime = s.tick();
		for (Object o : readArray(new File(seed, "groups.json"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			Group g = new Group();
			g.id = Json.str(m, "id");
			g.bookId = Json.str(m, "bookId");
			g.title = Json.str(m, "title");
			g.code = Json.str(m, "groupCode");
			g.owners.addAll(Json.strings(m, "owners"));
			g.subscribers.addAll(Json.strings(m, "subscribers"));
			List<Object> invites = Json.arr(m, "invites");
			if (invites != null) {
				for (Object io : invites) {
					Invite inv = new Invite();
					inv.email = Json.str((Map<String, Object>) io, "email");
					inv.rejected = Json.bool((Map<String, Object>) io, "rejected", false);
					g.invites.add(inv);
				}
			}
			g.changed = seedTime;
			g.lastModifiedTime = formatModified(seedTime);
			s.groups.put(g.id, g);
		}

		for (Object o : readArray(new File(seed, "accesscodes.json"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			AccessCode c = new AccessCode();
			c.code = Json.str(m, "code");
			c.bookId = Json.str(m, "bookId");
			c.type = Json.str(m, "type");
			c.days = (int) Json.num(m, "days", 365);
			c.maxUses = (int) Json.num(m, "maxUses", 1);
			c.used = (int) Json.num(m, "used", 0);
			c.start = parseDate(Json.str(m, "startDate"), false);
			if (!Json.str(m, "deadline").isEmpty()) {
				c.deadline = parseDate(Json.str(m, "deadline"), true);
			}
			c.accessLevel = Json.str(m, "accessLevel");
			c.tpSubscriptionId = Json.str(m, "tpSubscriptionId");
			s.accessCodes.put(c.code.toUpperCase(), c);
		}

		for (Object o : readArray(new File(seed, "plans.json"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			s.plans.put(Json.str(m, "planId"), m);
		}

		for (Object o : readArray(new File(seed, "annotations.json"))) {
			Map<String, Object> m = (Map<String, Object>) o;
			Annotation a = new Annotation();
			a.id = Json.str(m, "id");
			a.bookId = Json.str(m, "bookId");
			a.owner = Json.str(m, "owner");
			a.data = m;
			a.changed = seedTime;
			s.annotations.put(a.id, a);
		}
		return s;
	}

	static Subscription subscription(Map<String, Object> m) {
		Subscription sub = new Subscription();
		sub.id = Json.str(m, "id");
		sub.type = Json.str(m, "type");
		sub.start = parseDate(Json.str(m, "startDate"), false);
		sub.expiry = parseDate(Json.str(m, "expiry"), true);
		sub.sample = Json.bool(m, "isSample", false);
		sub.accessLevel = Json.str(m, "accessLevel");
		sub.tpSubscriptionId = Json.str(m, "tpSubscriptionId");
		sub.canShare = Json.bool(m, "CAN_SHARE_TO_SERVER", true);
		return sub;
	}

	private static Map<String, Object> readObject(File f) throws IOException {
		if (!f.isFile()) {
			return null;
		}
		Map<String, Object> m = Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		if (m == null) {
			throw new IOException("not a JSON object: " + f);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> readArray(File f) throws IOException {
		if (!f.isFile()) {
			return new ArrayList<>();
		}
		try {
			Object v = Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
			if (v instanceof List) {
				return (List<Object>) v;
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(f + ": " + e.getMessage());
		}
		throw new IOException("not a JSON array: " + f);
	}
}
