package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.common.net.HttpClient2;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.reader.bridge.ReaderWebBridge;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's position reports are kept as the book's last-read place, locally and on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class ReaderPositionJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void thePageReportsItsPositionAndTheBookReopensThere() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ShelfActions.download(shelf, "organization", "b100");
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        WebView web = reader.findViewById(R.id.webView);
        // Fetched under the name the page script uses, so calls here take the same path as the
        // page's own calls.
        ReaderWebBridge bridge = (ReaderWebBridge) shadowOf(web).getJavascriptInterface("webViewInterface");

        // The page has scrolled 40% into the third spine item.
        JSONObject location = new JSONObject().put("spineId", "p3").put("positionPercent", 40).put("timestamp", 1700000000000L);
        // The location travels as a JSON string inside stringParams, not as a nested object,
        // alongside the action and data type codes.
        bridge.updateData(new JSONObject().put("actionType", 122).put("dataType", 17)
                .put("stringParams", location.toString()).toString());

        // Saving runs asynchronously, so the server is polled for up to 20 seconds rather than
        // read once.
        assertTrue(AppRun.waitFor(() -> "p3".equals(serverLastRead().optString("spineId")), 20000));
        assertEquals(40, serverLastRead().getInt("positionPercent"));

        // Tapping the book again, after a refresh of the shelf, opens it where the reading stopped.
        reader.finish();
        ShelfActions.pullToRefresh(shelf);
        // The local Library row must hold the server's place before the tap; the check looks for
        // the quoted spine id in the stored text.
        assertTrue(AppRun.waitFor(() -> ReaderRun.libraryField("b100", "lastReadLocation").contains("\"p3\""), 20000));
        Intent again = ReaderRun.tap(shelf, "b100");
        assertEquals("p3", again.getStringExtra("idref"));
        assertEquals("#pos_40", again.getStringExtra("href"));
    }

    /**
     * Gives an empty object on any failure or a missing lastReadLocation, so polling predicates
     * stay false instead of throwing.
     */
    private static JSONObject serverLastRead() {
        try {
            JSONObject details = new JSONObject(new HttpClient2().get(ApiUrls.getBookDetailsUrl("b100")));
            return details.optJSONObject("lastReadLocation") == null ? new JSONObject() : details.getJSONObject("lastReadLocation");
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
