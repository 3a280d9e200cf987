/*
 * Shows book-text search results in an expandable list, one group per spine title, with Expand All
 * and Collapse All controls whose enabled state follows how many groups are open. onCreateView
 * inflates the layout, binds views and listeners, takes the host activity and the global spine
 * lookup, then replays any results the mediator already holds or shows the loading image.
 * onResults rebuilds the group maps from the JSON array, installs a fresh adapter, expands every
 * group and switches the visible views by result count. The expand and collapse listeners share
 * expandedCount, which onResults resets for each new result set. A tapped child is packed into a
 * JSON object and handed to the host's display method.
 */
package com.tordenex.reader.search.results;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.tordenex.main.AppGlobals;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.search.SearchCallback;
import com.tordenex.reader.search.SearchResultsView;
import com.tordenex.reader.search.results2.SearchResults;

public class SearchResultsFragment2 extends Fragment implements SearchCallback
{
	private View rootView;
	private SearchResultsAdapter adapter;
	private SearchResultsView host; 
	private TextView collapseAllView;
	private ImageView backgroundImage;
	private TextView expandAllView;
	private TextView resultCountView;
	private TextView noResultsView;
	private String emptyText = "";
	private ExpandableListView resultsList;
	private ArrayList<Book> contentItems;
	/**
	 * Each group map holds spineId, spineTitle, chapName, topicName and searchItems, a list of
	 * child maps with title, spineId and spineTitle; groups keep the order in which their spine
	 * title first appears.
	 */
	private ArrayList<HashMap<String, Object>> groupItems;
	/**
	 * Spine titles that already have a group, kept in step with groupItems and used to avoid
	 * creating a duplicate group.
	 */
	ArrayList<String> spineTitles;
	
	/**
	 * Maps a spineId to an array whose index 0 is the spine title and index 1 the chapter name, as
	 * addResults reads it.
	 */
	private HashMap<String,String[]> spineLookup;
	private final String defaultTitle = "";
	private String query = "";
	/**
	 * Groups currently counted as expanded by the two group listeners; it ranges from 0 to the
	 * adapter's group count.
	 */
	private int expandedCount = 0;
	private String chapterName = "";
	private final String blankValue="";
	String fallbackText = "";
	
	/**
	 * State for some but not all groups open: both buttons usable.
	 */
	private void enableExpandAll()
	{
		setExpandAllVisibility(View.VISIBLE);
		expandAllView.setEnabled(true);
		collapseAllView.setEnabled(true);
		expandAllView.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseAllView.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}
	
	/**
	 * State for every group open: Expand All is greyed out while Collapse All stays enabled.
	 */
	private void disableExpandAll()
	{
		setExpandAllVisibility(View.VISIBLE);
		expandAllView.setEnabled(false);
		collapseAllView.setEnabled(true);
		expandAllView.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseAllView.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	/**
	 * State for no group open: the mirror of disableExpandAll.
	 */
	private void disableCollapseAll()
	{
		setExpandAllVisibility(View.VISIBLE);
		expandAllView.setEnabled(true);
		collapseAllView.setEnabled(false);
		expandAllView.setBackgroundResource(R.drawable.expand_all_selector);
		collapseAllView.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}
	
	/**
	 * Button state is not set here; the collapse listener registered in bindListeners adjusts
	 * expandedCount and the buttons.
	 */
	private void collapseAll() 
	{
		if (adapter != null)
		{
			int count = adapter.getGroupCount();
			
			for(int i=0; i < count; i++)
			{
			    resultsList.collapseGroup(i);
			}
		}
	}
	
	private void hideExpandAll()
	{
		setExpandAllVisibility(View.INVISIBLE);
	}
	
	private void expandAll() 
	{
		if (adapter != null && resultsList != null)
		{
			int count = adapter.getGroupCount();
			
			for(int i=0; i < count; i++)
			{
			    resultsList.expandGroup(i);
			}
		}
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to nearest, e.g. 30dp at density 2.625 gives 78.75 +
	 * 0.5 = 79.25, so 79px.
	 */
	private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
	
	private void bindViews(View view)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int width = displayMetrics.widthPixels;
        resultsList = (ExpandableListView)view.findViewById(R.id.list_contents);
        // The group indicator sits between 30dp and 5dp from the right edge of the display width,
        // e.g. a 1080px screen at density 3 gives 990 to 1065.
        resultsList.setIndicatorBounds(width-dpToPx(30), width-dpToPx(5));
        
		expandAllView = (TextView)view.findViewById(R.id.txt_expand);
		collapseAllView = (TextView)view.findViewById(R.id.txt_collapse);
		backgroundImage = (ImageView)view.findViewById(R.id.imageViewSearchBg);
		noResultsView = (TextView)view.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView)view.findViewById(R.id.txt_result_count);
		
		// Must run after every view above is found, since bindListeners registers on
		// expandAllView, collapseAllView and resultsList.
		bindListeners();
	}
	
	View.OnClickListener expandCollapseClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			int id = v.getId();
			
			switch (id)
			{
				case R.id.txt_expand:
					expandAll();
					break;
					
				case R.id.txt_collapse:
					collapseAll();
					break;			
			}
		}
	};
	
	/**
	 * Raises expandedCount without passing the group count; reaching the total disables Expand
	 * All. With 3 groups, the first two expansions leave both buttons enabled and the third
	 * disables Expand All. Any exception, such as a null adapter, is logged and swallowed.
	 */
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() 
	{
		@Override
		public void onGroupExpand(int groupPosition) 
		{
			try 
			{
				int groupCount = adapter.getGroupCount();
				
				if (expandedCount < groupCount)
				{
					expandedCount++;
					
					if (expandedCount == groupCount)
						disableExpandAll();
					else
						enableExpandAll();
				}
				else
				{
					disableExpandAll();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.d("crash", "crash handled:");
			}
		}				
	};
	
	/**
	 * Lowers expandedCount but never below zero; reaching zero disables Collapse All.
	 */
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() 
	{
		@Override
		public void onGroupCollapse(int groupPosition) 
		{
			if (expandedCount > 0)
			{
				expandedCount--;
				
				if (expandedCount == 0)
					disableCollapseAll();
				else
					enableExpandAll();
			}
			else 
			{
				disableCollapseAll();
			}

		}
	};
	
	/**
	 * A new adapter is built on every call, so the list always reflects the current groupItems and
	 * query.
	 */
	private void populateResults()
	{
		// assign adapter		
		adapter = new SearchResultsAdapter(getActivity(), groupItems, query, true, "contents");
		resultsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Starts the buttons in the none-expanded state, matching expandedCount of 0 before
		// onResults calls expandAll.
		updateExpandState(adapter.getGroupCount());
		
		if (groupItems.size() > 0)
		{
			resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
				{					
					// Child lookup goes through groupItems by position, so groupItems must match
					// what the adapter shows.
					HashMap<String,Object> group = groupItems.get(groupPosition);
					ArrayList<HashMap<String,Object>> children = (ArrayList<HashMap<String,Object>>) group.get("searchItems");	   			    
					HashMap<String,Object> cd = children.get(childPosition);		
					
					JSONObject returnObj = new JSONObject();
					try {
						returnObj.put("spineId", cd.get("spineId"));
						returnObj.put("excerpt", cd.get("title"));
						returnObj.put("searchType", "booktext");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					host.display(returnObj);	
					
					// Returning false leaves the click unconsumed.
					return false;
	
				}
			});		 	
		}
	}
	
	/**
	 * Turns each result object's excerpt and spineId into a child map and files it under a group
	 * named by the spine title found in spineLookup.
	 */
	private void addResults(JSONArray arrResults)
	{
		Log.d("reader", "timeelapsed:fragment0");

		int len = arrResults.length();
		
		for (int i=0; i<len; i++)			
		{
			JSONObject item = new JSONObject();
	
			Exception e;		
			String title = "", id="", spineTitle = "";
			// Cleared for each item so a failed lookup does not inherit the previous item's
			// chapter.
			chapterName = "";

			// A failure part way is caught and the item is still added with what was read; an
			// unknown spineId gives a null array, so the item keeps its excerpt and id but lands
			// in a group with an empty spine title.
			try 
			{
				item = (JSONObject) arrResults.get(i);
				title = item.getString("excerpt");
				id = item.getString("spineId");
				String[] arrValues = spineLookup.get(id);
				spineTitle = arrValues[0];
				chapterName = arrValues[1];
			}
			catch (Exception ex)
			{e = ex; e.printStackTrace();}			
			
			HashMap<String,Object> searchItem = new HashMap<String,Object>();
			searchItem.put("title", title);
			searchItem.put("spineId", id);
			searchItem.put("spineTitle", spineTitle);
			
			// Groups are keyed by spine title, not spineId, so two spine ids with the same title
			// share one group whose spineId and chapName come from the first item seen.
			if (!spineTitles.contains(spineTitle))
			{
				spineTitles.add(spineTitle);
				HashMap<String,Object> chapter = new HashMap<String,Object>();
				groupItems.add(chapter);
				chapter.put("spineId", id);
				chapter.put("spineTitle", spineTitle);
				chapter.put("chapName", chapterName);
				chapter.put("topicName", "");
				ArrayList<HashMap<String,Object>> arrChildren = new ArrayList<HashMap<String,Object>>();
				chapter.put("searchItems", arrChildren);				  
			}
	
			// The group for this title always exists by now, either found or created just above.
			addItemToGroup(spineTitle, searchItem); 
		}
	
		Log.d("reader", "timeelapsed:fragment1");
	}
	
	private void addItemToGroup(String spineTitle, HashMap<String,Object> searchItem)
	{
		HashMap<String,Object> group;
		for (int i=0; i <groupItems.size(); i++)
		{
			group = groupItems.get(i);
			if (((String)group.get("spineTitle")).equals(spineTitle))
			{
				ArrayList<HashMap<String,Object>> children = (ArrayList<HashMap<String,Object>>) group.get("searchItems");
				children.add(searchItem);
				break;
			}
		}		
	}
	
	/**
	 * Zero groups hides both buttons; otherwise both show with Collapse All disabled.
	 */
	private void updateExpandState(int groupCount)
	{
		try 
		{
			if (groupCount <= 0)
			{
				hideExpandAll();
			}
			else
			{
				disableCollapseAll();
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	private void setExpandAllVisibility(int visibility)
	{
		expandAllView.setVisibility(visibility);
		collapseAllView.setVisibility(visibility);
	}
	
	private void bindListeners()
	{
		expandAllView.setOnClickListener(expandCollapseClickListener);
		collapseAllView.setOnClickListener(expandCollapseClickListener);
		resultsList.setOnGroupExpandListener(groupExpandListener);
		resultsList.setOnGroupCollapseListener(groupCollapseListener);
		// Buttons stay hidden until a result set with groups arrives.
		hideExpandAll();
	}
	
	private void showResults()
	{
		resultsList.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.VISIBLE);
	}
	
	private void showNoResults()
	{
		resultsList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
	}
	

	private void showLoading()
	{
		resultsList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.VISIBLE);
		resultCountView.setVisibility(View.GONE);
	}

	@Override
	public void onResults(JSONArray arrResults, String term) 
	{
		int numResults = 0;
		
		// The single | evaluates isAdded() even when host is null; either condition ends the call
		// before any view is touched.
		if (host == null | !isAdded())
			return;
		
		// Both lists are cleared together so spineTitles stays in step with groupItems, and the
		// count restarts because the new adapter begins with every group collapsed.
		groupItems.clear();
		spineTitles.clear();
		expandedCount = 0;
		
		this.query = term;
		
		// A null array leaves numResults at 0, so showResultCount shows the no-results view and
		// the adapter is not replaced.
		if (arrResults != null)
		{
			numResults = arrResults.length();
			addResults(arrResults);
			populateResults();
			expandAll();
		}
		
		this.showResultCount(numResults);
		
		// An empty term shows the background image in place of the no-results text.
		if (term.length() <= 0)
		{
			noResultsView.setVisibility(View.GONE);
			backgroundImage.setVisibility(View.VISIBLE);
		}
		else if (numResults > 0)
		{
			noResultsView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
		}
		
	}

	/**
	 * The no-results view doubles as the loading message while a search runs.
	 */
	@Override
	public void onSearchStarted() 
	{			
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.SEARCH_RESULTS_LOADING));
	}
	
	public void setHost(SearchResultsView host) 
	{
		this.host = host;	
	}
	
	/**
	 * Counts individual results, not groups: 1 gives "1 " plus the singular string, 5 gives "5 "
	 * plus the plural one, and 0 switches to the no-results view.
	 */
	public void showResultCount(int numResults)
	{
		try {
			if (numResults > 0) 
			{
				this.showResults();
				String text = "";
				if (numResults > 1)
				{
					text = getString(R.string.SEARCH_RESULTS_FOUND);	
				}
				else
				{
					text = getString(R.string.SEARCH_RESULT_FOUND);
				}
				resultCountView.setText(numResults+ " " + text);
			} 
			else 
			{
				this.showNoResults();
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_search, container, false);
		
		bindViews(rootView);
		
		// Created before onResults can run, since onResults clears both lists.
		spineTitles = new ArrayList<String>();
		groupItems = new ArrayList<HashMap<String, Object>>();		
		// The activity from getActivity() is cast to SearchResultsView, so it must implement that interface.
		setHost((SearchResultsView) getActivity());
		// host must be set first, as the mediator and TOC entries come from it.
		SearchResults mediator = host.getSearchResults();
		contentItems = host.getTocEntries();
		spineLookup = AppGlobals.bookAssetsMap;
		 
		// show results for any initial search
		JSONArray initResults = mediator.getBookTextResults();
		// Results from a search made before this view existed are shown at once; otherwise the
		// loading image stays until onResults arrives.
		if (initResults != null)
		{
			this.onResults(initResults, mediator.getTerm());
		}
		else
		{
			showLoading();
		}
		
		
		return rootView;
	}
}
