// Stand-in for the app's server (see StubServer): one book, built at start from its source folder
// stubs/server/seed/books/<id>/ (book.json with the server's metadata and versions, and the book
// files: OPF, TOCData.json, pages, glossary, enrichments.json, quizs.json, cover, enrichment assets).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The archive is a plain (unencrypted) zip in EPUB layout: "mimetype" first and stored, then
 * META-INF/container.xml pointing at the OPF, then every source file. The search database is an
 * SQLite file with the tables the app's SearchDatabase reads: book(spineId, text_chapter) with
 * each spine item's text, enrichments(id, title, description) and quizs(id, title, description).
 */
final class BookPackage {

	String id;
	Map<String, Object> meta;
	/** Versions oldest first: {version, changedSpines?, deletedSpines?}. */
	final List<Map<String, Object>> versions = new ArrayList<>();
	/** Source files by path inside the book ("OPS/content.opf"). */
	final Map<String, byte[]> files = new TreeMap<>();
	String packageDocPath;
	String coverPath;
	final List<String> spine = new ArrayList<>();
	final Map<String, String> spineText = new LinkedHashMap<>();
	List<Object> toc = new ArrayList<>();
	List<Object> enrichments = new ArrayList<>();
	List<Object> quizzes = new ArrayList<>();
	/** Whether the OPF names a glossary (a manifest item with the property "glossary"). */
	boolean glossary;
	byte[] archive;
	byte[] searchDb;

	@SuppressWarnings("unchecked")
	static BookPackage load(File dir) throws IOException {
		BookPackage b = new BookPackage();
		File metaFile = new File(dir, "book.json");
		b.meta = Json.parseObject(new String(Files.readAllBytes(metaFile.toPath()), StandardCharsets.UTF_8));
		if (b.meta == null) {
			throw new IOException("bad " + metaFile);
		}
		b.id = Json.str(b.meta, "id");
		if (b.id.isEmpty()) {
			b.id = dir.getName();
		}
		List<Object> versions = Json.arr(b.meta, "versions");
		if (versions != null) {
			for (Object v : versions) {
				b.versions.add((Map<String, Object>) v);
			}
		}
		if (b.versions.isEmpty()) {
			b.versions.add(Json.map("version", "1.0.0"));
		}
		b.packageDocPath = Json.str(b.meta, "packageDocPath");
		b.coverPath = Json.str(b.meta, "cover");
		readTree(dir, "", b.files);
		b.files.remove("book.json");
		if (!b.files.containsKey(b.packageDocPath)) {
			throw new IOException(dir + ": no OPF at " + b.packageDocPath);
		}
		b.readContents();
		b.archive = b.buildArchive();
		b.searchDb = b.buildSearchDb();
		return b;
	}

	private static void readTree(File dir, String prefix, Map<String, byte[]> out) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				readTree(f, prefix + f.getName() + "/", out);
			} else {
				out.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
	}

	String latestVersion() {
		return Json.str(versions.get(versions.size() - 1), "version");
	}

	String opfDir() {
		int slash = packageDocPath.lastIndexOf('/');
		return slash < 0 ? "" : packageDocPath.substring(0, slash + 1);
	}

	private String text(String path) {
		byte[] b = files.get(path);
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private void readContents() {
		String opf = text(packageDocPath);
		Map<String, String> hrefs = new LinkedHashMap<>();
		Matcher item = Pattern.compile("<item\\b[^>]*>").matcher(opf);
		while (item.find()) {
			String tag = item.group();
			String itemId = attr(tag, "id");
			String href = attr(tag, "href");
			if (itemId != null && href != null) {
				hrefs.put(itemId, href);
			}
			glossary |= String.valueOf(attr(tag, "properties")).contains("glossary");
		}
		Matcher ref = Pattern.compile("<itemref\\b[^>]*\\bidref=\"([^\"]+)\"").matcher(opf);
		while (ref.find()) {
			String spineId = ref.group(1);
			spine.add(spineId);
			String href = hrefs.get(spineId);
			spineText.put(spineId, href == null ? "" : plainText(text(opfDir() + href)));
		}
		String dir = opfDir();
		String tocText = text(dir + "TOCDataRange.json");
		if (tocText.isEmpty()) {
			tocText = text(dir + "TOCData.json");
		}
		toc = parseList(tocText);
		enrichments = parseList(text(dir + "enrichments.json"));
		if (sizeDownloadableEnrichments()) {
			files.put(dir + "enrichments.json", Json.write(enrichments).getBytes(StandardCharsets.UTF_8));
		}
		quizzes = parseList(text(dir + "quizs.json"));
	}

	/**
	 * As a packaging step would: a downloadable enrichment's fileSize is the size of its asset
	 * (downloadUrl, from the book's root). Returns whether any size changed.
	 */
	@SuppressWarnings("unchecked")
	private boolean sizeDownloadableEnrichments() {
		boolean changed = false;
		for (Object o : enrichments) {
			Map<String, Object> e = (Map<String, Object>) o;
			String url = Json.str(e, "downloadUrl");
			byte[] asset = files.get(url.startsWith("/") ? url.substring(1) : url);
			if (Json.bool(e, "downloadable", false) && asset != null && Json.num(e, "fileSize", 0) != asset.length) {
				e.put("fileSize", (long) asset.length);
				changed = true;
			}
		}
		return changed;
	}

	/** The chapters that have quizzes, each with its quizzes' ids: [{chapterId, quizIds}]. */
	@SuppressWarnings("unchecked")
	List<Object> chaptersAssessmentMapping() {
		Map<String, List<Object>> byChapter = new LinkedHashMap<>();
		for (Object o : quizzes) {
			Map<String, Object> q = (Map<String, Object>) o;
			byChapter.computeIfAbsent(Json.str(q, "chapterId"), k -> new ArrayList<>()).add(Json.str(q, "id"));
		}
		List<Object> mapping = new ArrayList<>();
		byChapter.forEach((chapterId, quizIds) -> mapping.add(Json.map("chapterId", chapterId, "quizIds", quizIds)));
		return mapping;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> parseList(String text) {
		if (text.trim().isEmpty()) {
			return new ArrayList<>();
		}
		Object v = Json.parse(text.trim());
		return v instanceof List ? (List<Object>) v : new ArrayList<>();
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	/** The page's visible text: head dropped, tags removed, common entities decoded, spaces folded. */
	static String plainText(String xhtml) {
		String s = xhtml.replaceAll("(?is)<head\\b.*?</head>", " ")
				.replaceAll("(?is)<script\\b.*?</script>", " ")
				.replaceAll("(?s)<[^>]*>", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
		return s.replaceAll("\\s+", " ").trim();
	}

	private byte[] buildArchive() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry m = new ZipEntry("mimetype");
			m.setMethod(ZipEntry.STORED);
			m.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			m.setCrc(crc.getValue());
			zip.putNextEntry(m);
			zip.write(mimetype);
			zip.closeEntry();
			if (!files.containsKey("META-INF/container.xml")) {
				zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
				zip.write(("<?xml version=\"1.0\"?>\n"
						+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
						+ "  <rootfiles>\n    <rootfile full-path=\"" + packageDocPath
						+ "\" media-type=\"application/oebps-package+xml\"/>\n  </rootfiles>\n</container>\n")
						.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				if (f.getKey().equals("mimetype")) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(f.getKey()));
				zip.write(f.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private byte[] buildSearchDb() {
		List<SqliteWriter.Table> tables = new ArrayList<>();
		tables.add(new SqliteWriter.Table("android_metadata", "CREATE TABLE android_metadata (locale TEXT)").row("en_US"));
		SqliteWriter.Table book = new SqliteWriter.Table("book", "CREATE TABLE book (spineId TEXT, text_chapter TEXT)");
		for (Map.Entry<String, String> e : spineText.entrySet()) {
			book.row(e.getKey(), e.getValue());
		}
		tables.add(book);
		SqliteWriter.Table enr = new SqliteWriter.Table("enrichments",
				"CREATE TABLE enrichments (id TEXT, title TEXT, description TEXT)");
		for (Object o : enrichments) {
			Map<String, Object> m = (Map<String, Object>) o;
			enr.row(Json.str(m, "id"), Json.str(m, "title"), description(m));
		}
		tables.add(enr);
		SqliteWriter.Table quiz = new SqliteWriter.Table("quizs", "CREATE TABLE quizs (id TEXT, title TEXT, description TEXT)");
		for (Object o : quizzes) {
			Map<String, Object> m = (Map<String, Object>) o;
			String text = spineText.get(Json.str(m, "spineId"));
			quiz.row(Json.str(m, "id"), Json.str(m, "title"), text == null || text.isEmpty() ? description(m) : text);
		}
		tables.add(quiz);
		return SqliteWriter.write(tables);
	}

	private static String description(Map<String, Object> m) {
		String d = Json.str(m, "description");
		return (Json.str(m, "title") + " " + d).trim();
	}

	/** Spines changed and deleted in every version after oldVersion; null when oldVersion is unknown. */
	Map<String, Object> changesSince(String oldVersion) {
		int index = -1;
		for (int i = 0; i < versions.size(); i++) {
			if (Json.str(versions.get(i), "version").equals(oldVersion)) {
				index = i;
			}
		}
		if (index < 0) {
			return null;
		}
		Set<String> changed = new LinkedHashSet<>();
		Set<String> deleted = new LinkedHashSet<>();
		for (int i = index + 1; i < versions.size(); i++) {
			changed.addAll(Json.strings(versions.get(i), "changedSpines"));
			deleted.addAll(Json.strings(versions.get(i), "deletedSpines"));
		}
		changed.removeAll(deleted);
		return Json.map("changedSpines", new ArrayList<>(changed), "deletedSpines", new ArrayList<>(deleted));
	}

	/** The TOC chapter holding the spine, or null. */
	@SuppressWarnings("unchecked")
	Map<String, Object> chapterOf(String chapterId) {
		for (Object o : toc) {
			Map<String, Object> ch = (Map<String, Object>) o;
			if (Json.str(ch, "id").equals(chapterId)) {
				return ch;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> quiz(String quizId) {
		for (Object o : quizzes) {
			Map<String, Object> q = (Map<String, Object>) o;
			if (Json.str(q, "id").equals(quizId)) {
				return q;
			}
		}
		return null;
	}
}
