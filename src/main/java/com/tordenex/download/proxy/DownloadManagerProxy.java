/*
 * Runs the book download pipeline and routes its status events. startDownload records a Book in
 * activeDownloads and downloadsById, inserts a database row and creates folders, then chains three
 * steps: a book-detail GET, a sync-data POST, and startDownloadService, which enqueues the book
 * file and search database with Android's DownloadManager and starts DownloadService. Progress,
 * completion and cancel events come back through the ResultReceiver that setupNotificationReceiver
 * installs, and are dispatched by result code to handlers that update Book fields, database rows
 * and change notifications. While busyFlag is set, cancels wait in pendingCancels until result
 * code 124 drains them. Call the constructor first, then initialize(String), then
 * initialize(Context), before any download starts.
 */
package com.tordenex.download.proxy;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import app.core.event.AppEvent;
import app.common.net.HttpClient2;
import app.download.AssetDownloader;
import app.download.DownloadService2;
import app.download.assets.RecordingDownloadManager;
import app.download.assets.RecordingDownloader;
import app.download2.AppConstants;
import app.download2.ServiceManager;
import app.download2.StorageKeys;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ReaderSettings;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;

import framework.mvc.core.base.interfaces.UserIdAware;
import framework.mvc.core.base.patterns.proxy.BaseBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as an Observer of bookshelfDb, syncManager and recordingDownloader, and
 * update() dispatches on the AppEvent name.
 */
public class DownloadManagerProxy extends BaseBridge implements UserIdAware, Observer {

    /**
     * Assigned only in initialize(Context). enqueueDownloadRequest and startDownloadService
     * dereference it, so they need that call first.
     */
    private Context context;

    private Timer timer;
    /**
     * Taken from the "busy_flag" extra of result codes 125 and 127. While it is true,
     * requestCancel queues books in pendingCancels instead of cancelling them at once.
     */
    private boolean busyFlag;
    /**
     * Overwritten by every startDownload call, even one that returns early. It controls whether
     * buildSyncPayload sends the cached sync time and annotations, and whether a sync response is
     * merged through libraryProxy or written to a file.
     */
    private boolean syncEnabled;

    private DownloadService2 syncManager;
    private RecordingDownloader recordingDownloader;

    /**
     * Maps a book id to its Book for the notification handlers, which ignore ids that are not
     * here. startDownload and registerLibraryBooks fill it. Cancel, completion and finalization
     * remove entries.
     */
    private HashMap<String, Book> downloadsById;
    /**
     * Book id to running AsyncTask, so that cancelPendingTasks can stop a request in flight.
     * syncTasks below follows the same scheme for the sync POST.
     */
    private HashMap<String, Object> bookDetailTasks;
    private HashMap<String, Object> syncTasks;

    /**
     * Books currently downloading. startDownload uses membership to reject duplicates, and the
     * response handlers use it to drop results for books cancelled mid-request.
     */
    private ArrayList<Book> activeDownloads;
    /**
     * Cancels deferred while busyFlag is true. A book is queued at most once, and
     * processPendingCancels handles entries head first.
     */
    private ArrayList<Book> pendingCancels;

    private BookshelfController libraryProxy;
    private DownloadManager downloadManager;
    private OpenPageDatabaseHelper bookshelfDb;
    private StoragePaths fileStorage;
    private OpenPageFacade errorReporter;

    /**
     * Only flags and storage are set here. The collections and collaborators stay null until
     * initialize(String) runs.
     */
    public DownloadManagerProxy(String bridgeName){
        super(bridgeName);
        timer = null;
        busyFlag = false;
        syncEnabled = false;
        fileStorage = StoragePaths.getInstance();
    }

    /**
     * Renames the ISBN's temporary search database to its final path, the same way moveBookFiles
     * handles the book file.
     */
    private void moveDownloadFiles(String isbn){
        moveFile(fileStorage.getSubDirectory(isbn),
                fileStorage.getTempDatabasePath(isbn),
                fileStorage.getDatabasePath(isbn));
    }

    /**
     * syncFilter always names three categories. With updateType 1 and syncEnabled, lastSyncTime
     * comes from libraryProxy.getBookPlan, cached annotations are attached and annotations and
     * bookmarks are empty arrays; otherwise lastSyncTime is "0". Example: updateType 0 with
     * ReaderSettings.active false returns {"lastSyncTime":"0","syncFilter":[...]}. With
     * ReaderSettings.active the same object is sent as a string under "syncData". A JSONException
     * only logs and returns whatever was built so far.
     */
    private JSONObject buildSyncPayload(int updateType, String bookId) {
        JSONArray syncFilter = new JSONArray();
        syncFilter.put("annotations");
        syncFilter.put("settings");
        syncFilter.put("bookmarks");
        JSONObject jsonObject = new JSONObject();

        JSONObject dataJson = new JSONObject();
        JSONArray defaultArray = new JSONArray();

        try {
            if (updateType == 1 && syncEnabled) {
                dataJson.put("lastSyncTime", libraryProxy.getBookPlan(bookId));
                dataJson.put("existingAnnotations", libraryProxy.getCachedData());
                dataJson.put("annotations", defaultArray);
                dataJson.put("bookmarks", defaultArray);
            }
            else {
                dataJson.put("lastSyncTime", "0");
            }
            dataJson.put("syncFilter", syncFilter);

            if (ReaderSettings.active) {
                jsonObject.put("syncData", dataJson.toString());
            } else {
                jsonObject = dataJson;
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The search database's DownloadManager id is kept in lastSaveTime (see startDownloadService).
     * So while its status is 2 the pending download is removed; otherwise only the temporary file
     * is deleted. Either way the status is reset to 0 in memory and in the database.
     */
    private void deleteDownloadData(Book book) {
        book.getBookId();
        if (book.getSearchDbDownloadStatus() == 2) {
            long lastsavetime = book.getLastSaveTime();
            downloadManager.remove(lastsavetime);
        } else {
            String tempdb = fileStorage.getTempDatabasePath(book.getIsbn());
            new File(tempdb).delete();
        }
        book.setSearchDbDownloadStatus(0);
        bookshelfDb.updateSearchDbStatus(0, book.getBookId());
    }

    private void handleUpdateNotification(NotificationModel notification) {
        Book book = downloadsById.get(notification.getBookId());
        if (book == null)
            return;

        markDownloadUpdateRequired(book);
    }

    /**
     * Stores the search database status from the service, then lets syncDownloadStatus close the
     * row if the book file is also done.
     */
    private void handleProgressNotification(NotificationModel notification) {
        Book book = downloadsById.get(notification.getBookId());
        if (book == null)
            return;
        book.setSearchDbDownloadStatus(notification.getSearchDbStatus());
        syncDownloadStatus(book);
    }

    /**
     * The progress value is kept in the Book through setPageCount. Only values strictly between 0
     * and 100 fire status 3, so 0 and 100 update the value silently.
     */
    private void handleStatusNotification(NotificationModel notification) {
        Book book = downloadsById.get(notification.getBookId());
        int downloadStatus = notification.getProgress();
        if (book == null)
            return;
        book.setPageCount(downloadStatus);

        if (downloadStatus > 0 && downloadStatus < 100) {
            notifyStatusChanged(book, 3);
        }
    }

    /**
     * Sets busyFlag before the null check, so the flag changes even for a book id that is not
     * tracked. handleCancelRequestNotification below does the same.
     */
    private void handleCancelNotification(NotificationModel notification, boolean busy) {
        Book book = downloadsById.get(notification.getBookId());
        busyFlag = busy;
        if (book == null)
            return;
        cancelDownloadNotification(book);
    }

    private void handleCancelRequestNotification(NotificationModel notification, boolean busy) {
        Book book = downloadsById.get(notification.getBookId());
        busyFlag = busy;
        if (book == null)
            return;
        requestCancel(book);
    }

    /**
     * Forwards the book's state with result code 128, but only when ServiceManager has a
     * backupReceiver; otherwise it does nothing.
     */
    private void broadcastDownloadModel(Book book) {
        if (ServiceManager.getInstance().backupReceiver!= null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("NotificationModel",
                    new NotificationModel(book));
            ServiceManager.getInstance().backupReceiver.send(
                    128, bundle);
        }
    }

    /**
     * Branches on updateRequiredOnType. With -1 only this book is cancelled, and the
     * DownloadManager entry and search database are removed only when no download row remains for
     * its ISBN; they are shared because the file paths are derived from the ISBN. Any other value
     * cancels every active book with the same ISBN. The finally block always stops this book's
     * tasks and clears its book folder, even after an exception, which is only logged.
     */
    private void cancelDownloadItem(Book book) {
        String bookid = book.getBookId();

        try {
            if (book.getUpdateRequiredOnType() == -1) {
                activeDownloads.remove(book);
                downloadsById.remove(book.getBookId());

                // Resets the progress value that handleStatusNotification stored and the
                // completion flag that removeCompletedDownloads checks.
                book.setPageCount(0);
                book.setDownloadStatus(4);
                book.setReadingProgress(0);
                notifyStatusChanged(book, 4);

                bookshelfDb.updateDownloadStatus(0, bookid);
                // fileSize holds the book file's DownloadManager id, which startDownloadService
                // stored there.
                long downloadId = book.getFileSize();
                Log.i("cancel download",
                        "called performCancel & book name:" + book.getTitle() + " & ID:" + book.getFileSize());

                // Observing lets the DOWNLOAD_ROW_DELETED event reach update(), which detaches
                // again.
                bookshelfDb.addObserver(this);
                bookshelfDb.deleteDownloadByBook(bookid);

                // Counted after this book's row was deleted, so zero means no other book still
                // relies on the shared download.
                if (bookshelfDb.countDownloadsForIsbn(book.getIsbn())
                        == 0) {
                    Log.i("cncl dwnld if condtion",
                            "called performCancel & book name:" + book.getTitle() + " & ID:" + book.getFileSize());
                    downloadManager.remove(downloadId);
                    broadcastDownloadModel(book);
                    deleteDownloadData(book);
                }
                pendingCancels.remove(book);
            }
            else {
                cancelSiblingDownloads(book);
                pendingCancels.remove(book);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cancelPendingTasks(bookid);
        }
    }

    /**
     * Cancels at once when not busy. Otherwise the book is added to pendingCancels once, and
     * result code 124 later drains the queue through processPendingCancels.
     */
    private void requestCancel(Book book) {
        Log.i("cancel download", "busyFlag" + busyFlag);

        if (!busyFlag)
            cancelDownloadItem(book);
        else if (!pendingCancels.contains(book))
            pendingCancels.add(book);
    }

    /**
     * Finalizes a finished book. It renames the temporary book file, sets readingProgress and
     * download status to 1 in memory and in the database, and zeroes the stored DownloadManager
     * ids. It sends BOOK_UPDATED only if updateRequiredOnType was not already -1, then persists
     * -1. If the search database is downloaded it is moved too. The same steps are then repeated
     * for every active book with the same ISBN.
     */
    private void markDownloadUpdateRequired(Book book) {
        String isbn = book.getIsbn();
        moveBookFiles(isbn);
        book.setReadingProgress(1);
        bookshelfDb.updateDownloadStatus(1, book.getBookId());
        book.setDownloadStatus(1);
        // Runs while the search database status may still be 2; in that case the download row is
        // kept until the search database finishes.
        syncDownloadStatus(book);
        book.setFileSize(0);
        book.setLastSaveTime(0);
        // The check must come before updateRequiredOnType is overwritten with -1, or BOOK_UPDATED
        // would never be sent.
        if (book.getUpdateRequiredOnType() != -1)
            sendNotification("BOOK_UPDATED", book.getBookId());

        book.setUpdateRequiredOnType(-1);
        JSONObject updateTypeObject = new JSONObject();
        try {
            updateTypeObject.put("updateRequiredOnType", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bookshelfDb.updateBookExtraParam(book.getBookId(), "updateRequiredOnType", updateTypeObject);
        notifyStatusChanged(book, 1);

        // If the search db is downloaded.
        Boolean bool_isSearchDbDownloaded = bookshelfDb.isSearchDbDownloaded(isbn);
        if (bool_isSearchDbDownloaded) {
            moveDownloadFiles(isbn);
            book.setSearchDbDownloadStatus(1);
            bookshelfDb.updateSearchDbStatus(1, book.getBookId());
        }

        // Update the active downloads that share this ISBN.
        for (int i = 0; i < activeDownloads.size(); i++) {
            Book activeBook = activeDownloads.get(i);
            if (isbn.equals(activeBook.getIsbn())) {
                moveBookFiles(activeBook.getIsbn());
                activeBook.setReadingProgress(1);
                bookshelfDb.updateDownloadStatus(1, activeBook.getBookId());

                if (bool_isSearchDbDownloaded) {
                    moveDownloadFiles(activeBook.getIsbn());
                    activeBook.setSearchDbDownloadStatus(1);
                    bookshelfDb.updateSearchDbStatus(1, activeBook.getBookId());
                }
                activeBook.setDownloadStatus(1);
                if (activeBook.getUpdateRequiredOnType() != -1)
                    sendNotification("BOOK_UPDATED", activeBook.getBookId());
                activeBook.setUpdateRequiredOnType(-1);
                activeBook.setFileSize(0);
                activeBook.setLastSaveTime(0);

                JSONObject activeBookUpdateTypeObject = new JSONObject();
                try {
                    activeBookUpdateTypeObject.put("updateRequiredOnType", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bookshelfDb.updateBookExtraParam(activeBook.getBookId(), "updateRequiredOnType", activeBookUpdateTypeObject);
                notifyStatusChanged(activeBook, 1);
            }
        }
    }

    /**
     * cancelDownloadItem removes the head from pendingCancels in both of its branches. Recursion
     * then handles the next entry until the queue is empty, one call level per queued book.
     */
    private void processPendingCancels() {
        boolean processNextRequest = false;
        int cancelsCount = pendingCancels.size();
        if (cancelsCount > 0) {
            Book book = pendingCancels.get(0);
            cancelDownloadItem(book);
            processNextRequest = true;
        }
        if (processNextRequest)
            processPendingCancels();
    }

    /**
     * Rebuilds activeDownloads from the rows that DOWNLOAD_DATA_FETCHED delivers. The stored ids
     * go into reused Book fields: downloadId to fileSize, bookDetailDownloadId to lastOpenedTime,
     * saveSyncDownloadId to lastUpdatedTime and searchDownloadId to lastSaveTime. A row missing a
     * key throws JSONException and is skipped. downloadsById is not touched here.
     */
    private void loadDownloadRows(ArrayList<JSONObject> downloads) {
        int downloadCount = downloads.size();
        for (int i = 0; i < downloadCount; i++) {
            try {
                String bookId = downloads.get(i).getString(StorageKeys.bookIdKey);
                Book book = libraryProxy.findBookById(bookId);
                JSONObject downloadedItem = downloads.get(i);

                book.setFileSize(downloadedItem.getLong(StorageKeys.downloadIdKey));
                book.setLastOpenedTime(downloadedItem.getLong(StorageKeys.bookDetailDownloadIdKey));
                book.setLastUpdatedTime(downloadedItem.getLong(StorageKeys.saveSyncDownloadIdKey));
                book.setLastSaveTime(downloadedItem.getLong(StorageKeys.searchDownloadIdKey));
                activeDownloads.add(book);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The row closes only when the book file is done (status 1) and the search database is no
     * longer at 2. Because both the progress handler and finalization call this, whichever of the
     * two finishes last deletes the row and fires status 1.
     */
    private void syncDownloadStatus(Book book) {
        if(book.getDownloadStatus() == 1 &&
                book.getSearchDbDownloadStatus()!= 2) {
            bookshelfDb.deleteDownloadByBook(book.getBookId());
            notifyStatusChanged(book, 1);
        }
    }

    /**
     * Removes the first book whose readingProgress is 1 and whose search database is not at 2,
     * then breaks and starts over. Removing inside the indexed loop would shift later elements
     * against the cached count. The recursion stops after a pass that removes nothing.
     */
    private void removeCompletedDownloads() {
        boolean processNextRequest = false;
        int downloadCount = activeDownloads.size();
        for(int i=0;i<downloadCount;i++) {
            Book activeDownloadBook = activeDownloads.get(i);
            Log.i("Called remove :", "is complete " + activeDownloadBook.getReadingProgress()
                    +"getSearchDBDownloadStatus  "+activeDownloadBook.getSearchDbDownloadStatus());
       if(1 == activeDownloadBook.getReadingProgress()&&
               activeDownloadBook.getSearchDbDownloadStatus() != 2){
           activeDownloads.remove(activeDownloadBook);
           downloadsById.remove(activeDownloadBook.getBookId());
           Log.i("Called remove :", "is complete " + activeDownloadBook.getReadingProgress());
           processNextRequest = true;
          break;
       }
        }
        if (processNextRequest)
            removeCompletedDownloads();
    }

    /**
     * The rename is attempted only when the folder and the source file both exist. The result of
     * renameTo is not checked.
     */
    private void moveFile(String oldDir, String fileName, String fileName2) {
        if (new File(oldDir).exists()) {
            File file = new File(fileName);
            File file2 = new File(fileName2);
            if (file.exists()) {
                file.renameTo(file2);
            }
        }
    }

    /**
     * The id is a random long, not a DownloadManager id. It is stored in lastOpenedTime and in the
     * bookDetailDownloadId column as a record of the request.
     */
    private long startBookDetailDownload(Book book) {
        String bookid = book.getBookId();
        long bookDetailDownloadId = (new Random()).nextLong();
        book.setLastOpenedTime(bookDetailDownloadId);
        runBookDetailTask(book, bookDetailDownloadId);
        bookshelfDb.updateDownloadField(bookid, "bookDetailDownloadId", bookDetailDownloadId);
        return bookDetailDownloadId;
    }

    /**
     * Any file already at the destination is deleted first so the download starts fresh. The
     * Referer header is added only when both resource flags are true. VISIBILITY_HIDDEN requires
     * the DOWNLOAD_WITHOUT_NOTIFICATION permission. Returns the id that DownloadManager assigns.
     */
    private long enqueueDownloadRequest(String downloadurl, String bookid, String fileName) {
        final File staleFile = new File(fileName);
        if (staleFile.exists()) {
            staleFile.delete();
        }
        Uri Download_Uri = Uri.parse(downloadurl);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        request.setTitle(bookid);

        if (context.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY) &&
                context.getResources().getBoolean(R.bool.addRefererHeader)) {
            request.addRequestHeader(AppConstants.refererHeader,
                    "http://content.example");
        }
        request.setDestinationUri(Uri.fromFile(new File(fileName)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        return downloadManager.enqueue(request);
    }

    /**
     * Writes into the book-id folder using the platform default charset. The stream is closed in
     * finally, and every failure is only logged, so callers carry on as if the file was written.
     */
    private void saveContentToFile(Book book, String data, String fileName) {
        String bookid = book.getBookId();
        try {
            String directory = fileStorage.getBookDirectory(bookid);
            File file = new File(directory, fileName);
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(data.getBytes());
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String.replace swaps every ".epub" in the URL, so a URL ending in "book.epub" becomes "book"
     * followed by dbExtension. The download is titled with the book id plus " db", and status 2 is
     * persisted before the id is returned, for the caller to keep in lastSaveTime.
     */
    private long startSearchDbDownload(Book book) {
        String url = book.getDownloadUrl();
        url = url.replace(".epub", AppConstants.dbExtension);
        String bookid = book.getBookId();
        String fileName = fileStorage.getTempDatabasePath(book.getIsbn());
        Log.d("launchBookIssueLog","StoragePth for searchDB,DMP316="+fileName);
        File db = new File(fileName);
        db.delete();
        long searchDownloadId = enqueueDownloadRequest(url, bookid + " db", fileName);
        bookshelfDb.updateDownloadField(bookid, "searchDownloadId", searchDownloadId);
        bookshelfDb.updateSearchDbStatus(2, bookid);
        return searchDownloadId;
    }

    /**
     * As with the detail step, the id is a random long kept in lastUpdatedTime. runSyncDataTask
     * writes it to the database only after a successful response.
     */
    private long startSyncDownload(Book book) {
        book.getBookId();
        long saveSyncDowmloadId = (new Random()).nextLong();
        book.setLastUpdatedTime(saveSyncDowmloadId);
        runSyncDataTask(book, saveSyncDowmloadId);
        return saveSyncDowmloadId;
    }

    /**
     * Matches every active book with this ISBN, including the given one, and removes each one's
     * DownloadManager entries regardless of other rows. The i-- after remove keeps the index on
     * the element that shifted into the freed slot.
     */
    private void cancelSiblingDownloads(Book book) {
        String isbn = book.getIsbn();

        for (int i = 0; i < activeDownloads.size(); i++) {
            Book activeBook = activeDownloads.get(i);
            if (activeBook.getIsbn().equals(isbn)) {
                String bookid = activeBook.getBookId();

                activeDownloads.remove(activeBook);
                downloadsById.remove(activeBook.getBookId());
                activeBook.setPageCount(0);
                i--;
                activeBook.setDownloadStatus(4);
                activeBook.setReadingProgress(0);
                notifyStatusChanged(activeBook, 4);
                bookshelfDb.updateDownloadStatus(0, bookid);

                long asset_download_id = activeBook.getFileSize();

                bookshelfDb.addObserver(this);
                bookshelfDb.deleteDownloadByBook(bookid);

                try {
                    deleteDownloadData(activeBook);
                    downloadManager.remove(asset_download_id);
                    broadcastDownloadModel(activeBook);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cancelPendingTasks(bookid);
            }
        }

    }

    /**
     * A null response cancels the download and reports DOWNLOAD_FAILED. A response
     * with "error" cancels the download and reports the server's message.
     */
    private void handleBookDetailResponse(String response, Book book, String bookid) throws JSONException {
        // Only a non-null response removes the task entry here. The null branch reaches
        // cancelPendingTasks through cancelDownloadItem.
        if (response != null) {
            bookDetailTasks.remove(bookid);

            JSONObject responseJson = new JSONObject(response);

            if (responseJson.has("error")) {
                cancelDownloadItem(book);
                String error = responseJson.optString("error");
                String msg = responseJson.optString("message");
                errorReporter.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, msg);
            } else if (activeDownloads.contains(book)) {
                saveContentToFile(book, response, StorageKeys.bookDetailFileName);

                boolean hasExistingData = hasPendingSyncData(book);
                // The sync step runs when no sync was saved yet, or when an update of type 1 has
                // assessments or linked items. Otherwise the file download starts directly.
                if (book.getSaveSyncStatus() == 0
                        || (book.getUpdateRequiredOnType() == 1 && hasExistingData))
                    startSyncDownload(book);
                else
                    startDownloadService(book);
            }
        } else {
            cancelDownloadItem(book);
            sendNotification("DOWNLOAD_FAILED");
        }
    }

    /**
     * Uses mkdir, not mkdirs, so the parent folders must already exist. Failures are ignored.
     */
    private void createDownloadDirectories(String bookid, String isbn){
        String directory = fileStorage.getBookDirectory(bookid);
        String Download_Directory = fileStorage.getSubDirectory(isbn);
        File Directory = new File(directory);
        if (!(Directory.exists())) {
            Directory.mkdir();
        }
        File Download = new File(Download_Directory);
        if (!(Download.exists())) {
            Download.mkdir();
        }
    }

    /**
     * cancel(true) interrupts a running request, and onCancelled removes the entry as well.
     * Finishes by deleting every file in the book folder except the cover.
     */
    private void cancelPendingTasks(String bookid) {

        // Stop downloading book details
        if (bookDetailTasks.containsKey(bookid)) {
            AsyncTask<Void, Void, Void> bookDetailTask = (AsyncTask<Void, Void, Void>) bookDetailTasks.get(bookid);
            if (bookDetailTask != null) {
                bookDetailTask.cancel(true);
                bookDetailTasks.remove(bookid);
            }
        }

        // Stop syncing book details
        if (syncTasks.containsKey(bookid)) {
            AsyncTask<Void, Void, Void> saveSyncTask = (AsyncTask<Void, Void, Void>) syncTasks.get(bookid);
            if (saveSyncTask != null) {
                saveSyncTask.cancel(true);
                syncTasks.remove(bookid);
            }
        }
        deleteStaleFiles(bookid, false);
    }

    /**
     * Observers of the Book receive "downloadStatusChanged" with values 0 to 4 from this class.
     */
    private void notifyStatusChanged(Book book, int value) {
        book.notifyChange("downloadStatusChanged", value);
    }

    /**
     * Captures updateRequiredOnType when the task is created, but onPostExecute reads the current
     * value again. If the request throws, the response stays null, parsing it in onPostExecute
     * throws, and the catch cancels the download and sends DOWNLOAD_FAILED.
     */
    private void runSyncDataTask(Book book, long downloadId) {
        final String bookid = book.getBookId();
        final int updateRequiredOnType = book.getUpdateRequiredOnType();

        AsyncTask<Void, Void, Void> saveSyncTask = new AsyncTask<Void, Void, Void>() {
            String saveSyncBookDetailsSubResponse = null;

            @Override
            protected void onPostExecute(final Void result) {
                JSONObject responseJson = null;
                try {
                    syncTasks.remove(bookid);
                    responseJson = new JSONObject(saveSyncBookDetailsSubResponse);
                    if (responseJson.has("error")) {
                        cancelDownloadItem(book);
                        String msg = responseJson.optString("error");
                        String errorMsg = responseJson.optString("message");
                        errorReporter.sendNotification("INITIALIZE_EXCEPTION_HANLDER", msg, errorMsg);
                    } else {
                        boolean backupEnabled = book.getUpdateRequiredOnType() == 1
                                && syncEnabled;
                        if (backupEnabled)
                            libraryProxy.syncBookDetail(responseJson, book);
                        else if (activeDownloads.contains(book))
                            saveContentToFile(book, saveSyncBookDetailsSubResponse, StorageKeys.saveSyncFileName);

                        // The file download starts here only when linkedItems is null or empty.
                        if (book.getLinkedItems() == null || book.getLinkedItems().length() == 0)
                            startDownloadService(book);

                        // Persisted only after a response without an error.
                        bookshelfDb.updateDownloadField(bookid, "saveSyncDownloadId", downloadId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cancelDownloadItem(book);
                    sendNotification("DOWNLOAD_FAILED");
                }
                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();
                try {
                    JSONObject postParams = buildSyncPayload(updateRequiredOnType, bookid);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("bookVersion", book.getVersion());
                    if (ReaderSettings.active)
                        saveSyncBookDetailsSubResponse = client.postWithHeaders(ApiUrls.getSyncUrl(bookid),
                                postParams.toString(), null, headers);
                    else
                        saveSyncBookDetailsSubResponse = client.post(ApiUrls.getSyncUrl(bookid), postParams.toString(), null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return null;
            }

            protected void onCancelled() {
                syncTasks.remove(bookid);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        syncTasks.put(bookid, saveSyncTask);
    }

    /**
     * Any exception in the GET leaves the response null, which handleBookDetailResponse treats as
     * a failure. Malformed JSON is caught here and also cancels the download.
     */
    private void runBookDetailTask(Book book, long downloadId) {
        final String bookid = book.getBookId();
        AsyncTask<Void, Void, Void> bookDetailTask = new AsyncTask<Void, Void, Void>() {

            String bookDetailsSubResponse = null;

            @Override
            protected void onPostExecute(final Void result) {
                try {
                    handleBookDetailResponse(bookDetailsSubResponse, book, bookid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancelDownloadItem(book);
                    sendNotification("DOWNLOAD_FAILED");
                }
                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();
                try {
                    bookDetailsSubResponse = client.get(ApiUrls.getBookDetailsUrl(bookid));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return null;
            }

            protected void onCancelled() {
                bookDetailTasks.remove(bookid);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        bookDetailTasks.put(bookid, bookDetailTask);
    }

    private void moveBookFiles(String isbn) {
        moveFile(fileStorage.getSubDirectory(isbn),
                fileStorage.getTempBookPath(isbn),
                fileStorage.getBookPath(isbn));
    }

    /**
     * deleteObservers clears every earlier observer of the shared syncManager, so only this
     * instance gets its events. This call must come before initialize(Context), which uses
     * syncManager and recordingDownloader.
     */
    @Override
    public void initialize(String bridgeName) {
        super.initialize(bridgeName);

		bookshelfDb = OpenPageDatabaseHelper.getInstance();
        activeDownloads = new ArrayList<>();
        downloadsById = new HashMap<>();
        pendingCancels = new ArrayList<>();

        errorReporter = OpenPageFacade.getInstance();
        libraryProxy = (BookshelfController) errorReporter.retrieveProxy("LIBRARY_PROXY");

		syncManager = AssetDownloader.getInstance();
		syncManager.setup(libraryProxy);
		syncManager.deleteObservers();
		syncManager.addObserver(this);

        recordingDownloader = RecordingDownloadManager.getInstance();
        recordingDownloader.reset();
        recordingDownloader.addObserver(this);

        bookDetailTasks = new HashMap<>();
        syncTasks = new HashMap<>();

        // Receive download notifications through the service manager.
        setupNotificationReceiver();
    }

    /**
     * A null or blank response returns false without any notification. An "error" field sends two
     * notifications and returns false. Success forwards the parsed object and returns true.
     * Malformed JSON returns false.
     */
    protected boolean processBookDetailResponse(String responseStr) {
        if (responseStr == null || responseStr.trim().length() <= 0) {
            return false;
        } else {
            try {
                JSONObject responseJson = new JSONObject(responseStr);
                if (responseJson.has("error")) {
                    String msg = responseJson.optString("error");
                    String errorMsg = responseJson.optString("message");
                    errorReporter.sendNotification("INITIALIZE_EXCEPTION_HANLDER", msg, errorMsg);
                    errorReporter.sendNotification("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION");
                    return false;
                } else {
                    errorReporter.sendNotification("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION", responseJson);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Files, assets and data for the ISBN are deleted only when no other book id has the same ISBN
     * downloaded. findBookById must find the id.
     */
    public void removeBookData(String bookid) {

        String isbn = libraryProxy.findBookById(bookid).getIsbn();

        if (! bookshelfDb.isIsbnDownloadedExcept(isbn, bookid)) {

            bookshelfDb.deleteIsbnData(isbn);
            deleteBookAssets(isbn);
            deleteIsbnFiles(isbn);

        }
    }

    public void deleteBookAssets(String isbn) {
        syncManager.deleteBook(isbn);
    }

    /**
     * Replaces ServiceManager's receiver. new Handler() binds to the calling thread's Looper, so
     * this must run on a Looper thread, and results are delivered on it.
     */
    public void setupNotificationReceiver() {
        ServiceManager.getInstance().resultReceiver = new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case 125: {
                        NotificationModel notification =
                                resultData.getParcelable("NotificationModel");
                        boolean busy = resultData.getBoolean("busy_flag");
                        // The sender must include this extra, because equals is called on it.
                        String condition = resultData.getString("DOWNLOAD_FAILED");

                        if (condition.equals("DOWNLOAD_FAILED"))
                            sendNotification("DOWNLOAD_FAILED");

                        handleCancelRequestNotification(notification, busy);
                    }
                    break;

                    case 127: {
                        NotificationModel notification = resultData
                                .getParcelable("NotificationModel");
                        boolean busy = resultData.getBoolean("busy_flag");
                        handleCancelNotification(notification, busy);
                    }
                    break;

                    // 129 sweeps finished books, 123 finalizes one, 124 drains pending cancels,
                    // 121 updates search database status and 122 updates progress.
                    case 129: {
                        removeCompletedDownloads();
                    }
                    break;

                    case 123: {
                        NotificationModel notification = resultData
                                .getParcelable("NotificationModel");
                        handleUpdateNotification(notification);
                    }
                    break;

                    case 124: {
                        processPendingCancels();
                    }
                    break;

                    case 121: {
                        NotificationModel notification =
                                resultData.getParcelable("NotificationModel");
                        handleProgressNotification(notification);
                    }
                    break;

                    case 122: {
                        NotificationModel notification =
                                resultData.getParcelable("NotificationModel");
                        handleStatusNotification(notification);
                    }
                    break;
                }
            }
        };
    }

    /**
     * True when the book has at least one assessment or linked item.
     */
    public boolean hasPendingSyncData(Book book) {
        JSONArray assessments = book.getAssessmentsJson();
        JSONArray linkedItems = book.getLinkedItems();

        if ((assessments != null && assessments.length() > 0) ||
                (linkedItems != null && linkedItems.length() > 0))
            return true;

        return false;
    }

    public void startRecordingDownload(String ISBN) {
        recordingDownloader.addToQueue(ISBN);
    }

    /**
     * Observing lets DOWNLOADABLE_ASSETS_FETCHED reach update(). That event does not detach the
     * observer.
     */
    public void loadDownloadableAssets() {
        bookshelfDb.addObserver(this);
        bookshelfDb.loadDownloadableAssets();
    }

    public void queueAssetDownload(String isbn) {
        syncManager.addToQueue(isbn);
    }

    public void loadDownloadableAnnotations() {
        bookshelfDb.addObserver(this);
        bookshelfDb.loadDownloadableRecordings();
    }

    /**
     * Must run after initialize(String), which assigns syncManager and recordingDownloader.
     */
    public void initialize(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        syncManager.initialize(this.context);
        recordingDownloader.initialize(this.context);
    }

    /**
     * Three cases by database state for the ISBN. With no active downloads, the book file and
     * search database are enqueued, their ids go into fileSize and lastSaveTime, and
     * DownloadService is started. A fully downloaded ISBN is finalized at once and dropped from
     * tracking. Otherwise the existing download id for the ISBN is reused.
     */
    public void startDownloadService(Book book){
        if (bookshelfDb.countActiveDownloads(book.getIsbn()) == 0) {
            String bookid = book.getBookId();
            String fileName = fileStorage.getTempBookPath(book.getIsbn());
            long assetDownloadId = enqueueDownloadRequest(book.getDownloadUrl(), book.getTitle(), fileName);
            book.setFileSize(assetDownloadId);
            book.setSearchDbDownloadStatus(2);
            bookshelfDb.updateDownloadStatus(2, bookid);
            bookshelfDb.updateDownloadField(bookid, "downloadId", assetDownloadId);
            book.setLastSaveTime(startSearchDbDownload(book));
            book.setSearchDbDownloadStatus(2);

            context.startService(new Intent(context, DownloadService.class)
                    .putExtra("NotificationModel", new NotificationModel(book))
                    .setAction("com.taldatra.openpage.action_start_download"));
        }
        else if (bookshelfDb.isIsbnFullyDownloaded(book.getIsbn())) {
            markDownloadUpdateRequired(book);
            activeDownloads.remove(book);
            downloadsById.remove(book.getBookId());
        }
        else{
            String bookid = book.getBookId();
            int assetDownloadId = bookshelfDb.getDownloadIdForIsbn(book.getIsbn());
            book.setSearchDbDownloadStatus(2);
            book.setFileSize(assetDownloadId);
            bookshelfDb.updateDownloadStatus(2, bookid);
            bookshelfDb.updateDownloadField(bookid, "downloadId", assetDownloadId);
        }
    }

    public void startDownload(String bookid, boolean backupEnabled) {
        syncEnabled = backupEnabled;

        if (bookid == null || bookid.equalsIgnoreCase(""))
            return;

        Book book = libraryProxy.findBookById(bookid);
        String downloadUrl = book.getDownloadUrl();
        boolean validAssetUrl = downloadUrl != null && !downloadUrl.equals("") && !downloadUrl.equals("null");
        if (validAssetUrl && (downloadUrl.startsWith("https://") || downloadUrl.startsWith("http://"))) {
        }
        else {
            sendNotification("DOWNLOAD_URL_NOT_FOUND");
            return;
        }

        if (activeDownloads.contains(book))
            return;

        book.setDownloadStatus(2);
        notifyStatusChanged(book, 2);

        activeDownloads.add(book);

        if (!downloadsById.containsKey(book.getBookId()))
            downloadsById.put(book.getBookId(), book);

        bookshelfDb.insertDownload(bookid, book.getIsbn());
        createDownloadDirectories(bookid, book.getIsbn());

        boolean hasExistingData = hasPendingSyncData(book);
        if (book.getBookStatus() == 0)
            startBookDetailDownload(book);
        else {
            if (book.getSaveSyncStatus() == 0
                    || (book.getUpdateRequiredOnType() == 1 && hasExistingData)) {
                startSyncDownload(book);
            }
            else {
                startDownloadService(book);
            }
        }
    }

    public void cancelRecordingDownload(String ISBN) {
        recordingDownloader.cancelDownload(ISBN);
    }

    public void pauseRecordingDownload(String ISBN) {
        if (recordingDownloader != null)
            recordingDownloader.deleteDownloads(ISBN);
    }

    /**
     * The argument is looked up as a book id and resolved to that book's ISBN before dequeuing.
     */
    public void removeAssetFromQueue(String isbn) {
        syncManager.removeFromQueue(libraryProxy.findBookById(isbn).getIsbn());
    }

    public void cancelDownloadNotification(Book book) {
        Log.i("cancel download",
                "called cancelDownloadNotification & book name:" + book.getTitle() + " & ID:" + book.getFileSize());
        requestCancel(book);

    }

    public void clearAssetQueue() {
        syncManager.clearQueue();
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void cancelAssetDownload(String bookid, String assetType){
        syncManager.cancelDownload(bookid,assetType);
    }

    public void cancelBookAssetDownloads(String isbn) {
        syncManager.cancelBookDownloads(isbn);
    }

    /**
     * Removes both DownloadManager entries, using the ids kept in fileSize and lastSaveTime. ISBN
     * files and assets are deleted only when no other book id has this ISBN downloaded. Statuses
     * are reset to 0 and library data for the book is cleared.
     */
    public void removeDownload(Book book) {
        String bookid = book.getBookId();
        String isbn = book.getIsbn();
        long asset_id = book.getFileSize();
        long search_db_id = book.getLastSaveTime();

        Boolean bool_isIsbnDownloadedExcept = bookshelfDb.isIsbnDownloadedExcept(isbn, bookid);
        if (!bool_isIsbnDownloadedExcept)
            deleteIsbnFiles(isbn);

        downloadManager.remove(asset_id);
        downloadManager.remove(search_db_id);

        book.setPageCount(0);
        book.setDownloadStatus(0);
        book.setReadingProgress(0);
        bookshelfDb.updateDownloadStatus(0, bookid);
        notifyStatusChanged(book, 0);
        book.setSearchDbDownloadStatus(0);
        bookshelfDb.updateSearchDbStatus(0, bookid);
        if (!bool_isIsbnDownloadedExcept)
            deleteBookAssets(isbn);

        libraryProxy.clearBookData(bookid);
    }

    /**
     * Deletes every file in the book folder except the one named bookid plus pngExtension. With
     * boolKeepCover true nothing is deleted. A missing folder makes listFiles return null, and the
     * method returns.
     */
    public void deleteStaleFiles(String bookid, Boolean boolKeepCover) {
        String imgExt = bookid + AppConstants.pngExtension;
        String directory = fileStorage.getBookDirectory(bookid);
        File file = new File(directory);
        File fileList[] = file.listFiles();
        if (fileList == null) {
            return;
        }
        for (int i = 0; i < fileList.length; i++) {
            if (!fileList[i].getName().equals(imgExt)) {
                if (boolKeepCover == false) {
                    fileList[i].delete();
                }
            }
        }
    }

    /**
     * Deletes direct children only. File.delete fails on a folder that is not empty.
     */
    public void deleteIsbnFiles(String isbn) {
        String Directory = fileStorage.getSubDirectory(isbn);
        File file = new File(Directory);
        File fileList[] = file.listFiles();
        if (fileList == null) {
            return;
        }
        for (int i = 0; i < fileList.length; i++) {
            fileList[i].delete();
        }
    }

    public void stopObserving() {
        bookshelfDb.removeObserver(this);
    }

    public void queueBookAssetDownloads(String isbn) {
        syncManager.queueBookDownloads(isbn);
    }

    /**
     * The body is cast by event name. Only DOWNLOAD_DATA_FETCHED and DOWNLOAD_ROW_DELETED detach
     * from bookshelfDb. The asset status and progress events are forwarded unchanged to the
     * facade.
     */
    @Override
    public void update(Observable obs, Object changeObject2) {
        AppEvent obs2 = (AppEvent) changeObject2;

        if (obs2.name.equals("DOWNLOAD_DATA_FETCHED")) {
            bookshelfDb.removeObserver(this);
            ArrayList<JSONObject> downloads = (ArrayList<JSONObject>) obs2.body;
            loadDownloadRows(downloads);
        } else if (obs2.name.equals("DOWNLOAD_ROW_DELETED")) {
            bookshelfDb.removeObserver(DownloadManagerProxy.this);
        } else if (obs2.name.equals("DOWNLOADABLE_ASSETS_FETCHED")) {
            ArrayList<JSONObject> books = (ArrayList<JSONObject>) obs2.body;
            syncManager.restoreQueue(books);
        } else if (obs2.name.equals("assetDownloadStatusChanged")) {
            errorReporter.sendNotification("assetDownloadStatusChanged", obs2.body);
        } else if(obs2.name.equals("assetDownloadProgressChanged")){
            errorReporter.sendNotification("assetDownloadProgressChanged", obs2.body);
        } else if (obs2.name.equals("DOWNLOADABLE_RECORDINGS_FETCHED")){
            ArrayList<JSONObject> books = (ArrayList<JSONObject>) obs2.body;
            recordingDownloader.restoreQueue(books);
        }
    }

    /**
     * Sends the ignoreSubscriptionCheck header and uses the default serial executor. The task is
     * not stored in bookDetailTasks, so cancelPendingTasks cannot stop it.
     */
    public void fetchBookDetailWithoutSubscription(final String bookid) {
        AsyncTask<Void, Void, Void> bookDetailTask = new AsyncTask<Void, Void, Void>() {

            String bookDetailsSubResponse = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();
                try {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("ignoreSubscriptionCheck", "true");

                    bookDetailsSubResponse = client.getWithHeaders(ApiUrls.getBookDetailsUrl(bookid),
                            headers);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(final Void result) {
                processBookDetailResponse(bookDetailsSubResponse);
                super.onPostExecute(result);
            }
        };
        bookDetailTask.execute();
    }

    /**
     * update() detaches once DOWNLOAD_DATA_FETCHED arrives and passes the rows to
     * loadDownloadRows.
     */
    public void loadDownloads() {
        bookshelfDb.addObserver(this);
        bookshelfDb.loadDownloads(false);
    }

    /**
     * Existing entries are kept, so Book instances already being tracked are not replaced.
     */
    public void registerLibraryBooks() {
        if (libraryProxy != null) {
            ArrayList<Book> books = libraryProxy.getBooks();
            int bookCount = books.size();
            for (int i = 0; i < bookCount; i++) {
                Book book = books.get(i);
                if (!downloadsById.containsKey(book.getBookId()))
                    downloadsById.put(book.getBookId(), book);
            }
        }
    }

}
