package common.net.http;

import app.common.net.HttpClient2;

/**
 * The web bridge's HTTP calls: a POST with the caller's content type, and a GET. Both return the
 * response body, or null when the request failed.
 */
public class HttpHelper {

	private final HttpClient2 client = new HttpClient2();

	public String post(String url, String body, String contentType) {
		return client.post(url, body, contentType, null, 60);
	}

	public String get(String url) {
		return client.get(url);
	}
}
