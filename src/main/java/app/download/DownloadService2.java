/*
 * Declares the contract for the queue: wiring it to the bookshelf controller and a context,
 * registering observers, adding, restoring, removing or clearing entries, cancelling downloads per
 * item or per book, and deleting a book by isbn.
 */
package app.download;

import android.content.Context;

import com.tordenex.main.bookshelf.BookshelfController;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The asset download queue that DownloadManagerProxy drives (AssetDownloader). Observers receive
 * AppEvents "assetDownloadStatusChanged" and "assetDownloadProgressChanged".
 */
public interface DownloadService2 {

    void setup(BookshelfController bookshelfManager);

    void initialize(Context context);

    void addObserver(Observer observer);

    void deleteObservers();

    /**
     * A content item arrives as a JSON string, the same form cancelDownload takes alongside its
     * book id.
     */
    void addToQueue(String contentItemJson);

    void restoreQueue(ArrayList<JSONObject> queue);

    void removeFromQueue(String isbn);

    void clearQueue();

    void cancelDownload(String contentItemJson, String bookId);

    void cancelBookDownloads(String bookId);

    void cancelActiveDownloads(String bookId);

    void queueBookDownloads(String bookId);

    void deleteBook(String isbn);
}
