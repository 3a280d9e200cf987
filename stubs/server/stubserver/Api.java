// Stand-in for the app's server (see StubServer): the endpoints that ApiUrls, UserProxy,
// BookshelfController, BookshelfMediator, DownloadManagerProxy, SyncController, MyGroupProxy,
// MyGroupEditProxy, UploadService, AssessmentBridge and StatementSender call. Every answer is
// computed from the request and the in-memory State; errors are {"error": code, "message": text}
// with the codes that ResponseErrorHandler and the callers handle.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.State.AccessCode;
import stubserver.State.Annotation;
import stubserver.State.Attempt;
import stubserver.State.Entitlement;
import stubserver.State.Group;
import stubserver.State.Invite;
import stubserver.State.Subscription;
import stubserver.State.Token;
import stubserver.State.Upload;
import stubserver.State.User;

final class Api {

	static final class Request {
		String method;
		/** Path segments after the base path; a trailing slash adds no segment. */
		List<String> path;
		Map<String, String> query = new LinkedHashMap<>();
		Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
		/** The base URL as the client reached it, e.g. http://10.0.2.2:8080/ops. */
		String base;

		String header(String name) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				if (h.getKey().equalsIgnoreCase(name)) {
					return h.getValue();
				}
			}
			return null;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as a JSON object, or an empty map when there is none or it is not an object. */
		Map<String, Object> json() {
			Map<String, Object> m = Json.parseObject(text());
			return m == null ? new LinkedHashMap<>() : m;
		}

		String seg(int i) {
			return i < path.size() ? path.get(i) : null;
		}
	}

	static final class Response {
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		byte[] body;

		static Response json(Object value) {
			Response r = new Response();
			r.body = Json.write(value).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Response bytes(String contentType, byte[] data) {
			Response r = new Response();
			r.contentType = contentType;
			r.body = data;
			return r;
		}

		static Response html(int status, String html) {
			Response r = bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			r.status = status;
			return r;
		}

		static Response notFound(String what) {
			Response r = json(Json.map("error", 1002, "message", "Not found: " + what));
			r.status = 404;
			return r;
		}
	}

	/** An answer {"error": code, "message": text}; thrown by the checks and turned into a body. */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Object code;

		ApiError(Object code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static ApiError error(Object code, String message) {
		return new ApiError(code, message);
	}

	private final State s;
	private final PasswordCipher cipher;

	Api(State state, PasswordCipher cipher) {
		this.s = state;
		this.cipher = cipher;
	}

	Response handle(Request r) {
		synchronized (s) {
			currentBase = r.base;
			try {
				if (!r.path.isEmpty() && r.path.get(0).equals("content")) {
					return content(r);
				}
				checkAppVersion(r);
				Object answer = route(r);
				if (answer instanceof Response) {
					return (Response) answer;
				}
				return answer == null ? Response.notFound(r.method + " /" + String.join("/", r.path)) : Response.json(answer);
			} catch (ApiError e) {
				Map<String, Object> body = Json.map("error", e.code, "message", e.getMessage());
				if (e instanceof AttemptInProgress) {
					body.put("attemptId", ((AttemptInProgress) e).attemptId);
				}
				return Response.json(body);
			}
		}
	}

	private Object route(Request r) {
		String p0 = r.seg(0);
		int n = r.path.size();
		if ("user".equals(p0) && n >= 2) {
			String p1 = r.seg(1);
			if (n == 2 && p1.equals("login")) {
				return post(r) ? login(r) : null;
			}
			if (n == 2 && p1.equals("register")) {
				return post(r) ? register(r) : null;
			}
			if (n == 3 && p1.equals("password") && r.seg(2).equals("recover")) {
				return post(r) ? recover(r) : null;
			}
			if (n == 3 && p1.equals("password") && r.seg(2).equals("reset")) {
				return post(r) ? reset(r) : null;
			}
			if (n == 3 && r.seg(2).equals("logout")) {
				return logout(r);
			}
			return userScoped(r);
		}
		if ("subscription".equals(p0) && n == 3 && r.seg(1).equals("book") && r.seg(2).equals("return_to_library")) {
			return post(r) ? returnToLibrary(r, auth(r)) : null;
		}
		// quizUrl + /user/{u}/book/{b}/submitTestAttempts/ (point ApiUrls.quizUrl at <base>/quiz)
		if ("quiz".equals(p0) && n == 6 && r.seg(1).equals("user") && r.seg(3).equals("book")
				&& r.seg(5).equals("submitTestAttempts")) {
			User u = userOf(r, auth(r), r.seg(2));
			return post(r) ? submitTestAttempts(r, u, r.seg(4)) : null;
		}
		return null;
	}

	private static boolean post(Request r) {
		return r.method.equals("POST");
	}

	private Object userScoped(Request r) {
		User u = userOf(r, auth(r), r.seg(1));
		List<String> p = r.path.subList(2, r.path.size());
		int n = p.size();
		String m = r.method;
		if (n == 0) {
			return null;
		}
		if (n == 1 && p.get(0).equals("bookshelf") && m.equals("POST")) {
			return bookshelf(r, u);
		}
		if (n == 2 && p.get(0).equals("plan") && m.equals("GET")) {
			return plan(p.get(1));
		}
		if (n <= 2 && p.get(0).equals("invite") && m.equals("POST")) {
			return redeem(r, u);
		}
		if (n == 2 && p.get(0).equals("invite") && m.equals("GET")) {
			return inviteOf(u, p.get(1));
		}
		if (n == 2 && p.get(0).equals("book") && p.get(1).equals("access") && m.equals("POST")) {
			return redeem(r, u);
		}
		if (n == 2 && p.get(0).equals("group")) {
			switch (m) {
			case "GET":
				return groupMembers(u, group(p.get(1)));
			case "PUT":
				return editGroup(r, u, group(p.get(1)));
			case "DELETE":
				return deleteGroup(u, group(p.get(1)));
			default:
				return null;
			}
		}
		if (n == 3 && p.get(0).equals("latestPSP") && p.get(1).equals("test")) {
			return latestPsp(u, p.get(2));
		}
		if (n < 3 || !p.get(0).equals("book")) {
			return null;
		}
		String b = bookId(p.get(1));
		String op = p.get(2);
		if (n == 3) {
			switch (op) {
			case "details":
				return m.equals("GET") ? details(r, u, b) : null;
			case "sync":
				return m.equals("POST") ? sync(r, u, b) : null;
			case "groups":
				return m.equals("GET") ? bookGroups(r, u, b) : null;
			case "lastread":
				return m.equals("POST") ? lastRead(r, u, b) : null;
			case "upload":
				return m.equals("POST") ? upload(r, u, b) : null;
			case "group":
				return m.equals("POST") ? createGroup(r, u, b) : null;
			case "generatePersonalAssessment":
				return personalAssessment(u, b);
			case "fetchpsp":
				return Json.map("contents", psp(u, b, null));
			default:
				return null;
			}
		}
		if (n == 5 && op.equals("version") && p.get(4).equals("changes") && m.equals("GET")) {
			return versionChanges(u, b, p.get(3));
		}
		if (n == 5 && op.equals("assessment") && p.get(4).equals("launch")) {
			return assessmentPage(r, u, b, p.get(3));
		}
		if (op.equals("group") && m.equals("POST")) {
			if (n == 6 && p.get(4).equals("invite") && p.get(5).equals("accept")) {
				return inviteAnswer(r, u, b, p.get(3));
			}
			if (n == 5 && p.get(4).equals("join")) {
				return join(u, b, p.get(3));
			}
			if (n == 5 && p.get(4).equals("exit")) {
				return exit(u, b, p.get(3));
			}
			if (n == 5 && p.get(4).equals("invite")) {
				return invite(r, u, b, p.get(3));
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ checks

	/** A book path segment: the reader passes the ISBN where ApiUrls names a book id (AssessmentBridge). */
	private String bookId(String segment) {
		if (s.books.containsKey(segment)) {
			return segment;
		}
		for (BookPackage b : s.books.values()) {
			if (Json.str(b.meta, "isbn").equals(segment)) {
				return b.id;
			}
		}
		return segment;
	}

	private void checkAppVersion(Request r) {
		String v = r.header("app-version");
		if (v != null && !s.minAppVersion.isEmpty() && compareVersions(v, s.minAppVersion) < 0) {
			throw error(999, "This version of the app is no longer supported. Please update the app.");
		}
	}

	static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? parseLong(x[i]) : 0;
			long q = i < y.length ? parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The user of the request's accessToken; error -1 when it is missing, unknown or expired. */
	private User auth(Request r) {
		String t = r.header("accessToken");
		Token token = t == null ? null : s.tokens.get(t.trim());
		if (token == null) {
			throw error(-1, "Your session has expired. Please log in again.");
		}
		if (token.expires < System.currentTimeMillis()) {
			s.tokens.remove(token.token);
			throw error(-1, "Your session has expired. Please log in again.");
		}
		User u = s.users.get(token.userId);
		if (u == null) {
			throw error(-1, "Your session has expired. Please log in again.");
		}
		return u;
	}

	private static User userOf(Request r, User u, String pathUserId) {
		if (!u.id.equals(pathUserId)) {
			throw error(62, "Invalid user");
		}
		return u;
	}

	/** The user's entitlement to the book, checked for the reader calls that send bookVersion. */
	private Entitlement readerBook(Request r, User u, String bookId, Object missingCode) {
		Entitlement e = u.books.get(bookId);
		if (e == null || !s.books.containsKey(bookId)) {
			throw error(missingCode, "Invalid book");
		}
		if (e.revoked) {
			throw error(120, revokeMessage(e));
		}
		String v = r.header("bookVersion");
		if (v != null && !v.trim().isEmpty() && !v.trim().equals(delivered(e))) {
			throw error(119, "A newer version of this book is available. Please update the book.");
		}
		return e;
	}

	private String revokeMessage(Entitlement e) {
		return e.revokeMessage == null || e.revokeMessage.isEmpty() ? "This book has been withdrawn." : e.revokeMessage;
	}

	private String delivered(Entitlement e) {
		return e.deliveredVersion != null ? e.deliveredVersion : s.books.get(e.bookId).latestVersion();
	}

	private static boolean active(Subscription sub) {
		return sub.expiry >= System.currentTimeMillis();
	}

	private static boolean hasActive(Entitlement e) {
		for (Subscription sub : e.subscriptions) {
			if (active(sub)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ user

	private Object login(Request r) {
		Map<String, Object> b = r.json();
		String name = Json.str(b, "userName");
		if (name.isEmpty()) {
			name = Json.str(b, "name");
		}
		if (name.isEmpty()) {
			throw error(0, "Login failed: no user name.");
		}
		User u = s.userByName(name);
		if (u == null) {
			throw error(23, "User name does not exist.");
		}
		if (u.failedLogins >= s.maxLoginAttempts) {
			throw error(52, "Too many failed attempts. Please reset your password.");
		}
		String sent = Json.str(b, "password");
		String decrypted = cipher.decrypt(sent);
		boolean ok = decrypted != null ? u.password.equals(decrypted) : u.password.equals(sent);
		if (!ok) {
			u.failedLogins++;
			if (u.failedLogins >= s.maxLoginAttempts) {
				throw error(52, "Too many failed attempts. Please reset your password.");
			}
			throw error(1, "Invalid user name or password.");
		}
		String org = Json.str(b, "organizationCode");
		if (!org.isEmpty() && !org.equalsIgnoreCase(u.orgCode)) {
			throw error(36, "Invalid organization code.");
		}
		String device = Json.str(b, "deviceId");
		if (device.isEmpty()) {
			device = Json.str(Json.obj(b, "deviceInfo"), "id");
		}
		if (!device.isEmpty() && !u.devices.contains(device)) {
			if (u.devices.size() >= u.maxDevices) {
				throw error(2, "The maximum number of devices is already registered.");
			}
			u.devices.add(device);
		}
		u.failedLogins = 0;
		Token t = new Token();
		t.token = s.randomToken();
		t.userId = u.id;
		t.expires = System.currentTimeMillis() + s.tokenLifetimeMillis;
		s.tokens.put(t.token, t);

		Map<String, Object> org2 = s.organizations.get(u.orgCode.toUpperCase());
		return Json.map("userId", u.id, "name", u.name, "userName", u.userName, "email", u.userName,
				"role", u.role, "orgId", org2 == null ? "" : Json.str(org2, "id"), "organizationCode", u.orgCode,
				"imageUrl", r.base + "/content/users/" + u.id + ".png", "accessToken", t.token,
				"userReference", u.id, "userReference_ua_id", "ua-" + u.id);
	}

	private Object register(Request r) {
		Map<String, Object> b = r.json();
		String userName = Json.str(b, "userName").trim();
		String password = Json.str(b, "password");
		if (userName.isEmpty() || password.isEmpty() || !userName.contains("@")) {
			throw error(29, "Please give an e-mail address and a password.");
		}
		if (b.containsKey("ageConditionAccepted") && !Json.bool(b, "ageConditionAccepted", false)) {
			throw error(51, "Please accept the terms and conditions.");
		}
		if (s.userByName(userName) != null) {
			throw error(35, "This user name already exists.");
		}
		String org = Json.str(b, "orgCode");
		if (!org.isEmpty() && !s.organizations.containsKey(org.toUpperCase())) {
			throw error(36, "Invalid organization code.");
		}
		User u = new User();
		u.id = s.newId("u");
		u.userName = userName;
		u.password = password;
		String name = Json.str(b, "name");
		if (name.isEmpty()) {
			name = (Json.str(b, "firstName") + " " + Json.str(b, "lastName")).trim();
		}
		u.name = name.isEmpty() ? userName : name;
		u.role = "student";
		u.orgCode = org;
		u.maxDevices = 2;
		u.colour = 0x00695C;
		s.users.put(u.id, u);
		s.outbox.add(new State.Mail(userName, "Welcome", "Your account " + userName + " is ready. You can log in now."));
		return Json.map("status", true, "userId", u.id);
	}

	private Object recover(Request r) {
		String userName = Json.str(r.json(), "userName");
		User u = s.userByName(userName);
		if (u == null) {
			throw error(23, "User name does not exist.");
		}
		String code = s.randomCode(8);
		s.recoveryCodes.put(code, u.id);
		s.outbox.add(new State.Mail(u.userName, "Reset your password",
				"Open ereader://reset?recoveryCode=" + code + "&useremail=" + u.userName + " in the app to choose a new password."
						+ " Recovery code: " + code));
		return Json.map("status", true);
	}

	private Object reset(Request r) {
		Map<String, Object> b = r.json();
		String code = Json.str(b, "recoveryCode").trim();
		String userId = s.recoveryCodes.get(code);
		User u = userId == null ? null : s.users.get(userId);
		if (u == null) {
			throw error(31, "Invalid recovery code.");
		}
		String password = Json.str(b, "newPassword");
		if (password.isEmpty()) {
			throw error(29, "Please give a new password.");
		}
		u.password = password;
		u.failedLogins = 0;
		s.recoveryCodes.remove(code);
		return Json.map("status", true);
	}

	private Object logout(Request r) {
		String t = r.header("accessToken");
		if (t != null) {
			Token token = s.tokens.get(t.trim());
			if (token != null && token.userId.equals(r.seg(1))) {
				s.tokens.remove(token.token);
			}
		}
		return Json.map("status", true);
	}

	// ------------------------------------------------------------------ bookshelf and books

	@SuppressWarnings("unchecked")
	private Object bookshelf(Request r, User u) {
		Map<String, Object> body = r.json();
		Map<String, Map<String, Object>> sent = new LinkedHashMap<>();
		List<Object> books = Json.arr(body, "books");
		if (books != null) {
			for (Object o : books) {
				if (o instanceof Map) {
					sent.put(Json.str((Map<String, Object>) o, "id"), (Map<String, Object>) o);
				}
			}
		}
		String tpFilter = null;
		List<Object> filters = Json.arr(body, "filters");
		if (filters != null) {
			for (Object o : filters) {
				if (o instanceof Map && Json.str((Map<String, Object>) o, "type").equals("tPSubscription")) {
					tpFilter = Json.str((Map<String, Object>) o, "value");
				}
			}
		}
		List<Object> out = new ArrayList<>();
		for (Entitlement e : u.books.values()) {
			if (tpFilter != null && !hasTpSubscription(e, tpFilter)) {
				continue;
			}
			Map<String, Object> entry = sent.get(e.bookId);
			String version;
			if (entry == null || Json.str(entry, "version").isEmpty()) {
				version = delivered(e);
			} else {
				mergeLastRead(e, entry.get("lastReadLocation"));
				// The app knows this book: tell it the latest version (an update when it differs).
				e.deliveredVersion = s.books.get(e.bookId).latestVersion();
				version = e.deliveredVersion;
			}
			out.add(bookJson(r, u, e, version, false));
		}
		return Json.map("books", out, "membership", membership(u));
	}

	private static boolean hasTpSubscription(Entitlement e, String value) {
		for (Subscription sub : e.subscriptions) {
			if (sub.tpSubscriptionId.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the newer of the stored and the sent last-read location (by their "timestamp"). */
	@SuppressWarnings("unchecked")
	private static void mergeLastRead(Entitlement e, Object sent) {
		Map<String, Object> loc = sent instanceof Map ? (Map<String, Object>) sent
				: sent instanceof String ? Json.parseObject((String) sent) : null;
		if (loc == null || !loc.containsKey("timestamp")) {
			return;
		}
		if (e.lastRead == null || timestamp(loc) > timestamp(e.lastRead)) {
			e.lastRead = Json.copy(loc);
		}
	}

	private static long timestamp(Map<String, Object> loc) {
		Object t = loc.get("timestamp");
		if (t instanceof Number) {
			return ((Number) t).longValue();
		}
		return State.parseDate(t == null ? "" : t.toString(), false);
	}

	private List<Object> membership(User u) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : u.membership) {
			Map<String, Object> j = Json.copy(m);
			long expiry = State.parseDate(Json.str(m, "expiry"), true);
			j.put("userId", u.id);
			j.put("expiry", State.formatExpiry(expiry));
			j.put("status", expiry >= System.currentTimeMillis() ? "active" : "expired");
			if (!j.containsKey("drmMobileEnabled")) {
				j.put("drmMobileEnabled", true);
			}
			out.add(j);
		}
		return out;
	}

	private Map<String, Object> bookJson(Request r, User u, Entitlement e, String version, boolean detail) {
		BookPackage b = s.books.get(e.bookId);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", b.id);
		m.put("title", Json.str(b.meta, "title"));
		m.put("isbn", Json.str(b.meta, "isbn"));
		m.put("author", Json.str(b.meta, "author"));
		m.put("publisher", Json.str(b.meta, "publisher"));
		m.put("description", Json.str(b.meta, "description"));
		m.put("copyright", Json.str(b.meta, "copyright"));
		m.put("type", Json.str(b.meta, "type").isEmpty() ? "epub" : Json.str(b.meta, "type"));
		m.put("version", version);
		m.put("cover", r.base + "/content/covers/" + b.id + ".png?v=" + version);
		m.put("src_url", r.base + "/content/src/" + b.id);
		m.put("package_doc_path", b.packageDocPath);
		m.put("download_url", r.base + "/content/books/" + b.id + "/" + version + "/" + Json.str(b.meta, "isbn") + ".epub");
		m.put("opcr_url", r.base + "/content/opcr/" + b.id);
		m.put("encryptionKey", "");
		m.put("bookStatus", e.revoked ? 3 : version.equals(e.detailsVersion) ? 1 : 0);
		if (e.revoked) {
			m.put("revokeMessage", revokeMessage(e));
		}
		long expiry = 0;
		List<Object> subs = new ArrayList<>();
		for (Subscription sub : e.subscriptions) {
			expiry = Math.max(expiry, sub.expiry);
			subs.add(subscriptionJson(sub));
		}
		m.put("expiry", State.formatExpiry(expiry));
		m.put("subscriptions", subs);
		m.put("pages", b.spine.size());
		m.put("pendingInvites", pendingInvites(u, b.id).size());
		m.put("totalGroups", customGroups(u, b.id).size());
		m.put("isSearchDBEncrypted", false);
		m.put("requireCustomSelection", false);
		m.put("isEnrichmentSecured", false);
		m.put("isPublished", true);
		m.put("ttsEnabled", Json.bool(b.meta, "ttsEnabled", true));
		m.put("glossaryDefined", b.glossary);
		m.put("groupSuppression", false);
		m.put("chaptersAssessmentMapping", b.chaptersAssessmentMapping());
		if (e.lastRead != null) {
			m.put("lastReadLocation", Json.copy(e.lastRead));
		}
		Map<String, Object> userState = userState(u, b.id);
		if (userState != null) {
			m.put("userState", userState);
		}
		if (detail) {
			List<Object> groups = new ArrayList<>();
			for (Map<String, Object> g : memberGroups(u, b.id)) {
				groups.add(g);
			}
			for (Group g : pendingInvites(u, b.id)) {
				Map<String, Object> j = groupJson(g);
				j.put("hasStatusPending", true);
				groups.add(j);
			}
			m.put("groups", groups);
		}
		return m;
	}

	private static Map<String, Object> subscriptionJson(Subscription sub) {
		Map<String, Object> j = Json.map("id", sub.id, "type", sub.type, "status", active(sub) ? "active" : "expired",
				"expiry", State.formatExpiry(sub.expiry), "startDate", State.formatExpiry(sub.start),
				"isSample", sub.sample, "accessLevel", sub.accessLevel, "CAN_SHARE_TO_SERVER", sub.canShare);
		if (!sub.tpSubscriptionId.isEmpty()) {
			j.put("tpSubscriptionId", sub.tpSubscriptionId);
		}
		return j;
	}

	private Object plan(String planId) {
		Map<String, Object> plan = s.plans.get(planId);
		if (plan == null) {
			throw error(29, "Unknown plan " + planId);
		}
		return Json.map("planId", planId, "subjectName", Json.str(plan, "subjectName"), "listOfBooks",
				Json.strings(plan, "books"));
	}

	private Object details(Request r, User u, String bookId) {
		Entitlement e = u.books.get(bookId);
		BookPackage b = s.books.get(bookId);
		boolean ignoreSubscription = "true".equalsIgnoreCase(r.header("ignoreSubscriptionCheck"));
		if (e == null) {
			if (!ignoreSubscription || b == null) {
				throw error(34, "Invalid book");
			}
			// The redeem screen describes a book the user does not hold yet: the same book, no subscriptions.
			e = new Entitlement();
			e.bookId = b.id;
			return bookJson(r, u, e, b.latestVersion(), true);
		}
		if (e.revoked) {
			throw error(120, revokeMessage(e));
		}
		if (!ignoreSubscription && !hasActive(e)) {
			throw error(28, "Your subscription to this book has expired.");
		}
		String version = delivered(e);
		e.detailsVersion = version;
		return bookJson(r, u, e, version, true);
	}

	private Object versionChanges(User u, String bookId, String oldVersion) {
		if (!u.books.containsKey(bookId)) {
			throw error(34, "Invalid book");
		}
		Map<String, Object> changes = s.books.get(bookId).changesSince(oldVersion);
		if (changes == null) {
			throw error(34, "Unknown version " + oldVersion);
		}
		return changes;
	}

	private Object lastRead(Request r, User u, String bookId) {
		Entitlement e = readerBook(r, u, bookId, 34);
		Map<String, Object> loc = Json.parseObject(r.text());
		if (loc == null) {
			throw error(29, "The last-read location is not a JSON object.");
		}
		if (!loc.containsKey("timestamp")) {
			loc.put("timestamp", System.currentTimeMillis());
		}
		e.lastRead = loc;
		return Json.map("status", true);
	}

	private Object redeem(Request r, User u) {
		Map<String, Object> b = r.json();
		String code = Json.str(b, "code").trim();
		AccessCode c = s.accessCodes.get(code.toUpperCase());
		long now = System.currentTimeMillis();
		if (c == null) {
			throw error(33, "Invalid access code.");
		}
		if (c.start > now) {
			throw error(40, "This access code cannot be used yet.");
		}
		if (c.deadline < now) {
			throw error(39, "The last date to use this access code has passed.");
		}
		if (c.used >= c.maxUses) {
			throw error(19, "This access code has already been used.");
		}
		String bookId = Json.str(b, "bookId");
		if (!bookId.isEmpty() && !bookId.equals(c.bookId)) {
			throw error(34, "This access code is for another book.");
		}
		Entitlement e = u.books.get(c.bookId);
		if (e != null) {
			for (Subscription sub : e.subscriptions) {
				if (sub.type.equals(c.type) && active(sub)) {
					throw error(21, "You already have this book.");
				}
			}
		}
		if (c.type.equals("library")) {
			int borrowed = 0;
			for (Entitlement other : u.books.values()) {
				for (Subscription sub : other.subscriptions) {
					if (sub.type.equals("library") && active(sub)) {
						borrowed++;
					}
				}
			}
			for (Map<String, Object> m : u.membership) {
				long max = Json.num(m, "maxBooksAllowed", -1);
				if (Json.str(m, "type").equals("library") && max >= 0 && borrowed >= max) {
					throw error(20, "You have borrowed as many books as your library allows.");
				}
			}
		}
		if (e == null) {
			e = new Entitlement();
			e.bookId = c.bookId;
			u.books.put(c.bookId, e);
		}
		e.subscriptions.removeIf(sub -> sub.type.equals(c.type));
		Subscription sub = new Subscription();
		sub.id = s.newId("s-");
		sub.type = c.type;
		sub.start = now;
		sub.expiry = now + c.days * 24L * 3600 * 1000;
		sub.accessLevel = c.accessLevel;
		sub.tpSubscriptionId = c.tpSubscriptionId;
		e.subscriptions.add(sub);
		c.used++;
		return Json.map("status", true, "success", true, "bookId", c.bookId, "subscriptionId", sub.id);
	}

	private Object returnToLibrary(Request r, User u) {
		String id = Json.str(r.json(), "subscriptionId");
		for (Iterator<Entitlement> it = u.books.values().iterator(); it.hasNext();) {
			Entitlement e = it.next();
			for (Subscription sub : e.subscriptions) {
				if (sub.id.equals(id) && sub.type.equals("library")) {
					e.subscriptions.remove(sub);
					if (e.subscriptions.isEmpty()) {
						it.remove();
					}
					return Json.map("success", true, "status", true);
				}
			}
		}
		throw error(58, "Subscription not found.");
	}

	// ------------------------------------------------------------------ sync

	@SuppressWarnings("unchecked")
	private Object sync(Request r, User u, String bookId) {
		readerBook(r, u, bookId, 34);
		Map<String, Object> body = r.json();
		if (body.get("syncData") instanceof String) {
			Map<String, Object> inner = Json.parseObject((String) body.get("syncData"));
			body = inner == null ? new LinkedHashMap<>() : inner;
		}
		long since = State.parseSyncTime(Json.str(body, "lastSyncTime"));
		List<String> filter = Json.strings(body, "syncFilter");
		boolean wantAnnotations = filter.isEmpty() || filter.contains("annotations");
		boolean wantBookmarks = filter.isEmpty() || filter.contains("bookmarks");

		Set<String> received = new LinkedHashSet<>();
		List<Object> sentAnnotations = Json.arr(body, "annotations");
		if (sentAnnotations != null) {
			for (Object o : sentAnnotations) {
				if (!(o instanceof Map)) {
					continue;
				}
				Map<String, Object> data = Json.copy((Map<String, Object>) o);
				String id = Json.str(data, "id");
				if (id.isEmpty()) {
					continue;
				}
				Annotation a = s.annotations.get(id);
				if (a != null && !a.owner.equals(u.id)) {
					continue; // only the owner changes an annotation
				}
				if (a == null) {
					a = new Annotation();
					a.id = id;
					a.owner = u.id;
					s.annotations.put(id, a);
				}
				a.bookId = bookId;
				data.put("bookId", bookId);
				data.put("owner", a.owner);
				data.put("userId", a.owner);
				data.put("isDirty", false);
				a.data = data;
				a.deleted = false;
				a.changed = s.tick();
				applyUploads(a);
				received.add(id);
			}
		}
		Set<String> deletedNow = new LinkedHashSet<>();
		for (String id : ids(Json.arr(body, "deletedAnnotations"))) {
			Annotation a = s.annotations.get(id);
			if (a != null && a.owner.equals(u.id) && !a.deleted) {
				a.deleted = true;
				a.changed = s.tick();
			}
			deletedNow.add(id);
		}

		Map<String, Map<String, Object>> marks = s.bookmarks.computeIfAbsent(State.key(u.id, bookId), k -> new LinkedHashMap<>());
		List<Object> sentMarks = Json.arr(body, "bookmarks");
		if (sentMarks != null && !body.containsKey("deletedBookmarks")) {
			marks.clear(); // the whole list (sendAllBookmarksInSync) is the user's set for the book
		}
		if (sentMarks != null) {
			for (Object o : sentMarks) {
				if (o instanceof Map) {
					Map<String, Object> bm = Json.copy((Map<String, Object>) o);
					String id = Json.str(bm, "id");
					if (id.isEmpty()) {
						continue;
					}
					if (Json.bool(bm, "isDeleted", false)) {
						marks.remove(id);
					} else {
						bm.put("isDirty", false);
						marks.put(id, bm);
					}
				}
			}
		}
		for (String id : ids(Json.arr(body, "deletedBookmarks"))) {
			marks.remove(id);
		}

		List<Object> existingList = Json.arr(body, "existingAnnotations");
		Set<String> existing = existingList == null ? null : new LinkedHashSet<>(ids(existingList));
		List<Object> annotations = new ArrayList<>();
		Set<String> deleted = new LinkedHashSet<>();
		if (wantAnnotations) {
			for (Annotation a : s.annotations.values()) {
				// Annotations just received go back as stored: the app marks its copies clean
				// only from the annotations a sync returns.
				if (!a.bookId.equals(bookId) || deletedNow.contains(a.id)) {
					continue;
				}
				boolean visible = !a.deleted && visible(u, a);
				boolean clientHas = existing != null && existing.contains(a.id);
				if (visible && (a.changed > since || (existing != null && !clientHas))) {
					annotations.add(Json.copy(a.data));
				} else if (!visible && (clientHas || (existing == null && since > 0 && a.changed > since))) {
					deleted.add(a.id);
				}
			}
			if (existing != null) {
				for (String id : existing) {
					if (!s.annotations.containsKey(id) && !received.contains(id) && !deletedNow.contains(id)) {
						deleted.add(id);
					}
				}
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("lastSyncTime", State.formatSyncTime(s.tick()));
		out.put("annotations", annotations);
		out.put("deletedAnnotations", new ArrayList<>(deleted));
		if (wantBookmarks) {
			out.put("bookmarks", new ArrayList<Object>(Json.copy(new ArrayList<>(marks.values()))));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(List<Object> list) {
		List<String> out = new ArrayList<>();
		if (list != null) {
			for (Object o : list) {
				if (o instanceof Map) {
					String id = Json.str((Map<String, Object>) o, "id");
					if (!id.isEmpty()) {
						out.add(id);
					}
				} else if (o != null) {
					out.add(o.toString());
				}
			}
		}
		return out;
	}

	private boolean visible(User u, Annotation a) {
		if (a.owner.equals(u.id)) {
			return true;
		}
		if (!u.books.containsKey(a.bookId)) {
			return false;
		}
		for (String g : Json.strings(a.data, "groups")) {
			if (isMember(u, g, a.bookId)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ uploads

	private Object upload(Request r, User u, String bookId) {
		readerBook(r, u, bookId, 34);
		Map<String, Multipart.Part> parts = Multipart.parse(r.header("Content-Type"), r.body);
		Multipart.Part file = parts == null ? null : parts.get("filename");
		Multipart.Part annotation = parts == null ? null : parts.get("annotationId");
		if (file == null || annotation == null || annotation.text().trim().isEmpty()) {
			throw error(29, "The upload needs the parts filename and annotationId.");
		}
		Upload up = new Upload();
		up.id = s.newId("up");
		up.userId = u.id;
		up.bookId = bookId;
		up.annotationId = annotation.text().trim();
		Multipart.Part fileId = parts.get("fileId");
		up.fileId = fileId == null ? "" : fileId.text().trim();
		up.name = file.fileName == null || file.fileName.isEmpty() ? up.annotationId : file.fileName;
		up.contentType = file.contentType;
		up.data = file.data;
		s.uploads.put(up.id, up);
		String url = uploadUrl(r.base, up);
		Annotation a = s.annotations.get(up.annotationId);
		if (a != null && a.owner.equals(u.id)) {
			if (applyUpload(a, up, url)) {
				a.changed = s.tick();
			}
		}
		return Json.map("status", true, "annotationId", up.annotationId, "fileId", up.fileId, "downloadUrl", url);
	}

	private String uploadUrl(String base, Upload up) {
		return base + "/content/uploads/" + up.id + "/" + URLEncoder.encode(up.name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Puts the download URLs of uploads already received into a newly synced annotation. */
	private void applyUploads(Annotation a) {
		for (Upload up : s.uploads.values()) {
			if (up.annotationId.equals(a.id) && up.userId.equals(a.owner)) {
				applyUpload(a, up, uploadUrl(currentBase, up));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean applyUpload(Annotation a, Upload up, String url) {
		if (up.fileId.isEmpty()) {
			a.data.put("downloadUrl", url);
			return true;
		}
		List<Object> files = Json.arr(a.data, "files");
		if (files != null) {
			for (Object o : files) {
				if (o instanceof Map && Json.str((Map<String, Object>) o, "id").equals(up.fileId)) {
					((Map<String, Object>) o).put("downloadUrl", url);
					return true;
				}
			}
		}
		return false;
	}

	/** The base URL of the request being handled, as the client reached the server. */
	private String currentBase = "";

	// ------------------------------------------------------------------ groups

	private String privateGroupId(User u, String bookId) {
		return "prv-" + u.id + "-" + bookId;
	}

	private static String publicGroupId(String bookId) {
		return "pub-" + bookId;
	}

	private boolean isMember(User u, String groupId, String bookId) {
		if (groupId.equals(publicGroupId(bookId))) {
			return u.books.containsKey(bookId);
		}
		if (groupId.equals(privateGroupId(u, bookId))) {
			return true;
		}
		Group g = s.groups.get(groupId);
		return g != null && g.bookId.equals(bookId) && (g.owners.contains(u.id) || g.subscribers.contains(u.id));
	}

	private List<Group> customGroups(User u, String bookId) {
		List<Group> out = new ArrayList<>();
		for (Group g : s.groups.values()) {
			if (g.bookId.equals(bookId) && (g.owners.contains(u.id) || g.subscribers.contains(u.id))) {
				out.add(g);
			}
		}
		return out;
	}

	private List<Group> pendingInvites(User u, String bookId) {
		List<Group> out = new ArrayList<>();
		for (Group g : s.groups.values()) {
			if (g.bookId.equals(bookId) && invitation(g, u) != null && !invitation(g, u).rejected
					&& !g.owners.contains(u.id) && !g.subscribers.contains(u.id)) {
				out.add(g);
			}
		}
		return out;
	}

	private static Invite invitation(Group g, User u) {
		for (Invite i : g.invites) {
			if (i.email.equalsIgnoreCase(u.userName)) {
				return i;
			}
		}
		return null;
	}

	/** The user's groups for the book as the app stores them: own (private), everyone (public), the rest. */
	private List<Map<String, Object>> memberGroups(User u, String bookId) {
		List<Map<String, Object>> out = new ArrayList<>();
		long bookUsers = 0;
		for (User other : s.users.values()) {
			if (other.books.containsKey(bookId)) {
				bookUsers++;
			}
		}
		String seedTime = State.formatModified(0);
		out.add(Json.map("id", privateGroupId(u, bookId), "title", "Only me", "groupType", "private",
				"lastModifiedTime", seedTime, "owners", List.of(person(u)), "totalSubscribers", 0,
				"bookshelves", List.of(Json.map("id", u.id)), "bookId", bookId));
		out.add(Json.map("id", publicGroupId(bookId), "title", "Everyone", "groupType", "public",
				"lastModifiedTime", seedTime, "owners", new ArrayList<>(), "totalSubscribers", bookUsers,
				"bookshelves", new ArrayList<>(), "bookId", bookId));
		for (Group g : customGroups(u, bookId)) {
			out.add(groupJson(g));
		}
		return out;
	}

	private Map<String, Object> groupJson(Group g) {
		List<Object> owners = new ArrayList<>();
		List<Object> shelves = new ArrayList<>();
		for (String id : g.owners) {
			User o = s.users.get(id);
			if (o != null) {
				owners.add(person(o));
				shelves.add(Json.map("id", id));
			}
		}
		for (String id : g.subscribers) {
			shelves.add(Json.map("id", id));
		}
		return Json.map("id", g.id, "title", g.title, "groupType", "custom", "lastModifiedTime", g.lastModifiedTime,
				"owners", owners, "totalSubscribers", g.subscribers.size(), "groupCode", g.code,
				"bookshelves", shelves, "bookId", g.bookId);
	}

	private static Map<String, Object> person(User u) {
		return Json.map("id", u.id, "name", u.name, "email", u.userName);
	}

	private void touch(Group g) {
		g.changed = s.tick();
		g.lastModifiedTime = State.formatModified(g.changed);
	}

	private Group group(String id) {
		Group g = s.groups.get(id);
		if (g == null) {
			throw error(9, "Invalid group id.");
		}
		return g;
	}

	/** A group of the book by id or by code (the app passes either to invite/accept). */
	private Group groupOfBook(String bookId, String idOrCode) {
		Group g = s.groups.get(idOrCode);
		if (g == null) {
			for (Group x : s.groups.values()) {
				if (x.code.equalsIgnoreCase(idOrCode)) {
					g = x;
				}
			}
		}
		if (g == null) {
			throw error(9, "Invalid group id.");
		}
		if (!g.bookId.equals(bookId)) {
			throw error(60, "This group belongs to another book.");
		}
		return g;
	}

	private Object bookGroups(Request r, User u, String bookId) {
		readerBook(r, u, bookId, 6);
		Set<String> known = new LinkedHashSet<>();
		String param = r.query.get("groups");
		if (param != null) {
			for (String id : param.split(",")) {
				if (!id.trim().isEmpty()) {
					known.add(id.trim());
				}
			}
		}
		long since = State.parseSyncTime(r.query.get("lastSyncTime"));
		List<Object> subscribed = new ArrayList<>();
		List<Object> updated = new ArrayList<>();
		Set<String> current = new LinkedHashSet<>();
		for (Map<String, Object> g : memberGroups(u, bookId)) {
			String id = Json.str(g, "id");
			current.add(id);
			Group stored = s.groups.get(id);
			if (!known.contains(id)) {
				subscribed.add(g);
			} else if (stored != null && stored.changed > since) {
				updated.add(g);
			}
		}
		List<Object> unsubscribed = new ArrayList<>();
		for (String id : known) {
			if (!current.contains(id)) {
				unsubscribed.add(id);
			}
		}
		return Json.map("subscribedGroups", subscribed, "unsubscribedGroups", unsubscribed, "updatedGroups", updated);
	}

	private Object createGroup(Request r, User u, String bookId) {
		if (!u.books.containsKey(bookId)) {
			throw error(34, "Invalid book");
		}
		String title = Json.str(r.json(), "title").trim();
		if (title.isEmpty()) {
			throw error(138, "A group needs a title.");
		}
		Group g = new Group();
		g.id = s.newId("g");
		g.bookId = bookId;
		g.title = title;
		do {
			g.code = s.randomCode(4) + "-" + s.randomCode(4);
		} while (codeTaken(g.code));
		g.owners.add(u.id);
		touch(g);
		s.groups.put(g.id, g);
		return groupJson(g);
	}

	private boolean codeTaken(String code) {
		for (Group g : s.groups.values()) {
			if (g.code.equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}

	private Object inviteAnswer(Request r, User u, String bookId, String idOrCode) {
		Group g = groupOfBook(bookId, idOrCode);
		Invite inv = invitation(g, u);
		if (inv == null) {
			throw error(53, "There is no invitation to this group.");
		}
		boolean accept = Json.bool(r.json(), "accept", false);
		if (accept) {
			if (!u.books.containsKey(bookId)) {
				throw error(58, "You do not have this book.");
			}
			g.invites.remove(inv);
			if (!g.subscribers.contains(u.id) && !g.owners.contains(u.id)) {
				g.subscribers.add(u.id);
			}
		} else {
			inv.rejected = true;
		}
		touch(g);
		Map<String, Object> j = groupJson(g);
		j.put("status", true);
		return j;
	}

	/** The invitation link's inviteId is the group's id or code: the book and group of the user's invitation. */
	private Object inviteOf(User u, String idOrCode) {
		for (Group g : s.groups.values()) {
			if ((g.id.equals(idOrCode) || g.code.equalsIgnoreCase(idOrCode)) && invitation(g, u) != null) {
				return Json.map("bookId", g.bookId, "groupId", g.id);
			}
		}
		throw error(53, "There is no invitation to this group.");
	}

	private Object join(User u, String bookId, String code) {
		if (!u.books.containsKey(bookId)) {
			throw error(58, "You do not have this book.");
		}
		Group g = null;
		for (Group x : s.groups.values()) {
			if (x.code.equalsIgnoreCase(code)) {
				g = x;
			}
		}
		if (g == null) {
			throw error(56, "Invalid group code.");
		}
		if (!g.bookId.equals(bookId)) {
			throw error(60, "This group belongs to another book.");
		}
		if (g.owners.contains(u.id) || g.subscribers.contains(u.id)) {
			throw error(55, "You have already joined this group.");
		}
		g.subscribers.add(u.id);
		Invite inv = invitation(g, u);
		if (inv != null) {
			g.invites.remove(inv);
		}
		touch(g);
		return groupJson(g);
	}

	private Object exit(User u, String bookId, String groupId) {
		Group g = groupOfBook(bookId, groupId);
		if (g.owners.contains(u.id)) {
			if (g.owners.size() == 1) {
				throw error(138, "The only owner cannot leave the group; delete it or add another owner.");
			}
			g.owners.remove(u.id);
		} else if (!g.subscribers.remove(u.id)) {
			throw error(7, "You have not joined this group.");
		}
		touch(g);
		return Json.map("status", true, "success", true);
	}

	private Object invite(Request r, User u, String bookId, String groupId) {
		Group g = groupOfBook(bookId, groupId);
		if (!g.owners.contains(u.id)) {
			throw error(138, "Only an owner can invite members.");
		}
		List<String> emails = Json.strings(r.json(), "userEmails");
		if (emails.isEmpty()) {
			throw error(29, "No e-mail addresses given.");
		}
		List<String> unknown = new ArrayList<>();
		for (String email : emails) {
			if (s.userByName(email) == null) {
				unknown.add(email);
			}
		}
		if (!unknown.isEmpty()) {
			throw error(61, "No account for " + String.join(", ", unknown));
		}
		List<String> invited = new ArrayList<>();
		for (String email : emails) {
			User invitee = s.userByName(email);
			if (g.owners.contains(invitee.id) || g.subscribers.contains(invitee.id)) {
				continue;
			}
			Invite inv = invitation(g, invitee);
			if (inv == null) {
				inv = new Invite();
				inv.email = invitee.userName;
				g.invites.add(inv);
			}
			inv.rejected = false;
			invited.add(invitee.userName);
			s.outbox.add(new State.Mail(invitee.userName, "Invitation to " + g.title,
					u.name + " invites you to the group \"" + g.title + "\" (group code " + g.code + ")."
							+ " Open ereader://open?#invite/invite/" + g.code + " in the app."));
		}
		touch(g);
		return Json.map("status", true, "invited", invited);
	}

	private Object groupMembers(User u, Group g) {
		if (!g.owners.contains(u.id) && !g.subscribers.contains(u.id) && invitation(g, u) == null) {
			throw error(7, "You have not joined this group.");
		}
		List<Object> owners = new ArrayList<>();
		for (String id : g.owners) {
			User o = s.users.get(id);
			if (o != null) {
				owners.add(person(o));
			}
		}
		List<Object> subscribers = new ArrayList<>();
		for (String id : g.subscribers) {
			User o = s.users.get(id);
			if (o != null) {
				subscribers.add(person(o));
			}
		}
		List<Object> invited = new ArrayList<>();
		for (Invite i : g.invites) {
			User o = s.userByName(i.email);
			invited.add(Json.map("id", o == null ? "" : o.id, "name", o == null ? i.email : o.name, "email", i.email,
					"rejected", i.rejected));
		}
		return Json.map("id", g.id, "title", g.title, "groupType", "custom", "groupCode", g.code,
				"lastModifiedTime", g.lastModifiedTime, "owners", owners, "invitedMembers", invited,
				"subscribers", subscribers);
	}

	/**
	 * The app sends the owner ids it wants, the removed member ids and the removed invitations'
	 * e-mails. Owners not among the members are ignored; every other remaining member becomes a
	 * subscriber. An empty owner list keeps the owners.
	 */
	@SuppressWarnings("unchecked")
	private Object editGroup(Request r, User u, Group g) {
		if (!g.owners.contains(u.id)) {
			throw error(138, "Only an owner can edit the group.");
		}
		Map<String, Object> b = r.json();
		Set<String> members = new LinkedHashSet<>(g.owners);
		members.addAll(g.subscribers);
		Set<String> removed = new LinkedHashSet<>(Json.strings(b, "deletedUsers"));
		Set<String> owners = new LinkedHashSet<>();
		for (String id : Json.strings(b, "owners")) {
			if (members.contains(id) && !removed.contains(id)) {
				owners.add(id);
			}
		}
		if (owners.isEmpty()) {
			for (String id : g.owners) {
				if (!removed.contains(id)) {
					owners.add(id);
				}
			}
		}
		if (owners.isEmpty()) {
			throw error(138, "A group needs at least one owner.");
		}
		String title = Json.str(b, "title").trim();
		if (!title.isEmpty()) {
			g.title = title;
		}
		g.owners.clear();
		g.owners.addAll(owners);
		g.subscribers.clear();
		for (String id : members) {
			if (!owners.contains(id) && !removed.contains(id)) {
				g.subscribers.add(id);
			}
		}
		Set<String> uninvite = new LinkedHashSet<>();
		for (String e : Json.strings(b, "deletedInvites")) {
			uninvite.add(e.toLowerCase());
		}
		g.invites.removeIf(i -> uninvite.contains(i.email.toLowerCase()));
		touch(g);
		Map<String, Object> out = (Map<String, Object>) groupMembers(u, g);
		out.put("status", true);
		return out;
	}

	private Object deleteGroup(User u, Group g) {
		if (!g.owners.contains(u.id)) {
			throw error(138, "Only an owner can delete the group.");
		}
		s.groups.remove(g.id);
		return Json.map("status", true, "success", true);
	}

	// ------------------------------------------------------------------ assessments and quizzes

	/** Error 153 carries the attempt in progress, which the app resumes. */
	static final class AttemptInProgress extends ApiError {
		private static final long serialVersionUID = 1L;
		final String attemptId;

		AttemptInProgress(String attemptId) {
			super("153", "An assessment is already in progress.");
			this.attemptId = attemptId;
		}
	}

	private Object personalAssessment(User u, String bookId) {
		if (!u.books.containsKey(bookId)) {
			throw error(34, "Invalid book");
		}
		List<Attempt> list = s.attempts.computeIfAbsent(State.key(u.id, bookId), k -> new ArrayList<>());
		if (!list.isEmpty() && !list.get(list.size() - 1).finished) {
			throw new AttemptInProgress(list.get(list.size() - 1).id);
		}
		Attempt a = new Attempt();
		a.id = s.newId("att-");
		list.add(a);
		return Json.map("attemptId", a.id);
	}

	private Map<String, Object> userState(User u, String bookId) {
		List<Attempt> list = s.attempts.get(State.key(u.id, bookId));
		if (list == null || list.isEmpty()) {
			return null;
		}
		Attempt last = list.get(list.size() - 1);
		String finished = "";
		for (Attempt a : list) {
			if (a.finished) {
				finished = a.id;
			}
		}
		return Json.map("state", last.finished ? "completed" : "inProgress", "attemptId", last.id,
				"inProgressAttemptId", last.finished ? "" : last.id, "lastFinishedAttemptId", finished);
	}

	@SuppressWarnings("unchecked")
	private Object assessmentPage(Request r, User u, String bookId, String attemptId) {
		List<Attempt> list = s.attempts.get(State.key(u.id, bookId));
		Attempt attempt = null;
		if (list != null) {
			for (Attempt a : list) {
				if (a.id.equals(attemptId)) {
					attempt = a;
				}
			}
		}
		if (attempt == null) {
			return Response.html(404, "<!DOCTYPE html><html><body><p>No such assessment.</p></body></html>");
		}
		BookPackage b = s.books.get(bookId);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>Assessment</title></head><body>");
		sb.append("<h1>").append(escape(Json.str(b.meta, "title"))).append("</h1>");
		sb.append("<p>Assessment ").append(escape(attempt.id)).append(attempt.finished ? " (finished)" : " (in progress)")
				.append(", mode ").append(escape(r.query.getOrDefault("config", ""))).append("</p><ol>");
		for (Object o : b.quizzes) {
			Map<String, Object> q = (Map<String, Object>) o;
			sb.append("<li>").append(escape(Json.str(q, "title"))).append(": ").append(escape(Json.str(q, "description")))
					.append("</li>");
		}
		return Response.html(200, sb.append("</ol></body></html>").toString());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@SuppressWarnings("unchecked")
	private Object submitTestAttempts(Request r, User u, String bookId) {
		Map<String, Object> body = r.json();
		Object data = body.get("jsonData");
		List<Object> list = null;
		try {
			Object parsed = data instanceof String ? Json.parse(((String) data).trim()) : data;
			if (parsed instanceof List) {
				list = (List<Object>) parsed;
			}
		} catch (IllegalArgumentException e) {
			list = null;
		}
		if (list == null) {
			return Json.map("submitTestAttemptsResult", false, "message", "jsonData is not a JSON array.");
		}
		for (Object o : list) {
			if (!(o instanceof Map)) {
				continue;
			}
			Map<String, Object> st = (Map<String, Object>) o;
			String b = Json.str(st, "bookId").isEmpty() ? bookId : Json.str(st, "bookId");
			s.statements.computeIfAbsent(State.key(u.id, b), k -> new ArrayList<>()).add(Json.copy(st));
			String attemptId = Json.str(st, "attemptId");
			List<Attempt> attempts = s.attempts.get(State.key(u.id, b));
			if (attempts != null && !attemptId.isEmpty()) {
				for (Attempt a : attempts) {
					if (a.id.equals(attemptId)) {
						a.finished = true;
					}
				}
			}
		}
		return Json.map("submitTestAttemptsResult", true);
	}

	/** The quiz a statement is about: quizId, testId, the last part of object.id, or id. */
	@SuppressWarnings("unchecked")
	private static String quizOf(Map<String, Object> st) {
		for (String k : new String[] { "quizId", "testId" }) {
			if (!Json.str(st, k).isEmpty()) {
				return Json.str(st, k);
			}
		}
		String objectId = Json.str(Json.obj(st, "object"), "id");
		if (!objectId.isEmpty()) {
			return objectId.substring(objectId.lastIndexOf('/') + 1);
		}
		return Json.str(st, "id");
	}

	private static boolean passed(Map<String, Object> st) {
		return Json.bool(st, "success", false) || Json.bool(Json.obj(st, "result"), "success", false);
	}

	/**
	 * The remediation plan: for every quiz that the user tried and has not passed yet (one quiz
	 * when onlyQuiz is given), its chapter with the chapter's other topics as sections.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> psp(User u, String bookId, String onlyQuiz) {
		if (!u.books.containsKey(bookId)) {
			throw error(34, "Invalid book");
		}
		BookPackage b = s.books.get(bookId);
		List<Map<String, Object>> statements = s.statements.getOrDefault(State.key(u.id, bookId), new ArrayList<>());
		Set<String> chapters = new LinkedHashSet<>();
		for (Object o : b.quizzes) {
			Map<String, Object> q = (Map<String, Object>) o;
			String qid = Json.str(q, "id");
			if (onlyQuiz != null && !onlyQuiz.equals(qid)) {
				continue;
			}
			boolean tried = false;
			boolean ok = false;
			for (Map<String, Object> st : statements) {
				if (quizOf(st).equals(qid)) {
					tried = true;
					ok |= passed(st);
				}
			}
			if (tried && !ok) {
				chapters.add(Json.str(q, "chapterId"));
			}
		}
		List<Object> contents = new ArrayList<>();
		for (String chapterId : chapters) {
			Map<String, Object> ch = b.chapterOf(chapterId);
			if (ch == null) {
				continue;
			}
			List<Object> sections = new ArrayList<>();
			List<Object> topics = Json.arr(ch, "topics");
			if (topics != null) {
				for (Object t : topics) {
					Map<String, Object> topic = (Map<String, Object>) t;
					boolean isQuiz = false;
					for (Object q : b.quizzes) {
						isQuiz |= Json.str((Map<String, Object>) q, "topicId").equals(Json.str(topic, "id"));
					}
					if (!isQuiz) {
						sections.add(Json.map("isbn", Json.str(b.meta, "isbn"), "sectionId", Json.str(topic, "id"),
								"label", Json.str(topic, "title")));
					}
				}
			}
			contents.add(Json.map("level", 0, "categoryTitle", Json.str(ch, "title"), "categoryId", chapterId,
					"sections", sections));
		}
		return contents;
	}

	@SuppressWarnings("unchecked")
	private Object latestPsp(User u, String testId) {
		String bookId = bookId(testId);
		if (u.books.containsKey(bookId)) {
			return Json.map("contents", psp(u, bookId, null)); // called with the book's ISBN
		}
		for (Entitlement e : u.books.values()) {
			if (s.books.get(e.bookId).quiz(testId) != null) {
				return Json.map("contents", psp(u, e.bookId, testId));
			}
		}
		return Json.map("contents", new ArrayList<>());
	}

	// ------------------------------------------------------------------ files

	private Response content(Request r) {
		if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
			return Response.notFound(r.method);
		}
		List<String> p = r.path;
		String kind = r.seg(1);
		if (kind == null) {
			return Response.notFound("/content");
		}
		if (kind.equals("users") && p.size() == 3 && p.get(2).endsWith(".png")) {
			User u = s.users.get(p.get(2).substring(0, p.get(2).length() - 4));
			return u == null ? Response.notFound(p.get(2)) : Response.bytes("image/png", Png.shape(96, 96, u.colour, true));
		}
		if (kind.equals("uploads") && p.size() >= 3) {
			Upload up = s.uploads.get(p.get(2));
			return up == null ? Response.notFound(p.get(2)) : Response.bytes(up.contentType, up.data);
		}
		if (kind.equals("covers") && p.size() == 3 && p.get(2).endsWith(".png")) {
			BookPackage b = s.books.get(p.get(2).substring(0, p.get(2).length() - 4));
			byte[] cover = b == null ? null : b.files.get(b.coverPath);
			return cover == null ? Response.notFound(p.get(2)) : Response.bytes("image/png", cover);
		}
		BookPackage b = p.size() >= 3 ? s.books.get(p.get(2)) : null;
		if (b == null) {
			return Response.notFound(String.join("/", p));
		}
		if (kind.equals("books") && p.size() == 5) {
			return p.get(4).endsWith(".epub") ? Response.bytes("application/epub+zip", b.archive)
					: Response.bytes("application/x-sqlite3", b.searchDb);
		}
		if ((kind.equals("src") || kind.equals("opcr")) && p.size() > 3) {
			String path = String.join("/", p.subList(3, p.size()));
			byte[] data = b.files.get(path);
			return data == null ? Response.notFound(path) : Response.bytes(mime(path), data);
		}
		return Response.notFound(String.join("/", p));
	}

	private static String mime(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".json")) return "application/json; charset=utf-8";
		if (p.endsWith(".xhtml")) return "application/xhtml+xml; charset=utf-8";
		if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html; charset=utf-8";
		if (p.endsWith(".css")) return "text/css; charset=utf-8";
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".svg")) return "image/svg+xml";
		if (p.endsWith(".mp3")) return "audio/mpeg";
		if (p.endsWith(".mp4")) return "video/mp4";
		if (p.endsWith(".opf")) return "application/oebps-package+xml";
		return "application/octet-stream";
	}
}
