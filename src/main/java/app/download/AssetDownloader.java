/*
 * Downloads book enrichment assets one at a time through Android's DownloadManager into per-isbn
 * storage folders, and reports status and progress to observers as AppEvent objects. Each queued
 * asset is a JSONObject, and index 0 is the entry being fetched. startNextDownload writes the head
 * to a temp file and starts a 100 ms polling timer. When the poll sees success, onDownloadComplete
 * moves the temp file into place and starts the next entry; when it sees failure, onDownloadFailed
 * drops the head and moves on. Status numbers 0 (none), 1 (queued), 2 (downloading) and 3
 * (completed) are kept alike in the database, the in-memory ContentItem and the events, and setup
 * and initialize must run before any queue method.
 */
package app.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ContentItem;

import app.download2.AppConstants;
import app.download2.StoragePaths;
import app.core.event.AppEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton; queue, bookshelfManager, assetStore and storageHelper stay null
 * until setup runs, and context and downloadManager stay null until initialize runs.
 */
public class AssetDownloader extends Observable implements DownloadService2 {
    static AssetDownloader instance;
    BookshelfController bookshelfManager;

    private OpenPageDatabaseHelper assetStore;
    DownloadManager downloadManager;
    private StoragePaths storageHelper;
    /**
     * Entries gain the isbn and bookId keys in addToQueue, then assetTempPath and downloadId in
     * startNextDownload, and they are removed on completion, failure or cancel.
     */
    private ArrayList<JSONObject> queue;
    private Context context;
    /**
     * Non-null only while polling; cancelTimer sets it back to null so that a later startTimer can
     * create a fresh one.
     */
    private Timer timer;




    /**
     * Canonicalizes both the isbn folder and the joined path and throws JSONException unless the
     * target lies under the folder plus a separator. For example, base /s/123 with url /../x.mp4
     * resolves to /s/x.mp4, which fails the check. The joined path is returned uncanonicalized,
     * and callers treat the exception like a malformed entry.
     */
    private String assetPath(String isbn, String downloadUrl) throws JSONException {
        String baseDir = storageHelper.getSubDirectory(isbn);
        String path = baseDir + downloadUrl;
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.startsWith(prefix)) {
                throw new JSONException("Invalid downloadUrl: " + downloadUrl);
            }
        } catch (IOException e) {
            throw new JSONException("Invalid downloadUrl: " + downloadUrl);
        }
        return path;
    }

    /**
     * Callers pass the isbn folder as oldPath, so the rename happens only when that folder and the
     * temp file both exist; the rename result is not checked.
     */
    private void moveIfExists(String oldPath, String tempPath, String newPath){
        File f = new File(oldPath);
        if(f.exists()){
            f = new File(tempPath);
            File oldF = new File(newPath);
            if(f.exists()) f.renameTo(oldF);
        }
    }



    /**
     * Published as assetDownloadStatusChanged; a JSONException while filling the object still
     * publishes whatever keys were set.
     */
    private void notifyAssetStatus(String id, String widgetId, int downloadStatus, String bookId, Boolean assetDeleted){
        JSONObject jData = new JSONObject();
        try {
            jData.put("assetId",id);
            jData.put("widgetId",widgetId);
            jData.put("status", downloadStatus);
            jData.put("bookId", bookId);
            jData.put("isAssetDeleted", assetDeleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishEvent("assetDownloadStatusChanged", jData);
    }

    /**
     * Set only when getDownloadProgress sees a failed job, and read by onDownloadFailed to add the
     * storage message; it keeps its last value until the next failure.
     */
    private int errorCode = -1;
    /**
     * The context is cast to Activity, so initialize needs an Activity for this to work; the toast
     * is posted to the UI thread because failures are detected on the timer thread.
     */
    private void showToast(final String str){
        ((Activity)AssetDownloader.this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToast(AssetDownloader.this.context, str, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * The Referer header is added only when both resource flags are true, and the file is written
     * to the given path, which callers pass as the temp path.
     */
    private long enqueueDownload(String url, String title, String file){
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(title);
        if(context.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY) && context.getResources().getBoolean(R.bool.addRefererHeader))
            request.addRequestHeader(AppConstants.refererHeader, "http://media.example");
        request.setDestinationUri(Uri.fromFile(new File(file)));
        return downloadManager.enqueue(request);
    }


    /**
     * Starts polling only when the queue is non-empty and no timer is running. The task runs at
     * once and then every 100 ms, locked on this so it cannot interleave with the synchronized
     * public methods.
     */
    private void startTimer(){
        Log.d("reader",timer+"starttimer:" + queue.size());
        if(queue!=null && queue.size() > 0 && timer==null) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                public void run() {

                    synchronized (AssetDownloader.this) {
                    try {
                        // An empty queue or a head without downloadId throws here and is caught
                        // below, so that tick does nothing.
                        JSONObject j = queue.get(0);
                        long downloadId = j.getLong("downloadId");
                        int progressPercent = getDownloadProgress(downloadId);
                        // Only values from 1 to 99 are reported; 0 and 100 are skipped, and
                        // getDownloadProgress has already completed or failed the head by itself.
                        if (progressPercent > 0 && progressPercent < 100) {
                            JSONObject jData = new JSONObject();
                            try {
                                jData.put("assetId", j.getString("id"));
                                jData.put("widgetId", j.getString("widgetId"));
                                jData.put("progress", progressPercent);
                                jData.put("bookId", j.getString("bookId"));
                                jData.put("isbn", j.getString("isbn"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            publishEvent("assetDownloadProgressChanged", jData);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    }

                }

            };

            timer.schedule(timerTask, 0, 100);
        }
    }
    /**
     * Starts the head entry without removing it, so a second call restarts that same entry. It
     * joins the book's base url with the relative path and drops one slash when both have one, so
     * a base ending in x/ plus /a.mp4 gives x/a.mp4.
     */
    private void startNextDownload(){
        if(!queue.isEmpty()) {
            JSONObject j = queue.get(0);
            try {
                // get isbn from asset
                String bookId = j.getString("bookId");
                String isbn = j.getString("isbn");
                Book book = bookshelfManager.findBookById(bookId);

                String baseUrl = book.getOpcrUrl();
                String downloadPath = j.getString("downloadUrl");
                j.put("downloadUrl",downloadPath);
                // build url string
                if(baseUrl.endsWith("/") && downloadPath.startsWith("/")){
                    baseUrl = baseUrl.substring(0,baseUrl.length()-1);
                }
                String downloadUrl = baseUrl + downloadPath;

                String assetId = j.getString("id");
                String assetTitle = j.getString("title");

                String file = assetPath(isbn, j.getString("downloadUrl"));
                // The download goes to the temp name, and only onDownloadComplete renames it to
                // the final path, so a half-written file never sits at the final path.
                String tempFile = buildTempPath(file);
                j.put("assetTempPath",tempFile);

                createParentDirectory(tempFile);
                //delete file if already exist
                deleteFile(tempFile);
                deleteFile(file);
                //  initiate the download
                long id = enqueueDownload(downloadUrl,assetTitle, tempFile);
                j.put("downloadId", id);
                // update download id in database
                assetStore.updateAssetDownload(isbn, assetId, 2, id);
                // update status in book object in memory
                ContentItem content = bookshelfManager.findBookById(bookId).findEnrichmentItem(assetId);
                if(content != null){
                    content.setDownloadStatus(2);
                    content.setDownloadId(id);
                }

                startTimer();

                notifyAssetStatus(assetId, j.getString("widgetId"), 2, bookId, false);

            } catch (JSONException e) {
                e.printStackTrace();
                // This also covers assetPath rejecting the url; the head is dropped and the next
                // entry starts.
                onDownloadFailed();
            }
        }
    }
    private void cancelTimer(){
        Log.d("reader","cancel asset  timer 368");
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from restoreQueue to resume the head entry. On success it finishes the entry; on
     * failure startNextDownload re-enqueues the same head; while it is paused or running, polling
     * resumes. If the job is not found at all, nothing happens and no timer starts.
     */
    private void checkStatus(){

        JSONObject j = queue.get(0);
        DownloadManager.Query query = new DownloadManager.Query();
        try {
            query.setFilterById(j.getLong(("downloadId")));
        } catch (JSONException e) {

            e.printStackTrace();
        }
        Cursor c = downloadManager.query(query);
        try {
        if(c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            Log.i("JSLogs",queue.get(0).optString("downloadUrl")+"title::Status::" + status);


            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                onDownloadComplete();
            }else if(status == DownloadManager.STATUS_FAILED) {
                Log.i("JSLogs","Reason for downloading failed: "+c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                startNextDownload();
            }
            else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING) {
                startTimer();
            }
        }
        } finally {
            c.close();
        }
    }

    private void createParentDirectory(String file){
        String dPath = getParentPath(file);
        File f = new File(dPath);
        if(!f.exists()) {
            try {
                f.mkdirs();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts _temp before the last dot, so /d/clip.mp4 becomes /d/clip_temp.mp4; a path with no
     * dot makes substring throw.
     */
    private String buildTempPath(String file){
        String a = file.substring(0,file.lastIndexOf("."));
        String b = file.substring(file.lastIndexOf(".")+1);
        String c = a + "_temp";
        return c + "." + b;
    }
    private void deleteFile(String file){
        File f = new File(file);
        f.delete();
    }
    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * directory that is not empty.
     */
    private void deleteRecursively(File fileOrDirectory) {


        bookshelfManager.getCurrentBook();
        if (fileOrDirectory != null)
            try {

                if (fileOrDirectory.isDirectory()) {
                    String[] children = fileOrDirectory.list();
                    if(children.length==0)
                        fileOrDirectory.delete();
                    for (int i = 0; i < children.length; i++) {

                        deleteRecursively(new File(fileOrDirectory, children[i]));

                    }
                    fileOrDirectory.delete();
                }
                else
                    fileOrDirectory.delete();
            }
            catch (Exception e){
                e.printStackTrace();
            }
    }
    /**
     * Observable only notifies after setChanged, so every event must pass through here to reach
     * observers.
     */
    private void publishEvent(String name, JSONObject jData) {
        AppEvent event = new AppEvent(name, jData);
        setChanged();
        notifyObservers(event);
        clearChanged();
    }

    /**
     * Returns bytes done times 100 divided by total, computed in long. For example, 250 of 1000
     * gives 25. A total of 0 throws, which is caught and returns 0, and an unknown total of -1
     * gives a negative value that the timer ignores. This also has side effects: a failed job
     * calls onDownloadFailed, and a successful one calls onDownloadComplete.
     */
    private int getDownloadProgress(long downloadId){
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor=null;
        try {
             cursor = downloadManager.query(q);

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int dl_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
               if(dl_status == DownloadManager.STATUS_FAILED){
                    Log.i("JSLogs","Reason for downloading failed: "+cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    if(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE){
                        errorCode = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                    }else{
                        errorCode = -1;
                    }
                    onDownloadFailed();
                    return 0;
                }
                if(bytes_downloaded > 0) {
                    if (dl_status == DownloadManager.STATUS_SUCCESSFUL) {

                        onDownloadComplete();

                    }
                    return (int) ((bytes_downloaded * 100) / bytes_total);
                }
            }
            else{
                Log.d("reader","cursor count is Zero" + downloadId);
            }

        }
        catch (Exception e){e.printStackTrace();}
        finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Creates the instance on first call; both setup and initialize still have to be called on it.
     */
    public static AssetDownloader getInstance() {
        if (instance == null) {
            instance = new AssetDownloader();
        }

        return instance;
    }

    private AssetDownloader() {


    }
    // returns the path up to and including the last '/'
    private String getParentPath(String str){
        String[] tokens = str.split("/");
        ArrayList<String> tokensList =
                new ArrayList<String>(Arrays.asList(tokens));
        tokensList.remove(tokens.length - 1);
        String dirPath = "";
        for(int i = 0; i < tokensList.size();i++){
            dirPath = dirPath + tokensList.get(i) + "/";
        }
        return dirPath;
    }
    /**
     * Finishes the head entry: it renames the temp file to the final path and records status 3 in
     * the database and in the item. It then removes the head, expands html assets of books that
     * are not secured, stops the timer, notifies observers, and starts any waiting entry.
     */
    private void onDownloadComplete(){

        JSONObject j = this.queue.get(0);
        String isbn = "";
        String bookId = "";
        String assetId = "";
        String assetType = "";
        String file = "";

        try {
            isbn = j.getString("isbn");
            bookId = j.getString("bookId");
            assetId = j.getString("id");
            assetType = j.getString("type");
            String temp = j.optString("assetTempPath");
            // Entries restored from storage may lack assetTempPath, so the temp name is rebuilt
            // the same way startNextDownload built it.
            if(temp.equals("")){
                String downloadUrl = j.getString("downloadUrl");
                String tempFile = assetPath(isbn, downloadUrl);
                temp = buildTempPath(tempFile);
            }
            file = assetPath(isbn, j.getString("downloadUrl"));
            moveIfExists(storageHelper.getSubDirectory(isbn),temp,file);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        assetStore.updateAssetDownload(isbn, assetId, 3, 0);
        Book book = bookshelfManager.findBookById(bookId);
        ContentItem content = book.findEnrichmentItem(assetId);
        // update status in book object in memory
        if(content != null){
            content.setDownloadStatus(3);
        }

        // The head is removed before the size check below, so that check counts only the waiting
        // entries.
        this.queue.remove(0);
        // decompress html files only if not secured
        if(assetType.equals("html") && !book.isEnrichmentSecured()) {
            try {
                // unzip the file
                e.a.a.a.d_2 zipFile = new e.a.a.a.d_2(file);
                // The target folder is the file path with .zip removed, so /d/page.zip expands
                // into /d/page.
                String dirPath = file.replace(".zip", "");
                zipFile.c(dirPath);
            } catch (e.a.a.c.a_2 ex) {
                ex.printStackTrace();
            }
        }
        // The timer must be null here so that startNextDownload's startTimer can create a new one
        // for the next head.
        cancelTimer();
        try {
            notifyAssetStatus(assetId, j.getString("widgetId"), 3, bookId, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // start next download from queue if any
        if(queue.size() > 0){
            startNextDownload();
        }
    }

    /**
     * Drops the head, shows a toast, deletes its database row and resets the item to 0 so that it
     * can be queued again, then starts the next entry.
     */
    private void onDownloadFailed(){
        Log.d("reader","downloading failed");
        JSONObject j = this.queue.get(0);
        String isbn = "";
        String bookId = "";
        String assetId = "";
        String assetTitle = "";
        try {
            isbn = j.getString("isbn");
            assetId = j.getString("id");
            bookId = j.getString("bookId");
            assetTitle = j.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cancelTimer();
        if(queue.size() > 0)
            queue.remove(0);

        String msg = context.getString(R.string.COMMON_UNABLE_TO_DOWNLOAD_ASSET) + " " + assetTitle;
        // The storage text is added only for the insufficient-space reason recorded by
        // getDownloadProgress.
        if(errorCode != -1 && errorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE)
            msg = msg + "."+context.getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT);
        showToast(msg);
        assetStore.deleteAssetDownload(assetId, isbn);
        Book book = bookshelfManager.findBookById(bookId);
        ContentItem content = book.findEnrichmentItem(assetId);


        if(content != null){
            content.setDownloadStatus(0);
        }

        try {
            notifyAssetStatus(assetId, j.getString("widgetId"), 0, bookId, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startNextDownload();
    }


    /**
     * Removes only the first entry matching both id and bookId; the break stops the loop, so the
     * shrunk list is never indexed past its end.
     */
    private void removeFromQueue(String id, String bookId){
        int count = this.queue.size();
        for(int i=0; i < count; i++){
            JSONObject j = this.queue.get(i);
            try {
                if(j.getString("id").equals(id) && j.getString("bookId").equals(bookId)){
                    this.queue.remove(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the waiting entries of this isbn. The head keeps downloading, since it is the active
     * asset.
     */
    @Override
    public synchronized void removeFromQueue(String isbn){
        // Walking backwards keeps the lower indices valid after each removal, and stopping above 0
        // keeps the head.
        for(int i = this.queue.size() - 1; i > 0; i--){
            if(this.queue.get(i).optString("isbn").equals(isbn)){
                this.queue.remove(i);
            }
        }
    }

    @Override
    public void addObserver(Observer arg0) {
        super.addObserver(arg0);
    }

    /**
     * Tags the asset with the current book, so any status above 0 means it is already queued,
     * downloading or done and is skipped. A new entry that is alone in the queue starts at once
     * (startNextDownload reports status 2); otherwise status 1 is reported.
     */
    @Override
    public synchronized void addToQueue(String contentItemJson){

        try {
            JSONObject j = new JSONObject(contentItemJson);
            // get isbn from asset
            Book book = bookshelfManager.getCurrentBook();
            String bookId = book.getBookId();

            String assetId = j.getString("id");
            String downloadUrl = book.getOpcrUrl() + j.getString("downloadUrl");

            ContentItem content = book.findEnrichmentItem(assetId);
            // skip if already queued or downloaded
            if(content.getDownloadStatus() > 0){
                Log.d("reader","Already added to list");
            }else {
                j.put("isbn",book.getIsbn());
                j.put("bookId", bookId);
                content.setDownloadStatus(1);

                // store in database
                assetStore.insertAssetDownload(j);
                queue.add(j);
                if(queue.size() == 1){
                    startNextDownload();
                }
                else{
                    // notify status added to queue
                    notifyAssetStatus(assetId, j.getString("widgetId"),1,bookId,false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Replaces the queue with the given list and checks its head; checkStatus reads index 0, so an
     * empty list throws.
     */
    @Override
    public synchronized void restoreQueue(ArrayList<JSONObject> queue) {

        this.queue = queue;
        checkStatus();
    }

    @Override
    public void deleteObservers() {
        super.deleteObservers();
    }

    /**
     * An empty bookId means the current book. For status 2 the DownloadManager job is removed,
     * using the id on the item or else the one in the JSON, and the final file is deleted. For
     * status 3 the file is deleted and assetDeleted is reported. Status 1 entries are only dropped
     * from the queue.
     */
    @Override
    public synchronized void cancelDownload(String contentItemJson, String bookId){

        try {
            cancelTimer();
            JSONObject j = new JSONObject(contentItemJson);

            Book book;
            if(bookId.equals("")){
                book = bookshelfManager.getCurrentBook();
            }
            else{
                book = bookshelfManager.findBookById(bookId);
            }
            bookId = book.getBookId();
            String isbn = book.getIsbn();
            String assetId = j.getString("id");
            ContentItem content = book.findEnrichmentItem(assetId);


            int status = content.getDownloadStatus();
            String file = assetPath(isbn, j.getString("downloadUrl"));
            Boolean assetDeleted = false;
            switch (status) {
                case 2: // os_status.downloading
                    long id;
                    if(content.getDownloadId() != 0){
                        id = content.getDownloadId();
                    } else {
                        id = j.getLong("downloadId");
                    }
                    downloadManager.remove(id);
                    deleteFile(file);
                    break;
                case 3: // os_status.completed:
                    deleteFile(file);
                    assetDeleted = true;
                    break;

            }

            removeFromQueue(assetId, bookId);
            assetStore.deleteAssetDownload(assetId, isbn);
            content.setDownloadStatus(0);
            //notify status removed from queue
            notifyAssetStatus(assetId, j.getString("widgetId"),0, bookId, assetDeleted);
            // Only the head is ever set to status 2, so cancelling it leaves no active download
            // until the next entry starts.
            if(status == 2){
                // this was downloading
                startNextDownload();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // The timer was cancelled at the top, so it is restarted here whatever happened;
            // startTimer does nothing on an empty queue.
            startTimer();
        }

    }

    /**
     * Cancels every downloadable item with status above 0, including completed ones, whose files
     * get deleted.
     */
    @Override
    public void cancelBookDownloads(String bookId){
        Book book = bookshelfManager.findBookById(bookId);
        ArrayList<ContentItem> enrichmentItems = book.getEnrichmentItems();
        int count = enrichmentItems.size();
        for(int i=0; i < count; i++){
            ContentItem content = enrichmentItems.get(i);
            // if asset isnt downladable ignore it
            if(!content.getDownloadable()) continue;
            // if user hasn't added the asset for download ignore it
            if(content.getDownloadStatus() > 0)
               cancelDownload(content.toJson(), bookId);
        }
    }
    /**
     * Limited to status 1 and 2, so completed assets and their files are kept.
     */
    @Override
    public void cancelActiveDownloads(String bookId){
        Book book = bookshelfManager.findBookById(bookId);
        ArrayList<ContentItem> enrichmentItems = book.getEnrichmentItems();
        int count = enrichmentItems.size();
        for(int i=0; i < count; i++){
            ContentItem content = enrichmentItems.get(i);
            // if asset isnt downladable ignore it
            if(!content.getDownloadable()) continue;
            // if user hasn't added the asset for download ignore it
            if(content.getDownloadStatus() > 0 && content.getDownloadStatus() <3) {
                Log.d("reader","cancelDownload:"+content.getId());
                cancelDownload(content.toJson(), bookId);
            }
        }
    }

    /**
     * Queues downloadable items still at status 0; for books with portal access, only items whose
     * chapter's toc entry is marked for sample. addToQueue resolves the book through
     * getCurrentBook, so entries are tagged with the current book's isbn and id.
     */
    @Override
    public void queueBookDownloads(String bookId){

        Book book = bookshelfManager.findBookById(bookId);
        ArrayList<ContentItem> enrichmentItems = book.getEnrichmentItems();
        int count = enrichmentItems.size();
        for(int i=0; i < count; i++){

            ContentItem content = enrichmentItems.get(i);
            // if asset isnt downladable ignore it
            if(!content.getDownloadable()) continue;
            // if user has already added the asset for download ignore it
            if(content.getDownloadStatus() == 0)
                if(book.hasPortalAccess()) {
                    if(book.findTocEntry(content.getChapterId()).getForSample())
                        addToQueue(content.toJson());
                }else{
                    addToQueue(content.toJson());
                }
        }

    }

    /**
     * Only stops polling and empties the list; this method does not touch DownloadManager jobs,
     * database rows or item statuses.
     */
    @Override
    public synchronized void clearQueue() {


        cancelTimer();

        this.queue.clear();

    }

    /**
     * Must run before any queue method, because those read queue, assetStore and bookshelfManager
     * without null checks.
     */
    @Override public synchronized void setup(BookshelfController bookshelfManager){
        this.bookshelfManager = bookshelfManager;
        // initialize helper objects
        this.assetStore = OpenPageDatabaseHelper.getInstance();
        this.storageHelper = StoragePaths.getInstance();
        // initialize queue
        this.queue = new ArrayList<JSONObject>();
    }

    /**
     * Removes every entry for this isbn, stepping i back after each removal so the shifted next
     * entry is not skipped, then deletes the isbn folder. The next entry starts only if a
     * DownloadManager job was removed, and polling restarts either way.
     */
    @Override public synchronized void deleteBook(String isbn){
        cancelTimer();
        Boolean assetDeleted = false;
        for(int i = 0; i < this.queue.size();i++){

            JSONObject j = this.queue.get(i);
            try {
                if(j.getString("isbn").equals(isbn)){
                    if(j.has("downloadId")) {
                        long downloadId = j.getLong("downloadId");
                        // Ids of 0 and -1 are treated as meaning no job was enqueued, so nothing
                        // is removed from DownloadManager for them.
                        if (downloadId != -1 && downloadId != 0l) {
                            downloadManager.remove(downloadId);
                            assetDeleted = true;
                        }
                    }
                    this.queue.remove(i);
                    i--;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        deleteRecursively(new File(storageHelper.getSubDirectory(isbn)));
        if(assetDeleted)

            startNextDownload();

            startTimer();

            }
    }
