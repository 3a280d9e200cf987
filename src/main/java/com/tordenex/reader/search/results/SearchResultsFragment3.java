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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.main.bookshelf.Book.Topic;
import com.tordenex.reader.search.SearchCallback;
import com.tordenex.reader.search.SearchResultsView;
import com.tordenex.reader.search.results2.SearchResults;

public class SearchResultsFragment3 extends Fragment implements SearchCallback {

	private SearchResultsAdapter adapter;
	private TextView collapseAllButton;
	private TextView expandAllButton;
	private TextView resultCountView;
	private String lastQuery = "";
	private final String placeholder = "";
	private String query = "";
	/** The current count of expanded groups. */
	private int expandedGroupCount = 0;
	private String chapterName = "";
	private SearchResultsView listener;
	private final String defaultTopic = "";
	String topicName = "";
	private ArrayList<HashMap<String, Object>> sectionItems;
	private ExpandableListView expandableList;
	private ImageView backgroundImage;
	private TextView noResultsView;
	ArrayList<String> spineTitles;
	private ArrayList<Book> sections;

	/**
	 * Sets the all expanded and, if necessary, disables the expand all button.
	 */
	private void setAllExpandedState() {
		setExpandButtonsVisibility(View.VISIBLE);
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseAllButton.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	/**
	 * Sets the expanded state when expanded and one or more groups are
	 * collapsed.
	 */
	private void setMixedExpandState() {
		setExpandButtonsVisibility(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}

	/**
	 * Returns true if the spineId is in spineIds, either as a plain entry or
	 * as the "spineId" field of a JSON entry.
	 */
	private Boolean containsSpineId(String spineId, String[] spineIds) {
		String spineStr = "";
		Boolean containspineId = false;
		// check if the the spineId is in the results
		for (int k = 0; k < spineIds.length; k++) {

			// Each entry is first read as a JSON object; if it cannot be parsed, or has no
			// "spineId" field, the whole entry string is compared instead. An empty array yields
			// false.
			try {
				JSONObject jsonObj = new JSONObject(spineIds[k]);
				if (jsonObj.get("spineId").equals(spineId)) {
					containspineId = true;
					break;
				}
			} catch (JSONException e) {
				spineStr = spineIds[k].toString();
				if (spineStr.equals(spineId)) {
					containspineId = true;
					break;
				}
			}
		}

		return containspineId;
	}

	/**
	 * Collapses all expanded groups. As the default state for an ExpandableList
	 * is collapsed, it is not necessary to store separate states for each
	 * group.
	 */
	private void collapseAllGroups() {
		if (adapter != null) {
			expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
			collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
			int groupCount = adapter.getGroupCount();
			// Each collapseGroup call fires groupCollapseListener, which lowers expandedGroupCount
			// and sets the button state.
			for (int i = 0; i < groupCount; i++) {
				expandableList.collapseGroup(i);
			}
		}
	}

	/**
	 * Converts a measurement in DP, which is density independent, to a
	 * measurement in pixels.
	 * 
	 * @param dp
	 *            A measurement in density independent pixels.
	 * 
	 * @return The pixel measurement.
	 */
	private int dpToPx(int dp) {
		// The added 0.5 rounds to the nearest pixel. At density 1.5, 5dp gives 7.5 + 0.5 = 8px. At
		// density 2.0, 30dp gives 60.5, which truncates to 60px.
		float density = getResources().getDisplayMetrics().density;
		return (int) (((float) dp * density) + 0.5f);
	}

	/**
	 * Finds the topic name.
	 * 
	 * @param spineId
	 *            the spine id
	 * @return The topic name.
	 */
	private String findTopicName(final String spineId) {
		// Consecutive calls with the same spineId skip the section scan and return the topicName
		// and chapterName from the previous call, so both fields act as a one-entry cache keyed by
		// lastQuery.
		if (!lastQuery.equals(spineId)) {
			topicName = defaultTopic;
			chapterName = "";

			Book section;

			// must check both chapter item and topics
			// because it could be that we have a chapter item with a non zero
			// topic
			scan:
			for (int i = 0; i < sections.size(); i++) {
				section = (Book) sections.get(i);

				if (containsSpineId(spineId, section.getSpines())) {
					topicName = section.getId();
					chapterName = section.getTitle();
					break;

				} else {
					ArrayList<Topic> items = section.getTopics();
					for (int j = 0; j < items.size(); j++) {
						Topic bookItem = (Topic) items.get(j);

						if (containsSpineId(spineId, bookItem.getSpines())) {
							topicName = section.getId();
							chapterName = section.getTitle();
							break scan;
						}
					}
				}
			}
		}

		lastQuery = spineId;

		return topicName;
	}

	/**
	 * Hides the expand and collapse buttons.
	 */
	private void hideExpandButtons() {
		setExpandButtonsVisibility(View.INVISIBLE);
	}

	/**
	 * Expands all groups.
	 */
	private void expandAllGroups() {
		if (adapter != null && expandableList != null) {
			int groupCount = adapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				expandableList.expandGroup(i);
			}
		}
	}

	private void bindViews(View rootView) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int width = metrics.widthPixels;
		expandableList = (ExpandableListView) rootView
				.findViewById(R.id.list_contents);
		// The group indicator is placed near the right edge. On a 1080px-wide display at density
		// 3.0 it spans 990 to 1065 pixels.
		expandableList.setIndicatorBounds(width - dpToPx(30), width
				- dpToPx(5));
		expandAllButton = (TextView) rootView
				.findViewById(R.id.txt_expand);
		collapseAllButton = (TextView) rootView
				.findViewById(R.id.txt_collapse);
		backgroundImage = (ImageView) rootView
				.findViewById(R.id.imageViewSearchBg);
		noResultsView = (TextView) rootView
				.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView) rootView
				.findViewById(R.id.txt_result_count);
		// The listeners are bound only after all the views are looked up, since bindListeners uses
		// them and hides the expand and collapse buttons.
		bindListeners();

	}

	/**
	 * Populates and displays the list of search results.
	 * 
	 */
	private void populateAdapter() {
		adapter = new SearchResultsAdapter(getActivity(), sectionItems, query, true, "enrichments");
		expandedGroupCount = 0;
		
		expandableList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// A freshly set adapter shows every group collapsed, so the buttons start in the
		// all-collapsed state, or are hidden when there are no groups.
		updateExpandButtonVisibility(adapter.getGroupCount());

		expandableList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						HashMap<String, Object> chapters = sectionItems
								.get(groupPosition);
						ArrayList<HashMap<String, Object>> topics = (ArrayList<HashMap<String, Object>>) chapters
								.get("searchItems");
						HashMap<String, Object> topicItem = topics
								.get(childPosition);

						JSONObject searchObject = new JSONObject();
						try {
							searchObject.put("spineId",
									topicItem.get("spineId"));
							searchObject.put("id", topicItem.get("id"));
							// The child's spineId and id are passed on with the search type fixed
							// to "enrichment".
							searchObject.put("searchType", "enrichment");

						} catch (JSONException e) {
							e.printStackTrace();
						}

						listener.display(searchObject);

						// Returning false leaves the click unconsumed, so the list still handles
						// it after the display call.
						return false;
					}
				});

	}

	/**
	 * Parses the search results.
	 * 
	 * @param results
	 *            the results json array
	 */
	private void parseSearchResults(final JSONArray results) {
		final int length = results.length();

		for (int i = 0; i < length; i++) {
			String title = "";
			String spineId = "";
			String type = "";
			String boosId = "";
			boolean downloadable = false;
			int level = 0;
			String subType = "";
			String spineTitle = "";

			// If any required field is missing, the remaining fields keep their defaults and the
			// entry is still added with what was read.
			JSONObject result = new JSONObject();
			try {
				result = (JSONObject) results.get(i);
				title = result.getString("title");
				spineId = result.getString("spineId");
				boosId = result.getString("id");
				spineTitle = findTopicName(spineId);

				type = result.getString("type");
				downloadable = result.getBoolean("downloadable");
				level = result.getInt("level");
				subType = result.optString("subType");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			HashMap<String, Object> sectionItem = new HashMap<String, Object>();

			sectionItem.put("title", title);
			sectionItem.put("spineId", spineId);
			// Each child entry stores the fixed placeholder as its spineTitle; the grouping name
			// is stored only on the group.
			sectionItem.put("spineTitle", placeholder);
			sectionItem.put("id", boosId);
			sectionItem.put("type", type);
			sectionItem.put("subType", subType);
			sectionItem.put("downloadable", downloadable);
			sectionItem.put("level", new Integer(level));

			// Results are grouped by the name from findTopicName, not by spineId. A group is
			// created on the first result with a new name, so groups keep the order in which their
			// names first appear in the results. spineTitles and sectionItems must grow together
			// for addToSection to find the group.
			if (!spineTitles.contains(spineTitle)) {
				spineTitles.add(spineTitle);

				HashMap<String, Object> section = new HashMap<String, Object>();
				sectionItems.add(section);

				// The group keeps the spineId and chapterName of the first result that created it.
				section.put("spineId", spineId);
				section.put("spineTitle", spineTitle);
				section.put("topicName", defaultTopic);
				section.put("chapName", chapterName);
				ArrayList<HashMap<String, Object>> chapterSearchItems = new ArrayList<HashMap<String, Object>>();

				section.put("searchItems", chapterSearchItems);
			}

			// The spineTitle is passed here because addToSection matches on the group's
			// "spineTitle" key, whatever its parameter name says.
			addToSection(spineTitle, sectionItem);
		}
	}

	private void addToSection(String spineId, HashMap<String, Object> sectionItem) {
		HashMap<String, Object> section = null;

		for (int i = 0; i < sectionItems.size(); i++) {
			section = (HashMap<String, Object>) sectionItems.get(i);
			String spine = (String) section.get("spineTitle");

			if (spine.equals(spineId)) {
				ArrayList<HashMap<String, Object>> chapterSearchResults = (ArrayList<HashMap<String, Object>>) section
						.get("searchItems");
				chapterSearchResults.add(sectionItem);
				break;
			}
		}
	}

	/**
	 * Updates the expand and collapse all buttons. If the count is greater
	 * than zero, the buttons are displayed in the all collapsed state,
	 * otherwise they are hidden.
	 * 
	 * @param groupCount
	 *            The number of search results, in groups.
	 */
	private void updateExpandButtonVisibility(int groupCount) {
		try {
			if (groupCount <= 0) {
				hideExpandButtons();
			} else {
				setAllCollapsedState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the visibility of the expand and collapse all buttons.
	 * 
	 * @param visibility
	 *            the visibility to apply to both buttons
	 */
	private void setExpandButtonsVisibility(int visibility) {
		expandAllButton.setVisibility(visibility);
		collapseAllButton.setVisibility(visibility);
	}
	
	/**
	 * Sets all collapsed state, when no groups are expanded.
	 */
	private void setAllCollapsedState() {
		setExpandButtonsVisibility(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		expandAllButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}

	private void bindListeners() {
		expandAllButton.setOnClickListener(expandCollapseClickListener);
		collapseAllButton.setOnClickListener(expandCollapseClickListener);
		expandableList.setOnGroupExpandListener(groupExpandListener);
		expandableList.setOnGroupCollapseListener(groupCollapseListener);
		hideExpandButtons();
	}
	
	/**
	 * Click listener for the expand and collapse all buttons.
	 */
	View.OnClickListener expandCollapseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_collapse:
				collapseAllGroups();
				break;
			case R.id.txt_expand:
				expandAllGroups();
			default:
				break;
			}

		}
	};
	
	/**
	 * Child expand listener which maintains the count of expanded groups.
	 */
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			if (adapter != null) {
				int groupCount = adapter.getGroupCount();
				// The count is capped at the adapter's group count. Reaching it, or any expand
				// once the cap is reached, shows the all-expanded state.
				if (expandedGroupCount < groupCount) {
					expandedGroupCount++;
					if (expandedGroupCount == groupCount) {
						setAllExpandedState();
					} else {
						setMixedExpandState();
					}
				} else {
					setAllExpandedState();
				}
			}
		}

	};

	/**
	 * Child collapse listener which maintains the count of expanded groups.
	 */
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int groupPosition) {
			// The count never goes below zero. Reaching zero, or any collapse once at zero, shows
			// the all-collapsed state.
			if (expandedGroupCount > 0) {
				expandedGroupCount--;
				if (expandedGroupCount == 0) {
					setAllCollapsedState();
				} else {
					setMixedExpandState();
				}
			} else {
				setAllCollapsedState();
			}

		}
	};

	private void showResults() {
		expandableList.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.VISIBLE);
	}

	private void showNoResults() {
		expandableList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
	}

	private void showLoading() {
		expandableList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.VISIBLE);
		resultCountView.setVisibility(View.GONE);
	}

	/**
	 * Shows the summary of search results.
	 * 
	 * @param resultCount
	 *            The number of results found.
	 */
	public void showResultCount(int resultCount) {
		try {
			// A count of zero or less shows the no-results view and hides the result count.
			if (resultCount > 0) {
				showResults();
				String searchResultBlurb;
				final CharSequence results = getString(R.string.SEARCH_RESULTS_FOUND);
				final CharSequence result = getString(R.string.SEARCH_RESULT_FOUND);
				// A count of 1 uses the singular string and larger counts the plural one. A count
				// of 3 gives "3 " followed by the plural text.
				if (resultCount > 1) {
					searchResultBlurb = results.toString();
				} else {
					searchResultBlurb = result.toString();
				}
				resultCountView.setText(resultCount
						+ " " + searchResultBlurb);
			} else {
				showNoResults();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResults(JSONArray results, String q) {
		if (listener != null & isAdded()) {
			int count = 0;
			// Both lists are cleared before parsing because parseSearchResults only appends to
			// them.
			sectionItems.clear();
			spineTitles.clear();
			
			query = q;
			// With null results the count stays 0, so showResultCount shows the no-results view.
			if (results != null) {
				count = results.length();
				parseSearchResults(results);
				populateAdapter();
				// Expanding runs after the new adapter is set, so each expandGroup call fires
				// groupExpandListener and the button state ends as all expanded.
				expandAllGroups();
			}
			
			showResultCount(count);			
			// An empty query shows the background image in place of the no-results text.
			if (q.length() > 0) {
				if (count > 0) {
					noResultsView
							.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
				}
			} else {
				noResultsView.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSearchStarted() {
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.SEARCH_RESULTS_LOADING));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_search, container, false);

		bindViews(rootView);
		// The lists and sections must exist before onResults runs below, because it clears and
		// fills them.
		spineTitles = new ArrayList<String>();
		sectionItems = new ArrayList<HashMap<String, Object>>();

		// The listener is set before any use, because getSearchResults and getTocEntries are read
		// from it.
		setListener((SearchResultsView) getActivity());
		SearchResults results = listener.getSearchResults();
		sections = listener.getTocEntries();
		JSONArray resultsJson = results.getEnrichmentResults();
		// When no results are stored yet, the loading image is shown instead.
		if (resultsJson != null) {
			onResults(resultsJson, results.getTerm());
		} else {
			showLoading();
		}

		return rootView;
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(SearchResultsView listener) {
		this.listener = listener;
	}

}
