package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.annotation.HyperLinkActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A hyperlink made on selected text with the hyperlink screen and followed from there ("Go to link"):
 * one to a chapter of the book takes the page there, one to another book has the shelf open that book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class HyperlinkJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aLinkToAChapterOfTheBookTakesThePageThere() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        follow(reader, "b100", "Photosynthesis");

        // The page went to the chapter; Back returns to the first page it left.
        View back = reader.findViewById(R.id.hyperlink_back);
        // Back is enabled only once following the link has moved the page. Clicking it must then
        // make the page report its history step.
        assertTrue(AppRun.waitFor(back::isEnabled, 5000));
        back.performClick();
        assertTrue(AppRun.waitFor(() -> ReaderPage.lastNotified(reader, "navigateBackHistory") != null, 5000));
        // The spineId in the back-history notification has to be p1, the first page the link left.
        assertEquals("p1", new JSONObject(ReaderPage.lastNotified(reader, "navigateBackHistory")).getString("spineId"));
    }

    @Test
    public void aLinkToAnotherBookClosesTheReaderAndTheShelfOpensThatBook() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // b200 is downloaded from the portal category before the reader opens b100, so both books
        // are on the shelf when the link is made.
        ReaderRun.download(shelf, "portal", "b200");
        ReaderActivity reader = ReaderPage.open(shelf, "b100");
        follow(reader, "b200", "The Lighthouse Keeper");
        assertTrue(reader.isFinishing());

        AppRun.clearStarted();
        // The shelf's start for b200 is looked for only after the reader is destroyed.
        // clearStarted runs first so that nextStarted returns what follows the destroy.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(reader);
        Intent opened = AppRun.nextStarted(shelf, 10000);
        assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
        // The intent's URI is also the failure message, so a missing b200 shows what was started
        // instead.
        assertTrue(opened.toUri(0), opened.toUri(0).contains("b200"));
    }

    /** Links the first paragraph to a chapter of a book, then follows the link from the screen's preview. */
    private static void follow(ReaderActivity reader, String bookId, String chapter) throws Exception {
        ReaderPage.chooseFromSelectionMenu(reader, R.id.hyperlink_annotation);
        ReaderPage.pageChecksSelection();
        // The intent started for a result is kept, because receiveResult later needs the same
        // intent to match the request.
        Intent editor = shadowOf(reader).getNextStartedActivityForResult().intent;
        HyperLinkActivity link = Robolectric.buildActivity(HyperLinkActivity.class, editor).setup().get();
        choose(link.findViewById(R.id.spinner_hyperlink_book), "bookId", bookId);
        choose(link.findViewById(R.id.spinner_hyperlink_chapter), "title", chapter);
        ((EditText) link.findViewById(R.id.edt_hyperlink_label)).setText("Where to read on");
        link.saveButton.performClick();
        ReaderPage.pageCreatesAnnotation(reader);

        link.findViewById(R.id.btn_hyperlink_go).performClick();
        // Hands the hyperlink screen's result code and intent back to the reader, as if the screen
        // had returned after Go.
        shadowOf(reader).receiveResult(editor, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        ReaderPage.pageFollowsHyperlink(reader);
    }

    /**
     * Index 0 of the adapter is never checked. Every item whose key matches is selected in turn,
     * so the last match wins. After each selection, waitFor runs with a condition that never
     * holds, giving posted work about 100 ms to run before the next step.
     */
    private static void choose(Spinner spinner, String key, String value) {
        for (int i = 1; i < spinner.getAdapter().getCount(); i++) {
            if (((JSONObject) spinner.getAdapter().getItem(i)).optString(key).equals(value)) {
                spinner.setSelection(i);
                AppRun.waitFor(() -> false, 100);
            }
        }
    }
}
