/*
 * Builds the list of annotations shown for the current book and publishes it to an
 * OrphanFeedsModel. Setup in D3 gets the singletons, creates the model and tag lists, takes the
 * annotation and library controllers from the facade, and reads the current book's member groups
 * and table-of-contents entries, which name lookup and tag collection depend on. loadAnnotations
 * must follow setup: it fetches the controller's visible annotations and calls refilter. refilter
 * runs the full filter pass when the model reports its filters applied, and a basic pass
 * otherwise. updateSelectedTags drops selected group tags whose group no longer exists, then
 * refilters.
 */
package com.tordenex.reader.feeds.presenter;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.feeds.model.OrphanFeedsModel;

import f.a.a.a.b.g_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFeedsPresenter extends f.a.a.a.c.e.a_2 implements g_2{

    private OpenPageDatabaseHelper database;
    private OpenPageFacade facade;
    private BookshelfController bookshelf;
    private FeedAnnotationController annotationController;
    /**
     * Raw annotations from the controller; null until loadAnnotations runs, so every pass over it
     * checks for null first.
     */
    ArrayList<AnnotationModel> annotations;
    private OrphanFeedsModel orphanModel;
    private ArrayList<String> pendingTags;
    /**
     * Each chapter id followed by the ids of its topics, in table-of-contents order, filled by
     * collectTags.
     */
    private ArrayList<String> allTags;
    private ArrayList<String> selectedTags;
    private ArrayList<String> selectedTypes;
    /**
     * The list passed to the model by refilter; applyFilters clears and refills this same object,
     * while filterVisibleAnnotations replaces it with a new list.
     */
    ArrayList<AnnotationModel> visibleAnnotations;
    ArrayList<com.tordenex.main.bookshelf.Book> books;
    private Book book;
    ArrayList<Group> groups;

    public BookFeedsPresenter(String owner, Object value) {
        super(owner, value);
    }


    /**
     * Scans each group in the book's groups JSON and each owner object in it, and returns the
     * "name" of the first owner whose "id" equals the argument, or "" when none matches. A
     * JSONException abandons only the group being read, and the scan continues with the next
     * group.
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
     * Finds the first TOC entry whose id equals chapterId and, inside it, the first topic with
     * topicId, returning {chapterTitle, topicTitle}. Example: chapter "c1" is found but topic "t9"
     * is not, giving {title of c1, null}; if no chapter matches, both are null. A null topicId
     * throws once a chapter matches.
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
     * Must run before initTags, because collectTags appends to the allTags list created here.
     */
    private void initModel() {
        orphanModel = new OrphanFeedsModel();
        pendingTags = new ArrayList<String>();
        allTags = new ArrayList<String>();
        selectedTags = new ArrayList<String>();
    }


    private void initTags() {
        collectTags();
    }

    /**
     * Needs the facade set first in D3; book, groups and books hold the book that is current at
     * setup time.
     */
    private void loadBookData() {
        annotationController = (FeedAnnotationController) facade.retrieveProxy("ANNOTATION_PROXY");
        bookshelf = (BookshelfController) facade.retrieveProxy("LIBRARY_PROXY");
        book = bookshelf.getCurrentBook();
        groups = book.getMembers();
        books = book.getTocEntries();
    }


    /**
     * For each annotation, writes the chapter title into notes, the topic title into display text
     * and the owner's group name into topic name; does nothing while annotations is null.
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
     * Appends without clearing, so a second call would repeat every id.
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
     * Basic pass: keeps annotations that are neither deleted nor of type "file". Builds a new
     * list, so a list published earlier is not changed.
     */
    private void filterVisibleAnnotations() {
        ArrayList<AnnotationModel> annotationList = new ArrayList<AnnotationModel>();
        if (annotations != null) {
            int size = annotations.size();
            for (int i = 0; i<size; i++) {
                AnnotationModel a = annotations.get(i);
                if (!a.isDeleted() && !a.getType().equals("file")) {
                    annotationList.add(annotations.get(i));
                }
            }
        }
        visibleAnnotations = new ArrayList<AnnotationModel>(annotationList);
    }

    /**
     * Full pass: an annotation must pass the chapter/topic filter, then the type filter, then the
     * group filter. It is added first and removed again when a later filter rejects it; an empty
     * filter list lets every annotation through that stage.
     */
    private void applyFilters() {

        if (annotations != null) {

            if (visibleAnnotations == null) {
                visibleAnnotations = new ArrayList<AnnotationModel>();
            } else {
                visibleAnnotations.clear();
            }

            ArrayList<String> filterContents = orphanModel.getPendingChapters();
            ArrayList<String> filterTypes = orphanModel.getPendingTopics();
            ArrayList<String> filterTags = orphanModel.getSelectedTags();
            int filterContentsCount = filterContents.size();
            int filterTagsCount = filterTypes.size();
            int filterGroupsCount = filterTags.size();
            for (int i=0; i<annotations.size(); i++){
                AnnotationModel a = annotations.get(i);
                if (!a.isDeleted() && !a.getType().equals("file")) {
                    if (filterContentsCount > 0) {

                        // Example: with pending chapters ["c1"], an annotation in c1 with topic id
                        // "" is kept, but one in c1 with topic "t2" is kept only if "t2" is also
                        // listed.
                        if (filterContents.contains(a.getChapterId()) && a.getTopicId().equals("")) {
                            visibleAnnotations.add(a);
                        } else if (filterContents.contains(a.getTopicId())) {
                            visibleAnnotations.add(a);
                        } else {
                            continue;
                        }
                    } else {
                        visibleAnnotations.add(a);
                    }
                    // Despite its name, filterTagsCount is the number of pending topics, which are
                    // matched against the annotation type.
                    if (filterTagsCount > 0 && (!filterTypes.contains(a.getType()))) {
                        visibleAnnotations.remove(a);
                        continue;
                    }
                    if (filterGroupsCount > 0) {
                        // When any group filter is set, annotations with fewer than two group
                        // entries are dropped before matching.
                        if (a.getGroups().length() < 2) {
                            visibleAnnotations.remove(a);
                            continue;
                        }
                        int tagsCount = a.getGroups().length();
                        boolean found = false;
                        for (int j=0; j<filterGroupsCount; j++) {
                            for (int k=0; k<tagsCount; k++) {
                                try {
                                    String annoTag = filterTags.get(j);
                                    Object groupTag = a.getGroups().get(k);
                                    // Compares the filter string with the raw JSON element, so
                                    // only an equal String entry counts as a match.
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
                            visibleAnnotations.remove(a);
                            continue;
                        }
                    }

                }
            }
        }
    }


    /**
     * Order matters: the facade must exist before loadBookData, and books and allTags must exist
     * before initTags.
     */
    @Override
    protected void D3(String bookId, Object obj) {
        super.D3(bookId, obj);
        database = OpenPageDatabaseHelper.getInstance();
        facade = OpenPageFacade.getInstance();
        initModel();
        loadBookData();
        resolveAnnotationNames();
        initTags();
    }

    public OrphanFeedsModel getOrphanModel() {
        return orphanModel;
    }

    /**
     * The model's isApplied flag chooses the pass; either way the resulting visibleAnnotations
     * list is handed to setOrphans.
     */
    public void refilter() {
        if (orphanModel.isApplied()) {
            applyFilters();
        } else {
            filterVisibleAnnotations();
        }
        orphanModel.setOrphans(visibleAnnotations);
    }

    /**
     * Requires D3 to have set annotationController; replaces the raw list and refilters it at
     * once.
     */
    public void loadAnnotations() {
        annotations = annotationController.getVisibleAnnotations();
        refilter();
    }

    /**
     * Copies the model's pending topics into selectedTypes.
     */
    public void onTagsChanged(ArrayList<String> filterGroups) {
        selectedTypes = orphanModel.getPendingTopics();
    }

    /**
     * Runs only when the model has both show-all and applied set and holds selected tags. Example:
     * selected ["g1","g3"] with member ids g1 and g2 leaves ["g1"], which is stored before
     * refilter runs.
     */
    public void updateSelectedTags() {
        groups = book.getMembers();
        if (orphanModel.isShowAll() && orphanModel.isApplied()) {
            ArrayList<String> selectedTags = orphanModel.getSelectedTags();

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

                orphanModel.setSelectedTags(newSelectedTags);
                refilter();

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

}
