package app.common.net;

import org.json.JSONArray;

/**
 * The groups' HTTP client: HttpClient2's calls plus PUT and a plain DELETE.
 */
public class HttpClient extends HttpClient2 {

	/** Puts a JSON body. The third argument is not sent. */
	public String put(String url, String body, JSONArray unused) {
		return send("PUT", url, body, null, null, DEFAULT_TIMEOUT_SECONDS);
	}

	/** Deletes, sending the body as JSON when there is one. */
	public String delete(String url, String body) {
		return send("DELETE", url, body, null, null, DEFAULT_TIMEOUT_SECONDS);
	}
}
