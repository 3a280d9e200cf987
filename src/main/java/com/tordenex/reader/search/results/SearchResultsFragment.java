/*
 * Shows annotation search results as an expandable list grouped by table-of-contents entry. When
 * the view is created it takes the activity as host, reads the stored results and the contents
 * list from it, and passes them to onResults, which also handles later searches through
 * SearchCallback. Each result's spine id is mapped to a contents entry, and results sharing an
 * entry become children of one group. Groups are then sorted by contents position and all are
 * expanded. The expand and collapse buttons follow a shared counter updated by the group
 * listeners, and a tapped child is sent back to the host for display.
 */
package com.tordenex.reader.search.results;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.search.SearchCallback;
import com.tordenex.reader.search.SearchResultsView;
import com.tordenex.reader.search.results2.SearchResults;

public class SearchResultsFragment extends Fragment implements SearchCallback {

    private ExpandableListView resultsList;
    /**
     * One map per group, holding spineId, spineTitle (the matched topic id), topicName, chapName,
     * index (contents position) and searchItems, the list of child result maps.
     */
    private ArrayList<HashMap<String, Object>> resultItems;
    private ArrayList<Book> tocEntries;
    /**
     * Topic ids that already have a group in resultItems, checked in parseSearchResults so each
     * group is created once.
     */
    ArrayList<String> chapterTitles;
    private SearchResultsAdapter adapter;
    private SearchResultsView host;
    private TextView expandButton;
    private TextView collapseButton;
    private ImageView backgroundImage;
    private TextView noResultsView;
    private TextView resultCountView;
    /**
     * Spine id of the previous findTopicIdForSpine call. onResults does not clear it, so a cached
     * lookup can carry over from one result set to the next.
     */
    private String lastQuery = "";
    private final String defaultTitle = "";
    private String searchTerm;
    /**
     * Number of groups the listeners count as expanded. It is reset to zero for each new result
     * set and kept between zero and the group count by the listeners.
     */
    private int expandedGroupCount = 0;

    /**
     * Both buttons are enabled with the plain background; used while some but not all groups are
     * expanded.
     */
    private void setExpandCollapseStateMixed() {

        setExpandCollapseVisibility(View.VISIBLE);
        expandButton.setEnabled(true);
        collapseButton.setEnabled(true);

        expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
        collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
    }

    /**
     * Every group is expanded: expand is disabled and dimmed, and collapse stays enabled with the
     * selector drawable.
     */
    private void setExpandDisabledState() {

        setExpandCollapseVisibility(View.VISIBLE);
        expandButton.setEnabled(false);
        collapseButton.setEnabled(true);

        expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
        collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
    }

    /**
     * No group is expanded: collapse is disabled and dimmed, and expand stays enabled with the
     * selector drawable.
     */
    private void setCollapseDisabledState() {

        setExpandCollapseVisibility(View.VISIBLE);
        expandButton.setEnabled(true);
        collapseButton.setEnabled(false);

        expandButton.setBackgroundResource(R.drawable.expand_all_selector);
        collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
    }

    /**
     * Each entry may be JSON object text carrying a spineId field, or a bare id. When parsing
     * fails or the field is absent, the raw entry is compared. For key s4 and entries
     * {"spineId":"s3"} and s4, the first yields s3 and does not match, and the second is not JSON
     * and matches as is, so the result is true. A null array gives false.
     */
    private Boolean containsSpineId(String key, String[] ids) {

        if (ids == null) return false;

        for (int i = 0; i < ids.length; i++) {

            String id = ids[i];

            try {
                JSONObject jsonObject = new JSONObject(id);
                id = jsonObject.getString("spineId");

            } catch (JSONException e) {
                // not a JSON object, compare the raw value
            }


            if (id.equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets both backgrounds, then collapses each group. Each collapse reaches
     * groupCollapseListener, which lowers the counter and ends in the collapse-disabled state once
     * it reaches zero.
     */
    private void collapseAllGroups() {

        if (adapter != null) {
            expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
            collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
            int len = adapter.getGroupCount();
            for (int i = 0; i < len; i++) {
                resultsList.collapseGroup(i);
            }
        }
    }

    private void hideExpandCollapseControls() {
        setExpandCollapseVisibility(View.INVISIBLE);
    }

    /**
     * Each expansion reaches groupExpandListener, so the button state follows the counter. Does
     * nothing before an adapter exists.
     */
    private void expandAllGroups() {
        if (adapter != null && resultsList != null) {
            int len = adapter.getGroupCount();
            for (int i = 0; i < len; i++) {
                resultsList.expandGroup(i);
            }
        }
    }

    String currentTopicId = "";


    private int topicIndex = 0;
    private String chapterName = "";


    /**
     * Maps a spine id to the topic id of its table-of-contents entry, and records that entry's
     * chapter name and position in chapterName and topicIndex. lastQuery holds the previous spine
     * id, so a repeat lookup skips the scan and returns the earlier values. If nothing matches,
     * the topic id and chapter name are empty.
     */
    private String findTopicIdForSpine(String spineId) {
        if (!lastQuery.equals(spineId)) {
            currentTopicId = "";
            chapterName = "";

            // Scans contents entries in order and stops at the first one that matches, either
            // through its own spines or through one of its topics' spines.
            int num = tocEntries.size();
            scan:
            for (int i = 0; i < num; i++) {

                Book bookItem = tocEntries.get(i);

                //if at chapter level
                if (containsSpineId(spineId, bookItem.getSpines())) {

                    currentTopicId = bookItem.getId();
                    topicIndex = i;
                    chapterName = bookItem.getTitle();
                    break;
                }

                //if at topic level
                ArrayList<Book.Topic> subLinks = bookItem.getTopics();
                for (int j = 0; j < subLinks.size(); j++) {

                    Book.Topic topicItem = subLinks.get(j);

                    String[] spines = topicItem.getSpines();

                    if (containsSpineId(spineId, spines)) {
                        currentTopicId = bookItem.getId();
                        chapterName = bookItem.getTitle();
                        topicIndex = i;
                        // The labelled break leaves both loops, so a topic-level match also ends
                        // the outer scan.
                        break scan;
                    }
                }
            }
        }

        // Stored even when nothing matched, so repeating an unmatched spine id also skips the
        // scan.
        lastQuery = spineId;


        return currentTopicId;
    }


    public SearchResultsFragment() {
        super();
    }

    /**
     * Rounds dp to the nearest pixel: at density 2.0, 30 dp gives 60.5, which truncates to 60.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void bindViews(View view) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int width = displaymetrics.widthPixels;
        resultsList = (ExpandableListView) view.findViewById(R.id.list_contents);
        // Puts the group indicator near the right edge: with a width of 1080 px at density 3.0 it
        // spans 990 to 1065 px.
        resultsList.setIndicatorBounds(width - dpToPx(30), width - dpToPx(5));
        expandButton = (TextView) view.findViewById(R.id.txt_expand);
        collapseButton = (TextView) view.findViewById(R.id.txt_collapse);
        expandButton.setOnClickListener(expandCollapseClickListener);
        collapseButton.setOnClickListener(expandCollapseClickListener);
        backgroundImage = (ImageView) view.findViewById(R.id.imageViewSearchBg);
        noResultsView = (TextView) view.findViewById(R.id.txtNoResultFound);
        resultCountView = (TextView) view.findViewById(R.id.txt_result_count);

        setupListeners();
    }

    private final String emptyString = "";

    /**
     * Groups are sorted before the adapter is built, so the positions in resultItems that the
     * click handler reads match the order the adapter receives. When groups exist the buttons
     * start in the collapse-disabled state; otherwise they are hidden.
     */
    private void populateResultsList() {

        sortResultsByIndex();

        adapter = new SearchResultsAdapter(getActivity(), resultItems, searchTerm, true, "annotations");
        resultsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        updateExpandCollapseControls(adapter.getGroupCount());

        resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, final int groupPosition, final int childPosition, long id) {
                // groupPosition and childPosition index resultItems and its searchItems list
                // directly.
                HashMap<String, Object> data = resultItems.get(groupPosition);
                ArrayList<HashMap<String, Object>> children = (ArrayList<HashMap<String, Object>>) data.get("searchItems");

                HashMap<String, Object> childItem = children.get(childPosition);
                // Builds the selection sent to the host: spine id, result id and the annotations
                // search type.
                JSONObject selectedJSONObject = new JSONObject();
                try {
                    selectedJSONObject.put("spineId", childItem.get("spineId"));
                    selectedJSONObject.put("id", childItem.get("id"));
                    selectedJSONObject.put("searchType", "annotations");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                host.display(selectedJSONObject);
                return false;
            }
        });
    }

    /**
     * Optional fields default to empty, while spineId and id are read with getString. If either is
     * missing, the JSONException is caught and the entry is still added with whatever was read so
     * far. The topic id from findTopicIdForSpine is the grouping key. Results with no contents
     * match, or with no spineId, share the group keyed by an empty string.
     */
    private void parseSearchResults(JSONArray searchResults) {
        int count = searchResults.length();
        for (int i = 0; i < count; i++) {
            JSONObject searchObj = new JSONObject();
            String excerpt = "";
            String url = "";
            String title = "";
            String spineId = "";
            String id = "";
            String type = "";
            String linkedBookTitle = "";
            try {
                searchObj = (JSONObject) searchResults.get(i);
                if (searchObj.has("excerpt")) {
                    excerpt = searchObj.getString("excerpt");
                }

                if (searchObj.has("url")) {
                    url = searchObj.getString("url");
                }

                if (searchObj.has("type")) {
                    type = searchObj.getString("type");
                }

                if (searchObj.has("linkedBookTitle")) {
                    linkedBookTitle = searchObj.getString("linkedBookTitle");
                }

                spineId = searchObj.getString("spineId");
                id = searchObj.getString("id");
                title = findTopicIdForSpine(spineId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HashMap<String, Object> topicItem = new HashMap<>();
            topicItem.put("title", excerpt);
            topicItem.put("spineId", spineId);
            topicItem.put("spineTitle", emptyString);
            topicItem.put("id", id);
            topicItem.put("url", url);
            topicItem.put("type", type);
            topicItem.put("linkedBookTitle", linkedBookTitle);
            // A new group takes its chapter name and index from the lookup just made, so the first
            // result of a topic fixes those values for its group.
            if (!chapterTitles.contains(title)) {
                chapterTitles.add(title);

                HashMap<String, Object> item = new HashMap<>();
                resultItems.add(item);

                item.put("spineId", spineId);
                item.put("spineTitle", title);
                item.put("topicName", emptyString);
                item.put("chapName", chapterName);
                item.put("index", topicIndex);
                item.put("searchItems", new ArrayList<HashMap<String, Object>>());

            }
            // Runs for every result, whether or not its group was just created.
            addResultToTopic(title, topicItem);
        }
    }

    /**
     * Appends the child to the first group whose spineTitle equals the key. parseSearchResults
     * creates that group beforehand.
     */
    private void addResultToTopic(String spineTitle, HashMap<String, Object> topic) {
        int len = resultItems.size();
        for (int i = 0; i < len; i++) {
            HashMap<String, Object> item = resultItems.get(i);
            String title2 = (String) item.get("spineTitle");

            if (title2.equals(spineTitle)) {
                ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) item.get("searchItems");
                topic.put("spineTitle", item.get("title"));
                searchItems.add(topic);
                break;
            }
        }
    }

    /**
     * A count of zero or less hides the buttons. Otherwise they show in the all-collapsed state,
     * which onResults then moves forward by expanding every group.
     */
    private void updateExpandCollapseControls(int adapterCount) {
        try {
            if (adapterCount <= 0) {
                hideExpandCollapseControls();
            } else {
                setCollapseDisabledState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setExpandCollapseVisibility(int visibility) {
        expandButton.setVisibility(visibility);
        collapseButton.setVisibility(visibility);
    }

    View.OnClickListener expandCollapseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.txt_expand) {

                expandAllGroups();

            } else if (id == R.id.txt_collapse) {
                collapseAllGroups();
            }
        }
    };

    /**
     * Counts expansions up to the group count. With three groups, the first expansion gives 1 and
     * the mixed state, and the third gives 3 and the expand-disabled state. If the counter is
     * already at the group count, the expand-disabled state is kept.
     */
    ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int arg0) {
            int groupSize = adapter.getGroupCount();
            if (expandedGroupCount < groupSize) {
                expandedGroupCount += 1;
                if (expandedGroupCount == groupSize) {
                    setExpandDisabledState();
                } else {
                    setExpandCollapseStateMixed();
                }
            } else {
                setExpandDisabledState();
            }
        }
    };

    /**
     * Mirror of groupExpandListener. It counts down to zero, showing the mixed state in between
     * and the collapse-disabled state at zero, and the counter never goes below zero.
     */
    ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int i) {
            if (expandedGroupCount > 0) {
                expandedGroupCount -= 1;
                if (expandedGroupCount == 0) {
                    setCollapseDisabledState();
                } else {
                    setExpandCollapseStateMixed();
                }
            } else {
                setCollapseDisabledState();
            }
        }
    };

    /**
     * Called from bindViews. The buttons start hidden until a result set with groups arrives.
     */
    private void setupListeners() {
        expandButton.setOnClickListener(expandCollapseClickListener);
        collapseButton.setOnClickListener(expandCollapseClickListener);
        resultsList.setOnGroupExpandListener(groupExpandListener);
        resultsList.setOnGroupCollapseListener(groupCollapseListener);
        hideExpandCollapseControls();
    }

    /**
     * The list, the no-results text and the background image form three display states. Each of
     * these methods shows one and hides the other two, and the count label appears only with the
     * list.
     */
    private void showResultsList() {
        resultsList.setVisibility(View.VISIBLE);
        noResultsView.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);

        resultCountView.setVisibility(View.VISIBLE);
    }

    private void showNoResults() {
        resultsList.setVisibility(View.GONE);
        noResultsView.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.GONE);

        resultCountView.setVisibility(View.GONE);
        noResultsView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
    }

    private void showSearchBackground() {
        resultsList.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.VISIBLE);

        resultCountView.setVisibility(View.GONE);
    }

    /**
     * Orders groups by contents position, ascending. Collections.sort is stable, so groups with
     * the same index keep the order in which results created them. Any exception from the
     * comparison is caught and printed.
     */
    private void sortResultsByIndex() {


        try {

            Collections.sort(resultItems, new Comparator<HashMap<String, Object>>() {

                @Override
                public int compare(HashMap<String, Object> item1, HashMap<String, Object> item2) {

                    Integer index1 = ((Integer) item1.get("index")).intValue();
                    Integer index2 = ((Integer) item2.get("index")).intValue();

                    if (index1 != null && index2 != null) {
                        if (index1 == index2) {
                            return 0;
                        } else {
                            int val = index1.compareTo(index2);
                            return val;
                        }
                    } else {

                        return -1;
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored when no host is set or the fragment is not attached. Each call replaces the previous
     * groups and resets the expansion counter before parsing. count is the number of raw results,
     * not groups. When the search text is empty, the background image is shown in place of the
     * no-results text.
     */
    @Override
    public void onResults(JSONArray results, String text) {
        if (host == null | !isAdded()) {
            return;
        }
        resultItems.clear();
        chapterTitles.clear();
        expandedGroupCount = 0;
        searchTerm = text;
        int count = 0;
        // With null results, count stays 0, so updateResultCount shows the no-results view.
        if (results != null) {
            count = results.length();
            parseSearchResults(results);
            populateResultsList();
            // Expanding after populateResultsList lets the expand listener raise the counter from
            // the collapse-disabled start to the expand-disabled state once every group is open.
            expandAllGroups();
        }
        // update result count
        updateResultCount(count);
        if (!(text.length() > 0)) {
            noResultsView.setVisibility(View.GONE);
            backgroundImage.setVisibility(View.VISIBLE);
        } else if (count > 0) {
            noResultsView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
        }
    }

    /**
     * Reuses the no-results text view to show the loading message and hides the background. The
     * list's own visibility is left as it was.
     */
    @Override
    public void onSearchStarted() {
        // search was started, so let's tell it to the user
        noResultsView.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.GONE);
        noResultsView.setText(getResources().getText(R.string.SEARCH_RESULTS_LOADING));
    }

    public void setHost(SearchResultsView host) {
        this.host = host;
    }

    /**
     * Above zero shows the list with a count label, using the plural string only above one: 1
     * gives "1 " plus SEARCH_RESULT_FOUND, and 5 gives "5 " plus SEARCH_RESULTS_FOUND. Zero or
     * less shows the no-results view.
     */
    public void updateResultCount(int numResult) {
        try {
            if (numResult > 0) {
                showResultsList();
                String textToShow = (numResult > 1)
                        ? getString(R.string.SEARCH_RESULTS_FOUND)
                        : getString(R.string.SEARCH_RESULT_FOUND);
                resultCountView.setText(numResult + " " + textToShow);
            } else {
                showNoResults();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are bound and both lists are created before onResults runs, since parsing and display
     * use them. The activity must implement SearchResultsView for the cast to succeed. When there
     * are no stored annotation results, the background image is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        bindViews(rootView);

        chapterTitles = new ArrayList<>();
        resultItems = new ArrayList<>();

        // The host is taken from getActivity() and supplies both the stored search state and the table of
        // contents used for grouping.
        setHost((SearchResultsView) getActivity());
        SearchResults mediator = host.getSearchResults();
        tocEntries = host.getTocEntries();
        JSONArray results = mediator.getAnnotationResults();
        if (results != null) {
            onResults(results, mediator.getTerm());
        } else {
            showSearchBackground();
        }

        return rootView;
    }
}
