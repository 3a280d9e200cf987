/*
 * Builds the current book's bookmarks into an expandable list grouped by chapter, with topic
 * subgroups. onCreateView drops notes from the book's highlights and collects the rest in
 * table-of-contents order. It then folds consecutive runs into chapter and topic maps and hands
 * those maps to a BookmarkAdapter. Group expand and collapse listeners count the expanded groups
 * to enable or grey out the Expand and Collapse buttons. Open and delete actions from the adapter
 * reach the hosting activity through BookmarkCallback, and edit actions open an annotation popup.
 */
package com.tordenex.overview.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.BookmarkAdapter;
import app.bookshelf.data.model.Highlight;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkCallback;
import com.tordenex.reader.menu.AnnotationMenuListener;
import com.tordenex.reader.menu.AnnotationMenuPopup;

import f.a.a.a.c.b.a_2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expandable list view showing bookmarks grouped by chapter and topic titles
 */
public class BookmarksFragment extends Fragment {

    private TextView  expandButton, collapseButton;
    private ExpandableListView bookmarkList;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Data for the adapter: one map per chapter with the keys chapName, chapterId and
     * topicsBookMark. The last holds a list of topic maps with the keys topicId, topicName and
     * list_bookmark.
     */
    private ArrayList<HashMap<String, Object>> chapterGroups;
    /**
     * allBookmarks is the book's highlights without notes; filteredBookmarks is the same set
     * reordered by table of contents and is the input of groupBookmarks.
     */
    private ArrayList<Highlight> allBookmarks, filteredBookmarks;
    private Book bookshelfModel;
    /**
     * Number of groups the listeners count as expanded; it decides which button is enabled.
     */
    private int expandedCount=0;
    private ActivityOverview activity;
    private BookmarkCallback callback;
    private TextView bookTitleView;
    /**
     * True when the next onResume should expand every group.
     */
    private boolean needsRefresh = true;
    private AnnotationMenuPopup annotationsPanel;

    /**
     * For the state where some but not all groups are expanded: both buttons are active on the
     * plain background.
     */
    private void setExpandButtonsPartial() {
        expandButton.setEnabled(true);
        collapseButton.setEnabled(true);
        expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
        collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
    }

    /**
     * For the state where every group is expanded: Expand is greyed and disabled, and Collapse
     * stays enabled.
     */
    private void disableExpandButton() {
        expandButton.setEnabled(false);
        collapseButton.setEnabled(true);
        expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
        collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
    }

    /**
     * For the state where no group is expanded: Collapse is greyed and disabled, and Expand stays
     * enabled.
     */
    private void disableCollapseButton() {
        expandButton.setEnabled(true);
        collapseButton.setEnabled(false);
        expandButton.setBackgroundResource(R.drawable.expand_all_selector);
        collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
    }

    /**
     * Looks up the chapter title in the table of contents and passes it with the topic list to
     * addChapterGroup; a chapter id that is not found gives a null name.
     */
    private void addChapterBookmarks(String chaptId, String topicId, ArrayList<HashMap<String, Object>> topicsBookmark, HashMap<String, Object> chapterBookmark)  {
        String chapterName, topicName;
        String valueOfBookmarks[]= findChapterAndTopicNames(chaptId, topicId);

        chapterName= valueOfBookmarks[0];
        topicName=valueOfBookmarks[1];

        addChapterGroup(chapterName, chaptId, topicsBookmark, chapterBookmark);
    }

    /**
     * Fills the topic map with the id, the display name (empty when the id is not among the
     * chapter's topics) and the topic's bookmarks, then appends the map to the chapter's topic
     * list.
     */
    private void addTopicBookmarks(HashMap<String, Object> topicBookmark, String chaptId, String topicId, ArrayList<Highlight> topicBookmarks, ArrayList<HashMap<String, Object>> topics) {
        String topicName;
        String valueOfBookmarks[]= findChapterAndTopicNames(chaptId, topicId);

        topicName=valueOfBookmarks[1];
        topicName=(topicName!=null)?topicName:"";

        topicBookmark.put("topicId",topicId);
        topicBookmark.put("topicName", topicName);
        topicBookmark.put("list_bookmark",topicBookmarks);

        topics.add(topicBookmark);
    }


    /**
     * Collapses only groups that have children; the adapter null check lets this run before
     * setupAdapter.
     */
    private void collapseAll() {
        if(bookmarkAdapter!=null){
            for (int i = 0; i < bookmarkAdapter.getGroupCount(); i++) {
                if(bookmarkAdapter.getChildrenCount(i)>0){
                    bookmarkList.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Unlike collapseAll, this assumes the adapter exists; onCreateView creates the adapter before
     * onResume calls this.
     */
    private void expandAll() {
        for (int i = 0; i < bookmarkAdapter.getGroupCount(); i++) {
            if(bookmarkAdapter.getChildrenCount(i)>0){
                bookmarkList.expandGroup(i);
            }
        }
    }

    /**
     * Stops at the first TOC entry whose id equals chaptId, takes its title and then the first
     * topic whose id matches. Returns [chapterName, topicName], where either is null when not
     * found. topicId must be non-null.
     */
    private  String[]  findChapterAndTopicNames(String chaptId, String topicId){
        ArrayList<com.tordenex.main.bookshelf.Book> tocList = bookshelfModel.getTocEntries();
        String valueOfBookmarks[] = new String[2];
        String chapterName= null, topicName=null;


        for (int j = 0; j < tocList.size(); j++) {
            if (tocList.get(j).getId().equals(chaptId)) {
                // adding chapter name
                chapterName = tocList.get(j).getTitle();
                // adding chapter topicName
                ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = tocList.get(j).getTopics();
                for (int t = 0; t < topics.size(); t++) {
                    if (topicId.equals(topics.get(t).getId())) {
                        topicName = topics.get(t).getTitle();
                        break;
                    }
                }
                break;
            }
        }

        valueOfBookmarks[0]= chapterName;
        valueOfBookmarks[1]= topicName;

        return valueOfBookmarks;
    }

    private void bindViews(View root) {
        expandButton=(TextView)root.findViewById(R.id.txt_expand);
        collapseButton=(TextView)root.findViewById(R.id.txt_collapse);
        bookmarkList=(ExpandableListView)root.findViewById(R.id.list_bookmarks);
        bookTitleView=(TextView)root.findViewById(R.id.txtBookTitle);
        setupListeners();
    }

    /**
     * Walks filteredBookmarks, which has to keep each chapter's and each topic's bookmarks
     * contiguous. A new topic inside the chapter closes the current topic; a new chapter closes
     * both topic and chapter. Example: [c1/'', c1/t1, c1/t1, c2/t3] gives chapter c1 with topic ''
     * (1 bookmark) and topic t1 (2), then chapter c2 with topic t3 (1). An empty list adds
     * nothing.
     */
    private void groupBookmarks() {
        int i=0;
        HashMap<String, Object> topicBookmark=null, chapterBookmark=null;
        ArrayList<HashMap<String, Object>> topicsBookmarks=null;
        ArrayList<Highlight> topicBookmarks=null;
        String chapterId=null, topicId=null;
        for (i = 0; i < filteredBookmarks.size(); i++) {
            // True only for the first item, since the ids are then taken from it; this opens the
            // first chapter and topic buffers.
            if(chapterId==null && topicId==null){
                chapterId=filteredBookmarks.get(i).getChapterId();
                 topicId=filteredBookmarks.get(i).getTopicId();
                topicBookmarks=new ArrayList<Highlight>();
                topicBookmark= new HashMap<String, Object>();
                topicsBookmarks= new ArrayList<HashMap<String, Object>>();
                chapterBookmark= new HashMap<String, Object>();
            }

            if(filteredBookmarks.get(i).getChapterId().equals(chapterId) &&  (filteredBookmarks.get(i).getTopicId().equals(topicId)) ) {
                topicBookmarks.add(filteredBookmarks.get(i));
            }else if((filteredBookmarks.get(i).getChapterId().equals(chapterId)) && !(filteredBookmarks.get(i).getTopicId().equals(topicId))){
                // Same chapter, new topic: close the current topic group and start a new one
                // holding this bookmark.
                addTopicBookmarks(topicBookmark,chapterId,topicId,topicBookmarks, topicsBookmarks);
                // Clearing topic bookmarks and topic
                topicBookmark= new HashMap<String, Object>();
                topicBookmarks=new ArrayList<Highlight>();
                topicId=filteredBookmarks.get(i).getTopicId();
                topicBookmarks.add(filteredBookmarks.get(i));
            }else{
                // Different chapter: close the open topic and chapter, then start both afresh with
                // this bookmark.
                addTopicBookmarks(topicBookmark,chapterId,topicId,topicBookmarks, topicsBookmarks);
                addChapterBookmarks(chapterId, topicId, topicsBookmarks, chapterBookmark);
                // Clearing chapter bookmarks topic bookmarks and chapter and topic
                chapterBookmark=new HashMap<String, Object>();
                topicBookmark=new HashMap<String, Object>();
                topicsBookmarks= new ArrayList<HashMap<String, Object>>();
                topicBookmarks= new ArrayList<Highlight>();
                chapterId=filteredBookmarks.get(i).getChapterId();
                topicId=filteredBookmarks.get(i).getTopicId();
                topicBookmarks.add(filteredBookmarks.get(i));
            }
            // The last item has no successor to close its groups, so they are closed here, after
            // the item itself has been placed.
            if(i==(filteredBookmarks.size()-1)){
                addTopicBookmarks(topicBookmark,chapterId, topicId,topicBookmarks, topicsBookmarks);
                addChapterBookmarks(chapterId, topicId, topicsBookmarks, chapterBookmark);
            }

        }

    }

    /**
     * Adds the bookmarks that belong to the chapter itself, marked by an empty topic id, in
     * allBookmarks order.
     */
    private void   collectChapterBookmarks(String chaptId){

        for (int i = 0; i < allBookmarks.size(); i++) {
            Highlight bookmark = allBookmarks.get(i);
            if (bookmark.getChapterId().equals(chaptId) && bookmark.getTopicId().equals("")) {
                filteredBookmarks.add(bookmark);
            }
        }
    }

    /**
     * Adds the bookmarks of one topic; an empty topicId matches the chapter-level bookmarks
     * instead.
     */
    private void  collectTopicBookmarks(String chaptId, String topicId){
        for (int i = 0; i < allBookmarks.size(); i++) {
            Highlight bookmark = allBookmarks.get(i);
            if(!topicId.equals("") && (bookmark.getChapterId().equals(chaptId)) &&  (bookmark.getTopicId().equals(topicId)) ) {
                filteredBookmarks.add(bookmark);
            }else if(topicId.equals("") && bookmark.getChapterId().equals(chaptId) && bookmark.getTopicId().equals(""))
            {filteredBookmarks.add(bookmark);}
        }
    }

    /**
     * Matches groups by chapter id, not name. On a match, the group's topic list is replaced
     * rather than appended.
     */
    private void addChapterGroup(String chapterName, String chaptId, ArrayList<HashMap<String, Object>> topicsBookmarks, HashMap<String, Object> chapterBookmark){
        boolean added=false;
        int count=0;
        while(count< chapterGroups.size()) {
            if (chaptId.equals(chapterGroups.get(count).get("chapterId"))) {
                chapterGroups.get(count).put("topicsBookMark", topicsBookmarks);
                added = true;
                break;
            }
            count++;
        }
        if(!added){
            chapterBookmark.put("chapName",chapterName);
            chapterBookmark.put("chapterId",chaptId);
            chapterBookmark.put("topicsBookMark",topicsBookmarks);
            chapterGroups.add(chapterBookmark);
        }

    }

    /**
     * Keeps only highlights that are not notes. If none remain, an empty input included, the
     * callback reports a change, so the callback must be set before this runs.
     */
    private void loadBookmarks(ArrayList<Highlight> bookmarks) {
        boolean onlyNotes=true;
        Highlight bookmark;
        for (int i = 0; i < bookmarks.size(); i++) {
            bookmark = bookmarks.get(i);

            if (!bookmark.isNote()) {
                allBookmarks.add(bookmark);
                onlyNotes=false;
            }
        }
        if(onlyNotes) {
            callback.onBookmarksChanged();
        }
    }

    /**
     * Needs activity already assigned, because it reads the book title; onCreateView assigns it
     * before calling bindViews.
     */
    private void setupListeners() {
        if (bookTitleView != null) {
            bookTitleView.setText(activity.getBookTitle());
        }
        expandButton.setOnClickListener(toggleClickListener);
        collapseButton.setOnClickListener(toggleClickListener);
        bookmarkList.setOnGroupExpandListener(groupExpandListener);
        bookmarkList.setOnGroupCollapseListener(groupCollapseListener);
    }

    /**
     * Fills filteredBookmarks in TOC order: for each chapter, its chapter-level bookmarks first,
     * then each topic's bookmarks in topic order. This gives groupBookmarks the contiguous runs it
     * needs.
     */
    private void buildBookmarkGroups() {
        String chapterId;
        ArrayList<com.tordenex.main.bookshelf.Book> tocEntries = bookshelfModel.getTocEntries();
        for (int i = 0; i < tocEntries.size(); i++) {

            chapterId = tocEntries.get(i).getId();
            collectChapterBookmarks(chapterId);

            // Collecting topic bookmarks
            ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = tocEntries.get(i).getTopics();
            if (topics.size() > 0) {
                for (int k = 0; k < topics.size(); k++) {
                    String topicId = topics.get(k).getId();

                    collectTopicBookmarks(chapterId, topicId);
                }
            }
        }
    }
    /**
     * Becoming visible after a completed refresh re-arms the flag and runs onResume again, so the groups
     * re-expand.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && !needsRefresh) {
            needsRefresh = true;
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            // Clearing the flag before expanding means later resumes keep the user's expand state
            // until a refresh is armed again.
            needsRefresh = false;
            expandAll();
        }
    }

    View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.txt_collapse:
                    collapseAll();
                    break;
                case R.id.txt_expand:
                    expandAll();
                    break;
            }
        }
    };

    public void setCallback(BookmarkCallback callback) {
        this.callback = callback;
    }

    /**
     * Example with 3 groups: the first expansion raises the count to 1 and leaves both buttons
     * active, and the third raises it to 3 and disables Expand. If the count has already reached
     * the group count, Expand is simply kept disabled.
     */
    ExpandableListView.OnGroupExpandListener groupExpandListener= new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
        int groupCount=bookmarkAdapter.getGroupCount();
        if(expandedCount < groupCount){
            expandedCount++;
            if (expandedCount == groupCount) {
                disableExpandButton();
            }else{
                setExpandButtonsPartial();
            }
        }else{
            disableExpandButton();
        }
        }
    };

    /**
     * Mirror of the expand listener: it counts down but never below 0, and disables Collapse once
     * no group is expanded.
     */
    ExpandableListView.OnGroupCollapseListener groupCollapseListener= new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int i) {
            if(expandedCount > 0){
                expandedCount--;
                if(expandedCount==0){
                    disableCollapseButton();

                }else{
                    setExpandButtonsPartial();
                }
            }else{
                disableCollapseButton();
            }
        }
    };

    /**
     * Runs on the UI thread. Only when the facade call with "AnnotationsMediator" returns true
     * does it select the bookmark, anchor a popup at the book cover view and open it for editing
     * with the selected bookmark's data; otherwise nothing happens.
     */
    public void showAnnotations(final String id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a_2 openPageFacade = OpenPageFacade.getInstance();
                if (openPageFacade.y3("AnnotationsMediator")) {
                    AnnotationMenuListener listener = (AnnotationMenuListener) openPageFacade.N3("AnnotationsMediator");
                    listener.selectBookmark(id);
                    View bookCover = activity.findViewById(R.id.img_book_cover);
                    annotationsPanel = new AnnotationMenuPopup(activity, bookCover);
                    annotationsPanel.showEditBookmark(listener.getSelectedBookmark().getData());
                    annotationsPanel.setListener(listener);
                }
            }
        });
    }

    /**
     * Wraps chapterGroups in an adapter whose actions report back. Opening sends {id, type
     * "bookmarks"}; deleting sends {type "bookmark", id} and also reports a change when the
     * remaining count drops below 1. Editing opens the annotation popup.
     */
    public void setupAdapter() {
        bookmarkAdapter=new BookmarkAdapter(getActivity(), chapterGroups){
            @Override
            public void openBookmark(String id) {
                JSONObject objTemp = new JSONObject();
                try {
                    objTemp.put("id",id);
                    objTemp.put("type", "bookmarks");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onBookmarkOpened(objTemp);
            }

            @Override
            public void notifyDeleted(String id, int count) {
                JSONObject objTemp = new JSONObject();
                try {
                    objTemp.put("type","bookmark");
                    objTemp.put("id",id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onBookmarkDeleted(objTemp);
                if(count<1) {
                    callback.onBookmarksChanged();
                }

            }

            @Override
            public void editBookmark(String id) {
                showAnnotations(id);
            }
        };
        bookmarkList.setAdapter(bookmarkAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        // activity must be set before bindViews, whose listener setup reads the book title from
        // it.
        activity = (ActivityOverview)getActivity();
        bindViews(contentView);
        chapterGroups=new ArrayList<HashMap<String, Object>>();
        filteredBookmarks = new ArrayList<Highlight>();
        BookshelfController bookshelfController = ((BookshelfController)OpenPageFacade.getInstance().O3("LIBRARY_PROXY"));
        bookshelfModel = bookshelfController.getCurrentBook();
        ArrayList<Highlight> bookmarkRecords = bookshelfModel.getHighlights();
        allBookmarks=new ArrayList<Highlight>();
        // The hosting activity has to implement BookmarkCallback or this cast fails; the callback
        // is set before loadBookmarks, which may call it.
        setCallback((BookmarkCallback) getActivity());
        loadBookmarks(bookmarkRecords);
        // Order matters: loading fills allBookmarks, building orders it into filteredBookmarks,
        // grouping fills chapterGroups, and only then is the adapter created from chapterGroups.
        buildBookmarkGroups();
        groupBookmarks();
        setupAdapter();
        // Arms the first onResume call so that it expands all groups.
        needsRefresh = true;
        return contentView;
    }
}
