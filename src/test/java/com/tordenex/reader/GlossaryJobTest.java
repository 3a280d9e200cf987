package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A book with a glossary: the reader's menu has the glossary, which the page shows from the book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, RecordingWebView.class})
public class GlossaryJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void theGlossaryItemHasThePageShowTheBooksGlossary() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        ReaderPage.pageOpensBook(reader);
        MenuItem glossary = ReaderPage.optionsMenu(reader).findItem(R.id.item_glossary);
        assertTrue(glossary.isVisible());

        reader.onOptionsItemSelected(glossary);
        assertTrue(AppRun.waitFor(() -> "".equals(ReaderPage.notified(reader, "launchGlossary")), 5000));
        // The page shows the OPF's glossary item, which the book holds.
        String opf = ReaderPage.bookFile(reader, "content.opf");
        assertTrue(opf.contains("href=\"glossary.xhtml\" media-type=\"application/xhtml+xml\" properties=\"glossary\""));
        assertTrue(ReaderPage.bookFile(reader, "glossary.xhtml").contains("Tiny pores in a leaf that let gases pass."));

        // The glossary hides the reader's bars; a tap on its text brings them back, the next hides them.
        assertTrue(AppRun.waitFor(() -> !reader.getActionBar().isShowing(), 5000));
        ReaderPage.tapText(reader);
        assertTrue(AppRun.waitFor(() -> reader.getActionBar().isShowing(), 5000));
        ReaderPage.tapText(reader);
        assertTrue(AppRun.waitFor(() -> !reader.getActionBar().isShowing(), 5000));
    }

    @Test
    public void aTermUnderANoteIsListedBesideItAndOpensTheGlossaryThere() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "bob@example.com", "bob-pass", "b100");
        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT id FROM Annotations WHERE id = 'a-seed-1'").size() == 1, 20000));

        // "veins" on the first page is a glossary term inside Bob's note a-seed-1.
        ReaderPage.tapLink(reader, "veins");
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = menu.getContentView().findViewById(R.id.listViewPopupWindow);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("a-seed-1", ((JSONObject) rows.getAdapter().getItem(0)).getString("id"));
        rows.getAdapter().getView(1, null, rows).performClick();
        assertTrue(AppRun.waitFor(() -> "veins".equals(ReaderPage.notified(reader, "launchGlossaryPopup")), 5000));
    }
}
