/*
 * Shows quiz search results grouped by table-of-contents entry, with buttons that expand or
 * collapse every group. onCreateView binds the views, takes the host activity as its
 * SearchResultsView, reads the contents entries and any stored quiz results, and either renders
 * them or shows a background image. onResults clears the shared lists, parseResults turns each
 * JSON result into a child map grouped under the book found by findTopicForSpine, populateResults
 * installs a new adapter with a click handler that sends a JSON bundle to the host, and then every
 * group is expanded. The expand and collapse listeners keep expandedGroupCount in step with the
 * list and switch the two buttons between all-collapsed, partial and all-expanded states.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.search.SearchCallback;
import com.tordenex.reader.search.SearchResultsView;
import com.tordenex.reader.search.results2.SearchResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment4 extends Fragment implements SearchCallback {

	/**
	 * Default for result fields when JSON keys are missing and for a lookup that finds nothing.
	 */
	private final String emptyText = "";

	private String searchText;
	/**
	 * Side output of findTopicForSpine, read by parseResults right after the lookup to label a
	 * newly created group.
	 */
	private String chapterName = "";
	private final String defaultText = "";
	/**
	 * Holds the id of the book that matched the last lookup; parseResults uses it as the group
	 * key.
	 */
	String topicName = "";
	private ImageView searchBackground;


	/**
	 * Reset to zero when a new adapter is set; the expand listener raises it as expandAllGroups
	 * opens each group.
	 */
	private int expandedGroupCount = 0;
	private TextView noResultsView;
	private TextView resultCountView;

	private TextView expandAllButton;
	private TextView collapseAllButton;

	private ExpandableListView resultsList;
	private SearchResultsAdapter resultsAdapter;

	private SearchResultsView host;
	/**
	 * Last spineId looked up, so consecutive results with the same spineId skip the
	 * table-of-contents scan.
	 */
	private String lastQuery = "";

	/**
	 * Shared by reference with the adapter; each map is one group with its children under
	 * "searchItems".
	 */
	private ArrayList<HashMap<String, Object>> groupedResults;
	/**
	 * Group keys in the order their groups were created, used to tell whether a result starts a
	 * new group.
	 */
	ArrayList<String> spineTitles;
	
	private ArrayList<Book> tocEntries;

	/** Click listeners for expand/collapse buttons */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			switch (clickedView.getId()) {
			case R.id.txt_collapse:
				collapseAllGroups();
				break;

			case R.id.txt_expand:
				expandAllGroups();
				break;

			default:
				break;
			}
		}
	};

	/** For updating the expand/collapse buttons as groups expand */
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int clickedGroup) {
			final int TOTAL_GROUP_COUNT = resultsAdapter.getGroupCount();
			// Capped at the group count; for example, with 3 groups and 2 expanded, one more
			// expansion gives 3 and disables the expand-all button.
			if (expandedGroupCount < TOTAL_GROUP_COUNT) {
				expandedGroupCount++;
				if (expandedGroupCount == TOTAL_GROUP_COUNT) {
					showAllExpandedState();
				} else {
					showPartialExpandState();
				}
			} else {
				showAllExpandedState();
			}
		}
	};

	/**
	 * Some but not all groups are open, so both buttons are enabled.
	 */
	private void showPartialExpandState() {
		setButtonsVisibility(View.VISIBLE);

		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}

	private void showAllExpandedState() {
		setButtonsVisibility(View.VISIBLE);

		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseAllButton.setBackgroundResource(R.drawable.expand_all_selector);
	}

	private void showAllCollapsedState() {
		setButtonsVisibility(View.VISIBLE);

		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		expandAllButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}

	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int position) {
			// Floored at zero; with 3 groups all expanded, one collapse gives 2 and the partial
			// state.
			if (expandedGroupCount > 0) {
				expandedGroupCount--;
				if (expandedGroupCount == 0) {
					showAllCollapsedState();
				} else {
					showPartialExpandState();
				}
			}

			else {
				showAllCollapsedState();
			}
		}
	};

	/**
	 * Returns true if any entry matches the given spineId, either as a JSON
	 * object's "spineId" or as the plain string itself; false otherwise.
	 */
	private Boolean containsSpineId(String value, String values[]) {
		// Each entry is parsed as JSON first; if parsing fails or the object has no "spineId", the
		// JSONException sends it to a plain string comparison. So both {"spineId":"s5"} and "s5"
		// match s5.
		int i = 0;
		JSONObject spine = null;
		for (i = 0; i < values.length; i++) {
			try {
				spine = new JSONObject(values[i]);
				if (spine.get("spineId").equals(value))
					return true;
			} catch (JSONException e) {
				if(values[i].equals(value)){
					return true;
				}
			}

		}
		return false;
	}

	/** Collapse all groups (spineId nodes) */
	private void collapseAllGroups() {
		// Each group is collapsed one by one, and the collapse listener then adjusts the count and
		// the button state.
		if (resultsAdapter != null) {
			expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
			collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
			final int GROUP_COUNT = resultsAdapter.getGroupCount();
			for (int position = 0; position < GROUP_COUNT; position++) {
				resultsList.collapseGroup(position);
			}
		}
	}

	/** Hide expand/collapse buttons */
	private void hideExpandButtons() {
		setButtonsVisibility(View.INVISIBLE);
	}

	/** Expand all groups (spineId nodes) */
	private void expandAllGroups() {
		if (resultsAdapter != null && resultsList != null) {
			final int GROUP_COUNT = resultsAdapter.getGroupCount();
			for (int position = 0; position < GROUP_COUNT; position++) {
				resultsList.expandGroup(position);
			}
		}
	}

	private String findTopicForSpine(String spineId) {
		// When the same spineId comes twice in a row, the scan is skipped and the previous
		// topicName and chapterName are reused. If nothing matches, both are left empty.
		if (!lastQuery.equals(spineId)) {
			topicName = emptyText;
			chapterName = emptyText;
			scan:
			for (int i = 0; i < tocEntries.size(); i++) {
				Book book = tocEntries.get(i);
				if (containsSpineId(spineId,book.getSpines())) {
					// The group key is the book's id and the header label is its title.
					topicName = book.getId();
					chapterName = book.getTitle();
					break;
				} else {
					ArrayList<Book.Topic> topics = book.getTopics();
					for (int j = 0; j < topics.size(); j++) {
						if (containsSpineId(spineId, topics.get(j).getSpines())) {
							topicName = book.getId();
							chapterName = book.getTitle();
							break scan;
						}
					}
				}
			}
		}

		// Updated even when nothing matched, so a repeat of an unmatched spineId again returns an
		// empty key without scanning.
		lastQuery = spineId;
		return topicName;
	}


	/** Convert dp to px */ 
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; 5dp at density 1.5 gives 7.5 + 0.5, which is 8.
		int px = (int) (dp * density + 0.5f);
		return px;
	}
	
	/** Finds child views by Ids */
	private void bindViews(final View rootLayout) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		
		resultsList = (ExpandableListView) rootLayout.findViewById(R.id.list_contents);
		// The group indicator sits near the right edge; at 1080px wide and density 3 it spans
		// pixels 990 to 1065.
		resultsList.setIndicatorBounds(screenWidth - dpToPx(30), screenWidth - dpToPx(5));
		expandAllButton = (TextView) rootLayout.findViewById(R.id.txt_expand);
		collapseAllButton = (TextView) rootLayout.findViewById(R.id.txt_collapse);
		expandAllButton.setOnClickListener(buttonClickListener);
		collapseAllButton.setOnClickListener(buttonClickListener);

		searchBackground = (ImageView) rootLayout.findViewById(R.id.imageViewSearchBg);
		noResultsView = (TextView) rootLayout.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView) rootLayout.findViewById(R.id.txt_result_count);
		// Needs resultsList and both buttons bound above, and it hides the buttons until results
		// arrive.
		setupListeners();
	}

	private void populateResults() {
		// A new adapter is built on each call, with highlighting on and the "quizzes" source, over
		// the same groupedResults list.
		resultsAdapter = new SearchResultsAdapter(getActivity(), groupedResults,searchText, true,"quizzes");
		// A fresh adapter starts with every group collapsed, so the count restarts at zero.
		expandedGroupCount = 0;
		resultsList.setAdapter(resultsAdapter);
		resultsAdapter.notifyDataSetChanged();

		// With at least one group the buttons start in the all-collapsed state; with none they
		// stay hidden.
		updateExpandButtons(resultsAdapter.getGroupCount());

		resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				HashMap<String, Object> searchGroups = groupedResults.get(groupPosition);
				ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) searchGroups.get("searchItems");
				HashMap<String, Object> selectedItem = searchItems.get(childPosition);
				JSONObject bundle = new JSONObject();
				
				// widgetType must be present in the item. Lite assessments need a network type of
				// at least 1; otherwise a toast is shown and nothing is opened.
				if(selectedItem.get("widgetType").equals("widget-assessment-lite") && NetworkUtil.getNetworkType(getActivity())<1){
					AppUtils.showToast(getActivity(),getResources().getString(R.string.ALWIDGETS_INTERNET_CONNECTION),Toast.LENGTH_SHORT);
					return false;
				}
				try {
					// The host receives the item's spineId and id, with searchType set to quiz.
					bundle.put("spineId", selectedItem.get("spineId"));
					bundle.put("id", selectedItem.get("id"));
					bundle.put("searchType", "quiz");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				host.display(bundle);
				return false;
			}
		});

	}

	/**
	 * If a key is missing, the JSONException leaves that field and all later ones at their empty
	 * defaults, and the item is still added. A missing "id", for example, stops the lookup, so the
	 * item is grouped under an empty key.
	 */
	private void parseResults(JSONArray results) {
		int LENGTH = results.length();
		for (int i = 0; i < LENGTH; i++) {
			JSONObject result = new JSONObject();
			String title = emptyText;
			String spineId = emptyText;
			String spineTitle = emptyText;
			String id = emptyText;
			String type = "";
			String widgetType = "";

			try {
				result = (JSONObject) results.get(i);
				title = result.getString("title");
				spineId = result.getString("spineId");
				id = result.getString("id");
				// The lookup returns the group key and also sets chapterName for the header.
				spineTitle = findTopicForSpine(spineId);
				type = result.getString("type");
				widgetType = result.getString("widgetType");
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			HashMap<String, Object> searchItem = new HashMap<String, Object>();
			searchItem.put("title", title);
			searchItem.put("spineId", spineId);
			searchItem.put("spineTitle", defaultText);
			searchItem.put("id", id);
			searchItem.put("type", type);
			searchItem.put("widgetType", widgetType);

			// A group is created on the first result with a new key, so groups follow first
			// appearance; keys A, B, A give groups A with two items and B with one.
			if (!spineTitles.contains(spineTitle)) {
				spineTitles.add(spineTitle);

				HashMap<String, Object> newSpine = new HashMap<String, Object>();
				groupedResults.add(newSpine);
				newSpine.put("spineId", spineId);
				newSpine.put("spineTitle", spineTitle);
				// An empty topic makes the adapter hide the topic line, so the header shows only
				// the chapter name.
				newSpine.put("topicName", defaultText);
				newSpine.put("chapName", chapterName);
				newSpine.put("searchItems", new ArrayList<HashMap<String, Object>>());
			}

			// Found by linear search on spineTitle, and the item goes into the first group with
			// that key.
			addResultToSpine(spineTitle, searchItem);
		}
	}

	private void addResultToSpine(String spineTitle, HashMap<String, Object> result) {
		for (int i = 0; i < groupedResults.size(); i++) {
			HashMap<String, Object> map = groupedResults.get(i);
			if (((String) map.get("spineTitle")).equals(spineTitle)) {
				((ArrayList<HashMap<String, Object>>) map.get("searchItems")).add(result);
				break;
			}
		}
	}

	/** Update expand/collapse buttons as per the no of expanded groups */
	private void updateExpandButtons(int totalGroupCount) {
		try {
			if (totalGroupCount <= 0) {
				hideExpandButtons();
			} else {
				showAllCollapsedState();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/** Set buttons visibility i.e. VISIBLE or INVISIBLE or GONE */
	private void setButtonsVisibility(int visibility) {
		expandAllButton.setVisibility(visibility);
		collapseAllButton.setVisibility(visibility);
	}

	/** Setup click or other listeners */
	private void setupListeners() {
		expandAllButton.setOnClickListener(buttonClickListener);
		collapseAllButton.setOnClickListener(buttonClickListener);
		resultsList.setOnGroupExpandListener(groupExpandListener);
		resultsList.setOnGroupCollapseListener(groupCollapseListener);

		// Initial state of buttons
		hideExpandButtons();
	}

	/** Show the search result list. Hide no result text and search background image. */
	private void showResultsList() {
		resultsList.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		searchBackground.setVisibility(View.GONE);
		resultCountView.setVisibility(View.VISIBLE);

	}

	/** Show the no result text. Hide search result list and search background image. */
	private void showNoResults() {
		resultsList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
		searchBackground.setVisibility(View.GONE);
		resultCountView.setVisibility(View.GONE);

		noResultsView.setText(getText(R.string.SEARCH_NO_RESULTS_FOUND));
	}

	/** Show the search background image and hide other like search result list and no result text. */
	private void showSearchBackground() {
		resultsList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		searchBackground.setVisibility(View.VISIBLE);
		resultCountView.setVisibility(View.GONE);
	}

	@Override
	public void onResults(JSONArray results, String term) {
		int totalItems = 0;

		// Results are ignored when no host is set or the fragment is not attached.
		if(host!=null & isAdded()){

			groupedResults.clear();
			spineTitles.clear();
			// Stored before populateResults so the new adapter highlights this term.
			searchText = term;
			if(results != null){
				totalItems = results.length();
				parseResults(results);
				populateResults();
				// Runs after the adapter is set; each expansion fires the listener, so the count
				// reaches the group total and the buttons end in the all-expanded state.
				expandAllGroups();
			}

			// Update total search items count text view.
			updateResultCount(totalItems);
			// An empty term shows the background image instead of a no-results message.
			if(term.length()>0){
				if(totalItems>0){
					noResultsView.setText(getText(R.string.SEARCH_NO_RESULTS_FOUND));
				}
			}else{
				noResultsView.setVisibility(View.GONE);
				searchBackground.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onSearchStarted() {

		// The no-results text view doubles as the loading message while a search runs.
		noResultsView.setVisibility(View.VISIBLE);
		searchBackground.setVisibility(View.GONE);
		noResultsView.setText(getText(R.string.SEARCH_RESULTS_LOADING));

	}

	public void setHost(SearchResultsView searchResultsActivity) {

		host = searchResultsActivity;

	}

	/** Update search result count text. */
	public void updateResultCount(int totalResultsFound) {
		try {
			// One result uses the singular string and 5 results give "5 " followed by the plural
			// string.
			if (totalResultsFound > 0) {
				showResultsList();
				// Calculate singular or plural search word and update total search count in view page
				String searchItemString =  null;
				if(totalResultsFound>1)
					searchItemString = getString(R.string.SEARCH_RESULTS_FOUND);
				else
					searchItemString = getString(R.string.SEARCH_RESULT_FOUND);

				resultCountView.setText(totalResultsFound + " " + searchItemString);
			} else {
				showNoResults();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootLayout = inflater.inflate(R.layout.fragment_search, container, false);
		bindViews(rootLayout);


		// Created before onResults can run, since it clears and fills both lists.
		spineTitles = new ArrayList<String>();
		groupedResults = new ArrayList<HashMap<String, Object>>();

		// The host activity must implement SearchResultsView or this cast throws.
		setHost((SearchResultsView)getActivity());
		SearchResults mediator = host.getSearchResults();
		tocEntries = host.getTocEntries();

		// Stored quiz results are shown at once; null shows the search background instead.
		JSONArray results = mediator.getQuizResults();
		if (results != null) {
			onResults(results, mediator.getTerm());
		} else {
			showSearchBackground();			
		}

		return rootLayout;
	}

}
