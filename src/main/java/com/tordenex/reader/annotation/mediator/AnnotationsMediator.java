/*
 * Connects the reader screen, the annotation, feeds and retag screens, and the page bridge for
 * annotations, bookmarks, hyperlinks and sync. Requests come in through the interface methods and
 * the popup listeners, and named notes come in through s1. Most paths end in handleAction, which
 * passes the annotation to jsBridge, or in launchAnnotation, which opens it through
 * readerActivity. C3 must store readerActivity before h hands it to the annotation controller, and
 * attachJsBridge must set jsBridge before any path uses it. The activity fields, bookmarkData,
 * annotationPresenter and dialogBuilder are shared state that several flows set and read; while
 * feedsActivity is set, dialogs and the annotation popup attach to it instead of the reader.
 */
package com.tordenex.reader.annotation.mediator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.annotation.GroupsDialog;
import com.tordenex.reader.annotation.feeds.AnnotationCollection;
import com.tordenex.reader.annotation.feeds.AnnotationFile;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.annotation.feeds.HighlightAnnotation;
import com.tordenex.reader.annotation.feeds.LinkAnnotation;
import com.tordenex.reader.annotation.feeds.NoteAnnotation;
import com.tordenex.reader.annotation.feeds.UrlAnnotation;
import com.tordenex.reader.assessment.SyncController;
import com.tordenex.reader.bridge.ReaderWebBridge;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.reader.menu.AnnotationMenuPopup;
import com.tordenex.reader.menu.AnnotationMenuListener;
import com.tordenex.reader.ReaderActions;
import app.bookshelf.data.model.Highlight;
import app.ui.dialog.LoadingDialog;
import app.download2.AppConstants;
import app.download2.StoragePaths;
import com.tordenex.main.OpenPageDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves four roles over one shared state: the bridge-facing methods are reached through the
 * instance registered in attachJsBridge, and the menu callbacks are reached because each popup
 * created here gets this object as its listener.
 */
public class AnnotationsMediator extends f.a.a.a.c.c.a_2 implements ReaderActions, com.tordenex.reader.bridge.AnnotationsMediator,
        AnnotationMediator, AnnotationMenuListener {

    /**
     * Annotation store behind all lookups by id, group checks, saves and removals; h creates and
     * registers it when the registry lacks one.
     */
    private FeedAnnotationController annotationProxy;
    /**
     * Collects sync data: putPendingChange stores annotations and bookmarks under their keys, and
     * getPendingChanges is read by requestBookmarks and the SEND_SYNCED_DATA_TO_JS branch, where
     * null means nothing is pending.
     */
    private SyncController readerSyncProxy;
    /**
     * Bookshelf controller looked up in h under LIBRARY_PROXY; it supplies the current book, the
     * book list and bookmark operations.
     */
    private BookshelfController libraryProxy;
    private ReaderActivity readerActivity;
    private ReTagAnnotationActivity retagActivity;
    /**
     * Set by confirmSyncBeforeExit; when true, the reader finishes after the synced-data note,
     * after ERROR_IN_SYNC, or at once when syncAnnotations finds no network.
     */
    boolean finishOnSync = false;
    /**
     * Captured once in h from libraryProxy. getTocEntries declares a local of the same name, so it
     * never changes this field, and buildBookDetails and getActiveMembers read the library's
     * current book directly.
     */
    private Book currentBook;
    /**
     * Holds the most recent popup from openEditor, showNamedBookmark or showAnnotationsPopup;
     * confirmDelete dismisses and clears it, while dismiss only hides it.
     */
    private AnnotationMenuPopup annotationPresenter;
    private ReaderWebBridge jsBridge;
    private DownloadManagerProxy downloadProxy;
    /**
     * The value of y3 cast to OpenPageFacade in h; controllers are looked up and registered by
     * name through it.
     */
    private OpenPageFacade serviceRegistry;
    /**
     * Groups dialog created by shareAnnotation; onPopupClosed closes it when one exists.
     */
    private GroupsDialog shareView;
    /**
     * Updated by each getTocEntries call from the looked-up book.
     */
    private boolean canSync;
    /**
     * Set through setActivity. While it is non-null, launchAnnotations opens nothing, and the
     * page-peeker and annotationCreated notes are delivered to it.
     */
    private AnnotationActivity annotationActivity;
    /**
     * Set by the FEEDS_ACTIVITY_REF note. While non-null it is the context for delete and alert
     * dialogs and the anchor for the annotation popup, and closeFeeds and finishActivities finish
     * it.
     */
    private FeedsActivity feedsActivity;
    /**
     * Recomputed on each showAnnotationsPopup call from whether feedsActivity is set, then passed
     * to the popup menu.
     */
    private boolean feedsMode = false;
    private Highlight bookmarkData;
    /**
     * Non-null while a showAlertDialog dialog is up; it makes further calls return without showing
     * a second dialog until a button or a dismissal resets it.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * Bridge callback id stored by requestBookmarks when no sync data is ready;
     * handleBookmarksFetched answers it and resets it to empty.
     */
    private String pendingCallbackId = "";

    public AnnotationsMediator(Activity contextActivity) {
        // The superclass gets the fixed name "AnnotationsMediator" together with the activity.
        super("AnnotationsMediator", contextActivity);
    }

    @Override
    public void saveAnnotation(String annotationType, JSONObject model, String action) {

        // Passes straight to handleAction, so the group and spine rules for create, savePreview
        // and preview apply here as well.
        handleAction(annotationType, model, action);

    }

    @Override
    public void C3(String type, Object viewController) {
        // The superclass call comes first; the cast then fails with ClassCastException for
        // anything but a ReaderActivity. Nearly every other method reads readerActivity, so this
        // must run before them.
        super.C3(type, viewController);
        readerActivity = (ReaderActivity) viewController;
    }

    @Override
    public void removeBookmark(String data) {

        // If the text does not parse or lacks bookmarkId, the id stays empty and that empty id is
        // still passed to removeBookmark.
        String bookmarkId = "";
        JSONObject bookmarkMenuObject;
        try {
            bookmarkMenuObject = new JSONObject(data);
            bookmarkId = bookmarkMenuObject.getString("bookmarkId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        libraryProxy.removeBookmark(bookmarkId);
    }

    @Override
    public boolean hasGroup(String annotationId) {
        // The id must be known to annotationProxy, because getGroups is called on the result
        // without a null check.
        AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);
        return annotationProxy.containsBookId(annotation.getGroups());
    }

    @Override
    public void openFileAnnotationById(JSONObject data) {

        // Only id is used for the lookup; if it is missing, the empty string is looked up instead.
        String annotationId = "";

        try {
            annotationId = data.getString("id");
            data.getString("fileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cast assumes the annotation found under this id is a file annotation; a null result
        // ends the call without opening anything.
        AnnotationCollection annotation = (AnnotationCollection) getAnnotation(annotationId);

        if (annotation == null)
            return;

        openFileAnnotation(annotation);

    }

    @Override
    public void notifyFeedsAnnotationDeleted(JSONObject deletedAnnotation) {

        // confirmDelete calls this with an {id} payload before it removes the annotation, so
        // listeners learn of the deletion first.
        A3("DELETE_FEEDS_ANNOTATION", deletedAnnotation);

    }

    @Override
    public boolean isGroupSuppression() {
        // False when h found no current book.
        return currentBook != null ? currentBook.isGroupSuppression() : false;
    }

    /**
     * Decides between the list popup and a direct open. Example: launchedFromPage true with two
     * ids gives the list; launchedFromPage true, one id and openSingleAnnotationDirectly true goes
     * on; launchedFromPage false goes on whatever the count. Missing keys throw JSONException,
     * which the handler at the end catches, so nothing opens.
     */
    @Override
    public void launchAnnotations(JSONObject annotationRef) {

        try {

            Log.d("reader", "launch annotations");
            if (annotationActivity != null) {
                return;
            }

            Boolean launchedFromReader = annotationRef.getBoolean("launchedFromPage");
            JSONArray annotationIdList = annotationRef.getJSONArray("annotations");
            int annotationCount = annotationIdList.length();
            boolean openAnnotationDirectly = readerActivity.getResources().getBoolean(
                    R.bool.openSingleAnnotationDirectly);

            // Both conditions need launchedFromPage; the list is used when the resource forbids
            // direct opening or when more than one annotation sits at the spot.
            boolean condition1 = launchedFromReader && !openAnnotationDirectly;
            boolean condition2 = launchedFromReader && (annotationCount > 1);
            if (condition1 || condition2) {
                showAnnotationsList(annotationRef, false);
                return;
            }

            // A direct open uses only the first id; with an empty array, get(0) throws
            // JSONException and nothing opens.
            String annotationId = (String) annotationIdList.get(0);
            AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);
            // With showHighlightColor on, a single highlight goes to the list popup with the flag
            // set, so the colour choices appear instead of a direct open.
            if (readerActivity.getResources().getBoolean(R.bool.showHighlightColor)
                    && annotation.getType().equals("highlight")) {
                showAnnotationsList(annotationRef, true);
                return;
            }

            // Reached for any launch not from the page, and for a lone non-highlight from the page
            // when direct opening is allowed.
            launchAnnotationFromList(launchedFromReader, annotationRef, annotationIdList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On yes the delete runs in a fixed order: feeds are notified with {id}, the annotation is
     * removed from annotationProxy, a delete action for its type goes to the page through
     * handleAction, and any open popup is dismissed and cleared. A null annotation still shows the
     * generic message, but yes then does nothing.
     */
    private void confirmDelete(final AnnotationModel annotation) {

        // The feeds screen is preferred as dialog owner when one is registered, so the dialog
        // appears over it.
        Activity context = (feedsActivity != null) ? (Activity) feedsActivity : readerActivity;

        String message;

        // Highlights get their own wording; every other type, and a null annotation, use the
        // generic delete message.
        if (annotation != null && annotation.getType().equalsIgnoreCase("highlight")) {
            message = context.getResources().getString(R.string.ANNOTATION_HIGHLIGHT_DELETE_MESSAGE);
        } else {
            message = context.getResources().getString(R.string.ANNOTATION_DELETE_MESSAGE);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message)
                .setTitle(context.getResources().getString(R.string.COMMON_DELETE_TITLE))
                .setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (annotation == null) {
                            return;
                        }

                        // The delete payload carries only the id, for both the feeds notice and
                        // the page action.
                        JSONObject model = new JSONObject();
                        try {
                            model.put("id", annotation.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        notifyFeedsAnnotationDeleted(model);
                        removeAnnotation(annotation.getId());
                        handleAction(annotation.getType(), model, "delete");

                        if (annotationPresenter != null) {
                            annotationPresenter.dismissPopup();
                            annotationPresenter = null;
                        }
                    }
                })
                .setNegativeButton(R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    @Override
    public AnnotationModel getAnnotation(String annotationId) {

        Log.d("AnnotationMediator", "id:" + annotationId);

        return annotationProxy.findAnnotation(annotationId);
    }

    @Override
    public ArrayList<com.tordenex.main.bookshelf.Book> getTocEntries(String bookId) {

        // Looks the book up again by id, so the linked book's TOC is used when findHrefForSpine
        // passes another book's id, and canSync then reflects that book.
        Book currentBook = libraryProxy.findBookById(bookId);

        canSync = currentBook.hasPortalAccess();
        ArrayList<com.tordenex.main.bookshelf.Book> tocList = currentBook.getTocEntries();
        // The TOC is loaded only on first need: an empty list triggers a toc load and a second
        // read, which can still return an empty list.
        if (tocList.size() == 0) {
            libraryProxy.loadBookContent(currentBook, "toc", false);
            tocList = currentBook.getTocEntries();
        }

        return tocList;
    }

    @Override
    public void startRecordingDownload(String request) {
        // Same offline test as syncAnnotations; when offline the request is dropped with a toast
        // rather than queued.
        if (NetworkUtil.getNetworkType(readerActivity) < 1) {
            showMessage(readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            return;
        }
        downloadProxy.startRecordingDownload(request);
    }

    @Override
    public boolean hasVisibleAnnotations() {
        // True when at least one visible annotation exists.
        return annotationProxy.getVisibleAnnotations().size() > 0;
    }

    @Override
    public void onPopupClosed() {
        if (shareView != null)
            this.shareView.closeDialog();
    }

    @Override
    public void removeAnnotation(String annotId) {
        annotationProxy.removeAnnotation(annotId);
    }

    /**
     * Leaves at once only when nothing is unsynced: the bookshelf is not dirty and there are no
     * exportable or deleted annotations. Otherwise the sync question is shown; yes syncs and, with
     * mode true, the reader finishes after the sync ends, while no finishes right away.
     */
    @Override
    public void confirmSyncBeforeExit(boolean mode) {
        // Stored before the check so every later sync outcome knows whether to close the reader.
        finishOnSync = mode;
        JSONArray modifiedData = annotationProxy.getExportableAnnotations();
        JSONArray deletedData = annotationProxy.getDeletedIds();
        if (libraryProxy.isDirty() || modifiedData.length() > 0 || deletedData.length() > 0) {
            String message = readerActivity.getResources().getString(R.string.READER_SYNC_MESSAGE);
            confirmSync(message);
        } else {
            readerActivity.finish();
        }
    }

    /**
     * Writable when the owner is the current bookshelf or one of the annotation's groups is known
     * to annotationProxy; read-only otherwise. openHyperlink, launchAnnotation and
     * removeOutdatedHighlights repeat the same test inline.
     */
    public boolean isReadOnlyAnnotation(AnnotationModel annotation) {
        return !(annotation.getOwner().equals(AppGlobals.currentBookshelfId) ||
                annotationProxy.containsBookId(annotation.getGroups()));
    }

    /**
     * Returns a JSON array text of {bookId, title} objects. With crossBookHyperlink on it lists
     * books with download status 1 whose getBookStatus is empty; example: three downloaded books
     * where one has an expired subscription give two entries. With it off, the list holds only the
     * book captured in h.
     */
    @Override
    public String getLinkableBooksJson() {

        JSONArray allBooks = new JSONArray();
        if (readerActivity.getResources().getBoolean(R.bool.crossBookHyperlink)) {

            ArrayList<Book> books = libraryProxy.getBooks();

            Book book;
            String bookId;
            String title;
            for (int i = 0; i < books.size(); i++) {

                book = books.get(i);
                // Both tests must hold; a revoked, expired or outdated book is left out even when
                // downloaded.
                if (book.getDownloadStatus() == 1 && getBookStatus(book).equals("")) {

                    JSONObject bookObject = new JSONObject();

                    bookId = book.getBookId();
                    title = book.getTitle();
                    try {
                        bookObject.put("bookId", bookId);
                        bookObject.put("title", title);
                        allBooks.put(bookObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // Uses the currentBook field from h, so h must have run.
            String bookId = currentBook.getBookId();
            String title = currentBook.getTitle();
            JSONObject bookObject = new JSONObject();

            try {
                bookObject.put("bookId", bookId);
                bookObject.put("title", title);
            } catch (Exception e) {
                e.printStackTrace();
            }
            allBooks.put(bookObject);
        }
        return allBooks.toString();
    }

    @Override
    public void cancelRecordingDownload(String request) {
        // No network check here, unlike startRecordingDownload.
        downloadProxy.cancelRecordingDownload(request);
    }

    @Override
    public void attachJsBridge() {
        // Must run before any method that calls jsBridge, since none of them checks it for null;
        // the shared bridge instance also gets this mediator registered for its calls.
        jsBridge = ReaderWebBridge.getInstance();
        jsBridge.addAnnotationsMediator(this);
    }

    /**
     * Needs bookmarkData from selectBookmark. Fields are copied in only when the ids match, while
     * the dirty flags, the change notice and the bookmark reload happen in either case; a parse
     * failure skips all of them.
     */
    @Override
    public void applyEditedBookmark(String annotationData) {
        JSONObject bookmarkObject = null;
        try {
            bookmarkObject = new JSONObject(annotationData);
            if (bookmarkObject.getString("id").equals(bookmarkData.getId())) {
                bookmarkData.populate(bookmarkObject);
            }
            bookmarkData.setDirty(true);
            libraryProxy.setDirty(true);
            bookmarkData.notifyChange("editedBookmark", bookmarkData.getData());
            libraryProxy.reloadBookmarks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The annotation is tagged with AppGlobals.openBookId as its book id before it is saved.
     */
    @Override
    public void saveNewAnnotation(String annotationData) {
        JSONObject annotationJSON = null;
        try {
            annotationJSON = new JSONObject(annotationData);
            // On a parse failure annotationJSON stays null and null is what gets saved.
            annotationJSON.put("bookId", AppGlobals.openBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        annotationProxy.saveNewAnnotation(annotationJSON);
    }

    @Override
    public ArrayList<Group> getActiveMembers() {
        // Reads the library's current book at call time, not the field captured in h.
        return this.libraryProxy.getCurrentBook().getActiveMembers();
    }

    @Override
    public String[] b0() {
        // Each of these seventeen names has a matching branch in s1.
        return new String[]{"ANNOTATIONS_FETCHED", "BOOKMARKS_FETCHED",
                "SEND_SYNCED_DATA_TO_JS", "DATA_SYNCED", "FETCH_SYNCED_DATA",
                "DELETE_ITEM", "updateGroups", "pagePeekerDataFetched",
                "pagePeekerError", "annotationCreated", "ERROR_IN_SYNC",
                "LAUNCH_ANNOTATION_FROM_FEEDS", "EDIT_ANNOTATION_FROM_FEEDS", "DELETE_ANNOTATION_FROM_FEEDS",
                "FEEDS_ACTIVITY_REF", "launchLinkAnnotation", "RETAG_ACTIVITY_REF"};
    }

    public void updateAnnotationGroups(JSONArray list, AnnotationModel annotation) {

        // Called from the share dialog; saveGroups puts the new list on the annotation's JSON and
        // sends it as an update.
        saveGroups(annotation.toJson(), list);
    }

    /**
     * Returns false only for a same-book preview whose spine is missing from the current TOC;
     * every other path hands type, item and action to jsBridge and returns true. For create and
     * savePreview it first appends the owner member's id to the item's groups, creating the item
     * or the array when absent, then calls z3 with SET_ANNOTATIONS_VISIBLE.
     */
    @Override
    public boolean handleAction(String type, JSONObject item, String action) {

        if (action.equals("create") || action.equals("savePreview")) {

            try {

                // New annotations are always shared with the owner's shelf
                String ownerShelfId = this.currentBook.getOwnerMember().getId();
                JSONArray groups;

                // An existing groups array is changed in place, so the caller's JSON changes too,
                // and a repeated call appends the owner id again.
                if (item != null && item.has("groups"))
                    groups = (JSONArray) item.get("groups");
                else {
                    if (item == null)
                        item = new JSONObject();

                    groups = new JSONArray();
                    item.put("groups", groups);
                }

                groups.put(ownerShelfId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            z3("SET_ANNOTATIONS_VISIBLE");

        }

        // Only previews into the open book are checked. The stored spine reference may be plain
        // text or a JSON object: example, {"spineId":"s5"} becomes s5, while plain s5 fails the
        // parse and is kept.
        if (action.equals("preview")) {

            String linkedBookId = null;

            try {
                // A missing linkedBookId leaves null, which skips the spine check and lets the
                // preview go through.
                linkedBookId = item.getString("linkedBookId");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String linkedSpineId = null;
            if (item.has("linkedSpineId") &&
                    (linkedBookId != null && linkedBookId.equals(AppGlobals.openBookId))) {

                try {
                    linkedSpineId = item.getString("linkedSpineId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    linkedSpineId = (new JSONObject(linkedSpineId)).getString("spineId");
                } catch (JSONException e) {
                    // plain spine id, not a JSON reference
                }

                // spineExists reads the TOC already held by the currentBook field and does not
                // load it.
                if (linkedSpineId != null && !spineExists(linkedSpineId)) {
                    showMessage(readerActivity.getString(R.string.PAGE_NOT_EXIST));
                    return false;
                }
            }
        }

        jsBridge.processAnnotation(type, item, action);
        return true;
    }

    @Override
    public void setActivity(AnnotationActivity activity) {
        this.annotationActivity = activity;
    }

    /**
     * Turns a colour choice from the popup into a highlight update: action travels as cssClass,
     * and data as selectedText only when highlights_in_feeds is set.
     */
    @Override
    public void onMenuAction(String action, String id, String data) {
        JSONObject annotation = new JSONObject();
        try {
            annotation.put("id", id);
            annotation.put("cssClass", action);
            if (readerActivity.getResources().getBoolean(R.bool.highlights_in_feeds)) {
                annotation.put("selectedText", data);
            }
            annotation.put("type", "highlight");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleAction("highlight", annotation, "update");
    }

    /**
     * Creates and registers the annotation and sync controllers through I3 only when z3 on the
     * registry returns false for their names; otherwise the fields keep their present values. It
     * then looks up the bookshelf and download controllers, captures the current book, and adds
     * annotationProxy as an observer of the database helper.
     */
    @Override
    public void h() {

        this.serviceRegistry = (OpenPageFacade) this.y3();

        if (!serviceRegistry.z3("ANNOTATION_PROXY")) {
            annotationProxy = new FeedAnnotationController("ANNOTATION_PROXY");
            serviceRegistry.I3(annotationProxy);
        }

        if (!serviceRegistry.z3("READER_SYNC_PROXY")) {
            readerSyncProxy = new SyncController("READER_SYNC_PROXY");
            serviceRegistry.I3(readerSyncProxy);
        }

        // Passes readerActivity, so C3 must already have stored it.
        annotationProxy.setActivity(readerActivity);

        libraryProxy = (BookshelfController) serviceRegistry.O3("LIBRARY_PROXY");
        currentBook = libraryProxy.getCurrentBook();

        downloadProxy = (DownloadManagerProxy) serviceRegistry.O3("DOWNLOAD_PROXY");
        OpenPageDatabaseHelper.getInstance().addObserver(annotationProxy);

        annotationProxy.setActivity(readerActivity);

    }

    @Override
    public void showBookmarkMenu(JSONObject highlightObj) {

        // isNamedBookmark chooses between the named-bookmark popup and sendBookmark's highlight
        // popup.
        if (readerActivity.getResources().getBoolean(R.bool.isNamedBookmark)) {
            showNamedBookmark(highlightObj);
        } else {
            sendBookmark(highlightObj);
        }
    }

    /**
     * Jumps to another book: after checkLinkedBook passes, it builds {href, key, idref} for the
     * linked spine, stores it with libraryProxy as the pending object and finishes the reader.
     * When the annotation is known, its linked topic id lets findHrefForSpine return the topic URL
     * instead of the chapter URL.
     */
    public void launchHyperlink(JSONObject jsonObject, Boolean isNotOwned) {

        try {
            jsonObject.put("linkedBookTitle", jsonObject.getString("linkedBookTitle"));

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // isNotOwned is passed as checkLinkedBook's isCrossBook flag.
        Boolean canLaunchLinkTopic = checkLinkedBook(jsonObject, isNotOwned);

        if (!canLaunchLinkTopic)
            return;

        JSONObject jsObject = new JSONObject();
        try {
            String linkedBookId = jsonObject.getString("linkedBookId");
            String linkedSpineId = jsonObject.getString("linkedSpineId");
            // A spine reference that is not a JSON object is kept as plain text.
            try {
                linkedSpineId = (new JSONObject(linkedSpineId)).getString("spineId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cast assumes an annotation found under this id is a LinkAnnotation; a null
            // result leaves the topic id empty.
            LinkAnnotation linkAnnotation = (LinkAnnotation) getAnnotation(jsonObject.getString("id"));
            String linkedTopicId = "";
            if (linkAnnotation != null) {
                linkedTopicId = linkAnnotation.getLinkedTopicId();
            }

            jsObject.put("href", findHrefForSpine(linkedBookId, linkedSpineId, linkedTopicId));
            jsObject.put("key", linkedBookId);
            jsObject.put("idref", linkedSpineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when building jsObject failed part way, so the pending object can be empty or
        // partial.
        libraryProxy.setPendingObject(jsObject);
        readerActivity.finish();
    }

    @Override
    public void openHyperlink(JSONObject jsonObject) {

        Log.d("JSLog", "launchHyperlink------");

        String annotationId = "";
        try {
            annotationId = jsonObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cast assumes any annotation stored under this id is a link annotation.
        LinkAnnotation linkedAnnotation = (LinkAnnotation) annotationProxy.findAnnotation(annotationId);

        // A known annotation is launched from its stored JSON with the ownership test; an unknown
        // id falls back to the page's JSON with isNotOwned false, so a missing linked book leads
        // to the delete offer.
        if (linkedAnnotation != null) {
            Boolean isNotOwned = !(linkedAnnotation.getOwner().equals(AppGlobals.currentBookshelfId) ||
                    annotationProxy.containsBookId(linkedAnnotation.getGroups()));
            launchHyperlink(linkedAnnotation.toJson(), isNotOwned);
        } else {
            Log.d("JSLog", "launchCrossBookHyperlink------");
            launchHyperlink(jsonObject, false);
        }
    }

    @Override
    public Highlight getSelectedBookmark() {
        return bookmarkData;
    }

    @Override
    public void removeSelection() {
        jsBridge.removeSelection();
    }

    @Override
    public void deleteAnnotation(JSONObject annotationRef) {
        // A missing id becomes empty; whatever the lookup returns goes to confirmDelete, where
        // null shows the generic message and makes yes do nothing.
        String annotationId;
        try {
            annotationId = annotationRef.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            annotationId = "";
        }
        confirmDelete(annotationProxy.findAnnotation(annotationId));
    }

    @Override
    public void requestBookmarks(String callbackId) {
        // Answers at once when sync data is pending; otherwise the id is kept and
        // refetchAfterUnregister is called, and handleBookmarksFetched answers later. A second
        // request before that reply replaces the stored id.
        pendingCallbackId = callbackId;
        JSONObject syncData = readerSyncProxy.getPendingChanges();
        if (syncData != null) {
            jsBridge.notifyGetDataCallback(callbackId, syncData.toString());
        } else {
            annotationProxy.refetchAfterUnregister(AppGlobals.openBookId);
        }
    }

    @Override
    public void closeFeeds() {
        if (feedsActivity != null) {
            feedsActivity.finish();
        }
    }

    public ArrayList<Group> getBooksWithAnnotations() {
        // Returns every member of the current book; showAnnotationsPopup uses only the count.
        return this.libraryProxy.getCurrentBook().getMembers();
    }

    @Override
    public void syncAnnotations() {
        // A network type below 1 is treated as no connection. startRecordingDownload uses the same
        // check.
        if (NetworkUtil.getNetworkType(readerActivity) < 1) {
            AppUtils.showToast(readerActivity, readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), 0);
            // The bridge hears of the failure only when useNativeComponents is false.
            if (!readerActivity.getResources().getBoolean(R.bool.useNativeComponents)) {
                jsBridge.syncDataFailed();
            }
            if (finishOnSync) {
                readerActivity.finish();
            }
            return;
        }

        // The online path shows the loading dialog and starts refreshGroups; this method neither
        // hides the dialog nor finishes the reader.
        String message = readerActivity.getString(R.string.READER_SYNC_PROGRESS);
        LoadingDialog.getInstance().show(message, "", false);
        readerSyncProxy.refreshGroups();
    }

    /**
     * save sends bookmarkData's JSON with the new title to the page; delete goes through
     * handleDeleteItem with type bookmark, which tells the page to drop that id; edit opens the
     * editor popup. Other actions are ignored. save and edit need selectBookmark to have run.
     */
    @Override
    public void onBookmarkAction(String action, String value) {

        JSONObject payload;

        switch (action) {
            case "save":
                payload = bookmarkData.toJson(false);

                try {
                    payload.put("title", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsBridge.notifyJSObservers("updateBookmark", payload.toString());

                break;

            case "delete":

                payload = new JSONObject();
                try {
                    payload.put("id", value);
                    payload.put("type", "bookmark");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                handleDeleteItem(payload.toString());

                break;

            case "edit":

                openEditor();
                break;
        }

    }

    @Override
    public void q3() {

        // After the superclass call, annotationProxy gets registerObserver when it exists, and
        // both controller names set up in h are passed to M3.
        super.q3();
        f.a.a.a.c.b.a_2 mediatorManager = y3();

        if (this.annotationProxy != null) {
            this.annotationProxy.registerObserver();
        }

        mediatorManager.M3("ANNOTATION_PROXY");
        mediatorManager.M3("READER_SYNC_PROXY");
    }

    /**
     * The checks run in a fixed order: revoked status first, then any expired subscription, then
     * update types 1 or 2. An empty string means none applied, and getLinkableBooksJson requires that
     * empty value.
     */
    private String getBookStatus(Book book) {
        if (book.getBookStatus() == 3) {
            return "revokedBook";
        }

        ArrayList<Subscription> subscriptions = book.getSubscriptions();
        // The first expired subscription decides; other subscription statuses are not examined.
        for (int i = 0; i < subscriptions.size(); i++) {
            Subscription subscription = subscriptions.get(i);
            if (subscription.getStatus().equals("expired")) {
                return "expired";
            }
        }
        int updateType = book.getUpdateRequiredOnType();
        if (updateType == 1 || updateType == 2) {
            return "outdated";
        }

        return "";
    }

    @Override
    public void applyBookmark(String bookmarkObj) {

        // Outside the first launch the bookmark is marked isDirty before it is applied; on first
        // launch the text passes through unchanged, and a parse failure also keeps the original
        // text.
        if (!AppGlobals.isFirstLaunch) {
            JSONObject annotObject = null;
            try {

                annotObject = new JSONObject(bookmarkObj);
                annotObject.put("isDirty", true);
                bookmarkObj = annotObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        libraryProxy.applyBookmark(bookmarkObj, false, AppGlobals.openBookId, false);

    }

    /**
     * Dispatches on the note name. body holds the body's string form, or empty when the body is
     * null; the Bitmap, activity and model branches cast getBody directly instead.
     */
    @Override
    public void s1(f.a.a.a.b.d_2 note) {

        String name = note.getName();
        String body = note.getBody() != null ? note.getBody().toString() : "";

        if (note.getName().equals("ANNOTATIONS_FETCHED")) {

            handleAnnotationsFetched(body);

        } else if (note.getName().equals("BOOKMARKS_FETCHED")) {

            handleBookmarksFetched(body);

        } else if (note.getName().equals("SEND_SYNCED_DATA_TO_JS")) {

            // Sends pending data to the page only when both the data and the bridge exist, then
            // finishes the reader if an exit sync was requested, whether or not anything was sent.
            JSONObject syncData = readerSyncProxy.getPendingChanges();
            if (syncData != null && jsBridge != null) {
                jsBridge.syncData(syncData.toString());
                A3("searchCleared", syncData);
            }
            finishIfSyncing();

        } else if (note.getName().equals("DATA_SYNCED")) {

            // The book details are built first because that step updates AppGlobals.openBookId and the
            // media base URL before the reader page loads.
            jsBridge.setBookDetails(buildBookDetails());
            readerActivity.loadReaderPage();

        } else if (name.equals("FETCH_SYNCED_DATA")) {

            requestSync();

        } else if (name.equals("DELETE_ITEM")) {

            handleDeleteItem(body);

        } else if (name.equals("updateGroups")) {

            // Page observers get the groups body before z3 is called with groupsUpdated.
            jsBridge.notifyJSObservers("updateGroups", body);
            z3("groupsUpdated");
        } else if (name.equals("pagePeekerDataFetched")) {

            Bitmap image = (Bitmap) note.getBody();
            // Preview images and load errors reach only a weblink screen; any other annotation
            // screen ignores them.
            if (this.annotationActivity instanceof WeblinkActivity) {

                ((WeblinkActivity) this.annotationActivity).setPreviewBitmap(image);
                ((WeblinkActivity) this.annotationActivity).showLinkButtons();
            }

        } else if (name.equals("pagePeekerError")) {

            if (this.annotationActivity instanceof WeblinkActivity) {
                ((WeblinkActivity) this.annotationActivity).showLoadError();
                ((WeblinkActivity) this.annotationActivity).hideLinkButtons();
            }

        } else if (name.equals("annotationCreated")) {

            showCreatePreview(body);
        } else if (name.equals("ERROR_IN_SYNC")) {
            finishIfSyncing();
        } else if (name.equals("EDIT_ANNOTATION_FROM_FEEDS")) {

            // Requests from the feeds screen reuse the page paths: edit goes through
            // launchAnnotations, launch through jumpToAnnotation and delete through
            // deleteAnnotation.
            try {
                launchAnnotations(new JSONObject(body));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (name.equals("LAUNCH_ANNOTATION_FROM_FEEDS")) {
            jumpToAnnotation(body);
        } else if (name.equals("DELETE_ANNOTATION_FROM_FEEDS")) {
            try {
                deleteAnnotation(new JSONObject(body));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (name.equals("FEEDS_ACTIVITY_REF")) {

            setFeedsActivity((FeedsActivity) note.getBody());

        } else if (name.equals("RETAG_ACTIVITY_REF")) {

            setRetagActivity((ReTagAnnotationActivity) note.getBody());

        } else if (name.equals("launchLinkAnnotation")) {
            handleHyperlinkLaunch((AnnotationModel) note.getBody());
        }
    }

    /**
     * Finishes the feeds and retag screens when registered; both fields keep their references
     * afterwards.
     */
    private void finishActivities() {

        if (feedsActivity != null) {
            feedsActivity.finish();
        }

        if (retagActivity != null) {
            retagActivity.finish();
        }
    }

    private void setFeedsActivity(FeedsActivity activity) {
        feedsActivity = activity;
    }

    private void setRetagActivity(ReTagAnnotationActivity activity) {
        retagActivity = activity;
    }

    private void requestSync() {
        readerSyncProxy.syncFromScratch();
    }

    private void finishIfSyncing() {
        if (finishOnSync) {
            readerActivity.finish();
        }
    }

    /**
     * Yes runs syncAnnotations; no cancels the dialog and finishes the reader at once, leaving the
     * changes unsynced.
     */
    private void confirmSync(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(readerActivity);
        alert.setMessage(message)
                .setTitle(readerActivity.getResources().getString(R.string.READER_SYNC_TITLE))
                .setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishOrSync(true);
                    }
                })
                .setNegativeButton(R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finishOrSync(false);
                    }
                });
        alert.show();
    }

    private void finishOrSync(boolean isSync) {

        if (isSync) {
            syncAnnotations();
        } else {
            readerActivity.finish();
        }
    }

    /**
     * One dialog at a time: a non-null dialogBuilder makes later calls return without showing
     * anything. Yes resends delete through onMenuItemClick, which asks again through confirmDelete
     * before anything is removed.
     */
    @SuppressLint("NewApi")
    private void showAlertDialog(String title, String message, final String annotationId) {
        BaseActivity activity = feedsActivity != null ? feedsActivity : readerActivity;
        if (dialogBuilder != null)
            return;
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        dialogBuilder = null;
                        onMenuItemClick("delete", annotationId, null);
                    }
                })
                .setNegativeButton(R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0,
                                        int arg1) {
                        arg0.dismiss();
                        dialogBuilder = null;
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        // Clears the guard however the dialog goes away, such as a back press, not only through
        // its buttons.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                dialogBuilder = null;
            }
        });
        alertDialog.show();
    }

    @Override
    public void dismiss() {
        // Hides the popup but keeps the reference, unlike confirmDelete, which also clears it.
        if (annotationPresenter != null) {
            annotationPresenter.dismissPopup();
        }
    }

    @Override
    public void selectBookmark(String data) {
        // bookmarkData is read later by getSelectedBookmark, openEditor, the "save" bookmark action and
        // applyEditedBookmark, so it must be set before any of them runs.
        bookmarkData = libraryProxy.findBookmarkById(data);
    }

    @Override
    public void updateAnnotation(String pageContent) {
        annotationProxy.updateAnnotation(pageContent);
    }

    @Override
    public void fetchPagePeek(String url) {
        annotationProxy.fetchPagePeek(url);
    }

    /**
     * viewPageLink does not return: after opening the link it falls through to the lookup and
     * matches none of the later actions. A case-insensitive mailto, http or https scheme opens
     * externally through openLink; anything else is treated as a topic to navigate to in the book.
     */
    @Override
    public void onMenuItemClick(String action, final String annotationId, View view) {

        if (action.equals("viewPageLink")) {
            Pattern pattern = Pattern.compile("^(mailto|https?):", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(annotationId);
            if (matcher.find()) {
                openLink(annotationId);
            } else {
                jsBridge.navigateToTopic(annotationId, false, true);
            }
        }

        // Glossary requests stop here and reach the page without an annotation lookup.
        if (action.equals("launchGlossaryPopup")) {
            jsBridge.notifyJSObservers("launchGlossaryPopup", annotationId);
            return;
        }

        AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", annotationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (action.equals("delete")) {

            confirmDelete(annotation);

        } else if (action.equals("edit") || action.equals(AppConstants.jumpToAnnotationKey)) {
            try {
                jsonObject.put("launchedFromPage", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            launchAnnotation(jsonObject, true);

        } else if (action.equals("share")) {

            shareAnnotation(annotation, view);
        }
    }

    @Override
    public boolean canSync() {
        return canSync;
    }

    /**
     * Opens a groups dialog preselected with the annotation's current groups and listing the
     * active members; saving sends the new groups as an update and hides the popup.
     */
    private void shareAnnotation(final AnnotationModel annotation, View view) {

        final AnnotationModel model = annotation;
        JSONArray groups = model.getGroups();

        shareView = new GroupsDialog(readerActivity, readerActivity.findViewById(R.id.webView),
                toStringList(groups), getActiveMembers()) {

            @Override
            public void saveGroupChanges(JSONArray groups) {
                updateAnnotationGroups(groups, model);
                AnnotationsMediator.this.dismiss();
            }
        };

        shareView.showDialog(null);

    }

    /**
     * The popup is created inside runOnUiThread, so when this is called off the UI thread
     * annotationPresenter may not be assigned yet on return.
     */
    private void openEditor() {
        readerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View anchorView = readerActivity.findViewById(R.id.webView);
                annotationPresenter = new AnnotationMenuPopup(readerActivity, anchorView);
                // Reads bookmarkData, so selectBookmark must have run.
                annotationPresenter.showEditBookmark(bookmarkData.getData());
                annotationPresenter.setListener(AnnotationsMediator.this);
            }
        });
    }

    private void showNamedBookmark(final JSONObject updatedBookmark) {

        try {
            // Selecting first makes bookmarkData available to the popup; with a missing id the
            // earlier selection stays.
            selectBookmark(updatedBookmark.getString("id"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        readerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View anchorView = readerActivity.findViewById(R.id.webView);
                annotationPresenter = new AnnotationMenuPopup(readerActivity, anchorView);
                annotationPresenter.showBookmarkMenu(updatedBookmark, readerActivity.getDensity(),
                        bookmarkData.getData());
                annotationPresenter.setListener(AnnotationsMediator.this);
            }
        });
    }

    /**
     * Does nothing with native components. A missing offset gives an empty object and a missing id
     * an empty string, and the popup still opens.
     */
    private void sendBookmark(JSONObject bookmarkRef) {
        if (readerActivity.getResources().getBoolean(R.bool.useNativeComponents)) {
            return;
        }
        JSONObject offset = new JSONObject();
        String bookmarkId;
        try {
            offset = bookmarkRef.getJSONObject("offset");
            bookmarkId = bookmarkRef.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            bookmarkId = "";
        }
        readerActivity.showHighlightPopup(offset, bookmarkId, "bookmark");
    }

    /**
     * Entries that raise JSONException are skipped, so the list can be shorter than the array.
     */
    private ArrayList<String> toStringList(JSONArray array) {

        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * An empty or unparsable body stores an empty array under annotations, then bookmarks are
     * loaded for the open book.
     */
    private void handleAnnotationsFetched(String data) {

        JSONArray annotationArray = new JSONArray();

        if (!data.equals("")) {
            try {
                annotationArray = new JSONArray(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        readerSyncProxy.putPendingChange("annotations", annotationArray);
        libraryProxy.loadBookmarks(AppGlobals.openBookId);
    }

    /**
     * On first launch the fetched list is used as is; otherwise entries with isDeleted true are
     * dropped. The result is stored under bookmarks, and the returned object answers the callback
     * saved by requestBookmarks, which is then cleared. A parse failure on first launch stores
     * null.
     */
    private void handleBookmarksFetched(String data) {

        JSONArray bookmarkArray = null;

        if (AppGlobals.isFirstLaunch) {
            try {
                bookmarkArray = new JSONArray(data);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            bookmarkArray = filterDeleted(data);
        }

        JSONObject bookmarkObject = readerSyncProxy.putPendingChange("bookmarks", bookmarkArray);

        jsBridge.notifyGetDataCallback(pendingCallbackId, bookmarkObject.toString());
        pendingCallbackId = "";
    }

    /**
     * Only bookmark deletions reach the page; other types, or a body that fails to parse, do
     * nothing.
     */
    private void handleDeleteItem(String data) {

        String type = "";
        String id = "";
        JSONObject deleteObject;
        try {
            deleteObject = new JSONObject(data);
            type = deleteObject.getString("type");
            id = deleteObject.getString("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (type.equals("bookmark")) {
            jsBridge.notifyJSObservers("deleteBookmark", id);
        }
    }

    /**
     * Side effects: this resets AppGlobals.openBookId to the current book's id and sets the
     * MediaProxy base URL. The base URL must be set before getServerUrl is read for the JSON.
     */
    private String buildBookDetails() {

        final Book currentBook = libraryProxy.getCurrentBook();
        AppGlobals.openBookId = currentBook.getBookId();
        MediaProxy proxy = MediaProxy.getInstance();
        proxy.setBaseUrl(currentBook.getOpcrUrl());
        String bookDetailsObj = currentBook.toJsonString(proxy.getServerUrl(), readerActivity.getResources()
                .getBoolean(R.bool.ENABLE_MEDIA_PROXY));

        return bookDetailsObj;
    }

    /**
     * An empty path counts as not downloaded; an extension with no known type gives the
     * not-supported toast; no app for the type gives its own toast; any other failure is only
     * logged.
     */
    private void openFile(String filePath) {

        if (!filePath.equals("")) {
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                File file = new File(filePath);
                String mime = getMimeType(filePath);

                if (mime != null) {
                    // A file:// URI may not leave the app; the viewer gets a content URI with read access.
                    intent.setDataAndType(FileProvider.getUriForFile(readerActivity, "com.example.reader.provider", file), mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    readerActivity.startActivity(intent);

                } else {
                    readerActivity.showToast(readerActivity
                            .getResources().getString(R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
                }

            } catch (ActivityNotFoundException e1) {

                readerActivity.showToast(readerActivity
                        .getResources().getString(R.string.ANNOTATION_FILE_APPLICATION_NOT_FOUND));
                e1.printStackTrace();

            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } else {
            readerActivity.showToast(readerActivity
                    .getResources().getString(R.string.ANNOTATION_FILE_NOT_DOWNLOADED));
        }
    }

    /**
     * Null means the platform table has no type for the extension, which openFile reports as
     * unsupported.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Each entry of annotations is either an id or a JSON string for a glossary or page link, and
     * the parse attempt decides which. A missing key skips the loop, and the empty list still
     * reaches showAnnotationsPopup, which then shows the not-owned toast.
     */
    private void showAnnotationsList(JSONObject annotationRef, boolean useAdapter) {

        JSONObject offsets = null;
        ArrayList<JSONObject> annotationsList = new ArrayList<JSONObject>();
        try {
            JSONArray annotationArray = annotationRef.getJSONArray("annotations");
            offsets = annotationRef.getJSONObject("offset");
            for (int i = 0; i < annotationArray.length(); i++) {
                JSONObject model = new JSONObject();
                String annotId = (String) annotationArray.get(i);
                JSONObject customAnnotation = null;
                try {
                    customAnnotation = new JSONObject(annotId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Parsed entries go to buildCustomJson; plain ids are looked up and built from the
                // stored annotation.
                if (customAnnotation != null) {
                    model = buildCustomJson(customAnnotation);
                } else {
                    model.put("id", annotId);
                    AnnotationModel annotation = annotationProxy.findAnnotation(annotId);
                    model = buildAnnotationJson(annotation);
                }
                annotationsList.add(model);
            }

        } catch (JSONException e3) {
            e3.printStackTrace();
        }

        showAnnotationsPopup(annotationsList, offsets, useAdapter);
    }

    /**
     * Glossary entries carry the glossary id and tap position; link entries carry an empty id and
     * the URL and are flagged as page links. Any other type gets only the common fields, and both
     * kinds are marked not editable.
     */
    private JSONObject buildCustomJson(JSONObject annotationRef) {

        JSONObject model = new JSONObject();
        try {
            String type = annotationRef.getString("type");
            if (type.equals("glossary")) {
                model.put("id", annotationRef.getString("glossaryId"));
                model.put("label", annotationRef.getString("glossaryLabel"));
                model.put("annotationIcon", R.drawable.merge_glossary);
                model.put(AppConstants.isLinkKey, false);
                model.put("x", annotationRef.getString("x"));
                model.put("y", annotationRef.getString("y"));
            } else if (type.equals("link")) {
                model.put("id", "");
                model.put("label", annotationRef.getString("linkLabel"));
                model.put("annotationIcon", R.drawable.ic_merge_link);
                model.put("link", annotationRef.getString("link"));
                model.put(AppConstants.isLinkKey, true);
                model.put(AppConstants.isPageLinkKey, true);
            }
            model.put("type", type);
            model.put("isEditable", false);
            model.put("hideEdit", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * isEditable here holds isReadOnlyAnnotation's result and is negated when stored, so the JSON
     * flag is true for writable annotations. Highlights get a fixed remove label and hideEdit, and
     * an unrecognised type keeps an empty label and icon 0.
     */
    private JSONObject buildAnnotationJson(AnnotationModel annotation) {

        int iconId = 0;
        Boolean hideEdit = false;
        String type = annotation.getType();
        String label = "";
        JSONObject model = new JSONObject();
        String owner = annotation.getOwner();
        Boolean isEditable = isReadOnlyAnnotation(annotation);

        try {
            if (type.equals("note")) {

                label = ((NoteAnnotation) annotation).getNoteText();
                iconId = R.drawable.ic_merge_note;

            } else if (type.equals("highlight")) {

                label = readerActivity.getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
                hideEdit = true;

                HighlightAnnotation annot = (HighlightAnnotation) annotation;
                Log.d("", "highlight color :: " + annot.getCssClass());
                model.put("cssClass", annot.getCssClass());

                if (readerActivity.getResources().getBoolean(R.bool.highlights_in_feeds)) {
                    model.put("selectedText", annot.getSelectedText());
                }

                iconId = R.drawable.ic_merge_highlight;

            } else if (type.equals("hyperlink")) {

                label = ((LinkAnnotation) annotation).getLabel();
                iconId = R.drawable.ic_merge_hyperlink;

                model.put("linkedBookTitle", ((LinkAnnotation) annotation).getLinkedBookTitle());
                model.put("linkedChapterTitle", ((LinkAnnotation) annotation).getLinkedChapterTitle());

            } else if (type.equals("weblink")) {

                label = ((UrlAnnotation) annotation).getLabel();
                model.put("link", ((UrlAnnotation) annotation).getUrl());
                iconId = R.drawable.ic_merge_weblink;

            } else if (type.equals("voice")) {

                label = ((AudioAnnotation) annotation).getLabel();
                iconId = R.drawable.ic_merge_voice;

            } else if (type.equals("file")) {

                label = ((AnnotationCollection) annotation).getLabel();
                iconId = R.drawable.ic_merge_file;
            }

            model.put("id", annotation.getId());
            model.put("label", label);
            model.put("type", annotation.getType());
            model.put("annotationIcon", iconId);
            model.put("isEditable", !isEditable);
            model.put("hideEdit", hideEdit);
            model.put(AppConstants.isLinkKey, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Creates the popup now but fills and shows it on the UI thread, after dropping highlights the
     * user cannot edit; if nothing remains, a toast is shown instead. setListener runs at once,
     * possibly before the runnable.
     */
    private void showAnnotationsPopup(final ArrayList<JSONObject> annotations,
                                      final JSONObject annotationRef, final boolean usePopup) {

        Activity context = readerActivity;
        View anchorView = null;
        feedsMode = false;

        if (feedsActivity != null) {
            anchorView = feedsActivity.getHighlightAnchor();
            context = (Activity) feedsActivity;
            feedsMode = true;
        } else {
            anchorView = readerActivity.findViewById(R.id.webView);
        }

        annotationPresenter = new AnnotationMenuPopup((Activity) context, anchorView);
        final Activity finalContext = context;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeOutdatedHighlights(annotations);
                if (annotations.size() > 0) {
                    annotationPresenter.showAnnotationMenu(annotations,
                            annotationRef, AppUtils.getInstance().getScreenWidth(finalContext), feedsMode, usePopup,
                            getBooksWithAnnotations().size(), currentBook.isGroupSuppression());
                } else {
                    // The toast uses readerActivity even in feeds mode.
                    AppUtils.getInstance().showToast(readerActivity,
                            readerActivity.getResources().getString(R.string.highlight_not_owned),
                            Toast.LENGTH_SHORT);
                }
            }
        });

        annotationPresenter.setListener(this);
    }

    /**
     * Returns false when the linked book is missing from getLinkableBooksJson's list. The alert's
     * [] placeholder gets the quoted title, example: title Anatomy gives 'Anatomy', or is removed
     * when no title is known. With isCrossBook true the text is a toast; with false it becomes a
     * dialog offering to delete the link.
     */
    private Boolean checkLinkedBook(JSONObject jsonObject, Boolean isCrossBook) {

        String linkedBookTitle = "";
        String linkedBookId = "";
        String annotationId = "";

        try {
            linkedBookId = jsonObject.getString("linkedBookId");
            linkedBookTitle = jsonObject.getString("linkedBookTitle");
            annotationId = jsonObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean canProceed = true;

        if (!isBookInList(linkedBookId)) {

            String alertText = isCrossBook ?
                    readerActivity.getString(R.string.ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED) :
                    readerActivity.getString(R.string.ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED_DELETE);

            if (!linkedBookTitle.equals("")) {
                alertText = alertText.replace("[]", "'" + linkedBookTitle + "'");
            } else {
                alertText = alertText.replace("[]", "");
            }

            if (!isCrossBook) {
                showAlertDialog("Alert", alertText, annotationId);
            } else {
                readerActivity.showToast(alertText);
            }

            canProceed = false;
            return canProceed;

        }

        return canProceed;
    }

    private void openLink(String link) {

        if (link.indexOf("http://") < 0 && link.indexOf("https://") < 0
                && !link.startsWith("mailto")) {
            link = "http://" + link;
        }

        if (!link.equals("")) {
            try {
                openUrl(link, false, false);
            } catch (Exception e) {
                openUrl(link, true, true);
            }
        }
    }

    /**
     * The Intent constructor already sets the URI, so skipData only skips setting it a second
     * time; forceBrowser pins the intent to one fixed browser activity.
     */
    private void openUrl(String link, Boolean skipData, Boolean forceBrowser) {

        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (!skipData) {
            intent.setData(uri);
        }

        if (forceBrowser) {
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        }
        readerActivity.startActivity(intent);
    }

    /**
     * From the page, a new payload with the first id and the page offset is built; otherwise the
     * original ref, whose annotations array launchAnnotation reads, is passed on.
     */
    private void launchAnnotationFromList(boolean launchedFromReader, JSONObject annotationRef,
                                          JSONArray annotationIds) throws JSONException {
        String annotationId;
        if (launchedFromReader) {
            JSONObject annotation = new JSONObject();
            annotationId = annotationIds.getString(0);
            annotation.put("id", annotationId);
            annotation.put("offset", annotationRef.getJSONObject("offset"));
            launchAnnotation(annotation, launchedFromReader);
        } else {
            launchAnnotation(annotationRef, launchedFromReader);
        }
    }

    /**
     * The id comes from id when launched from the page and from the first entry of annotations
     * otherwise. Hyperlinks to missing books stop here; voice adds its download status; highlights
     * copy the ref's offset, which must be present or the JSONException handler ends the launch.
     * The result opens with ownerName and the ownership flag.
     */
    private void launchAnnotation(JSONObject annotationRef, Boolean launchedFromReader) {
        try {

            String annotationId;
            if (!launchedFromReader) {
                annotationId = (String) annotationRef.getJSONArray("annotations").get(0);
            } else {
                annotationId = annotationRef.getString("id");
            }
            // The id must be known; the result is used without a null check.
            AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);
            String owner = annotation.getOwner();
            Boolean isNotOwned = !(owner.equals(AppGlobals.currentBookshelfId) ||
                    annotationProxy.containsBookId(annotation.getGroups()));
            String type = annotation.getType();

            String ownerName = annotationProxy.findItemName(owner);
            JSONObject annotationJson = annotation.toJson();

            if (annotationRef.has("openInEdit")) {
                annotationJson.put("openInEdit", annotationRef.getBoolean("openInEdit"));
            }

            if (type.equals("hyperlink")) {

                Boolean canLaunchLinkTopic = checkLinkedBook(annotationJson, isNotOwned);

                if (!canLaunchLinkTopic)
                    return;

            } else if (type.equals("voice")) {

                annotationJson.put("downloadStatus", ((AudioAnnotation) annotation).getDownloadStatus());
            }

            if (type.equals("highlight")) {
                JSONObject range = annotationRef.getJSONObject("offset");
                annotationJson.put("offset", range);
            }

            annotationJson.put("launchedFromPage", launchedFromReader);
            annotationJson.put("ownerName", ownerName);

            readerActivity.openAnnotation(annotationJson, isNotOwned);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same-book links preview in place and, when the spine exists, close the feeds and retag
     * screens; other-book links go through launchHyperlink as not owned, so a missing book gives a
     * toast. Files, weblinks and other types open through their own screens.
     */
    private void handleHyperlinkLaunch(AnnotationModel annotation) {
        String type = annotation.getType();
        if (type.equals("hyperlink")) {
            LinkAnnotation link = (LinkAnnotation) annotation;

            String linkedBookId = link.getLinkedBookId();
            if (linkedBookId.equals(AppGlobals.openBookId)) {
                if (handleAction(type, annotation.toJson(), "preview")) {
                    finishActivities();
                }
            } else {
                launchHyperlink(annotation.toJson(), true);
            }
        } else if (type.equals("file")) {
            openFileAnnotation((AnnotationCollection) annotation);
        } else if (type.equals("weblink")) {
            readerActivity.openWebLink(annotation.toJson());
        } else {
            readerActivity.openAnnotation(annotation.toJson(), true);
        }
    }

    // **************************** annotation launching ************************************

    private void openFileAnnotation(AnnotationCollection annotation) {

        // Only the first file is opened. Status 3 builds a path from the open book's files
        // directory, the file id and the extension of the original name; any other status opens
        // the annotation screen instead.
        if (annotation == null)
            return;

        AnnotationFile annotFile = (AnnotationFile) annotation.getFiles().get(0);
        if (annotFile == null)
            return;

        // status 3: the file is available locally
        if (annotFile.getDownloadStatus() == 3) {

            String filePath = StoragePaths.getInstance().getBookDirectory(AppGlobals.openBookId)
                    + "/files/";
            String ext = getFileExtension(annotFile.getFileName());
            openFile(filePath + "/" + annotFile.getFileId() + ext);

        } else {
            readerActivity.openAnnotation(annotation.toJson(), true);
        }
    }

    /**
     * Takes the text after the last dot; example: notes.v2.pdf gives .pdf.
     */
    private String getFileExtension(String fileName) {

        String[] parts = fileName.split("\\.");
        String ext = parts[parts.length - 1];
        if (ext != null) {
            return "." + ext;
        } else {
            return "";
        }
    }

    /**
     * Walks the linked book's TOC entries in order. Within an entry, a topic matching
     * linkedTopicId returns its URL at once; otherwise a spine match returns the entry URL.
     * Example: if entry 2 holds the spine and entry 5 the topic, entry 2 returns first. No match
     * returns empty.
     */
    private String findHrefForSpine(String linkedBookId, String linkedIdref, String linkedTopicId) {

        ArrayList<com.tordenex.main.bookshelf.Book> entries = getTocEntries(linkedBookId);

        String href = "";

        for (int i = 0; i < entries.size(); i++) {

            Boolean found = false;
            com.tordenex.main.bookshelf.Book entry = entries.get(i);
            String[] list = entry.getSpines();
            for (int j = 0; j < list.length; j++) {
                String spine;
                try {
                    // Spine entries may be JSON objects with spineId or plain ids; both forms are
                    // compared.
                    spine = (new JSONObject(list[j])).getString("spineId");
                } catch (JSONException e) {
                    spine = list[j];
                }
                if (spine.equals(linkedIdref)) {
                    href = entry.getUrl();
                    found = true;
                    break;
                }
            }

            ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = entry.getTopics();
            for (int j = 0; j < topics.size(); j++) {
                if (topics.get(j).getId().equals(linkedTopicId)) {
                    return topics.get(j).getUrl();
                }
            }

            if (found) {
                return href;
            }
        }

        return href;
    }

    /**
     * Uses the list from getLinkableBooksJson. That list holds the downloaded books with no blocking
     * status when crossBookHyperlink is on, and only the current book otherwise. A link to any
     * other book therefore counts as missing.
     */
    private Boolean isBookInList(String bookId) {
        String linkedListJson = getLinkableBooksJson();
        Boolean isInList = false;
        try {
            JSONArray bookList = new JSONArray(linkedListJson);
            for (int i = 0; i < bookList.length(); i++) {
                JSONObject book = (JSONObject) bookList.get(i);
                if (book.getString("bookId").equals(bookId)) {
                    isInList = true;
                    return isInList;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isInList;
    }

    /**
     * A null list counts as no match; entries may be JSON objects with spineId or plain ids.
     */
    private Boolean isSpineInList(String spineId, ArrayList<String> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String retrievedSpineId;
                try {
                    JSONObject obj = new JSONObject(list.get(i));
                    retrievedSpineId = obj.getString("spineId");
                } catch (JSONException e) {
                    retrievedSpineId = list.get(i);
                }
                if (retrievedSpineId.equals(spineId)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True as soon as one TOC entry's spine list holds the id; an empty TOC gives false.
     */
    private boolean spineExists(String spineId) {
        boolean spineExists = false;
        ArrayList<com.tordenex.main.bookshelf.Book> tocList = currentBook.getTocEntries();
        for (int i = 0; i < tocList.size(); i++) {
            spineExists = isSpineInList(spineId, tocList.get(i).getSpineList());
            if (spineExists) {
                return spineExists;
            }
        }
        return spineExists;
    }

    /**
     * Keeps entries with no isDeleted key or with it false. A parse failure stops the loop and
     * returns what was kept so far, which can be empty.
     */
    private JSONArray filterDeleted(String data) {

        JSONArray bookmarkArray = new JSONArray();
        JSONArray filteredArray;

        try {
            filteredArray = new JSONArray(data);
            for (int i = 0; i < filteredArray.length(); i++) {

                JSONObject model = filteredArray.getJSONObject(i);
                if (model.has("isDeleted")) {
                    Boolean isDeleted = model.getBoolean("isDeleted");
                    if (!isDeleted) {
                        bookmarkArray.put(model);
                    }
                } else {
                    bookmarkArray.put(model);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookmarkArray;
    }

    /**
     * Removes in place the highlight entries whose annotation fails the ownership test; unknown
     * highlights and other types stay. The iterator's remove lets the list shrink during the walk.
     */
    private void removeOutdatedHighlights(ArrayList<JSONObject> annotationList) {

        ListIterator<JSONObject> iterator = annotationList.listIterator();
        while (iterator.hasNext()) {

            JSONObject annotObject = iterator.next();

            String type = annotObject.optString("type");

            if (type.equals("highlight")) {

                String annotationId = annotObject.optString("id");

                AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);

                if (annotation == null) {
                    continue;
                }
                Boolean isNotOwned = true;
                String owner = annotation.getOwner();
                JSONArray groups = annotation.getGroups();
                isNotOwned = !(owner.equals(AppGlobals.currentBookshelfId) ||
                        annotationProxy.containsBookId(groups));

                if (isNotOwned) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Acts only with an annotation screen open and annotationCreatePreview on; the body gains
     * launchedFromPage and the owner's name before loading, and a missing owner ends it quietly.
     */
    private void showCreatePreview(String data) {
        if (annotationActivity == null)
            return;
        Boolean showPreview = annotationActivity.getResources().getBoolean(R.bool.annotationCreatePreview);
        if (showPreview) {
            try {
                JSONObject previewInfo = new JSONObject(data);
                String ownerId = previewInfo.getString("owner");
                String ownerName = annotationProxy.findItemName(ownerId);
                previewInfo.put("launchedFromPage", true);
                previewInfo.put("ownerName", ownerName);

                annotationActivity.load(previewInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void showMessage(String message) {
        readerActivity.showToast(message);
    }

    @Override
    public void jumpToAnnotation(String annotationId) {
        // Opens the annotation's stored JSON as if from the page, then moves the page to it; the
        // id must be known to annotationProxy.
        AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);
        launchAnnotation(annotation.toJson(), true);
        jsBridge.moveToAnnotation(annotationId);
    }

    @Override
    public void saveGroups(JSONObject annot, JSONArray groups) {
        // The groups are set only when type is present, yet the update is sent either way, with an
        // empty type on failure.
        String type = "";
        try {
            type = annot.getString("type");
            annot.put("groups", groups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handleAction(type, annot, "update");
    }

}
