/*
 * Keeps the open book's annotations in memory and mirrors every create, update and delete into
 * dataStore, together with the upload and download rows of voice and file annotations. C3 must run
 * first, since it sets dataStore, the book, its table of contents, the owner and the download
 * proxy that the other methods use. Loading is asynchronous: refetchAfterUnregister attaches the
 * controller to dataStore, and update then runs the chain ANNOTATION_DATA_FETCHED, deleted ids,
 * download statuses. The offline flag is set only for the length of syncAnnotations and
 * deleteAnnotations. While it is set, stored rows get status 3, isDirty false and downloadStatus
 * 0; otherwise they get status 0, isDirty true and downloadStatus 3.
 */
package com.tordenex.reader.annotation.feeds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsAnnotationPresenter;
import app.download2.StoragePaths;
import app.upload.AnnotationUploader;
import app.core.event.AppEvent;
import app.common.net.HttpClient2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that results posted by dataStore reach update.
 */
public class FeedAnnotationController extends f.a.a.a.c.e.a_2 implements f.a.a.a.b.g_2, Observer {
    /**
     * Subset of annotations picked by updateVisibility. It is returned live by
     * getVisibleAnnotations.
     */
    private final ArrayList<AnnotationModel> visibleAnnotations = new ArrayList();
    private OpenPageDatabaseHelper dataStore;
    private DownloadManagerProxy downloadProxy;
    private OpenPageFacade proxyRegistry;
    private FeedsAnnotationPresenter feedsProxy;
    private UserProxy userProxy;
    private BookshelfController libraryProxy;
    Book book;
    private StoragePaths connectivity;
    ArrayList<com.tordenex.main.bookshelf.Book> feedGroups;
    private FeedsModel feedsData;
    private String owner;
    /**
     * Every annotation loaded or created for the open book. While online, this also holds
     * annotations flagged deleted but not yet removed.
     */
    private final ArrayList<AnnotationModel> annotations = new ArrayList();

    /**
     * Ids kept alongside annotations. Each one is added in addAnnotation and removed in
     * removeAnnotation.
     */
    ArrayList<String> annotationIds = new ArrayList();
    /**
     * True only inside syncAnnotations and deleteAnnotations. It switches the status values
     * written and lets removeAnnotation drop entries at once.
     */
    private Boolean offline = false;
    /**
     * Ids flagged deleted while online. update replaces the list, and deleteAnnotations resets it.
     */
    private ArrayList<String> deletedIds = new ArrayList();

    private Activity activity;

    public FeedAnnotationController(String name) {
        super(name);
    }

    /**
     * Pauses the recording download for the id and deletes its upload and download rows.
     * removeAnnotation calls it for voice and file annotations.
     */
    private void removeAnnotationData(String annotationId) {
        JSONObject request = new JSONObject();

        try {
            request.put("id", annotationId);
            request.put("bookId", AppGlobals.openBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.downloadProxy.pauseRecordingDownload(annotationId);
        this.dataStore.deleteAnnotationUpload(annotationId);
        this.dataStore.deleteAnnotationDownload(annotationId);
    }

    /**
     * Builds the model class matching "type", fills it from the JSON and adds it to annotations,
     * annotationIds and, through updateVisibility, possibly visibleAnnotations. A missing "type"
     * leaves type empty, so no branch matches.
     */
    private void addAnnotation(JSONObject json, Boolean notify) {
        String type = "";

        try {
            type = json.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (type.equals("note")) {
            this.currentAnnotation = new NoteAnnotation();
        } else if (type.equals("weblink")) {
            this.currentAnnotation = new UrlAnnotation();
        } else if (type.equals("highlight")) {
            this.currentAnnotation = new HighlightAnnotation();
        } else if (type.equals("hyperlink")) {
            this.currentAnnotation = new LinkAnnotation();

            // A hyperlink without a stored title gets the linked book's title from the library, or
            // "" when that book is not found. The title is written into the JSON before fromJson
            // reads it.
            try {
                if (!json.has("linkedBookTitle")) {
                    Book linkedBook = this.libraryProxy.findBookById(json.getString("linkedBookId"));
                    String title;
                    if (linkedBook != null) {
                        title = linkedBook.getTitle();
                    } else {
                        title = "";
                    }

                    json.put("linkedBookTitle", title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("voice")) {
            this.currentAnnotation = new AudioAnnotation();
        } else if (type.equals("file")) {
            this.currentAnnotation = new AnnotationCollection();
        }

        this.currentAnnotation.fromJson(json);
        this.resolveAnnotationLocation(this.currentAnnotation);
        this.annotationIds.add(this.currentAnnotation.getId());
        this.annotations.add(this.currentAnnotation);
        this.updateVisibility(this.currentAnnotation);
        // notify is false while loading from the store and true for newly saved annotations. Only
        // then are the created JSON and the model passed to A3.
        if (notify) {
            this.A3("annotationCreated", this.currentAnnotation.toJson().toString());
            this.A3("UPDATE_FEEDS_ANNOTATION_LIST", this.currentAnnotation);
        }

    }

    /**
     * The full, id and visible lists are rebuilt from scratch, and each element is added without
     * events. A null array leaves them empty.
     */
    private void loadAnnotations(JSONArray annotationArray) {
        if (!this.visibleAnnotations.isEmpty()) {
            this.visibleAnnotations.clear();
        }

        this.annotations.clear();
        this.annotationIds.clear();

        if (annotationArray != null) {
            for(int index = 0; index < annotationArray.length(); ++index) {
                JSONObject json = null;

                try {
                    json = (JSONObject)annotationArray.get(index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.addAnnotation(json, false);
            }
        }

    }

    /**
     * Expects the id to be loaded as an AudioAnnotation. It runs before the model is overwritten,
     * so the old audioId is still there to compare with. When the audio changed, offline stores
     * downloadStatus 0, while online resets the upload row and stores 3. An unchanged audioId
     * writes nothing.
     */
    private void updateVoiceDownload(JSONObject json) {
        try {
            String annotationId = json.getString("id");
            String newAudioId = json.getString("audioId");
            String currentAudioId = ((AudioAnnotation)this.findAnnotation(annotationId)).getAudioId();
            if (!newAudioId.equals(currentAudioId)) {
                if (this.offline) {
                    json.put("downloadStatus", 0);
                } else {
                    this.dataStore.resetAnnotationUpload(annotationId);
                    json.put("downloadStatus", 3);
                }

                this.dataStore.updateAnnotationDownloadStatusFromObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The upload is keyed by AppGlobals.openBookId and the current book version.
     */
    private void uploadAnnotations() {
        AnnotationUploader uploadProxy = (AnnotationUploader)this.proxyRegistry.O3("UPLOAD_PROXY");
        uploadProxy.beginUpload(AppGlobals.openBookId, this.book.getVersion());
    }

    /**
     * Marks the JSON with isDirty and, when not null, inSession, then overwrites the loaded model
     * from it and rechecks visibility. The id must already be in annotations, because the model is
     * used without a null check.
     */
    private void applyAnnotationUpdate(JSONObject json, Boolean isDirty, Boolean inSession) {
        String annotationId = "";

        try {
            annotationId = json.getString("id");
            json.put("isDirty", isDirty);
            if (inSession != null) {
                json.put("inSession", inSession);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AnnotationModel annotation = this.findAnnotation(annotationId);
        Log.d("reader", "copyUpdatedDataToModel:" + json.toString());
        annotation.fromJson(json);
        this.A3("UPDATE_FEEDS_ANNOTATION_LIST", annotation);
        this.A3("groupsUpdated", annotation);
        this.updateVisibility(annotation);
    }

    /**
     * Adds upload and download rows for a new voice annotation. Online it stores an empty
     * downloadUrl, status 0, isDirty true and downloadStatus 3. Offline it stores status 3,
     * isDirty false and downloadStatus 0.
     */
    private void saveVoiceEntry(JSONObject json) {
        try {
            if (this.offline) {
                json.put("status", 3);
                json.put("isDirty", false);
                json.put("downloadStatus", 0);
            } else {
                json.put("downloadUrl", "");
                json.put("status", 0);
                json.put("isDirty", true);
                json.put("downloadStatus", 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.dataStore.insertAnnotationUpload(json);
        this.dataStore.insertAnnotationDownload(json);
    }

    /**
     * Returns "." plus the text after the last dot. For example, "scan.final.pdf" splits into
     * three parts and gives ".pdf". A name with no dot, such as "readme", gives ".readme".
     */
    private String getFileExtension(String fileName) {
        String[] parts = fileName.split("\\.");
        String extension = parts[parts.length - 1];
        String result = "";
        if (extension != null) {
            result = "." + extension;
        }

        return result;
    }

    /**
     * Each entry in "files" becomes its own upload and download row. The file's own id moves to
     * "fileId", and "id" and "bookId" are taken from the annotation. A missing annotation id,
     * bookId or files array stops the whole loop.
     */
    private void saveFileEntries(String annotationJson) {
        try {
            JSONObject annotation = new JSONObject(annotationJson);
            String annotationId = annotation.getString("id");
            String bookId = annotation.getString("bookId");
            JSONArray files = annotation.getJSONArray("files");
            int count = files.length();

            for(int index = 0; index < count; ++index) {
                JSONObject fileJson = files.getJSONObject(index);
                String fileId = fileJson.getString("id");
                fileJson.put("fileId", fileId);
                fileJson.put("id", annotationId);
                fileJson.put("bookId", bookId);

                // A failure while setting the status still stores the entry
                try {
                    if (this.offline) {
                        fileJson.put("status", 3);
                        fileJson.put("isDirty", false);
                        fileJson.put("downloadStatus", 0);
                    } else {
                        String name = fileJson.getString("name");
                        // Online, the download URL is the file id plus the name's extension. For
                        // example, fileId "f7" with name "scan.png" gives "f7.png".
                        fileJson.put("downloadUrl", fileId + this.getFileExtension(name));
                        fileJson.put("status", 0);
                        fileJson.put("isDirty", true);
                        fileJson.put("downloadStatus", 3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.dataStore.insertAnnotationUpload(fileJson);
                this.dataStore.insertAnnotationDownload(fileJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * On update, only files missing from the collection get new rows. A file that already exists
     * keeps the download status held in its model, and only its download status row is rewritten.
     * bookId comes from AppGlobals.openBookId, not from the JSON.
     */
    private void saveFileAnnotationFiles(String annotationJson) {
        try {
            JSONObject annotation = new JSONObject(annotationJson);
            String annotationId = annotation.getString("id");
            String bookId = AppGlobals.openBookId;
            // The annotation must already be loaded as an AnnotationCollection. It is read before
            // the model is updated, so findFile sees the file list from before this update.
            AnnotationCollection collection = (AnnotationCollection)this.findAnnotation(annotationId);
            JSONArray files = annotation.getJSONArray("files");
            int count = files.length();

            for(int index = 0; index < count; ++index) {
                JSONObject fileJson = files.getJSONObject(index);
                String fileId = fileJson.getString("id");
                fileJson.put("fileId", fileId);
                fileJson.put("id", annotationId);
                fileJson.put("bookId", bookId);
                AnnotationFile existingFile = collection.findFile(fileId);
                if (existingFile == null) {
                    boolean isOffline = this.offline;
                    if (isOffline) {
                        fileJson.put("status", 3);
                        fileJson.put("isDirty", false);
                        fileJson.put("downloadStatus", 0);
                    } else {
                        String name = fileJson.getString("name");
                        fileJson.put("downloadUrl", fileId + this.getFileExtension(name));
                        fileJson.put("status", 0);
                        fileJson.put("isDirty", true);
                        fileJson.put("downloadStatus", 3);
                    }

                    this.dataStore.insertAnnotationUpload(fileJson);
                    this.dataStore.insertAnnotationDownload(fileJson);
                } else {
                    if (this.offline) {
                        annotation.put("downloadStatus", 0);
                    } else {
                        annotation.put("downloadStatus", 3);
                    }

                    fileJson.put("downloadStatus", existingFile.getDownloadStatus());
                    this.dataStore.updateAnnotationDownloadStatusFromObject(fileJson);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Caches the presenter registered as FEEDS_PROXY and its FeedsModel. Returns null when no
     * presenter is registered, and then feedsData stays unchanged.
     */
    private FeedsModel loadFeedsProxy() {
        this.feedsProxy = (FeedsAnnotationPresenter)this.proxyRegistry.O3("FEEDS_PROXY");
        if (this.feedsProxy != null) {
            this.feedsData = this.feedsProxy.getFeedsModel();
            return this.feedsData;
        } else {
            return null;
        }
    }

    /**
     * Each entry carries annotationId, fileId and status. For file annotations the status goes to
     * the matching AnnotationFile. For any other type the annotation is cast to AudioAnnotation.
     * Unknown annotation or file ids are skipped, and a malformed entry is skipped without
     * stopping the others.
     */
    private void updateDownloadStatuses(ArrayList<JSONObject> statuses) {
        for(int index = 0; index < statuses.size(); ++index) {
            JSONObject entry = statuses.get(index);

            try {
                String annotationId = (String)entry.get("annotationId");
                String fileId = (String)entry.get("fileId");
                entry.getInt("status");
                AnnotationModel annotation = this.findAnnotation(annotationId);
                if (annotation != null) {
                    String type = annotation.getType();
                    String targetFileId = (String)entry.get("fileId");
                    int status = entry.getInt("status");
                    if (type.equals("file")) {
                        AnnotationFile file = ((AnnotationCollection)annotation).findFile(targetFileId);
                        if (file != null) {
                            file.setDownloadStatus(status);
                        }
                    } else {
                        ((AudioAnnotation)annotation).setDownloadStatus(status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * All removals run in one transaction with offline set, so removeAnnotation drops each entry
     * at once and the store delete gets offline true. deletedIds are then deleted as well, and the
     * list is emptied once the transaction ends.
     */
    public void deleteAnnotations(JSONArray ids) {
        this.offline = true;
        this.dataStore.beginTransaction();
        String annotationId = "";

        for(Integer index = 0; index < ids.length(); ++index) {
            try {
                annotationId = ids.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.removeAnnotation(annotationId);
        }

        this.syncDeletedIds();
        this.dataStore.markTransactionSuccessful();
        this.dataStore.endTransaction();
        this.offline = false;
        this.deletedIds = new ArrayList();
        this.z3("DELETE_FEEDS_ANNOTATION");
    }

    /**
     * Passes the current offline flag. It is true when called from deleteAnnotations.
     */
    private void syncDeletedIds() {
        for(int index = 0; index < this.deletedIds.size(); ++index) {
            this.dataStore.deleteAnnotation(this.deletedIds.get(index), this.offline);
        }

    }

    /**
     * Takes the first chapter whose id matches, and inside it the first matching topic. Either
     * title is null when not found. For example, chapter "c2" holding topic "t5" titled "Cells"
     * returns the chapter title and "Cells". feedGroups must be set, and topicId must not be null
     * once a chapter matches.
     */
    private String[] lookupGroupNames(String chapterId, String topicId) {
        String chapterTitle = null;
        String topicTitle = null;

        for(int index = 0; index < this.feedGroups.size(); ++index) {
            if (this.feedGroups.get(index).getId().equals(chapterId)) {
                chapterTitle = this.feedGroups.get(index).getTitle();
                ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = this.feedGroups.get(index).getTopics();

                for(int topicIndex = 0; topicIndex < topics.size(); ++topicIndex) {
                    if (topicId.equals(topics.get(topicIndex).getId())) {
                        topicTitle = topics.get(topicIndex).getTitle();
                        break;
                    }
                }

                break;
            }
        }

        return new String[]{chapterTitle, topicTitle};
    }

    /**
     * The chapter title is stored with setNotes, the topic title with setDisplayText and the
     * owner's group member name with setTopicName.
     */
    private void resolveAnnotationLocation(AnnotationModel annotation) {
        String chapterId = annotation.getChapterId();
        String topicId = annotation.getTopicId();
        String[] names = this.lookupGroupNames(chapterId, topicId);
        String chapterTitle = names[0];
        String topicTitle = names[1];
        annotation.setNotes(chapterTitle);
        annotation.setDisplayText(topicTitle);
        String annotationOwner = annotation.getOwner();
        String ownerName = this.findItemName(annotationOwner);
        annotation.setTopicName(ownerName);
    }

    /**
     * Linear scan comparing strings. An entry that can't be read keeps the previous value of
     * current for that comparison. An empty array gives false.
     */
    private Boolean containsString(JSONArray values, String value) {
        Boolean found = false;
        String current = "";

        for(int index = 0; index < values.length(); ++index) {
            try {
                current = values.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (current.equals(value)) {
                found = true;
                break;
            }
        }

        return found;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void l0(String key) {
        this.b_4 = key;
    }

    /**
     * Offline, both isDirty and inSession are false. Online, isDirty is true and inSession is
     * null, so applyAnnotationUpdate leaves it out of the JSON. The voice and file helpers run
     * before applyAnnotationUpdate so they still compare against the model's old data.
     */
    public void updateAnnotation(String annotationJson) {
        Boolean isDirty = true;

        try {
            JSONObject json = new JSONObject(annotationJson);
            Boolean inSession;
            if (this.offline) {
                inSession = false;
                isDirty = inSession;
            } else {
                inSession = null;
            }

            String type = "";
            if (json.has("type")) {
                type = json.getString("type");
            }

            if (type.equals("voice")) {
                this.updateVoiceDownload(json);
            }

            if (type.equals("file")) {
                this.saveFileAnnotationFiles(json.toString());
                if (this.offline) {
                    json.put("downloadStatus", 0);
                } else {
                    json.put("downloadStatus", 3);
                }
            }

            this.dataStore.updateAnnotation(json, isDirty, inSession);
            this.applyAnnotationUpdate(json, isDirty, inSession);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies server annotations in one transaction with offline set, so each row is stored clean:
     * isDirty false, inSession false. Known ids go through updateAnnotation, with voice
     * annotations keeping the download status held in memory. Unknown ids are saved as new with
     * downloadStatus 0. After commit, an upload for the open book starts.
     */
    public void syncAnnotations(JSONArray annotationArray) {
        this.offline = true;
        this.dataStore.beginTransaction();

        for(Integer index = 0; index < annotationArray.length(); ++index) {
            try {
                JSONObject json = annotationArray.getJSONObject(index);
                String annotationId = json.getString("id");
                AnnotationModel annotation = this.findAnnotation(annotationId);
                json.put("isDirty", false);
                json.put("inSession", false);
                if (annotation != null) {
                    String type = annotation.getType();
                    if (type.equals("voice")) {
                        json.put("downloadStatus", ((AudioAnnotation)annotation).getDownloadStatus());
                    }

                    this.updateAnnotation(json.toString());
                } else {
                    json.put("downloadStatus", 0);
                    this.saveNewAnnotation(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.dataStore.markTransactionSuccessful();
        this.dataStore.endTransaction();
        this.offline = false;
        this.uploadAnnotations();
    }

    @Override
    protected void C3(String name) {
        super.C3(name);
        this.dataStore = OpenPageDatabaseHelper.getInstance();
        this.proxyRegistry = OpenPageFacade.getInstance();
        this.userProxy = (UserProxy)this.proxyRegistry.O3("USER_PROXY");
        if (this.userProxy != null) {
            this.owner = this.userProxy.getProfile().getUserId();
        }

        this.libraryProxy = (BookshelfController)this.proxyRegistry.O3("LIBRARY_PROXY");
        if (this.libraryProxy != null) {
            this.book = this.libraryProxy.getCurrentBook();
            this.feedGroups = this.book.getTocEntries();
        }

        this.connectivity = StoragePaths.getInstance();
        this.downloadProxy = (DownloadManagerProxy)this.proxyRegistry.O3("DOWNLOAD_PROXY");
        this.feedsData = this.loadFeedsProxy();
    }

    /**
     * Returns a new JSONArray built from deletedIds, so adding to the result does not change the
     * list.
     */
    public JSONArray getDeletedIds() {
        return new JSONArray(this.deletedIds);
    }

    /**
     * Detaches this controller from dataStore, so later results no longer reach update.
     */
    public void registerObserver() {
        this.dataStore.removeObserver(this);
    }

    /**
     * The observer is attached before the load is requested, so the events the load produces reach
     * update.
     */
    public void refetchAfterUnregister(String bookId) {
        this.dataStore.addObserver(this);
        this.dataStore.loadAnnotationsForBook(bookId);
    }

    /**
     * Searches the owners of every group in the book for the id and returns that owner's name.
     * Returns "" when there is no match. A group whose owners can't be read is skipped.
     */
    public String findItemName(String ownerId) {
        JSONArray groups = this.book.getGroupsJson();
        int groupCount = groups.length();

        for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
            try {
                JSONArray owners = ((Group)groups.get(groupIndex)).getOwners();
                int ownerCount = owners.length();

                for(int ownerIndex = 0; ownerIndex < ownerCount; ++ownerIndex) {
                    JSONObject ownerJson = owners.getJSONObject(ownerIndex);
                    if (ownerJson.getString("id").equals(ownerId)) {
                        return ownerJson.getString("name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Returns the first annotation with this id, or null. annotationId must not be null.
     */
    public AnnotationModel findAnnotation(String annotationId) {
        int next = 0;

        for(Integer index = 0; index < this.annotations.size(); index = next) {
            AnnotationModel annotation = this.annotations.get(index);
            if (annotationId.equals(annotation.getId())) {
                return annotation;
            }

            next = index + 1;
        }

        return null;
    }

    /**
     * The model last built by addAnnotation.
     */
    private AnnotationModel currentAnnotation;

    /**
     * Exports only annotations whose isDirty is true. setActivity must have been called, since the
     * two resource flags are read from it. For example, with showHighlightColor false, a dirty
     * highlight is exported without its cssClass.
     */
    public JSONArray getExportableAnnotations() {
        Boolean showHighlightColor = this.activity.getResources().getBoolean(R.bool.showHighlightColor);
        Boolean highlightsInFeeds = this.activity.getResources().getBoolean(R.bool.highlights_in_feeds);
        JSONArray result = new JSONArray();

        for(Integer index = 0; index < this.annotations.size(); ++index) {
            AnnotationModel annotation = this.annotations.get(index);
            if (annotation.getIsDirty()) {

                if (annotation.getType().equals("highlight")) {
                    JSONObject json = annotation.toJson();

                    if(!showHighlightColor&&json.has("cssClass")) {
                        json.remove("cssClass");
                    }
                    if(!highlightsInFeeds&&json.has("selectedText")) {
                        json.remove("selectedText");
                    }
                    result.put(json);
                } else {
                    result.put(annotation.toJson());
                }
            }
        }

        return result;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change the controller's
     * state.
     */
    public ArrayList<AnnotationModel> getAnnotations() {
        return this.annotations;
    }

    public JSONArray getAnnotationIds() {
        return new JSONArray(this.annotationIds);
    }

    /**
     * True when groupIds contains the book's owner member id or the id of any active member group.
     * An empty array gives false.
     */
    public Boolean containsBookId(JSONArray groupIds) {
        Boolean found = this.containsString(groupIds, this.book.getOwnerMember().getId());
        if (found) {
            return found;
        } else {
            ArrayList<Group> groups = this.book.getActiveMembers();

            for(int index = 0; index < groups.size(); ++index) {
                found = this.containsString(groupIds, groups.get(index).getId());
                if (found) {
                    return true;
                }
            }

            return found;
        }
    }

    /**
     * Stores a new annotation and registers it with events. A missing owner defaults to the
     * current user. bookId is always overwritten with AppGlobals.openBookId.
     */
    public void saveNewAnnotation(JSONObject json) {
        try {
            if (!json.has("owner")) {
                json.put("owner", this.owner);
            }

            json.put("bookId", AppGlobals.openBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The annotation row is inserted before the voice or file rows that refer to it.
        this.dataStore.insertAnnotation(json);

        String type;
        try {
            type = json.getString("type");
            if (type.equals("voice")) {
                this.saveVoiceEntry(json);
            } else if (type.equals("file")) {
                // saveFileEntries parses its own copy, so its edits do not touch json. The status
                // keys are then set on json itself before addAnnotation reads it.
                this.saveFileEntries(json.toString());
                if (this.offline) {
                    json.put("isDirty", false);
                    json.put("downloadStatus", 0);
                } else {
                    json.put("isDirty", true);
                    json.put("downloadStatus", 3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.addAnnotation(json, true);
    }

    /**
     * When the id matches, the entry is dropped at once if offline is set, or if online and
     * getInSession is true. Online with getInSession false, it stays in annotations, flagged
     * deleted, added to deletedIds and has any voice or file download paused. In every match it
     * leaves visibleAnnotations. dataStore.deleteAnnotation runs even when no id matches.
     */
    public void removeAnnotation(String annotationId) {
        Boolean removeNow = true;
        int next = 0;

        while(true) {
            Integer index = Integer.valueOf(next);
            if (index >= this.annotations.size()) {
                break;
            }

            AnnotationModel annotation = this.annotations.get(index);
            String id = annotation.getId();
            if (annotationId.equals(id)) {
                if (this.offline) {
                    this.annotationIds.remove(id);
                } else if (!annotation.getInSession()) {
                    // Annotations still in a session are only marked as deleted
                    removeNow = false;
                    this.deletedIds.add(id);
                    annotation.setDeleted(true);
                    this.annotationIds.remove(id);
                    String type = annotation.getType();
                    if (type.equals("voice") || type.equals("file")) {
                        this.downloadProxy.pauseRecordingDownload(id);
                    }
                }

                if (removeNow) {
                    String type = annotation.getType();
                    if (type.equals("voice") || type.equals("file")) {
                        this.removeAnnotationData(annotationId);
                    }

                    this.annotations.remove(annotation);
                    this.annotationIds.remove(id);
                }

                this.visibleAnnotations.remove(annotation);
                break;
            }

            next = index + 1;
        }

        // Reached with removeNow true also when no annotation matched, so a stale entry in
        // deletedIds is cleared too.
        if (removeNow) {
            this.deletedIds.remove(annotationId);
        }

        this.dataStore.deleteAnnotation(annotationId, this.offline);
    }

    public ArrayList<AnnotationModel> getVisibleAnnotations() {
        return this.visibleAnnotations;
    }

    public void fetchPagePeek(final String url) {
        (new AsyncTask<Void, Void, Void>() {
            byte[] imageData = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();

                try {
                    String target = url;
                    StringBuilder builder;
                    if (!target.contains("http://") && !target.contains("https://")) {
                        builder = new StringBuilder();
                        builder.append("http://");
                        builder.append(url);
                        target = builder.toString();
                    }

                    builder = new StringBuilder();
                    builder.append("https://www.googleapis.com/pagespeedonline/v5/runPagespeed?url=");
                    builder.append(URLEncoder.encode(target, "UTF-8"));
                    builder.append("&fields=lighthouseResult/audits&strategy=desktop");
                    this.imageData = client.downloadBytes(builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    this.imageData = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (this.imageData != null) {
                    // BitmapFactory.decodeByteArray returns null when the bytes are not a
                    // decodable image, so the bitmap passed on can be null.
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(this.imageData, 0, this.imageData.length);
                    FeedAnnotationController.this.A3("pagePeekerDataFetched", imageBitmap);
                } else {
                    FeedAnnotationController.this.z3("pagePeekerError");
                }

                super.onPostExecute(result);
            }
        }).execute(new Void[0]);
    }

    @Override
    public void update(Observable observable, Object data) {
        AppEvent event = (AppEvent)data;
        if (event.name.equals("ANNOTATION_NO_DATA")) {
            this.dataStore.loadDeletedAnnotations();
            this.A3("ANNOTATIONS_FETCHED", "");
        } else if (event.name.equals("ANNOTATION_DATA_FETCHED")) {
            JSONArray annotationArray = (JSONArray)event.body;
            this.loadAnnotations(annotationArray);
            this.dataStore.loadDeletedAnnotations();
            this.A3("ANNOTATIONS_FETCHED", annotationArray.toString());
            this.dataStore.loadAnnotationDownloads(AppGlobals.openBookId);
        } else if (event.name.equals("deletedAnnotationsFetched")) {
            this.deletedIds = (ArrayList)event.body;
        } else if (event.name.equals("DOWNLOAD_STATUS_FETCHED")) {
            this.dataStore.removeObserver(this);
            ArrayList statuses = (ArrayList)event.body;
            this.updateDownloadStatuses(statuses);
        }

    }

    /**
     * An annotation with both startRange and endRange set (not -1) is deselected and hidden. One
     * with a range of -1 is selected and shown when its owner is AppGlobals.currentBookshelfId or
     * one of its groups matches the book. For example, ranges 10 and 25 hide it. Returns true only
     * when the annotation was newly added.
     */
    protected boolean updateVisibility(AnnotationModel annotation) {
        int startRange = annotation.getStartRange();
        boolean visible = true;
        if (startRange != -1 && annotation.getEndRange() != -1) {
            annotation.setSelected(false);
            this.visibleAnnotations.remove(annotation);
        } else {
            annotation.setSelected(true);
            if ((annotation.getOwner().equals(AppGlobals.currentBookshelfId) || this.containsBookId(annotation.getGroups()))
                    && !this.visibleAnnotations.contains(annotation)) {
                this.visibleAnnotations.add(annotation);
                return visible;
            }
        }

        return false;
    }
}
