// Stand-in for the app's server (see StubServer): reads the multipart/form-data body that
// UploadService posts (parts "filename" = the file, "annotationId", "fileId").
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits a multipart/form-data body at the boundary named in the content type, reads each part's
 * Content-Disposition name and filename and its Content-Type, and keeps the bytes between the
 * blank line and the line break before the next delimiter. Parts are keyed by name, so a later
 * part with a repeated name replaces the earlier one.
 */
final class Multipart {

	static final class Part {
		String name = "";
		String fileName;
		String contentType = "application/octet-stream";
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Multipart() {
	}

	/** The parts by name, or null when the content type has no boundary. */
	static Map<String, Part> parse(String contentType, byte[] body) {
		if (contentType == null) {
			return null;
		}
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				boundary = p.substring(9).trim();
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
		}
		if (boundary == null) {
			return null;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			Part part = readPart(body, start, end);
			if (part != null) {
				parts.put(part.name, part);
			}
			pos = next;
		}
		return parts;
	}

	private static Part readPart(byte[] body, int start, int end) {
		Part part = new Part();
		int pos = start;
		while (pos < end) {
			int lineEnd = pos;
			while (lineEnd < end && body[lineEnd] != '\n') {
				lineEnd++;
			}
			String line = new String(body, pos, lineEnd - pos, StandardCharsets.UTF_8).replace("\r", "");
			pos = Math.min(end, lineEnd + 1);
			if (line.isEmpty()) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String header = line.substring(0, colon).trim().toLowerCase();
			String value = line.substring(colon + 1).trim();
			if (header.equals("content-disposition")) {
				part.name = param(value, "name");
				part.fileName = param(value, "filename");
			} else if (header.equals("content-type")) {
				part.contentType = value;
			}
		}
		part.data = new byte[Math.max(0, end - pos)];
		System.arraycopy(body, pos, part.data, 0, part.data.length);
		return part;
	}

	private static String param(String header, String key) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith(key + "=")) {
				String v = p.substring(key.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return key.equals("name") ? "" : null;
	}

	private static int skipLineEnd(byte[] b, int pos) {
		if (pos < b.length && b[pos] == '\r') {
			pos++;
		}
		if (pos < b.length && b[pos] == '\n') {
			pos++;
		}
		return pos;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
