/*
 * Checks the bookshelf drawer's web entries. Each test logs in first and opens a drawer entry
 * through click(), then builds the started WebviewActivity with open(). The test reads what each
 * page shows through loaded(), which returns the WebView's last loaded URL. Bridge answers arrive
 * as javascript: URLs, so they are read the same way, with a base64 payload. Support is checked as
 * a browser intent, not a page.
 */
package com.tordenex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.download2.AppConstants;
import app.download2.SessionState;
import app.webview.bridge.JsBridge;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bookshelf drawer's About, Help, Support and Raise Tickets entries open their pages. */
@RunWith(RobolectricTestRunner.class)
public class WebviewJobTest {

    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * Set by logIn before each test and used by every drawer click.
     */
    private BookshelfActivity shelf;

    @Before
    public void logIn() {
        shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // Clears the intents started during login, so nextStarted in click() returns the drawer's
        // intent.
        AppRun.clearStarted();
    }

    @Test
    public void aboutAndHelpOpenTheirPagesWhichTalkToTheAppAndCloseThroughTheBridge() throws Exception {
        WebviewActivity help = open("Help");
        assertEquals(shelf.getString(R.string.help_url), loaded(help));
        assertEquals(shelf.getString(R.string.COMMON_HELP), help.getActionBar().getTitle());

        WebviewActivity about = open("aboutUs");
        assertEquals(shelf.getString(R.string.ABOUT_US_URL), loaded(about));
        WebView web = about.findViewById(R.id.webview_content);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("webViewInterface");
        // The WebView's "webViewInterface" object must be the JsBridge singleton itself.
        assertSame(JsBridge.getInstance(), bridge);

        // The page asks for the session (7006): WebViewBridge answers with the logged-in user.
        bridge.exec(7006, "s1", "");
        String answer = loaded(about);
        assertTrue(answer, answer.startsWith("javascript:handleResponseFromTPCommImpl('s1', '"));
        // Splitting on single quotes gives [0] the call prefix, [1] "s1", [2] ", " and [3] the
        // base64 payload, which decodes to the session JSON.
        String session = new String(Base64.getDecoder().decode(answer.split("'")[3]), StandardCharsets.UTF_8);
        assertTrue(session, session.contains("\"email\":\"alice@example.com\""));

        // The page has the app fetch a URL for it (7002); the answer comes back as response 1004.
        String request = "{\"method\":\"get\",\"url\":\"" + server.url() + "/content/src/b100/OPS/TOCData.json\"}";
        bridge.exec(7002, "s2", Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8)));
        // The fetch answers asynchronously, so the test polls up to ten seconds for a loaded URL
        // starting with response code 1004.
        assertTrue(AppRun.waitFor(() -> loaded(about).startsWith("javascript:handleResponseFromNative('1004', '"), 10000));
        String fetched = new String(Base64.getDecoder().decode(loaded(about).split("'")[3]), StandardCharsets.UTF_8);
        assertTrue(fetched, fetched.contains("\"The parts of a leaf\""));

        // The page closes itself (7003).
        bridge.exec(7003, "s3", "");
        assertTrue(about.isFinishing());
        // Only the About page finishes; the Help page opened before it stays open.
        assertFalse(help.isFinishing());
    }

    @Test
    public void supportOpensTheSupportSiteInTheBrowser() {
        Intent support = click("Support");
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Support opens no WebviewActivity: the drawer starts an ACTION_VIEW intent whose data is
        // AppConstants.supportUrl.
        assertEquals(AppConstants.supportUrl, support.getDataString());
    }

    @Test
    public void raiseTicketOpensTheFeedbackPageWithTheUsersDetails() {
        WebviewActivity ticket = open("Raise Tickets");
        String url = loaded(ticket);
        assertTrue(url, url.startsWith(shelf.getString(R.string.raiseTicketUrl) + "?email=alice@example.com&"));
        // The token must be the one SessionState holds after login, bounded by ampersands on both
        // sides.
        assertTrue(url, url.contains("&accesstoken=" + SessionState.getInstance().getToken() + "&"));
        // The same app version as the requests' app-version header.
        assertTrue(url, url.contains("&appversion=1.0.229.1&"));
    }

    private Intent click(String drawerKey) {
        ShelfActions.chooseFromDrawer(shelf, drawerKey);
        // Waits up to five seconds for the drawer entry to start an activity and returns its
        // intent.
        return AppRun.nextStarted(shelf, 5000);
    }

    private WebviewActivity open(String drawerKey) {
        Intent next = click(drawerKey);
        // Fails early if the entry starts anything other than WebviewActivity.
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
    }

    private static String loaded(WebviewActivity page) {
        // Returns the last URL passed to the page's WebView, either the page address or the latest
        // javascript: answer.
        return shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl();
    }
}
