package app.download.assets;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.feeds.AnnotationCollection;
import com.tordenex.reader.annotation.feeds.AnnotationFile;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;

import app.download2.AppConstants;
import app.download2.SessionState;
import app.download2.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the attachments of voice and file annotations one at a time, as AssetDownloader does
 * assets. Entries are the AnnotationDownload records {bookId, id, fileId, download_url, downloadId,
 * status}; an empty fileId marks a voice note. Statuses: 0 not downloaded, 1 queued, 2 downloading,
 * 3 downloaded. Each change is stored in AnnotationDownload and published on the annotation model
 * ("downloadStatusChanged", "assetDownloadProgressChanged"), which the feeds rows observe.
 */
public class RecordingDownloadManager extends Observable implements RecordingDownloader {

    private static RecordingDownloadManager instance;

    private final ArrayList<JSONObject> queue = new ArrayList<JSONObject>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadManager downloadManager;
    private OpenPageDatabaseHelper store;
    private Timer timer;

    public static synchronized RecordingDownloadManager getInstance() {
        if (instance == null) {
            instance = new RecordingDownloadManager();
        }
        return instance;
    }

    private RecordingDownloadManager() {
    }

    /**
     * Forgets the queue and the observers of an earlier session. Running DownloadManager jobs stay
     * and are picked up again by restoreQueue.
     */
    @Override
    public synchronized void reset() {
        cancelTimer();
        queue.clear();
        deleteObservers();
    }

    @Override
    public void initialize(Context context) {
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.store = OpenPageDatabaseHelper.getInstance();
    }

    /**
     * Takes the attachment JSON the feeds send ({id, url, fileId, bookId?}). An attachment already
     * in the queue is not added twice.
     */
    @Override
    public synchronized void addToQueue(String recordingJson) {
        try {
            JSONObject request = new JSONObject(recordingJson);
            String id = request.getString("id");
            String fileId = request.optString("fileId");
            if (indexOf(id, fileId) != -1) {
                return;
            }
            JSONObject record = new JSONObject();
            record.put("bookId", request.optString("bookId", AppGlobals.openBookId));
            record.put("id", id);
            record.put("fileId", fileId);
            record.put("download_url", request.optString("url"));
            record.put("downloadId", 0);
            queue.add(record);
            setStatus(record, 1, 0);
            if (queue.size() == 1) {
                startNextDownload();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void cancelDownload(String recordingJson) {
        try {
            JSONObject request = new JSONObject(recordingJson);
            int index = indexOf(request.getString("id"), request.optString("fileId"));
            if (index != -1) {
                removeEntry(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every download of this annotation and deletes what was downloaded for it.
     */
    @Override
    public synchronized void deleteDownloads(String annotationId) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i).optString("id").equals(annotationId)) {
                removeEntry(i);
            }
        }
    }

    /**
     * Takes the records still queued (1) or downloading (2) when the app last ran. A record whose
     * DownloadManager job is gone starts again.
     */
    @Override
    public synchronized void restoreQueue(ArrayList<JSONObject> records) {
        cancelTimer();
        queue.clear();
        queue.addAll(records);
        if (!queue.isEmpty()) {
            if (queue.get(0).optLong("downloadId") > 0) {
                startTimer();
            } else {
                startNextDownload();
            }
        }
    }

    private int indexOf(String id, String fileId) {
        for (int i = 0; i < queue.size(); i++) {
            JSONObject record = queue.get(i);
            if (record.optString("id").equals(id) && record.optString("fileId").equals(fileId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the entry, its DownloadManager job and its file, marks it not downloaded, and starts
     * the next one when it was the active head.
     */
    private void removeEntry(int index) {
        JSONObject record = queue.remove(index);
        long downloadId = record.optLong("downloadId");
        if (downloadId > 0 && downloadManager != null) {
            downloadManager.remove(downloadId);
        }
        new File(localPath(record)).delete();
        setStatus(record, 0, 0);
        if (index == 0) {
            cancelTimer();
            startNextDownload();
        }
    }

    private void startNextDownload() {
        if (queue.isEmpty() || downloadManager == null) {
            return;
        }
        JSONObject record = queue.get(0);
        File file = new File(localPath(record));
        file.getParentFile().mkdirs();
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(remoteUrl(record)));
        request.setDestinationUri(Uri.fromFile(file));
        // Attachments come from the app's API, which wants the session token as HttpClient2 sends it.
        SessionState session = SessionState.getInstance();
        if (session.isEnabled() && session.getToken() != null) {
            request.addRequestHeader("accessToken", session.getToken());
        }
        long downloadId = downloadManager.enqueue(request);
        setStatus(record, 2, downloadId);
        startTimer();
    }

    private void startTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkHead();
            }
        }, 0, 500);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the timer thread: reports the head's progress, and on success or failure moves on to
     * the next entry (a failed attachment goes back to not downloaded).
     */
    private synchronized void checkHead() {
        if (queue.isEmpty()) {
            cancelTimer();
            return;
        }
        if (downloadManager == null) {
            return;
        }
        JSONObject record = queue.get(0);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(record.optLong("downloadId"));
        Cursor cursor = downloadManager.query(query);
        try {
            if (!cursor.moveToFirst()) {
                // The job is gone (removed outside the app): download it again.
                finishHead(record, 1);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                finishHead(record, 3);
            } else if (status == DownloadManager.STATUS_FAILED) {
                new File(localPath(record)).delete();
                finishHead(record, 0);
            } else {
                long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (done > 0 && total > 0) {
                    publish(record, "assetDownloadProgressChanged", (int) (done * 100 / total));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Status 1 keeps the entry at the head and enqueues it again; 0 and 3 drop it.
     */
    private void finishHead(JSONObject record, int status) {
        cancelTimer();
        if (status == 1) {
            startNextDownload();
            return;
        }
        queue.remove(0);
        setStatus(record, status, 0);
        startNextDownload();
    }

    private void setStatus(JSONObject record, int status, long downloadId) {
        try {
            record.put("status", status);
            record.put("downloadId", downloadId);
            JSONObject download = new JSONObject();
            download.put("downloadStatus", status);
            download.put("downloadId", downloadId);
            if (store != null) {
                store.updateAnnotationDownload(record.optString("id"), download, record.optString("fileId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publish(record, "downloadStatusChanged", status);
    }

    /**
     * Tells the loaded annotation model (or its file) on the main thread; annotations that are not
     * loaded pick the status up from AnnotationDownload when the feeds load.
     */
    private void publish(final JSONObject record, final String event, final int value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OpenPageFacade facade = OpenPageFacade.getInstance();
                if (!facade.z3("ANNOTATION_PROXY")) {
                    return;
                }
                FeedAnnotationController annotations = (FeedAnnotationController) facade.O3("ANNOTATION_PROXY");
                AnnotationModel annotation = annotations.findAnnotation(record.optString("id"));
                if (annotation instanceof AnnotationCollection) {
                    AnnotationFile file = ((AnnotationCollection) annotation).findFile(record.optString("fileId"));
                    if (file != null) {
                        if (event.equals("downloadStatusChanged")) {
                            file.setDownloadStatus(value);
                        }
                        file.publishChange(event, value);
                    }
                } else if (annotation instanceof AudioAnnotation) {
                    if (event.equals("downloadStatusChanged")) {
                        ((AudioAnnotation) annotation).setDownloadStatus(value);
                    }
                    annotation.publishChange(event, value);
                }
            }
        });
    }

    /**
     * Voice notes are kept as recordings/<id>.mp4 and files as files/<fileId><extension> in the
     * book's folder, where the feeds and the reader open them.
     */
    private String localPath(JSONObject record) {
        String bookDirectory = StoragePaths.getInstance().getBookDirectory(record.optString("bookId"));
        String fileId = record.optString("fileId");
        if (fileId.equals("")) {
            return bookDirectory + "/recordings/" + record.optString("id") + AppConstants.mp4Extension;
        }
        String segment = Uri.parse(record.optString("download_url")).getLastPathSegment();
        String name = segment == null ? "" : segment;
        int dot = name.lastIndexOf('.');
        return bookDirectory + "/files/" + fileId + (dot == -1 ? "" : name.substring(dot));
    }

    /**
     * A relative download_url is a name under the book's upload folder, where the attachment was
     * uploaded.
     */
    private String remoteUrl(JSONObject record) {
        String url = record.optString("download_url");
        if (url.startsWith("http")) {
            return url;
        }
        return ApiUrls.getUploadUrl(record.optString("bookId")) + url;
    }
}
