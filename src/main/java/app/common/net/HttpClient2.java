package app.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.download2.SessionState;

import com.tordenex.main.api.ApiUrls;

/**
 * Blocking HTTP calls for worker threads. Every call returns the response body, whatever the
 * HTTP status (error bodies carry the server's "error" and "message"), or null when the request
 * could not be made or read. Requests to the app's API host carry the platform and app-version
 * headers, and every request carries the session's accessToken while the session is enabled,
 * as UploadService sends them; the caller's headers are added after these.
 */
public class HttpClient2 {

	static final int DEFAULT_TIMEOUT_SECONDS = 60;
	private static final String JSON_CONTENT_TYPE = "application/json";

	public String get(String url) {
		return get(url, null, DEFAULT_TIMEOUT_SECONDS);
	}

	public String get(String url, Map<String, String> headers) {
		return get(url, headers, DEFAULT_TIMEOUT_SECONDS);
	}

	public String getWithHeaders(String url, Map<String, String> headers) {
		return get(url, headers, DEFAULT_TIMEOUT_SECONDS);
	}

	public String get(String url, Map<String, String> headers, int timeoutSeconds) {
		return send("GET", url, null, null, headers, timeoutSeconds);
	}

	/** Posts a JSON body. The third argument is not sent. */
	public String post(String url, String body, JSONArray unused) {
		return post(url, body, unused, null);
	}

	public String post(String url, String body, JSONArray unused, Map<String, String> headers) {
		return send("POST", url, body, null, headers, DEFAULT_TIMEOUT_SECONDS);
	}

	public String postWithHeaders(String url, String body, JSONArray unused, Map<String, String> headers) {
		return post(url, body, unused, headers);
	}

	/** An empty or null contentType sends the body as JSON. */
	public String post(String url, String body, String contentType, Map<String, String> headers,
			int timeoutSeconds) {
		return send("POST", url, body, contentType, headers, timeoutSeconds);
	}

	public String delete(String url, String body, String contentType, Map<String, String> headers,
			int timeoutSeconds) {
		return send("DELETE", url, body, contentType, headers, timeoutSeconds);
	}

	/** Without a body this is a GET; with one, a POST. */
	public String sendRequest(String url, String body, String contentType, Map<String, String> headers) {
		return send(body == null ? "GET" : "POST", url, body, contentType, headers,
				DEFAULT_TIMEOUT_SECONDS);
	}

	/** Posts a JSON body. */
	public String fetchWithBody(String url, String body) {
		return send("POST", url, body, null, null, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Posts the body with the given content type, for the given subscription. */
	public String postWithContentType(String url, String body, String contentType, String subscriptionId) {
		Map<String, String> headers = new HashMap<String, String>();
		if (subscriptionId != null && !subscriptionId.isEmpty()) {
			headers.put("subscriptionId", subscriptionId);
		}
		return send("POST", url, body, contentType, headers, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Posts a JSON body; a null body makes an empty POST. The third argument is not sent. */
	public String request(String url, String body, JSONArray unused) {
		return send("POST", url, body, null, null, DEFAULT_TIMEOUT_SECONDS);
	}

	/** The raw response bytes of a GET, or null when the request failed. */
	public byte[] downloadBytes(String url) {
		return execute("GET", url, null, null, null, DEFAULT_TIMEOUT_SECONDS);
	}

	protected String send(String method, String url, String body, String contentType,
			Map<String, String> headers, int timeoutSeconds) {
		byte[] response = execute(method, url, body, contentType, headers, timeoutSeconds);
		return response == null ? null : new String(response, StandardCharsets.UTF_8);
	}

	private byte[] execute(String method, String url, String body, String contentType,
			Map<String, String> headers, int timeoutSeconds) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeoutSeconds * 1000);
			connection.setReadTimeout(timeoutSeconds * 1000);
			connection.setUseCaches(false);

			// These headers are sent only to the app's own API host.
			if (url.contains(ApiUrls.baseUrl)) {
				connection.setRequestProperty("platform", "ar");
				connection.setRequestProperty("app-version", "1.0.229.1");
			}
			SessionState session = SessionState.getInstance();
			if (session.isEnabled() && session.getToken() != null) {
				connection.setRequestProperty("accessToken", session.getToken());
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			boolean writesBody = "POST".equals(method) || "PUT".equals(method)
					|| ("DELETE".equals(method) && body != null && !body.isEmpty());
			if (writesBody) {
				byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
				if (body != null) {
					connection.setRequestProperty("Content-Type",
							contentType == null || contentType.isEmpty() ? JSON_CONTENT_TYPE : contentType);
				}
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return in == null ? new byte[0] : readAll(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}
}
