package com.tordenex.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.core.event.AppEvent;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.SystemDownloads;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The overview's Enrichments tab of a downloaded book: its list, asset downloads, the filter and opening one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
public class EnrichmentJobTest {

    // JUnit runs the rule's before() ahead of the @Before method, so server.url() is already set
    // when logIn uses it.
    @Rule
    public final StandInServer server = new StandInServer();

    private BookshelfActivity shelf;
    private Book book;
    private ActivityOverview overview;

    /** Alice downloads b100 from the shelf and opens its overview on the Enrichments tab. */
    @Before
    public void openEnrichmentsOfADownloadedBook() {
        shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        book = ShelfActions.download(shelf, "organization", "b100");
        // Clears the starts recorded during login and download, so the nextStarted call below
        // returns the intent the showOverview event produced.
        AppRun.clearStarted();

        shelf.update(null, new AppEvent("showOverview", "b100"));
        overview = Robolectric.buildActivity(ActivityOverview.class, AppRun.nextStarted(shelf, 10000)).setup().get();
        ((TabHost) overview.findViewById(R.id.tabhost)).setCurrentTabByTag("enrichments");
        // The outcome of this wait isn't asserted; each test works with row() itself.
        AppRun.waitFor(() -> row() != null, 5000);
    }

    @Test
    public void anEnrichmentIsListedUnderItsTopicDownloadedDeletedAndOpened() throws Exception {
        View row = row();
        assertEquals("Diagram of a leaf", text(row, R.id.txt_enrichment_listcontent));
        // The row's parent is the topic's ListView (it is tapped through later), and the parent of
        // that holds the topic title under txt_content.
        assertEquals("The parts of a leaf", text((View) row.getParent().getParent(), R.id.txt_content));

        // The download icon fetches the asset (opcr_url + downloadUrl) into the book's folder.
        row.findViewById(R.id.img_enrichment_download).performClick();
        // The asset is expected in the book's sub-directory, found by ISBN, under OPS/assets.
        File asset = new File(StoragePaths.getInstance().getSubDirectory(book.getIsbn()) + "/OPS/assets/leaf-diagram.png");
        // SystemDownloads delivers the service starts and fetches the queued requests between
        // looper runs, for up to 20 seconds, until the item's status reads 3.
        assertTrue(SystemDownloads.run(() -> book.findEnrichmentItem("e-b100-1").getDownloadStatus() == 3, 20000));
        assertTrue(asset.length() > 0);
        // The expected text is built from the file's actual length with Formatter.formatFileSize.
        // With a length that formats as S, the info line must start with "Downloaded S of S",
        // whatever size the server served.
        String size = android.text.format.Formatter.formatFileSize(overview, asset.length());
        assertTrue(AppRun.waitFor(() -> text(overview.getWindow().getDecorView(), R.id.txt_download_info)
                .startsWith("Downloaded " + size + " of " + size), 5000));

        // Its trash icon deletes the file again.
        row.findViewById(R.id.img_enrichment_download).performClick();
        // The same icon now deletes the file. Once the file is gone, the item's status must be
        // back to 0 and the info line must show 0 B against the unchanged total.
        assertTrue(AppRun.waitFor(() -> !asset.exists(), 5000));
        assertEquals(0, book.findEnrichmentItem("e-b100-1").getDownloadStatus());
        assertTrue(text(overview.getWindow().getDecorView(), R.id.txt_download_info).startsWith("Downloaded 0 B of " + size));

        // Tapping the enrichment hands its place in the book back to the shelf, to open the reader there.
        ListView topicList = (ListView) row.getParent();
        // Taps the row at position 0 with id 0 through its topic list.
        topicList.performItemClick(row, 0, 0);
        assertTrue(overview.isFinishing());
        // The result is code 1 with a "data" extra holding JSON: the book key, the spine idref p1
        // and readerLaunchOrigin 3.
        assertEquals(1, shadowOf(overview).getResultCode());
        JSONObject place = new JSONObject(shadowOf(overview).getResultIntent().getStringExtra("data"));
        assertEquals("b100", place.getString("key"));
        assertEquals("p1", place.getString("idref"));
        assertEquals(3, place.getInt("readerLaunchOrigin"));
    }

    @Test
    public void theFilterHidesEnrichmentsOutsideTheChosenChapters() {
        overview.findViewById(R.id.img_context_enrichment).performClick();
        // The context icon opens a popup whose content view is a ListView. Its option at position
        // 0 must start EnrichmentsFilterActivity, which is read from the overview's recorded
        // starts.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.performItemClick(null, 0, 0);
        Intent filterIntent = shadowOf(overview).getNextStartedActivity();
        assertEquals(EnrichmentsFilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        EnrichmentsFilterActivity filter = Robolectric.buildActivity(EnrichmentsFilterActivity.class, filterIntent).setup().get();

        // Only chapter 2, "Photosynthesis", which has no enrichment.
        View chapter = find(filter.getWindow().getDecorView(), "Photosynthesis");
        ((View) chapter.getParent()).findViewById(R.id.chkboxFeeds).performClick();
        // After applying, the filter screen finishes. The overview then has to drop the row and
        // show noEnrichmentLayout, because the chosen chapter has no enrichment.
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertTrue(filter.isFinishing());

        assertTrue(AppRun.waitFor(() -> row() == null, 5000));
        assertEquals(View.VISIBLE, overview.findViewById(R.id.noEnrichmentLayout).getVisibility());
    }

    /** In the reader, the page lists the enrichment of its page; a tap has it downloaded, and the page hears so; a tap then opens it. */
    @Test
    public void anEnrichmentListedOnThePageIsDownloadedAndOpenedFromThere() throws Exception {
        // The overview is finished before ReaderPage opens b100 from the shelf.
        overview.finish();
        ReaderActivity reader = ReaderPage.open(shelf, "b100");
        ReaderPage.tapEnrichment(reader, "e-b100-1");
        // lastNotified can be null before the page hears anything. String.valueOf turns that into
        // "null", so the wait keeps polling instead of failing.
        assertTrue(SystemDownloads.run(() -> String.valueOf(ReaderPage.lastNotified(reader, "assetDownloadStatusChanged"))
                .contains("\"status\":3"), 20000));
        assertTrue(new File(StoragePaths.getInstance().getSubDirectory(book.getIsbn()) + "/OPS/assets/leaf-diagram.png").length() > 0);

        // Drops earlier starts so that the next started activity is the viewer opened by the
        // second tap, checked as ACTION_VIEW with type image/png.
        AppRun.clearStarted();
        ReaderPage.tapEnrichment(reader, "e-b100-1");
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
    }

    private View row() {
        // Searches the whole window by tag and returns null when the row isn't shown. Both the
        // setup wait and the filter test rely on that null.
        return overview.getWindow().getDecorView().findViewWithTag("e-b100-1");
    }

    private static String text(View parent, int id) {
        // The id must resolve to a TextView under parent; otherwise the cast or getText fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Depth-first, parent before children, and returns the first TextView whose whole text equals
    // text, or null when there is none.
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
