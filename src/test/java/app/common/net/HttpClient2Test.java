/*
 * Runs HttpClient2 against a JDK HttpServer on a free loopback port, with ApiUrls.baseUrl and the
 * session token in SessionState set before each test. The handler writes the method, the body and
 * five request headers into the seen map, which a test reads after the client call returns. It
 * answers 401 with an error body on /fail and 200 with a small JSON body on any other path. The
 * tests check the headers the client adds, that an error status still yields its body, and that a
 * refused connection yields null.
 */
package app.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.tordenex.main.api.ApiUrls;

import app.download2.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The API host gets the app's headers and the session token, and error bodies come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClient2Test {

    private HttpServer server;
    /**
     * Each request overwrites every key, so the map only ever holds the last request; a header the
     * client did not send is stored as null.
     */
    private final Map<String, String> seen = new HashMap<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, so parallel runs don't collide; the real port
        // is read back once the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            for (String name : new String[] {"platform", "app-version", "accessToken", "bookVersion", "Content-Type"}) {
                seen.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            seen.put("method", exchange.getRequestMethod());
            seen.put("body", read(exchange.getRequestBody()));
            // Only the exact path /fail fails, so /sync gets the 200 reply.
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            byte[] reply = (fail ? "{\"error\":\"E1\",\"message\":\"denied\"}" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 reply and is sent before the body; closing
            // the stream in the try block completes the exchange.
            exchange.sendResponseHeaders(fail ? 401 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // URLs under base now fall on the configured API host, the case where the class comment
        // expects the app headers and the token.
        ApiUrls.baseUrl = base;
        SessionState.getInstance().setEnabled(true);
        // With the session enabled and this token set, the accessToken header is expected to carry
        // "token-1".
        SessionState.getInstance().setToken("token-1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postToApiSendsAppHeadersTokenAndCallerHeaders() {
        // The content type is null here, and the assertion below expects application/json, so null
        // falls back to that value; the map adds one caller header.
        String reply = new HttpClient2().post(base + "/sync", "{\"a\":1}", null,
                Collections.singletonMap("bookVersion", "3"));

        assertEquals("{\"ok\":true}", reply);
        assertEquals("POST", seen.get("method"));
        assertEquals("{\"a\":1}", seen.get("body"));
        assertEquals("application/json", seen.get("Content-Type"));
        assertEquals("ar", seen.get("platform"));
        assertEquals("1.0.229.1", seen.get("app-version"));
        assertEquals("token-1", seen.get("accessToken"));
        assertEquals("3", seen.get("bookVersion"));
    }

    @Test
    public void errorStatusReturnsBodyAndFailedRequestReturnsNull() throws Exception {
        // A 401 still returns the error body rather than null.
        assertEquals("{\"error\":\"E1\",\"message\":\"denied\"}", new HttpClient2().get(base + "/fail"));

        int closedPort;
        // Binding port 0 and closing the socket again gives a port with no listener, so the
        // connection below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new HttpClient2().request("http://127.0.0.1:" + closedPort + "/login", "{}", null));
    }

    /**
     * Reads 1024-byte chunks until read returns -1, then decodes the whole buffer as UTF-8.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
