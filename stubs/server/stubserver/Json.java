// Stand-in for the app's server (see StubServer): a small JSON reader and writer on the plain JDK,
// because org.json is an Android class and is not on the server's class path.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects read as LinkedHashMap (key order kept), arrays as ArrayList, numbers as Long when
 * integral and in range, otherwise Double, plus String, Boolean and null.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json reader = new Json(text);
		reader.skipSpace();
		Object value = reader.readValue();
		reader.skipSpace();
		if (reader.pos != text.length()) {
			throw reader.error("trailing text");
		}
		return value;
	}

	/** The text parsed as an object, or null when it is empty, malformed or not an object. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			Object value = parse(text.trim());
			return value instanceof Map ? (Map<String, Object>) value : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + pos);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private Object readValue() {
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		char c = text.charAt(pos);
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			return readWord("true", Boolean.TRUE);
		case 'f':
			return readWord("false", Boolean.FALSE);
		case 'n':
			return readWord("null", null);
		default:
			return readNumber();
		}
	}

	private Object readWord(String word, Object value) {
		if (!text.startsWith(word, pos)) {
			throw error("bad literal");
		}
		pos += word.length();
		return value;
	}

	private Map<String, Object> readObject() {
		Map<String, Object> map = new LinkedHashMap<>();
		pos++;
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == '}') {
			pos++;
			return map;
		}
		while (true) {
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != '"') {
				throw error("expected key");
			}
			String key = readString();
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != ':') {
				throw error("expected ':'");
			}
			pos++;
			skipSpace();
			map.put(key, readValue());
			skipSpace();
			if (pos >= text.length()) {
				throw error("unexpected end");
			}
			char c = text.charAt(pos++);
			if (c == '}') {
				return map;
			}
			if (c != ',') {
				throw error("expected ',' or '}'");
			}
		}
	}

	private List<Object> readArray() {
		List<Object> list = new ArrayList<>();
		pos++;
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == ']') {
			pos++;
			return list;
		}
		while (true) {
			skipSpace();
			list.add(readValue());
			skipSpace();
			if (pos >= text.length()) {
				throw error("unexpected end");
			}
			char c = text.charAt(pos++);
			if (c == ']') {
				return list;
			}
			if (c != ',') {
				throw error("expected ',' or ']'");
			}
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) {
				throw error("bad escape");
			}
			char e = text.charAt(pos++);
			switch (e) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length()) {
					throw error("bad \\u escape");
				}
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default:
				// Any other escaped character is kept as itself, so \x reads as x and \" or \/ as
				// the bare character; org.json's JSONTokener instead throws on an escape it does
				// not know.
				sb.append(e);
			}
		}
	}

	private Object readNumber() {
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		if (number.isEmpty()) {
			throw error("unexpected character");
		}
		try {
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
				// An integral number always comes back as a Long here, even a small one, while
				// Android's org.json gives an Integer when the value fits in an int.
				return Long.parseLong(number);
			}
			return Double.parseDouble(number);
		} catch (NumberFormatException ex) {
			try {
				return Double.parseDouble(number);
			} catch (NumberFormatException ex2) {
				throw error("bad number");
			}
		}
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(d);
			}
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	// Small typed getters used throughout the server.

	static String str(Map<String, Object> map, String key) {
		if (map == null) {
			return "";
		}
		Object v = map.get(key);
		if (v == null) {
			return "";
		}
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return v instanceof String ? (String) v : (v instanceof Map || v instanceof List) ? write(v) : v.toString();
	}

	static boolean bool(Map<String, Object> map, String key, boolean dflt) {
		Object v = map == null ? null : map.get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof String) {
			return ((String) v).equalsIgnoreCase("true") || (!((String) v).equalsIgnoreCase("false") && dflt);
		}
		return dflt;
	}

	static long num(Map<String, Object> map, String key, long dflt) {
		Object v = map == null ? null : map.get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			try {
				return Long.parseLong(((String) v).trim());
			} catch (NumberFormatException e) {
				return dflt;
			}
		}
		return dflt;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Map<String, Object> map, String key) {
		Object v = map == null ? null : map.get(key);
		return v instanceof Map ? (Map<String, Object>) v : null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> arr(Map<String, Object> map, String key) {
		Object v = map == null ? null : map.get(key);
		return v instanceof List ? (List<Object>) v : null;
	}

	/** The array's items as strings; an absent array gives an empty list. */
	static List<String> strings(Map<String, Object> map, String key) {
		List<String> out = new ArrayList<>();
		List<Object> list = arr(map, key);
		if (list != null) {
			for (Object o : list) {
				if (o != null) {
					out.add(o instanceof String ? (String) o : write(o));
				}
			}
		}
		return out;
	}

	/** A deep copy, so stored state never shares maps with a request or a response. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T value) {
		if (value instanceof Map) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				out.put(e.getKey(), copy(e.getValue()));
			}
			return (T) out;
		}
		if (value instanceof List) {
			List<Object> out = new ArrayList<>();
			for (Object o : (List<Object>) value) {
				out.add(copy(o));
			}
			return (T) out;
		}
		return value;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}
}
