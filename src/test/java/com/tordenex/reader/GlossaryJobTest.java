package com.tordenex.reader;

import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    }
}
