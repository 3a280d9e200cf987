/*
 * Checks that a downloaded book tapped on the shelf opens in the reader. The reader's WebView
 * loads the reader page from a local address. Its WebViewClient serves both that page and the
 * book's files from the downloaded archive. The bridge's getBookDetails JSON supplies the book's
 * title and its src_url, which is the base for the book's file URLs.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.bridge.ReaderWebBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A downloaded book tapped on the shelf opens in the reader, which serves the page and the book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class ReaderJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void tappingADownloadedBookOpensItInTheReader() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ShelfActions.download(shelf, "organization", "b100");
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        WebView web = reader.findViewById(R.id.webView);

        String page = "http://127.0.0.1:9543/android_asset/web/reader.html";
        // The page may load after the activity is created, so the test polls for up to 20000 ms
        // until the last loaded URL equals the local reader page.
        assertTrue(AppRun.waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()), 20000));

        // The page asks the bridge for the book; its pages come from the downloaded archive.
        ReaderWebBridge bridge = (ReaderWebBridge) shadowOf(web).getJavascriptInterface("webViewInterface");
        JSONObject book = new JSONObject(bridge.getBookDetails());
        assertEquals("Plants and Light", book.getString("title"));
        // A spine file's URL is src_url, then the package folder "OPS", then the file's path
        // within it.
        String spinePage = book.getString("src_url") + "/OPS/pages/p1.xhtml";
        // The reader page's own HTML mentions the bridge name, which shows that the interception
        // returned the page itself.
        assertTrue(read(web, page).contains("webViewInterface"));
        assertTrue(read(web, spinePage).contains("The parts of a leaf"));
    }

    private static String read(WebView web, String url) throws Exception {
        // The test calls shouldInterceptRequest directly, as the WebView would for a request to
        // this URL, and reads the body from the returned response.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            // Try-with-resources closes the stream after its whole content has been copied.
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
