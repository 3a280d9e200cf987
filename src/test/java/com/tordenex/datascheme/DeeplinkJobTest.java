/*
 * Robolectric tests of ereader links for a user who is already logged in. The @Before method logs
 * in in a fresh process and keeps the shelf controller. Most tests then open the link in a second
 * fresh process through openShelfFromLink. That helper resolves the link to a bookshelf intent and
 * builds a new shelf from it. Each test waits for the activity that shelf starts next and checks
 * its extras, a stored filter, or a warning dialog. The groups test instead sends the link to the
 * shelf that is already open and resumes it.
 */
package com.tordenex.datascheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.StandInServer;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import app.download2.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Links into the app (the manifest's ereader scheme) for a user who is logged in. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    private ActivityController<BookshelfActivity> shelf;

    @Before
    public void logIn() {
        // Each test is a new app process: no shelf or reader of an earlier test acts on this one's screens.
        AppRun.newProcess();
        // Alice has seen the bookshelf's help overlay before.
        AppUtils.setOverlayShown(RuntimeEnvironment.getApplication(), true);
        // Logs in against the server rule's address, so all later requests go to that server.
        shelf = AppRun.logInController(server.url(), "alice@example.com", "alice-pass");
    }

    /** With the app closed, the link starts it and opens the bookshelf, which opens the linked screen. */
    private BookshelfActivity openShelfFromLink(String link) {
        // A new process right before the link makes it meet a closed app, apart from the shelf
        // that @Before opened.
        AppRun.newProcess();
        Intent shelfIntent = AppRun.openLink(link);
        // The link must resolve to the bookshelf; the shelf then reads the link from its own
        // intent.
        assertEquals(BookshelfActivity.class.getName(), shelfIntent.getComponent().getClassName());
        // setup drives create, start and resume, which is when the shelf acts on the link.
        return Robolectric.buildActivity(BookshelfActivity.class, shelfIntent).setup().get();
    }

    @Test
    public void bookLinkOpensTheOverviewOfABookNotYetDownloaded() {
        BookshelfActivity shelf = openShelfFromLink("ereader://open?bookId=b100");

        // Waits up to 20 seconds for the shelf to start its next activity.
        Intent next = AppRun.nextStarted(shelf, 20000);
        assertEquals(ActivityOverview.class.getName(), next.getComponent().getClassName());
        assertEquals("b100", next.getStringExtra("key"));
        // A book without its archive gets the overview plus a toast asking to download it.
        assertEquals(shelf.getString(R.string.BOOKSHELF_DOWNLOAD_MSG), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookLinkOpensADownloadedBookInTheReaderAtTheLinkedPage() throws Exception {
        // The book's archive is where a finished download leaves it.
        Book book = shelf.get().getBooksForTab("organization").get(0);
        // The archive path comes from the book's ISBN, not from its id.
        File archive = new File(StoragePaths.getInstance().getBookPath(book.getIsbn()));
        archive.getParentFile().mkdirs();
        // Downloads the archive from the book's own URL on the test server and overwrites any
        // earlier copy.
        try (InputStream in = new URL(book.getDownloadUrl()).openStream()) {
            Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Besides the file, the book's download status is written to the database, as a finished
        // download would leave it.
        OpenPageDatabaseHelper.getInstance().updateDownloadStatus(1, book.getBookId());

        // The spineId and pos values are expected to reach the reader as the "idref" and "href"
        // extras.
        BookshelfActivity linked = openShelfFromLink("ereader://open?bookId=" + book.getBookId() + "&spineId=p2&pos=s2");

        Intent reader = AppRun.nextStarted(linked, 20000);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getBookId(), reader.getStringExtra("key"));
        assertEquals("p2", reader.getStringExtra("idref"));
        assertEquals("s2", reader.getStringExtra("href"));
        // 0 is the fallback when the extra is missing, so a missing launch origin fails this
        // check.
        assertEquals(6, reader.getIntExtra("readerLaunchOrigin", 0));
    }

    @Test
    public void planLinkFiltersTheShelfByTheServersPlan() {
        BookshelfActivity shelf = openShelfFromLink("ereader://open?planId=plan-science&subjectName=Science");

        SharedPreferences filter = shelf.getSharedPreferences("subjectFilter", 0);
        // Waits until the shelf has saved the server's plan into the "subjectFilter" preferences.
        assertTrue(AppRun.waitFor(() -> filter.contains("listOfBooks"), 20000));
        // The plan's book ids are stored as a JSON array string.
        assertEquals("[\"b100\",\"b400\"]", filter.getString("listOfBooks", ""));
        assertEquals("Science", filter.getString("subjectName", ""));
    }

    @Test
    public void groupsLinkWhileTheShelfIsOpenOpensTheBooksGroups() {
        // The fragment form of a link; the open shelf is brought back to the front.
        Intent shelfIntent = AppRun.openLink("ereader://open?#myGroupsActivity/bookId/b100/groupId/g501");
        // Masks the flags so only FLAG_ACTIVITY_REORDER_TO_FRONT is compared, whatever other flags
        // are set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shelfIntent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Pausing and resuming the open shelf stands for it coming back to the front, when it
        // handles the new link.
        shelf.pause().resume();

        Intent next = AppRun.nextStarted(shelf.get(), 20000);
        assertEquals(MyGroupsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g501", next.getStringExtra("groupId"));
        // The flag tells My groups that it was opened from a link.
        assertTrue(next.getBooleanExtra("isFromDeeplinking", false));
    }

    @Test
    public void linkForAnotherUserIsStoppedWithAWarning() {
        // The link names a user other than the one logged in.
        BookshelfActivity shelf = openShelfFromLink("ereader://open?bookId=b100&useremail=bob@example.com");

        // Waits for an alert whose message names the link's user.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())
                        .contains("bob@example.com"), 20000));
        // Fixed 2 second pause, so an activity started in error would have appeared before the
        // check below.
        AppRun.waitFor(() -> false, 2000);
        // The warning stops the link: the shelf starts nothing.
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }
}
