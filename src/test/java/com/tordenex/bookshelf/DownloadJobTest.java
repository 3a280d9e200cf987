/*
 * Each test logs in, takes a book from the organization tab and presses a shelf button named by
 * action and book id. SystemDownloads.run then polls a condition while the Robolectric
 * DownloadManager works, up to a time limit. The statuses checked are 1 after a finished download
 * and 4 after a cancel. A book with update type 1 drops to -1 once downloaded again.
 * assertDownloaded checks the archive, the search database file and both database flags together,
 * so a partly finished download fails it.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;

import app.download2.StoragePaths;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.SystemDownloads;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Downloading a book from the shelf: the download button fetches the book's details, syncs, and
 * has the download service bring in the archive and the search database; a running download can
 * be cancelled; an outdated book is downloaded again at its new version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class DownloadJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void downloadButtonFetchesTheBook() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        Book book = book(shelf, "b100");

        // The button name joins the action with the book id, here b100.
        ShelfActions.press(shelf, "downloadBtn_b100");

        // Returns false if the condition has not held within 20000 ms.
        assertTrue(SystemDownloads.run(() -> book.getDownloadStatus() == 1, 20000));
        assertDownloaded(book);
        // The book's details were fetched and stored under its id.
        assertTrue(new File(StoragePaths.getInstance().getBookDetailPath("b100")).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        Book book = book(shelf, "b100");

        ShelfActions.press(shelf, "downloadBtn_b100");
        // The archive and search database are queued; the system has not fetched them yet.
        assertTrue(AppRun.waitFor(() -> {
            SystemDownloads.startServices();
            return queued() == 2;
        }, 20000));

        // Cancel asks for confirmation; the positive button below confirms it.
        ShelfActions.press(shelf, "cancelBtn_b100");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The cancel takes both requests out of the download queue.
        assertTrue(SystemDownloads.run(() -> queued() == 0, 5000));
        assertEquals(4, book.getDownloadStatus());
        assertFalse(OpenPageDatabaseHelper.getInstance().isIsbnFullyDownloaded(book.getIsbn()));
        // No partial archive is left behind.
        assertFalse(new File(StoragePaths.getInstance().getBookPath(book.getIsbn())).exists());
    }

    @Test
    public void outdatedBookIsDownloadedAtItsNewVersion() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        Book book = book(shelf, "b400");
        // Alice holds 1.0.0; the shelf's answer brings 2.0.0, a major update.
        assertTrue(AppRun.waitFor(() -> book.getUpdateRequiredOnType() == 1, 20000));

        ShelfActions.press(shelf, "downloadBtn_b400");

        // Both must hold at once: a finished download and the update flag reset to -1.
        assertTrue(SystemDownloads.run(() -> book.getDownloadStatus() == 1
                && book.getUpdateRequiredOnType() == -1, 20000));
        assertEquals("2.0.0", book.getVersion());
        // The spine changes since 1.0.0 were fetched and synced, which closes the version gap.
        assertEquals("2.0.0", book.getOldVersion());
        assertDownloaded(book);
    }

    private static void assertDownloaded(Book book) throws Exception {
        StoragePaths paths = StoragePaths.getInstance();
        // Opening fails if the file is not a valid zip; the OPF entry shows the book content is
        // inside.
        try (ZipFile archive = new ZipFile(paths.getBookPath(book.getIsbn()))) {
            assertNotNull(archive.getEntry("OPS/content.opf"));
        }
        // An empty database file would fail here even if the flags below were set.
        assertTrue(new File(paths.getDatabasePath(book.getIsbn())).length() > 0);
        assertTrue(OpenPageDatabaseHelper.getInstance().isIsbnFullyDownloaded(book.getIsbn()));
        assertTrue(OpenPageDatabaseHelper.getInstance().isSearchDbDownloaded(book.getIsbn()));
    }

    /**
     * Counts the requests the shadow DownloadManager still holds.
     */
    private static int queued() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(manager).getRequestCount();
    }

    /**
     * Every test here uses books from the organization tab.
     */
    private static Book book(BookshelfActivity shelf, String id) {
        return ShelfActions.book(shelf, "organization", id);
    }
}
