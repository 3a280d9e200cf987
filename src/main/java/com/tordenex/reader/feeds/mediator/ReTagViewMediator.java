/*
 * Drives the retag screen in the same way as FeedsViewMediator, but is backed by a
 * BookFeedsPresenter under RETAG_PROXY and its OrphanFeedsModel. h() gathers the presenter,
 * bookshelf controller and annotation controller, reads the model and book data, and starts
 * loading annotations. attachActivity binds the ReTagAnnotationActivity and pushes the filter
 * types. The clear and refresh methods change the model and call refilter, and the one event
 * handled makes the screen reload.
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
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.feeds.model.OrphanFeedsModel;
import com.tordenex.reader.feeds.presenter.BookFeedsPresenter;

import java.util.ArrayList;

public class ReTagViewMediator extends f.a.a.a.c.c.a_2 implements ReTagMediator {

    private final Activity context;

    private ReTagAnnotationActivity activity;

    private FeedAnnotationController annotationProxy;

    private BookshelfController libraryProxy;

    private BookFeedsPresenter retagProxy;

    private OrphanFeedsModel retagData;

    private Book bookshelf;

    private ArrayList<String> filterTypes;

    private ArrayList<com.tordenex.main.bookshelf.Book> feedEntries;

    private ArrayList<Group> books;

    private Group currentBook;

    private Group selectedBook;

    private f.a.a.a.c.b.a_2 mediatorHost;

    public ReTagViewMediator(Activity host) {

        super("ReTagViewMediator", host);
        this.context = host;
    }

    @Override
    public void s1(f.a.a.a.b.d_2 _event) {
        String messageName = _event.getName();
        if (messageName.equals("FILTERED_ANNOTATION_LIST")) {

            // Assumes attachActivity has already set this.activity.
            this.activity.reloadOnUiThread();

        }
    }

    /**
     * Built once: note, weblink, hyperlink, then voice when voiceNoteAnnotation is true, so three
     * or four types; highlight is never added here, unlike in the feeds mediator. Needs
     * this.activity, which attachActivity checks first, and reaches the presenter only after h()
     * has set retagProxy.
     */
    private void initFilterTypes() {

        if (this.filterTypes == null) {
            this.filterTypes = new ArrayList<String>();
            this.filterTypes.add("note");
            this.filterTypes.add("weblink");
            Resources res = this.activity.getResources();

            this.filterTypes.add("hyperlink");

            if (res.getBoolean(R.bool.voiceNoteAnnotation)) {
                this.filterTypes.add("voice");
            }

        }
        if (this.retagProxy != null) {
            this.retagProxy.onTagsChanged(this.filterTypes);
        }
    }

    @Override
    public void attachActivity(Activity host) {

        this.activity = (ReTagAnnotationActivity)host;
        // A3 gets the activity even when it is null; only the database helper and filter setup are
        // skipped then.
        this.A3("RETAG_ACTIVITY_REF", this.activity);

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


    /**
     * Narrows MediatorView's FeedsModel return type, so OrphanFeedsModel must be a FeedsModel
     * subtype.
     */
    @Override
    public OrphanFeedsModel getFeedsData() {
        return this.retagData;
    }

    @Override
    public void clearGroupFilter() {

        // Empties the selected tags in place on the shared model, then calls refilter.
        this.retagData.getSelectedTags().clear();
        this.retagProxy.refilter();
    }

    @Override
    public void clearChapterFilter() {

        this.retagData.getPendingChapters().clear();
        this.retagProxy.refilter();
    }

    @Override
    public void clearTypeFilter() {

        this.retagData.getPendingTopics().clear();
        this.retagProxy.refilter();
    }

    @Override
    public ArrayList<Group> getBookList() {

        // Active members only; getBooksForView returns the full member list read in h().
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

        this.retagProxy.refilter();
    }

    @Override
    public void launchLinkAnnotation(AnnotationModel annotation) {
        A3("launchLinkAnnotation", annotation);

    }

    // Looks up or registers the retag, library and annotation proxies
    @Override
    public void h() {

        try {
            this.mediatorHost = y3();
            // Same LIBRARY_PROXY and ANNOTATION_PROXY keys as FeedsViewMediator.h. The O3 result
            // is cast, so another type under a key throws and is caught below.
            if (!mediatorHost.z3("RETAG_PROXY")) {
                // The presenter still gets the highlights_in_feeds flag, although this mediator's
                // filter list leaves highlight out.
                this.retagProxy = new BookFeedsPresenter("RETAG_PROXY", this.context.getResources().getBoolean(R.bool.highlights_in_feeds));
                this.mediatorHost.I3(this.retagProxy);
            } else
                this.retagProxy = (BookFeedsPresenter)this.mediatorHost.O3("RETAG_PROXY");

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


            this.retagData = this.retagProxy.getOrphanModel();

            // Bookshelf and table-of-contents entries are read only on the first run that gets
            // this far; members are re-read from it each time.
            if (bookshelf == null) {
                this.bookshelf = this.libraryProxy.getCurrentBook();
                this.feedEntries = bookshelf.getTocEntries();
            }
            this.books = bookshelf.getMembers();
            this.currentBook = bookshelf.getOwnerMember();
            this.selectedBook = bookshelf.getPublicMember();

            this.retagProxy.loadAnnotations();
        } catch (Exception ex) {
            Log.e("JSLogs", "Something went wrong in Reader");
        }
    }

    @Override
    public void refreshView() {
        this.retagProxy.refilter();
    }

    @Override
    public void l0(String key) {
        this.b_4 = key;
    }

    @Override
    public String[] b0() {

        // Only the event name that s1 checks.
        return (new String[]{"FILTERED_ANNOTATION_LIST"});
    }

    @Override
    public void q3() {
        super.q3();
    }
}
