/*
 * Logs in, then works the book menu on two organization books and checks the archive and search
 * database files, the OpenPageDatabaseHelper records and the shelf. Delete is shown clearing a
 * downloaded book's content while the book stays listed. Remove is shown taking an outdated book
 * off the list and dropping its ids for the ISBN.
 */
package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The book menu's Delete takes a downloaded book's content off the device and leaves the book on
 * the shelf; Remove takes a book off the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class DeleteBookJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void deleteRemovesTheDownloadedContent() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // Both files must exist before Delete, or the assertFalse checks further down would prove
        // nothing.
        Book book = ShelfActions.download(shelf, "organization", "b100");
        File archive = new File(StoragePaths.getInstance().getBookPath(book.getIsbn()));
        File searchDb = new File(StoragePaths.getInstance().getDatabasePath(book.getIsbn()));
        assertTrue(archive.exists() && searchDb.exists());

        ShelfActions.chooseFromBookMenu(shelf, "b100", shelf.getString(R.string.BOOKSHELF_DELETE_TITLE));
        // Delete asks for confirmation first; nothing is removed until the positive button is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Status 0 here, against 1 after a finished download in DownloadJobTest.
        assertTrue(AppRun.waitFor(() -> book.getDownloadStatus() == 0, 5000));
        assertFalse(archive.exists());
        assertFalse(searchDb.exists());
        assertFalse(OpenPageDatabaseHelper.getInstance().isIsbnFullyDownloaded(book.getIsbn()));
        // The book itself stays listed, unlike with Remove below.
        assertTrue(ids(shelf.getBooksForTab("organization")).contains("b100"));
    }

    @Test
    public void removeTakesTheBookOffTheShelf() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // b400 needs an update, so its menu offers Remove.
        Book book = ShelfActions.book(shelf, "organization", "b400");
        // The update flag is set asynchronously after login, hence the wait; only with type 1 does
        // the menu offer Remove.
        assertTrue(AppRun.waitFor(() -> book.getUpdateRequiredOnType() == 1, 20000));

        // Unlike Delete, no confirmation dialog is clicked here.
        ShelfActions.chooseFromBookMenu(shelf, "b400", shelf.getString(R.string.BOOKSHELF_REMOVE));

        assertTrue(AppRun.waitFor(() -> !ids(shelf.getBooksForTab("organization")).contains("b400"), 5000));
        assertEquals(List.of("b100"), ids(shelf.getBooksForTab("organization")));
        // The local database keeps no book ids for this ISBN once the book is removed.
        assertEquals(0, OpenPageDatabaseHelper.getInstance().getBookIdsForIsbn(book.getIsbn()).size());
    }
}
