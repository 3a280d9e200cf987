/*
 * Three reader navigation scenarios check what the reader activity asks the page to do. The
 * contents test runs the request-and-result round trip by hand: the intent the reader starts
 * builds the contents screen, a row click produces that screen's result, and the result is fed
 * back into the reader. The reader's last evaluated script must then navigate to the chosen file.
 * The two link tests go through ReaderPage helpers, checking the back-history request and the
 * launch of the app's web screen.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.webview.WebviewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chapter picked in the reader's table of contents, or a link of the text, is followed by the reader page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
public class ReaderTocJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aContentsEntryTakesTheReaderToItsTopic() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ShelfActions.download(shelf, "organization", "b100");
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        WebView web = reader.findViewById(R.id.webView);

        shadowOf(reader).clickMenuItem(R.id.item_toc);
        Intent tocIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityOverview toc = Robolectric.buildActivity(ActivityOverview.class, tocIntent).setup().get();
        ExpandableListView contents = toc.findViewById(R.id.list_contents);
        // The contents fill in asynchronously, so the test polls until there are two groups, one
        // per chapter of the test book. Only then is the list complete enough to click a row.
        assertTrue(AppRun.waitFor(() -> contents.getExpandableListAdapter() != null
                && contents.getExpandableListAdapter().getGroupCount() == 2, 10000));

        // The second chapter, "Photosynthesis", starts at pages/p3.xhtml.
        int row = contents.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        // The click goes through the list's item-click path with the group's flat row, so the
        // handler a real tap reaches turns it into the screen's result.
        contents.performItemClick(contents.getExpandableListAdapter().getGroupView(1, false, null, contents), row, 1);
        Intent result = shadowOf(toc).getResultIntent();
        // The code the contents screen set is checked here and then passed back unchanged below.
        // The reader's result handling therefore sees exactly what that screen produced.
        assertEquals(1, shadowOf(toc).getResultCode());
        assertEquals("pages/p3.xhtml", new JSONObject(result.getStringExtra("data")).getString("href"));

        shadowOf(reader).receiveResult(tocIntent, shadowOf(toc).getResultCode(), result);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:notifyJSObservers('navigateToTopic'"));
        assertTrue(js, js.contains("p3.xhtml"));
    }

    @Test
    public void backReturnsToThePlaceALinkLeft() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        View back = reader.findViewById(R.id.hyperlink_back);

        // A link on the first page leads to the second chapter; the back button then returns to the first page.
        ReaderPage.tapLink(reader, "How leaves make sugar");
        // The back button only enables once the link jump is in the history. Waiting for it proves
        // the jump was recorded before back is pressed.
        assertTrue(AppRun.waitFor(back::isEnabled, 5000));
        back.performClick();
        assertTrue(AppRun.waitFor(() -> ReaderPage.lastNotified(reader, "navigateBackHistory") != null, 5000));
        JSONObject place = new JSONObject(ReaderPage.lastNotified(reader, "navigateBackHistory"));
        assertEquals("p1", place.getString("spineId"));
        assertEquals("pos_0", place.getString("anchor"));
        // After one step back the history holds nothing more, so the button is disabled again.
        assertFalse(back.isEnabled());
    }

    @Test
    public void aLinkOutOfTheBookOpensInTheAppsWebScreen() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        ReaderPage.tapLink(reader, "How leaves make sugar");

        ReaderPage.tapLink(reader, "More about photosynthesis");
        // nextStarted waits up to five seconds for the next activity the reader starts.
        Intent web = AppRun.nextStarted(reader, 5000);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/photosynthesis", web.getStringExtra("url"));
    }
}
