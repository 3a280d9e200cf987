/*
 * Drives the feeds screen. h() gathers the feeds presenter, bookshelf controller and annotation
 * controller from the host, reads the feeds model and book data, and starts loading annotations.
 * attachActivity binds the screen and pushes the annotation types to filter on. s1 refreshes the
 * screen, forwards an updated annotation or removes a deleted one. The clear, refresh, loading and
 * book-list methods dereference feedsData, feedsProxy or bookshelf, which stay null until h() sets
 * them.
 */
package com.tordenex.reader.feeds.mediator;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsAnnotationPresenter;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedsViewMediator extends f.a.a.a.c.c.a_2 implements FeedsMediator {

    private final Activity context;

    private FeedsActivity activity;

    private FeedAnnotationController annotationProxy;

    private BookshelfController libraryProxy;

    private FeedsAnnotationPresenter feedsProxy;

    private FeedsModel feedsData;

    /**
     * This is the model Book type; getFilteredEntries returns the other Book type, from
     * com.tordenex.main.bookshelf.
     */
    private Book bookshelf;

    private ArrayList<String> filterTypes;

    private ArrayList<com.tordenex.main.bookshelf.Book> feedEntries;

    private ArrayList<Group> books;

    private Group currentBook;

    private Group selectedBook;

    private f.a.a.a.c.b.a_2 mediatorHost;

    public FeedsViewMediator(Activity host) {

        super("FeedsViewMediator", host);
        this.context = host;
    }

    @Override
    public void s1(f.a.a.a.b.d_2 _event) {
        String messageName = _event.getName();
        // These names match the array b0 returns; add any new event name there as well.
        if (messageName.equals("FILTERED_ANNOTATION_LIST")) {
            if (this.activity != null) {
                this.activity.refreshCurrentFragment();
            }
        } else if (messageName.equals("UPDATE_FEEDS_ANNOTATION_LIST")) {
            if (this.activity != null) {
                AnnotationModel updatedAnnotation = (AnnotationModel) _event.getBody();
                updatedAnnotation.publishChange("updateAnnotationFeeds", updatedAnnotation);
            } else {
                // Without an attached activity the update is not published; the model is only
                // marked editable.
                this.feedsData.setEditable(true);
            }
        } else if (messageName.equals("DELETE_FEEDS_ANNOTATION")) {
            if (this.activity != null) {
                // If the body has no "id", the exception is printed and removeAnnotationById still
                // runs with a null id.
                JSONObject books = (JSONObject) _event.getBody();
                String id = null;
                try {
                    id = books.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.feedsProxy.removeAnnotationById(id);
            } else {
                this.feedsData.setEditable(true);
            }

        } else if (messageName.equals("groupsUpdated")) {
            // Runs whether or not an activity is attached, and needs feedsData from h().
            this.feedsData.setShowAll(true);
        }
    }

    /**
     * Built once, in this order: note, weblink, highlight when highlights_in_feeds is true,
     * hyperlink, then voice when voiceNoteAnnotation is true, so three to five types. Needs
     * this.activity for resources, which attachActivity checks before calling. The list reaches
     * the presenter on every call, but only once h() has set feedsProxy.
     */
    private void initFilterTypes() {

        if (this.filterTypes == null) {
            this.filterTypes = new ArrayList<String>();
            this.filterTypes.add("note");
            this.filterTypes.add("weblink");
            Resources res = this.activity.getResources();
            if (res.getBoolean(R.bool.highlights_in_feeds)) {
                this.filterTypes.add("highlight");
            }
            this.filterTypes.add("hyperlink");

            if (res.getBoolean(R.bool.voiceNoteAnnotation)) {
                this.filterTypes.add("voice");
            }

        }
        if (this.feedsProxy != null) {
            this.feedsProxy.onTagsChanged(this.filterTypes);
        }
    }

    @Override
    public void attachActivity(Activity host) {

        this.activity = (FeedsActivity)host;
        // A3 gets the activity even when it is null; only the database helper and filter setup are
        // skipped then.
        this.A3("FEEDS_ACTIVITY_REF", this.activity);

        if (this.activity != null) {
            OpenPageDatabaseHelper.createInstance2(this.activity);
            initFilterTypes();

        }
    }

    @Override
    public void C3(String _key, Object _data) {
        super.C3(_key, _data);
    }

    @Override
    public ArrayList<String> getFilterTypes() {
        return filterTypes;
    }

    @Override
    public ArrayList<Group> getBooksForView() {
        return books;
    }

    @Override
    public void onAnnotationAction(String id, int type) {
        // Codes 105, 106 and 107 pass the id to A3 under the LAUNCH, EDIT and DELETE
        // ..._FROM_FEEDS names; any other code does nothing.
        switch (type) {
            case 105:
                A3("LAUNCH_ANNOTATION_FROM_FEEDS", id);
                break;
            case 106:
                A3("EDIT_ANNOTATION_FROM_FEEDS", id);
                break;
            case 107:
                A3("DELETE_ANNOTATION_FROM_FEEDS", id);
                break;
        }
    }

    @Override
    public FeedsModel getFeedsData() {
        return this.feedsData;
    }

    @Override
    public void clearGroupFilter() {

        // Empties the selected tags in place on the model shared with the presenter, then asks the
        // presenter to refresh.
        this.feedsData.getSelectedTags().clear();
        this.feedsProxy.refreshFeeds();
    }

    @Override
    public void clearChapterFilter() {

        this.feedsData.getPendingChapters().clear();
        this.feedsProxy.refreshFeeds();
    }

    @Override
    public void clearTypeFilter() {

        this.feedsData.getPendingTopics().clear();
        this.feedsProxy.refreshFeeds();
    }

    @Override
    public boolean isFeedsLoading() {

        // Returns whatever the presenter's hasNoRangeAnnotations reports.
        return this.feedsProxy.hasNoRangeAnnotations();
    }

    @Override
    public ArrayList<Group> getBookList() {

        // Active members only, unlike getBooksForView, which returns the full member list read in
        // h().
        return this.bookshelf.getActiveMembers();
    }

    @Override
    public Group getCurrentBook() {
        return this.currentBook;
    }

    @Override
    public ArrayList<com.tordenex.main.bookshelf.Book> getFilteredEntries() {

        return this.feedEntries;
    }

    @Override
    public void refreshFeeds() {

        this.feedsProxy.refreshFeeds();
    }

    @Override
    public void launchLinkAnnotation(AnnotationModel annotation) {
        A3("launchLinkAnnotation", annotation);

    }

    // Looks up or registers the feeds, library and annotation proxies
    @Override
    public void h() {

        try {
            this.mediatorHost = y3();
            // These key strings match those in ReTagViewMediator.h; change both together. The
            // value O3 returns is cast, so any other type under a key throws and lands in the
            // catch below.
            if (!mediatorHost.z3("FEEDS_PROXY")) {
                this.feedsProxy = new FeedsAnnotationPresenter("FEEDS_PROXY", this.context.getResources().getBoolean(R.bool.highlights_in_feeds));
                this.mediatorHost.I3(this.feedsProxy);
            } else
                this.feedsProxy = (FeedsAnnotationPresenter)this.mediatorHost.O3("FEEDS_PROXY");

            if (!mediatorHost.z3("LIBRARY_PROXY")) {

                this.libraryProxy = new BookshelfController("LIBRARY_PROXY");
                this.mediatorHost.I3(this.libraryProxy);

            } else {

                this.libraryProxy = (BookshelfController)this.mediatorHost.O3("LIBRARY_PROXY");
            }

            if(!mediatorHost.z3("ANNOTATION_PROXY")) {

                this.annotationProxy = new FeedAnnotationController("ANNOTATION_PROXY");
                this.mediatorHost.I3(this.annotationProxy);

            } else {

                this.annotationProxy = (FeedAnnotationController)this.mediatorHost.O3("ANNOTATION_PROXY");
            }


            this.feedsData = this.feedsProxy.getFeedsModel();

            // The bookshelf and its table-of-contents entries are read only on the first run that
            // gets this far; the member fields below are re-read from that same bookshelf each
            // time.
            if (bookshelf == null) {
                this.bookshelf = this.libraryProxy.getCurrentBook();
                this.feedEntries = bookshelf.getTocEntries();
            }
            this.books = bookshelf.getMembers();
            this.currentBook = bookshelf.getOwnerMember();
            this.selectedBook = bookshelf.getPublicMember();

            this.feedsProxy.loadAnnotations();
        } catch (Exception ex) {
            Log.e("JSLogs", "Something went wrong in Reader");
        }
    }

    @Override
    public void refreshView() {
        this.feedsProxy.refreshFeeds();
    }

    @Override
    public void l0(String key) {
        this.b_4 = key;
    }

    @Override
    public String[] b0() {

        return new String[]{"FILTERED_ANNOTATION_LIST", "UPDATE_FEEDS_ANNOTATION_LIST", "DELETE_FEEDS_ANNOTATION",
                "groupsUpdated"};
    }

    @Override
    public void q3() {
        super.q3();
        // feedsProxy is null if h() never got that far, so the observer is unregistered only when
        // a presenter was obtained.
        if (this.feedsProxy != null) {

            this.feedsProxy.unregisterObserver();
        }
    }
}
