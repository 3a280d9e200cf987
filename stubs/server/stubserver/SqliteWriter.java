// Stand-in for the app's server (see StubServer): writes the book's search database, the SQLite
// file that the app downloads beside the book, with the JDK only (the JDK has no SQLite driver).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new, read-ready SQLite 3 database file (format described at sqlite.org/fileformat.html):
 * 64 KiB pages, one table b-tree per table (leaf pages under one interior page when a table needs
 * more than one leaf), no overflow pages, no indexes. Text longer than fits a cell is cut.
 * user_version is 1, so a SQLiteOpenHelper of version 1 opens it without calling onCreate.
 */
final class SqliteWriter {

	private static final int PAGE_SIZE = 65536;
	/** Largest payload kept on a table leaf page without overflow: usable size - 35. */
	private static final int MAX_LOCAL = PAGE_SIZE - 35;
	private static final int MAX_RECORD = MAX_LOCAL - 64;

	static final class Table {
		final String name;
		final String sql;
		final List<Object[]> rows = new ArrayList<>();

		Table(String name, String sql) {
			this.name = name;
			this.sql = sql;
		}

		Table row(Object... values) {
			rows.add(values);
			return this;
		}
	}

	private final List<byte[]> pages = new ArrayList<>();

	static byte[] write(List<Table> tables) {
		return new SqliteWriter().build(tables);
	}

	private byte[] build(List<Table> tables) {
		pages.add(null); // page 1, the schema table, written last
		List<Object[]> schemaRows = new ArrayList<>();
		for (Table t : tables) {
			int root = writeTable(t.rows);
			schemaRows.add(new Object[] { "table", t.name, t.name, (long) root, t.sql });
		}
		List<byte[]> schemaCells = cells(schemaRows);
		byte[] first = leafPage(schemaCells, 100);
		if (first == null) {
			throw new IllegalStateException("schema does not fit on page 1");
		}
		writeHeader(first, pages.size());
		pages.set(0, first);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pages.size() * PAGE_SIZE);
		for (byte[] p : pages) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** Writes the table's pages and returns its root page number. */
	private int writeTable(List<Object[]> rows) {
		List<byte[]> cells = cells(rows);
		List<Integer> leaves = new ArrayList<>();
		List<Long> lastKeys = new ArrayList<>();
		int start = 0;
		do {
			int end = start;
			int used = 8;
			while (end < cells.size() && used + 2 + cells.get(end).length <= PAGE_SIZE) {
				used += 2 + cells.get(end).length;
				end++;
			}
			pages.add(leafPage(cells.subList(start, end), 0));
			leaves.add(pages.size());
			lastKeys.add((long) end); // rowids are 1..n, so the last rowid on the page is end
			start = end;
		} while (start < cells.size());
		if (leaves.size() == 1) {
			return leaves.get(0);
		}
		// One interior page: a cell (left child, largest key in it) for every leaf but the last,
		// which becomes the right-most pointer.
		List<byte[]> interiorCells = new ArrayList<>();
		for (int i = 0; i < leaves.size() - 1; i++) {
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			int child = leaves.get(i);
			c.write(child >>> 24);
			c.write(child >>> 16);
			c.write(child >>> 8);
			c.write(child);
			varint(c, lastKeys.get(i));
			interiorCells.add(c.toByteArray());
		}
		byte[] page = new byte[PAGE_SIZE];
		int content = PAGE_SIZE;
		int[] offsets = new int[interiorCells.size()];
		for (int i = 0; i < interiorCells.size(); i++) {
			byte[] c = interiorCells.get(i);
			content -= c.length;
			System.arraycopy(c, 0, page, content, c.length);
			offsets[i] = content;
		}
		page[0] = 0x05;
		put16(page, 3, interiorCells.size());
		put16(page, 5, content == PAGE_SIZE ? 0 : content);
		put32(page, 8, leaves.get(leaves.size() - 1));
		for (int i = 0; i < offsets.length; i++) {
			put16(page, 12 + 2 * i, offsets[i]);
		}
		pages.add(page);
		return pages.size();
	}

	/** A table leaf page holding the cells, or null when they do not fit. */
	private static byte[] leafPage(List<byte[]> cells, int headerOffset) {
		byte[] page = new byte[PAGE_SIZE];
		int content = PAGE_SIZE;
		int pointer = headerOffset + 8;
		for (byte[] c : cells) {
			content -= c.length;
			if (content < pointer + 2) {
				return null;
			}
			System.arraycopy(c, 0, page, content, c.length);
			put16(page, pointer, content);
			pointer += 2;
		}
		page[headerOffset] = 0x0D;
		put16(page, headerOffset + 3, cells.size());
		put16(page, headerOffset + 5, content == PAGE_SIZE ? 0 : content);
		return page;
	}

	/** Leaf cells for the rows, with rowids 1..n. */
	private static List<byte[]> cells(List<Object[]> rows) {
		List<byte[]> out = new ArrayList<>();
		long rowid = 1;
		for (Object[] row : rows) {
			byte[] payload = record(row);
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			varint(c, payload.length);
			varint(c, rowid++);
			c.write(payload, 0, payload.length);
			out.add(c.toByteArray());
		}
		return out;
	}

	private static byte[] record(Object[] values) {
		ByteArrayOutputStream types = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int budget = MAX_RECORD - 9 * values.length;
		for (Object v : values) {
			if (v == null) {
				varint(types, 0);
			} else if (v instanceof Number) {
				long n = ((Number) v).longValue();
				if (n == 0) {
					varint(types, 8);
				} else if (n == 1) {
					varint(types, 9);
				} else {
					int size;
					int type;
					if (n >= -128 && n <= 127) { size = 1; type = 1; }
					else if (n >= -32768 && n <= 32767) { size = 2; type = 2; }
					else if (n >= -8388608 && n <= 8388607) { size = 3; type = 3; }
					else if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) { size = 4; type = 4; }
					else { size = 8; type = 6; }
					varint(types, type);
					for (int i = size - 1; i >= 0; i--) {
						body.write((int) (n >>> (8 * i)));
					}
				}
			} else {
				byte[] text = v.toString().getBytes(StandardCharsets.UTF_8);
				if (text.length > budget) {
					text = cut(v.toString(), budget);
				}
				budget -= text.length;
				varint(types, 13 + 2L * text.length);
				body.write(text, 0, text.length);
			}
		}
		byte[] t = types.toByteArray();
		int headerSize = t.length + 1;
		if (varintLength(headerSize) > 1) {
			headerSize = t.length + varintLength(t.length + 2);
		}
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		varint(rec, headerSize);
		rec.write(t, 0, t.length);
		byte[] b = body.toByteArray();
		rec.write(b, 0, b.length);
		return rec.toByteArray();
	}

	/** The longest UTF-8 prefix of s that fits in max bytes, without splitting a character. */
	private static byte[] cut(String s, int max) {
		int lo = 0;
		int hi = s.length();
		while (lo < hi) {
			int mid = (lo + hi + 1) >>> 1;
			if (s.substring(0, mid).getBytes(StandardCharsets.UTF_8).length <= max) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		if (lo > 0 && Character.isHighSurrogate(s.charAt(lo - 1))) {
			lo--;
		}
		return s.substring(0, lo).getBytes(StandardCharsets.UTF_8);
	}

	private static void writeHeader(byte[] p, int pageCount) {
		byte[] magic = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(magic, 0, p, 0, magic.length);
		put16(p, 16, 1); // 1 means 65536
		p[18] = 1; // legacy write version
		p[19] = 1; // legacy read version
		p[20] = 0; // reserved bytes per page
		p[21] = 64;
		p[22] = 32;
		p[23] = 32;
		put32(p, 24, 1); // file change counter
		put32(p, 28, pageCount);
		put32(p, 40, 1); // schema cookie
		put32(p, 44, 4); // schema format
		put32(p, 56, 1); // UTF-8
		put32(p, 60, 1); // user_version
		put32(p, 92, 1); // version-valid-for = change counter
		put32(p, 96, 3040001);
	}

	private static void varint(ByteArrayOutputStream out, long v) {
		if (v < 0 || v > 0x00FFFFFFFFFFFFFFL) {
			throw new IllegalArgumentException("varint out of range: " + v);
		}
		byte[] groups = new byte[9];
		int n = 0;
		do {
			groups[n++] = (byte) (v & 0x7F);
			v >>>= 7;
		} while (v != 0);
		for (int i = n - 1; i >= 0; i--) {
			out.write((groups[i] & 0x7F) | (i > 0 ? 0x80 : 0));
		}
	}

	private static int varintLength(long v) {
		int n = 1;
		while ((v >>>= 7) != 0) {
			n++;
		}
		return n;
	}

	private static void put16(byte[] p, int off, int v) {
		p[off] = (byte) (v >>> 8);
		p[off + 1] = (byte) v;
	}

	private static void put32(byte[] p, int off, int v) {
		p[off] = (byte) (v >>> 24);
		p[off + 1] = (byte) (v >>> 16);
		p[off + 2] = (byte) (v >>> 8);
		p[off + 3] = (byte) v;
	}
}
