/*
 * Each test opens the downloaded book and starts the search screen from the reader's menu,
 * building it from the started intent. It then picks a tab, enters a term and runs the search.
 * pickFirstResult waits for that tab's results fragment, taps the first result and returns the
 * JSON the screen hands back. The book-text and annotation tests feed that result into the reader
 * and check the script sent to the page. The book-text test also checks that the reading position
 * reaches the library record, while the quiz test stops at the returned data.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.StandInServer;
import com.tordenex.main.SystemDownloads;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.search.results.SearchResultsFragment;
import com.tordenex.reader.search.results.SearchResultsFragment2;
import com.tordenex.reader.search.results.SearchResultsFragment4;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Searching the open book: the reader's search screen looks the term up in the search database
 * that the book's download brought in, and the chosen result takes the reader to its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class SearchJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aBookTextResultTakesTheReaderToItsPage() throws Exception {
        ReaderActivity reader = openDownloadedBook();
        // Calling onOptionsItemSelected directly skips the menu UI. The reader answers by starting
        // the search screen for a result, which the next line takes.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
        Intent searchIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.edt_search)).setText("chlorophyll");
        search.findViewById(R.id.btn_search).performClick();

        JSONObject data = pickFirstResult(search, SearchResultsFragment2.class);
        assertEquals("booktext", data.getString("searchType"));
        assertEquals("p2", data.getString("spineId"));

        // Result code 3 is the code pickFirstResult asserts the search screen sets, and it is
        // handed to the reader unchanged.
        shadowOf(reader).receiveResult(searchIntent, 3, shadowOf(search).getResultIntent());
        WebView web = reader.findViewById(R.id.webView);
        assertTrue(AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("moveToSearchNative"), 5000));
        // The page shows p2 and reports it as the reading position.
        ReaderPage.pageMovesToSearchResult(reader);
        // The reported position reaches the library record later, so this polls up to twenty
        // seconds for a lastReadLocation that names p2 as a quoted JSON string.
        assertTrue(AppRun.waitFor(() -> String.valueOf(ReaderRun.libraryField("b100", "lastReadLocation")).contains("\"p2\""), 20000));
    }

    /** Annotations are searched in the app's own database: a note shared with Alice's group. */
    @Test
    public void anAnnotationResultTakesTheReaderToTheNote() throws Exception {
        ReaderActivity reader = openDownloadedBook();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
        Intent searchIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((TabHost) search.findViewById(R.id.search_tabhost)).setCurrentTab(1);
        ((EditText) search.findViewById(R.id.edt_search)).setText("real leaf");
        search.findViewById(R.id.btn_search).performClick();

        // With tab 1 current, the results land in SearchResultsFragment, so that is the class
        // pickFirstResult waits for.
        JSONObject data = pickFirstResult(search, SearchResultsFragment.class);
        assertEquals("annotations", data.getString("searchType"));
        assertEquals("a-seed-1", data.getString("id"));

        shadowOf(reader).receiveResult(searchIntent, 3, shadowOf(search).getResultIntent());
        WebView web = reader.findViewById(R.id.webView);
        // Only the id is checked: any evaluated script that names a-seed-1 passes.
        assertTrue(AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("a-seed-1"), 5000));
    }

    /** The quiz tab searches the quizzes' descriptions; the chosen quiz goes back to the reader. */
    @Test
    public void aQuizResultIsHandedBackToTheReader() throws Exception {
        ReaderActivity reader = openDownloadedBook();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
        Intent searchIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((TabHost) search.findViewById(R.id.search_tabhost)).setCurrentTab(3);
        ((EditText) search.findViewById(R.id.edt_search)).setText("photosynthesis");
        search.findViewById(R.id.btn_search).performClick();

        // With tab 3 current the results land in SearchResultsFragment4. The returned data carries
        // the quiz id and its spine item.
        JSONObject data = pickFirstResult(search, SearchResultsFragment4.class);
        assertEquals("quiz", data.getString("searchType"));
        assertEquals("quiz-b100-1", data.getString("id"));
        assertEquals("q1", data.getString("spineId"));
    }

    /** Logs Alice in, downloads b100 from the shelf (archive and search database) and opens it. */
    private ReaderActivity openDownloadedBook() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        Book book = null;
        for (Book b : shelf.getBooksForTab("organization")) {
            if (b.getBookId().equals("b100")) {
                book = b;
            }
        }
        // The lambda below needs an effectively final variable, so the loop's result is copied
        // into downloaded.
        Book downloaded = book;
        // The download button is found by its tag, which carries the book id.
        shelf.getWindow().getDecorView().findViewWithTag("downloadBtn_b100").performClick();
        // Both the archive status and the search-database status must reach 1 before the book
        // opens, since the search reads the downloaded search database.
        assertTrue(SystemDownloads.run(() -> downloaded.getDownloadStatus() == 1
                && downloaded.getSearchDbDownloadStatus() == 1, 30000));
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        // The reader's own start-up calls into the page are done before the search begins.
        AppRun.waitFor(() -> false, 2000);
        return reader;
    }

    /** Waits for the tab's results, taps the first one and returns what the screen hands back. */
    private static JSONObject pickFirstResult(SearchActivity search, Class<?> tab) throws Exception {
        // A lambda cannot assign a local variable, so this one-element array lets the polling
        // lambda hand out the view it finds.
        View[] root = new View[1];
        assertTrue(AppRun.waitFor(() -> {
            for (Fragment f : search.getSupportFragmentManager().getFragments()) {
                // The comparison uses ==, so a fragment counts only if its class is exactly the
                // one asked for; a subclass's fragment does not match.
                if (f.getClass() == tab && f.getView() != null) {
                    root[0] = f.getView();
                }
            }
            ExpandableListView list = root[0] == null ? null : root[0].findViewById(R.id.list_contents);
            // More than one child means the heading row and at least one result row are laid out,
            // which the click at position 1 needs.
            return list != null && list.getExpandableListAdapter() != null
                    && list.getExpandableListAdapter().getGroupCount() > 0 && list.getChildCount() > 1;
        }, 10000));
        ExpandableListView results = root[0].findViewById(R.id.list_contents);
        // Row 0 is the first group's heading, row 1 its first result.
        results.performItemClick(results.getChildAt(1), 1, results.getItemIdAtPosition(1));
        // Picking a result finishes the search screen, and its code and data are read from the
        // shadow afterwards.
        assertTrue(search.isFinishing());
        assertEquals(3, shadowOf(search).getResultCode());
        return new JSONObject(shadowOf(search).getResultIntent().getStringExtra("data"));
    }
}
