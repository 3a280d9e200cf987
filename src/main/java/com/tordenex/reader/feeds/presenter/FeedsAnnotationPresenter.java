/*
 * Builds the annotation feed for the current book and publishes it to a FeedsModel, filtering out
 * deleted, "file" and, unless enabled, "highlight" annotations. D3 fixes showHighlights from its
 * argument, gets the singletons and controllers, reads the book's groups and table of contents,
 * collects chapter and topic ids, and then loads the annotations. refreshFeeds chooses the full
 * filter pass (chapter/topic, type, group and selection) when the model reports its filters
 * applied, and the basic pass otherwise. Both passes honour the model's show-offsets flag by
 * keeping only selected annotations. updateSelectedTags prunes selected group tags to groups that
 * still exist, and removeAnnotationById removes one annotation from the model.
 */
package com.tordenex.reader.feeds.presenter;

import android.util.Log;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.feeds.model.FeedsModel;

import f.a.a.a.b.g_2;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsAnnotationPresenter extends f.a.a.a.c.e.a_2 implements g_2, Observer{

    private app.download2.StoragePaths storagePaths;
    private OpenPageDatabaseHelper database;
    private OpenPageFacade facade;
    private BookshelfController bookshelf;
    private DownloadManagerProxy downloadProxy;
    /**
     * Full annotation list from the controller; null until loadAnnotations runs.
     */
    ArrayList<AnnotationModel> annotations;
    private FeedAnnotationController annotationController;
    private FeedsModel feedsModel;
    private ArrayList<String> pendingTags;
    private ArrayList<String> allTags;
    private ArrayList<String> selectedTags;
    private ArrayList<String> selectedTypes;
    /**
     * The list handed to the model by refreshFeeds; applyFilters clears it in place, while
     * filterVisibleAnnotations replaces it.
     */
    ArrayList<AnnotationModel> filteredAnnotations;
    ArrayList<com.tordenex.main.bookshelf.Book> books;
    private Book book;
    /**
     * Fixed in D3 from its argument; when false, "highlight" annotations are excluded by both
     * passes.
     */
    private boolean showHighlights;
    ArrayList<Group> groups;

    public FeedsAnnotationPresenter(String owner, Object value) {
        super(owner, value);
    }

    /**
     * Returns the "name" of the first owner, across the book's groups JSON, whose "id" matches, or
     * "" when none does; a JSONException skips only the rest of that group.
     */
    private String getGroupName(String id) {
        String name = "";
        JSONArray groups = book.getGroupsJson();
        int sizeGroups = groups.length();
        for (int j=0; j<sizeGroups; j++) {
            try {
                Group group = (Group)groups.get(j);
                JSONArray owners = group.getOwners();
                int sizeOwners = owners.length();
                for (int k=0; k<sizeOwners; k++) {
                    JSONObject owner = owners.getJSONObject(k);
                    if (owner.getString("id").equals(id)) {
                        name = owner.getString("name");
                        return name;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Returns {chapter title, topic title} for the first matching TOC entry and its first matching
     * topic; either is null when not found. Example: an unknown chapterId gives {null, null}.
     */
    private String[] resolveNames(String chapterId, String topicId) {
        String chapterTitle = null;
        String topicTitle = null;
        int size = books.size();
        for(int i=0; i< size; i++) {
            if (books.get(i).getId().equals(chapterId)) {
                chapterTitle = books.get(i).getTitle();
                ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = books.get(i).getTopics();
                for (int j=0; j<topics.size(); j++) {
                    if (topicId.equals(topics.get(j).getId())) {
                        topicTitle = topics.get(j).getTitle();
                        break;
                    }
                }
                break;
            }
        }
        String[] names = {chapterTitle, topicTitle};
        return names;
    }

    /**
     * Creates allTags before loadBookData, whose collectTags appends to it.
     */
    private void initModel() {
        feedsModel = new FeedsModel();
        pendingTags = new ArrayList<String>();
        allTags = new ArrayList<String>();
        selectedTags = new ArrayList<String>();
    }

    /**
     * Depends on initDependencies having set book and books.
     */
    private void loadBookData() {
        refreshBook();
        collectTags();
    }

    /**
     * Needs the facade from D3; takes book, groups and TOC entries from the book current at that
     * moment.
     */
    private void initDependencies() {
        downloadProxy = (DownloadManagerProxy) facade.retrieveProxy("DOWNLOAD_PROXY");
        annotationController = (FeedAnnotationController) facade.retrieveProxy("ANNOTATION_PROXY");
        bookshelf = (BookshelfController) facade.retrieveProxy("LIBRARY_PROXY");
        book = bookshelf.getCurrentBook();
        groups = book.getMembers();
        books = book.getTocEntries();
    }

    /**
     * Puts the chapter title in notes, the topic title in display text and the owner's group name
     * in topic name; skipped while annotations is null.
     */
    private void resolveAnnotationNames() {
        if (annotations != null) {
            int size = annotations.size();
            for (int i=0; i<size; i++) {
                AnnotationModel a = annotations.get(i);
                String[] titles = resolveNames(a.getChapterId(), a.getTopicId());
                String chapterName = titles[0];
                String topicName = titles[1];

                a.setNotes(chapterName);
                a.setDisplayText(topicName);
                applyGroupName(a);
            }
        }
    }

    private void applyGroupName(AnnotationModel a) {
        String groupName = getGroupName(a.getOwner());
        a.setTopicName(groupName);
    }


    /**
     * Adds each chapter id and then its topic ids; it only appends, so repeated calls would
     * duplicate ids.
     */
    private void collectTags() {
        for (int i=0; i<books.size(); i++) {
            allTags.add(books.get(i).getId());
            ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = books.get(i).getTopics();
            int size = topics.size();
            for (int j=0; j<size; j++) {
                allTags.add(topics.get(j).getId());
            }
        }
    }

    /**
     * Basic pass. Example: with showHighlights false and show-offsets on, a selected "note" is
     * kept, while a selected "highlight" and an unselected "note" are dropped.
     */
    private void filterVisibleAnnotations() {
        ArrayList<AnnotationModel> annotationList = new ArrayList<AnnotationModel>();
        boolean showOffsets = feedsModel.isShowOffsets();
        if (annotations != null) {
            int size = annotations.size();
            for (int i = 0; i<size; i++) {
                AnnotationModel a = annotations.get(i);
                if (!a.isDeleted() && !a.getType().equals("file") &&
                        (!a.getType().equals("highlight") || showHighlights) && (!showOffsets || a.isSelected())) {
                    annotationList.add(annotations.get(i));
                }
            }
        }
        filteredAnnotations = new ArrayList<AnnotationModel>(annotationList);
    }

    private void refreshBook() {
        ArrayList<Group> groups = book.getMembers();
        Group owner = book.getOwnerMember();
        Group publicgroup = book.getPublicMember();

        if (AppGlobals.userRoleCode.equals("2")) {
            int size = groups.size();
            for (int i=0; i<size; i++) {


            }
        }
    }

    /**
     * Full pass: each candidate is added, then taken back out if the chapter/topic, type, group or
     * selection check rejects it. A filter list that is empty lets every annotation through that
     * check.
     */
    private void applyFilters() {

        if (annotations != null) {
            if (filteredAnnotations != null) {
                filteredAnnotations.clear();
            }
            boolean showOffsets = feedsModel.isShowOffsets();
            ArrayList<String> filterContents = feedsModel.getPendingChapters();
            ArrayList<String> filterTypes = feedsModel.getPendingTopics();
            ArrayList<String> filterTags = feedsModel.getSelectedTags();
            int filterContentsCount = filterContents.size();
            int filterTagsCount = filterTypes.size();
            int filterGroupsCount = filterTags.size();
            for (int i=0; i<annotations.size(); i++){
                AnnotationModel a = annotations.get(i);
                if (!a.isDeleted() && !a.getType().equals("file") &&
                        (!a.getType().equals("highlight") || showHighlights)) {
                    if (filterContentsCount > 0) {
                        // Chapter-level annotations (topic id "") match on their chapter id; all
                        // others match only on their topic id.
                        if (filterContents.contains(a.getChapterId()) && a.getTopicId().equals("")) {
                            filteredAnnotations.add(a);
                        } else if (filterContents.contains(a.getTopicId())) {
                            filteredAnnotations.add(a);
                        } else {
                            continue;
                        }
                    } else {
                        filteredAnnotations.add(a);
                    }
                    if (filterTagsCount > 0 && (!filterTypes.contains(a.getType()))) {
                        filteredAnnotations.remove(a);
                        continue;
                    }
                    if (filterGroupsCount > 0) {
                        // An active group filter drops annotations with fewer than two group
                        // entries; the others need one entry equal to a selected tag.
                        if (a.getGroups().length() < 2) {
                            filteredAnnotations.remove(a);
                            continue;
                        }
                        int tagsCount = a.getGroups().length();
                        boolean found = false;
                        for (int j=0; j<filterGroupsCount; j++) {
                            for (int k=0; k<tagsCount; k++) {
                                try {
                                    String annoTag = filterTags.get(j);
                                    Object groupTag = a.getGroups().get(k);
                                    if (annoTag.equals(groupTag)) {
                                        found = true;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        if (!found) {
                            filteredAnnotations.remove(a);
                            continue;
                        }
                    }
                    // Applied last, so with show-offsets on only selected annotations stay in the
                    // feed.
                    if (showOffsets && (!a.isSelected())) {
                        filteredAnnotations.remove(a);
                        continue;
                    }
                }
            }
        }
    }


    /**
     * obj must be a non-null Boolean, or the unboxing into showHighlights throws. Dependencies
     * must come before name resolution and tag collection, and loadAnnotations must come last,
     * once feedsModel and the controller exist.
     */
    @Override
    protected void D3(String bookId, Object obj) {
        super.D3(bookId, obj);
        showHighlights = (Boolean) obj;
        database = OpenPageDatabaseHelper.getInstance();
        facade = OpenPageFacade.getInstance();
        storagePaths = app.download2.StoragePaths.getInstance();
        initModel();
        initDependencies();
        resolveAnnotationNames();
        loadBookData();
        loadAnnotations();
    }

    /**
     * A null id is ignored; otherwise the controller's match is removed from the model.
     */
    public void removeAnnotationById(String id) {
        if (id != null) {
            AnnotationModel annotation = annotationController.findAnnotation(id);
            feedsModel.removeAnnotation(annotation);
        }
    }

    /**
     * Detaches this presenter from the database's observers.
     */
    public void unregisterObserver() {
        database.removeObserver(this);
    }

    public FeedsModel getFeedsModel() {
        return feedsModel;
    }

    /**
     * Both paths publish filteredAnnotations, the filtered path when the model reports isApplied.
     */
    public void refreshFeeds() {
        if (feedsModel.isApplied()) {
            applyFilters();
            feedsModel.setAnnotations(filteredAnnotations);
        } else {
            filterVisibleAnnotations();
            feedsModel.setAnnotations(filteredAnnotations);
            Log.d("JSLogs", "feedsAnnotationList in model-"+filteredAnnotations);
        }

    }

    /**
     * Returns the database's check for unplaced annotations in the current book.
     */
    public boolean hasNoRangeAnnotations() {
        return database.hasUnplacedAnnotations(book.getBookId());
    }

    /**
     * Takes the controller's full annotation list, not only the visible one, and republishes the
     * feed.
     */
    public void loadAnnotations() {
        annotations = annotationController.getAnnotations();
        refreshFeeds();
    }


    /**
     * Copies the model's pending topics into selectedTypes.
     */
    public void onTagsChanged(ArrayList<String> filterGroups) {
        selectedTypes = feedsModel.getPendingTopics();
    }

    /**
     * Runs only with show-all and applied set and at least one selected tag. Tags that match no
     * current member group id are dropped, e.g. ["g1","g3"] with members g1 and g2 becomes ["g1"],
     * and then the feed is refreshed.
     */
    public void updateSelectedTags() {
        groups = book.getMembers();
        if (feedsModel.isShowAll() && feedsModel.isApplied()) {
            ArrayList<String> selectedTags = feedsModel.getSelectedTags();

            int selectedTagsSize = selectedTags.size();
            int groupsSize = groups.size();
            ArrayList<String> newSelectedTags = new ArrayList<String>();

            if(selectedTags.size()>0) {

                for(int i=0;i<selectedTagsSize;i++) {

                    boolean groupExists = false;
                    String tag = selectedTags.get(i);
                    for(int j=0;j<groupsSize;j++) {
                        if(tag.equals(groups.get(j).getId())) {
                            groupExists = true;
                            break;
                        }
                    }

                    if(groupExists==true) {
                        newSelectedTags.add(tag);
                    }


                }

                feedsModel.setSelectedTags(newSelectedTags);
                refreshFeeds();

            }

        }
    }

    /**
     * Stores the id in the inherited field b_4.
     */
    @Override
    public void l0(String id) {
        this.b_4 = id;
    }

    @Override
    public void update(Observable observable, Object obj) {
        // A notification whose argument is not an AppEvent throws ClassCastException here.
        app.core.event.AppEvent event = (app.core.event.AppEvent)obj;
    }
}
