package com.tordenex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieSyncManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ShelfActions;

import app.download2.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Reader test steps shared by the reader job tests: a book is made downloaded, then opened by a
 * tap on the shelf as a user would.
 */
final class ReaderRun {

    private ReaderRun() {
    }

    /**
     * Without the app's download: puts the book's archive, fetched from the stand-in server's
     * download_url, where StoragePaths expects it and marks the book downloaded through the
     * database helper, as a finished download leaves it.
     */
    static Book download(BookshelfActivity shelf, String tab, String bookId) throws Exception {
        Book book = null;
        for (Book b : shelf.getBooksForTab(tab)) {
            if (b.getBookId().equals(bookId)) {
                book = b;
            }
        }
        // A download leaves the book's own folder (cover, BookDetail.json) and the ISBN folder.
        new File(StoragePaths.getInstance().getBookDirectory(bookId)).mkdirs();
        File target = new File(StoragePaths.getInstance().getBookPath(book.getIsbn()));
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(book.getDownloadUrl()).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        OpenPageDatabaseHelper.getInstance().updateDownloadStatus(1, bookId);
        book.setDownloadStatus(1);
        return book;
    }

    /** One column of the book's row in the app's database, read as the app stored it. */
    static String libraryField(String bookId, String column) {
        String path = StoragePaths.getInstance().getBasePath() + "/OpenPageDatabase.db";
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("select " + column + " from Library where bookId = ?", new String[] {bookId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Taps the book's cover on the shelf and returns the reader it opens, set up. */
    static ReaderActivity open(BookshelfActivity shelf, String bookId) {
        Intent intent = tap(shelf, bookId);
        // A device's WebView readies the cookie sync manager; Robolectric's does not.
        CookieSyncManager.createInstance(shelf);
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        return reader.get();
    }

    /** Taps the book's cover on the shelf and returns the intent of the screen it starts. */
    static Intent tap(BookshelfActivity shelf, String bookId) {
        ShelfActions.shelfOnTop(shelf);
        GridView grid = shelf.findViewById(R.id.grid_library);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Book) adapter.getItem(i)).getBookId().equals(bookId)) {
                adapter.getView(i, null, grid).performClick();
            }
        }
        Intent intent = shadowOf(shelf).getNextStartedActivityForResult().intent;
        AppRun.clearStarted();
        return intent;
    }
}
