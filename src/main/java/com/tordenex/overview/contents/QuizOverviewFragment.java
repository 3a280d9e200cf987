package com.tordenex.overview.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.EnrichmentExpandableAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ChapterItem;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz overview fragment. Pulls its data from {@link OpenPageFacade} via
 * {@code retrieveProxy("LIBRARY_PROXY")} and tells the host activity about "open quiz" by calling the
 * registered {@link BookmarkCallback}.
 */
public class QuizOverviewFragment extends Fragment {

    // Services -- obtained from the facade in bindViews.
    private OpenPageFacade appRegistry;
    private Book bookModel;

    // View references -- populated in bindViews.
    private ExpandableListView quizListView;
    private TextView expandAllButton;
    private TextView collapseAllButton;
    private TextView bookTitleView;
    private RelativeLayout noEnrichmentLayout;
    private RelativeLayout quizHeadingLayout;
    private TextView noEnrichmentTitle;

    private String bookKey;
    private ActivityOverview activity;

    // Fragment-specific state.
    private ArrayList<ChapterItem> allQuizzes;
    private ArrayList<ChapterItem> filteredQuizzes;
    private ArrayList<HashMap<String, Object>> chapterItems;

    private Boolean fromReader;
    private Boolean bookIsSample;
    private Boolean topicIsSample = true;
    private boolean pendingExpandOnResume = true;

    private BookmarkCallback overviewListener;
    private EnrichmentExpandableAdapter quizAdapter;
    private int expandedGroupCount = 0;

    // Inline listeners.
    View.OnClickListener expandCollapseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.txt_collapse:
                    collapseAll();
                    break;

                case R.id.txt_expand:
                    expandAll();
                    break;
            }
        }
    };
    ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            // expandedGroupCount is kept within 0..groupCount. Example with 3 groups: expanding
            // one gives 1 and enables both buttons; expanding the third gives 3 and disables
            // expand. When the count is already at the bound, the all-expanded state is simply
            // reapplied.
            final int groupCount = quizAdapter.getGroupCount();
            if (expandedGroupCount < groupCount) {
                ++expandedGroupCount;
                if (expandedGroupCount == groupCount) {
                    onAllExpanded();
                } else {
                    enableBothButtons();
                }
            } else {
                onAllExpanded();
            }
        }
    };
    ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            // Mirrors the expand listener: reaching 0 disables collapse, and a count already at 0
            // reapplies the collapsed state.
            if (expandedGroupCount > 0) {
                --expandedGroupCount;
                if (expandedGroupCount == 0) {
                    onAllCollapsed();
                } else {
                    enableBothButtons();
                }
            } else {
                onAllCollapsed();
            }
        }
    };

    /*
     * Creates and returns a new view for the quiz fragment
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        // Must be set before bindViews, whose setupListeners reads the book title from the
        // activity.
        activity = (ActivityOverview) getActivity();

        // Initialize view variables
        bindViews(view);

        // Order matters: bindViews loads bookModel, the lists must exist before collectQuizzes
        // fills filteredQuizzes, buildChapterTree then fills chapterItems, and the adapter is
        // built over that list.
        chapterItems = new ArrayList<>();
        filteredQuizzes = new ArrayList<>();

        allQuizzes = bookModel.getGlossaryEntries();
        bookIsSample = bookModel.hasPortalAccess();

        collectQuizzes();
        buildChapterTree();
        setupAdapter();
        setOverviewListener((BookmarkCallback) getActivity());

        // Arms the one-time expandAll performed in onResume.
        pendingExpandOnResume = true;

        updateEmptyState();

        return view;
    }

    /**
     * Updates button visibility for the "all expanded" state.
     */
    private void onAllExpanded() {
        expandAllButton.setEnabled(false);
        collapseAllButton.setEnabled(true);
        expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
        collapseAllButton.setBackgroundResource(R.drawable.expand_all_selector);
    }

    /**
     * Updates button visibility for the "all collapsed" state.
     */
    private void onAllCollapsed() {
        expandAllButton.setEnabled(true);
        collapseAllButton.setEnabled(false);
        expandAllButton.setBackgroundResource(R.drawable.expand_all_selector);
        collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
    }

    /**
     * Enables both expand and collapse buttons when state is partially expanded.
     */
    private void enableBothButtons() {
        expandAllButton.setEnabled(true);
        collapseAllButton.setEnabled(true);
        expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
        collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
    }

    /*
     * Helper method to add a chapter to the chapterItems array.
     * */
    private void addChapter(String chapId, String topicId, ArrayList<HashMap<String, Object>> list_topicsQuiz, HashMap<String, Object> hashMap_chapItems) {
        // The lookup must run before addOrUpdateChapter because it also sets topicIsSample, which
        // addOrUpdateChapter reads for "isSample".
        String[] names = lookupChapterAndTopicNames(chapId, topicId);
        String chapName = names[0];
        String topicName = names[1];
        addOrUpdateChapter(chapName, chapId, list_topicsQuiz, hashMap_chapItems);
    }

    /*
     * Helper method to add a topic to the topics list of a chapter.
     * */
    private void addTopic(HashMap<String, Object> map_topicQuiz, String chapId, String topicId, ArrayList<ChapterItem> list_quiz, ArrayList<HashMap<String, Object>> list_topicsQuiz) {
        // Chapter-level quizzes carry an empty topic id, which matches no TOC topic, so their name
        // comes back null and becomes "".
        String topicName = lookupChapterAndTopicNames(chapId, topicId)[1];

        // Fall back to empty string if topic name lookup failed
        if (topicName == null) {
            topicName = "";
        }
        map_topicQuiz.put("topicId", topicId);
        map_topicQuiz.put("topicName", topicName);
        map_topicQuiz.put("list_quiz", list_quiz);
        list_topicsQuiz.add(map_topicQuiz);
    }

    /**
     * Helper method to collapse all child collections.
     */
    private void collapseAll() {
        if(quizAdapter!=null) {
            // Groups with no children are never collapsed by this loop.
            for (int i = 0, count = quizAdapter.getGroupCount(); i < count; i++) {
                if(quizAdapter.getChildrenCount(i)>0){
                    quizListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Helper method to expand all child collections.
     */
    private void expandAll() {
        // Needs quizAdapter, so it must not run before setupAdapter. Groups with no children are
        // never expanded by this loop.
        for (int i = 0, count = quizAdapter.getGroupCount(); i < count; i++) {
            if(quizAdapter.getChildrenCount(i)>0) {
                quizListView.expandGroup(i);
            }
        }
    }

    /**
     * Helper method to get the chapter and topic names (passed as an array) for the given chapter and topic ids.
     */
    private String[] lookupChapterAndTopicNames(String chapId, String topicId) {
        // Returns {chapterName, topicName}; either is null when no TOC chapter or topic matches.
        // Only the first matching chapter is used, and topicIsSample keeps its previous value when
        // the chapter id is not found.
        String chapName = null;
        String topicName = null;
        ArrayList<com.tordenex.main.bookshelf.Book> list_tocEntry = bookModel.getTocEntries();
        for (int i = 0, n = list_tocEntry.size(); i < n; i++) {
            if (list_tocEntry.get(i).getId().equals(chapId)) {
                chapName = list_tocEntry.get(i).getTitle();
                topicIsSample = list_tocEntry.get(i).getForSample();
                ArrayList<com.tordenex.main.bookshelf.Book.Topic> list_topicEntry = list_tocEntry.get(i).getTopics();
                // Get the topic name
                for (int tt = 0, n2 = list_topicEntry.size(); tt < n2; tt++) {
                    if (topicId.equals(list_topicEntry.get(tt).getId())) {
                        topicName = list_topicEntry.get(tt).getTitle();
                        break;
                    }
                }
                break;
            }
        }
        return new String[]{chapName,topicName};
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes visible after the pending expand was consumed, re-arm it and
        // run onResume so all groups are expanded again.
        if (isVisibleToUser && !pendingExpandOnResume) {
            pendingExpandOnResume = true;
            onResume();
        }
    }

    /*
     * Expands all groups once after the expand flag has been set.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag makes expandAll run once per arming, however often onResume is called.
        if (pendingExpandOnResume) {
            pendingExpandOnResume = false;
            expandAll();
        }
    }

    /*
     * Sets the listener for overview.
     *
     * @param listener
     */
    public void setOverviewListener(BookmarkCallback listener) {
        overviewListener = listener;
    }

    /**
     * Bind and initialise the views.
     * @param view reference to the views.
     */
    private void bindViews(View view) {
        appRegistry = OpenPageFacade.getInstance();
        BookshelfController library = (BookshelfController) appRegistry.retrieveProxy("LIBRARY_PROXY");
        bookModel = library.getCurrentBook();
        bookKey = bookModel.getBookId();

        fromReader = getArguments().getBoolean("fromReader");
        quizListView = (ExpandableListView) view.findViewById(R.id.list_quiz);
        expandAllButton = (TextView) view.findViewById(R.id.txt_expand);
        collapseAllButton = (TextView) view.findViewById(R.id.txt_collapse);

        bookTitleView = (TextView) view.findViewById(R.id.txtBookTitle);
        noEnrichmentTitle=(TextView) view.findViewById(R.id.noEnrichmentTitle);
        noEnrichmentLayout=(RelativeLayout) view.findViewById(R.id.noEnrichmentLayout);
        quizHeadingLayout=(RelativeLayout)view.findViewById(R.id.rl_quiz_heading);

        setupListeners();
    }

    /**
     * Build chapters tree
     */
    private void buildChapterTree() {
        // Relies on filteredQuizzes keeping each chapter's entries, and each topic's entries
        // within it, contiguous; collectQuizzes produces that order by walking the TOC. A change
        // of topic flushes the finished topic, and a change of chapter flushes both the topic and
        // the chapter. An empty list adds nothing.
        String currChapId = null, currTopicId = null, nextChapId = null, nextTopicId = null;
        HashMap<String, Object> map_topicQuiz = null;
        ArrayList<HashMap<String, Object>> list_topicsQuiz = null;
        ArrayList<ChapterItem> list_quiz = null;
        HashMap<String,Object> hashMap_chapItems = null;

        // Split quizzes into topics grouped by chapter
        for (int i = 0, n = filteredQuizzes.size(); i < n; i++) {
            if(currChapId == null && currTopicId == null) {
                currChapId = filteredQuizzes.get(i).getChapterId();
                currTopicId = filteredQuizzes.get(i).getTopicId();

                list_quiz = new ArrayList<>();
                map_topicQuiz = new HashMap<>();
                list_topicsQuiz = new ArrayList<>();
                hashMap_chapItems = new HashMap<>();
            }
            // Example: entries (c1,""), (c1,t1), (c2,"") give chapter c1 with topics "" and t1,
            // then chapter c2 with topic "".
            if (filteredQuizzes.get(i).getChapterId().equals(currChapId) && filteredQuizzes.get(i).getTopicId().equals(currTopicId)) {
                //If chapter and topic Id are same then add in list
                list_quiz.add(filteredQuizzes.get(i));
            } else if (filteredQuizzes.get(i).getChapterId().equals(currChapId) && !filteredQuizzes.get(i).getTopicId().equals(currTopicId)) {
                addTopic(map_topicQuiz, currChapId, currTopicId, list_quiz, list_topicsQuiz);
                map_topicQuiz = new HashMap<>();
                list_quiz = new ArrayList<>();
                currTopicId = filteredQuizzes.get(i).getTopicId();
                list_quiz.add(filteredQuizzes.get(i));
            } else{
                addTopic(map_topicQuiz, currChapId, currTopicId, list_quiz, list_topicsQuiz);
                nextChapId = filteredQuizzes.get(i).getChapterId();
                nextTopicId = filteredQuizzes.get(i).getTopicId();

                // Receives the finished chapter's ids, before currChapId moves on to the next
                // chapter.
                addChapter(currChapId, currTopicId, list_topicsQuiz, hashMap_chapItems);
                hashMap_chapItems = new HashMap<>();
                map_topicQuiz = new HashMap<>();
                list_topicsQuiz = new ArrayList<>();
                list_quiz = new ArrayList<>();
                currChapId = nextChapId;
                currTopicId = nextTopicId;
                list_quiz.add(filteredQuizzes.get(i));
            }
            // workaround the special case of the last element of the list ...
            if((i == (filteredQuizzes.size()-1))) {
                // The last entry never triggers a change of ids, so its open topic and chapter are
                // flushed here, after the branch above has already placed that entry.
                addTopic(map_topicQuiz, currChapId, currTopicId, list_quiz, list_topicsQuiz);
                addChapter(currChapId, currTopicId, list_topicsQuiz, hashMap_chapItems);
            }
        }
    }

    /*
     * Helper method to group quizzes with a particular chapter id.
     */
    private void collectQuizzesForBook(String chapterId) {
        for (int j = 0, m = allQuizzes.size(); j < m; j++) {
            ChapterItem quizItem = allQuizzes.get(j);
            // Takes only chapter-level entries (empty topic id) for this chapter; topic entries
            // are collected per topic afterwards, which gives the chapter-then-topics order.
            if ((quizItem.getChapterId().equals(chapterId)) && (quizItem.getTopicId().equals(""))) {
                filteredQuizzes.add(quizItem);
            }
        }
    }

    /**
     * Helper method to group quizzes with a particular topic id for the topic level
     * @param topicId topic Id
     */
    private void collectQuizzesForTopic(String chapterId, String topicId) {
        for (int j = 0, m = allQuizzes.size(); j < m; j++) {
            ChapterItem quizItem = allQuizzes.get(j);
            //An empty topic id matches the chapter-level quizzes
            if (topicId.equals("") && quizItem.getChapterId().equals(chapterId) && quizItem.getTopicId().equals("")) {
                filteredQuizzes.add(quizItem);
            } else if (!topicId.equals("") && quizItem.getChapterId().equals(chapterId) && quizItem.getTopicId().equals(topicId)) {
                filteredQuizzes.add(quizItem);
            }
        }
    }

    /*
     * Helper method that is used to add a chapter/update current chapter.
     * */
    private void addOrUpdateChapter(String chapName, String chapId, ArrayList<HashMap<String, Object>> list_topicsQuiz, HashMap<String, Object> hashMap_chapItems) {

        boolean chapterPresentInChapItems = false;

        // Check if chapter is already present and just add topics if present
        for (int j = 0, p = chapterItems.size(); j < p; j++) {
            // An existing chapter has its topic list replaced, not extended, and keeps its first
            // name and isSample value.
            if (chapterItems.get(j).get("chapterId").equals(chapId)) {
                chapterItems.get(j).put("topicsQuiz", list_topicsQuiz);
                chapterPresentInChapItems = true;
                break;
            }
        }
        // If chapter is not present add new chapter
        if (!chapterPresentInChapItems) {
            hashMap_chapItems.put("chapName", chapName);
            hashMap_chapItems.put("chapterId", chapId);
            hashMap_chapItems.put("topicsQuiz", list_topicsQuiz);
            // "isSample" follows the chapter's sample flag only when hasPortalAccess returned
            // true; otherwise every chapter is marked true.
            if(bookIsSample) {
                hashMap_chapItems.put("isSample", topicIsSample);
            } else {
                hashMap_chapItems.put("isSample", true);
            }
            chapterItems.add(hashMap_chapItems);

        }
    }

    private void updateEmptyState() {
        // Emptiness is judged on allQuizzes, not on the entries matched to the TOC.
        if(allQuizzes.size()>0){
            noEnrichmentLayout.setVisibility(View.GONE);
            quizHeadingLayout.setVisibility(View.VISIBLE);
        } else {
            noEnrichmentTitle.setText(getResources().getString(R.string.OVERVIEW_NO_QUIZ));
            noEnrichmentLayout.setVisibility(View.VISIBLE);
            quizHeadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Setup listeners for the components.
     */
    private void setupListeners() {
        if (bookTitleView != null) {
            bookTitleView.setText(activity.getBookTitle());
        }
        expandAllButton.setOnClickListener(expandCollapseClickListener);

        collapseAllButton.setOnClickListener(expandCollapseClickListener);

        quizListView.setOnGroupExpandListener(groupExpandListener);

        quizListView.setOnGroupCollapseListener(groupCollapseListener);
    }

    /**
     * Collect the quizzes of every chapter and its topics.
     */
    private void collectQuizzes() {
        String chapId;
        ArrayList<com.tordenex.main.bookshelf.Book> list_tocEntry = bookModel.getTocEntries();

        // TOC order decides the order of filteredQuizzes, which buildChapterTree depends on.
        for (int h = 0, o = list_tocEntry.size(); h < o; h++) {
            //Process the list of chapters
            chapId = list_tocEntry.get(h).getId();
            // Find the list of quizzes for given chapter
            collectQuizzesForBook(chapId);
            ArrayList<com.tordenex.main.bookshelf.Book.Topic> list_topicEntry = list_tocEntry.get(h).getTopics();
            if (list_topicEntry.size() > 0) {
                //Process the list of topics of the chapter
                for (int g = 0, l = list_topicEntry.size(); g < l; g++) {
                    String topicId = list_topicEntry.get(g).getId();
                    collectQuizzesForTopic(chapId, topicId);
                }
            }
        }
    }

    /**
     * Setup the adapter to provide the information to the list.
     */
    public void setupAdapter() {
        Boolean canLaunchQuiz = getArguments().getBoolean("canLaunchQuiz");
        quizAdapter = new EnrichmentExpandableAdapter(getActivity(), chapterItems, canLaunchQuiz) {
            @Override
            public void openHdlReport(String rDataPass) {
                JSONObject jobj_args = new JSONObject();
                try {
                    // If rDataPass is not valid JSON, the empty object created above is still
                    // forwarded, without readerLaunchOrigin.
                    jobj_args = new JSONObject(rDataPass);
                    jobj_args.put("readerLaunchOrigin", 4);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // overviewListener is assigned in onCreateView after the adapter is built; these
                // callbacks only run on user action.
                overviewListener.onBookmarkOpened(jobj_args);
            }

            @Override
            public void launchQuiz(String href, String idref) {
                JSONObject object = new JSONObject();
                try {
                    object.put("key", bookKey);
                    object.put("href", href);
                    object.put("idref", idref);
                    // Both callbacks report the same readerLaunchOrigin value to overviewListener.
                    object.put("readerLaunchOrigin", 4);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                overviewListener.onBookmarkOpened(object);
            }
        };
        quizListView.setAdapter(quizAdapter);
    }

}
