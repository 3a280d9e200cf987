/*
 * Shows the current book's table of contents in an expandable list and turns a tap on a section or
 * topic into a JSON open request for the host activity's BookmarkCallback. onCreateView gets the
 * book from the bookshelf controller, observes it, reads launch flags from the activity intent and
 * builds the adapter through setTocEntries. Later "cleartoc" and "tocDataPopulated" events rebuild
 * the list. Expand and collapse listeners keep a running count of expanded groups to enable or dim
 * the two buttons. The highlighted entry is shared with other code through
 * AppGlobals.tocHighlightId.
 */
package com.tordenex.overview.contents;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.TocExpandableAdapter;
import app.core.event.AppEvent;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkCallback;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TocFragment extends Fragment implements Observer{

	private BookmarkCallback navigator;
	private Book bookModel;
	private String bookKey;
	private ExpandableListView tocList;
	private ActivityOverview activity;
	private ArrayList<com.tordenex.main.bookshelf.Book> tocEntries;
	private TextView expandAllButton;
	private TextView collapseAllButton;
	private TocFragment.Notifier notifier;
	private String selectedIdRef;
	/**
	 * Written by the group and child click listeners just before they call openTocItem, which
	 * reads it to pick the section, so it must be set first.
	 */
	private int selectedGroup;
	private boolean isBookStatusBlank;
	private boolean launchedFromBookshelf;
	private boolean hasCurrentItem = false;
	private TextView messageView;
	private boolean viewReady;
	private TextView titleView;
	private TocExpandableAdapter tocAdapter;
	/**
	 * Count of expanded groups that have children, checked against countNonEmptyGroups to decide
	 * button states. Reset to zero whenever setTocEntries attaches the adapter.
	 */
	private int expandedCount = 0;

	/**
	 * Observable keeps setChanged and clearChanged protected, so this subclass redeclares them as
	 * public.
	 */
	class Notifier extends Observable {
		public void setChanged(){
			super.setChanged();
		}

		public void clearChanged(){
			super.clearChanged();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View view) {
			int id = view.getId();
			switch(id) {
				case R.id.txt_expand:
					expandAll();
					break;

				case R.id.txt_collapse:
					collapseAll();
					break;
			}
		}
	};

	private void enableExpandButtons() {
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}

	private void updateButtonsAllExpanded() {
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseAllButton.setBackgroundResource(R.drawable.expand_all_selector);
	}

	private void updateButtonsAllCollapsed() {
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		expandAllButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}


	/**
	 * Only groups with children are collapsed, matching the groups counted by countNonEmptyGroups.
	 * Each collapse goes through groupCollapseListener, which keeps the counter and buttons in
	 * step.
	 */
	private void collapseAll() {
		if (tocAdapter != null) {
			int groupCount = tocAdapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				if (tocAdapter.getChildrenCount(i) > 0)
					tocList.collapseGroup(i);
			}
		}
	}

	/**
	 * Expands only groups with children, so with every such group open the counter can reach
	 * countNonEmptyGroups and expand-all is dimmed.
	 */
	private void expandAll() {
		int count = tocAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			if (tocAdapter.getChildrenCount(i) != 0)
				tocList.expandGroup(i);
		}
	}
	
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		
		// With three non-empty groups, the first expand takes the counter from 0 to 1 and enables
		// both buttons. The third takes it to 3 and disables expand-all. An expand that arrives
		// with the counter already at the total keeps the all-expanded state, and the counter
		// never goes past the total.
		public void onGroupExpand(int groupPosition) {
			int groupsCount = tocAdapter.countNonEmptyGroups();
			if (expandedCount < groupsCount) {
				expandedCount++;
				if (expandedCount == groupsCount) {
					//it means all are expanded
					updateButtonsAllExpanded();
				}
				else {
					enableExpandButtons();
				}
			}
			else {
				updateButtonsAllExpanded();
			}
			selectedGroup = groupPosition;
		}
	};
	
	ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		
		// Returning true consumes the click, so the list does not toggle the group itself; the
		// section opens instead. The child position 0 is ignored because isGroupClick is true.
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
				long id) {
			selectedGroup = groupPosition;
			openTocItem(0, true);
			return true;
		}
	};
	
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		
		// Mirror of the expand listener: the counter never goes below zero, and reaching zero dims
		// collapse-all.
		public void onGroupCollapse(int groupPosition) {
			if (expandedCount > 0) {
				expandedCount--;
				if (expandedCount == 0) {
					updateButtonsAllCollapsed();
				}
				else {
					enableExpandButtons();
				}
			}
			else {
				updateButtonsAllCollapsed();
			}
		}
	};
	
	// Group index of the current item; a matching topic wins over its matching section.
	private int findCurrentPosition() {
		// Ends true only when a section id matches and none of its topics does. setTocEntries
		// later passes this flag to the adapter.
		hasCurrentItem = false;
		for (int a = 0; a < tocEntries.size(); a++) {
			com.tordenex.main.bookshelf.Book section = tocEntries.get(a);
            if (section.getId().equals(AppGlobals.tocHighlightId)) {
            	hasCurrentItem = true;
            }
            
            ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = section.getTopics();
            for (int b = 0; b < topics.size(); b++) {
            	com.tordenex.main.bookshelf.Book.Topic topic = topics.get(b);
            	if (topic.getId().equals(AppGlobals.tocHighlightId)) {
            		hasCurrentItem = false;
            		return a;
            	}
            }
            
            if (hasCurrentItem) {
            	return a;
            }
		}
		// With no match the last group is used, so an empty list gives -1. For example, with
		// sections A and B where B holds the highlighted topic, the result is 1 and the flag is
		// false.
		return tocEntries.size() - 1;
	}
	
	private void openTocItem(int childPos, Boolean isGroupClick) {
		String url="";
		String idref = null;
		com.tordenex.main.bookshelf.Book tocSection = tocEntries.get(selectedGroup);
		
		// For a book with portal access, only sections marked as sample can be opened.
		if (bookModel.hasPortalAccess() && !(tocSection.getForSample())) {
			return;
		}
		// only fully downloaded books can be opened
		if (bookModel.getDownloadStatus() != 1) {
			return;
		}
		
		ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = tocSection.getTopics();
		int count = topics.size();
		
		// A group click opens the section's own url and first spine; a child click opens the
		// topic. Either way the highlight id is updated so the list can mark that entry next time.
		if(isGroupClick) {
			AppGlobals.tocHighlightId = tocSection.getId();
			url = tocSection.getUrl();
			String [] spines = tocSection.getSpines();
			// idref stays null when the entry has no spines array.
			idref = spines != null ? spines[0] : null;
		}
		else{
			com.tordenex.main.bookshelf.Book.Topic topic = topics.get(childPos);
			AppGlobals.tocHighlightId = topic.getId();
			url = topic.getUrl();
			String [] spines = topic.getSpines();
			idref = spines != null ? spines[0] : null;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", bookKey);
			jsonObject.put("href", url);
			this.selectedIdRef = idref;
			jsonObject.put("idref", idref);
			jsonObject.put("readerLaunchOrigin", 2);
			jsonObject.put("frmTocClick", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		navigator.onBookmarkOpened(jsonObject);
	}
	
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		
		public boolean onChildClick(ExpandableListView parent, View v,
									int groupPosition, int childPosition, long id) {
			selectedGroup = groupPosition;
			openTocItem(childPosition, false);
			
			// Returning false leaves the click unconsumed by this listener.
			return false;
		}
	};
	
	
	private void bindListeners() {
		expandAllButton.setOnClickListener(clickListener);
		collapseAllButton.setOnClickListener(clickListener);
		tocList.setOnGroupCollapseListener(groupCollapseListener);
		tocList.setOnGroupClickListener(groupClickListener);
		tocList.setOnGroupExpandListener(groupExpandListener);
		tocList.setOnChildClickListener(childClickListener);
	}

	/**
	 * showBookTitle reads activity, so activity must be assigned before this runs; it also binds
	 * the listeners, so they need the views found here.
	 */
	private void findViews(View parent) {
		messageView = (TextView)parent.findViewById(R.id.txtOverviewMsg);
		tocList = (ExpandableListView)parent.findViewById(R.id.list_contents);
		expandAllButton = (TextView)parent.findViewById(R.id.txt_expand);
		collapseAllButton = (TextView)parent.findViewById(R.id.txt_collapse);
		titleView = (TextView)parent.findViewById(R.id.txtBookTitle);
		showBookTitle();
	}
	
	private void showBookTitle() {
		if (titleView != null) {
			titleView.setText(activity.getBookTitle());
		}
		bindListeners();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser)
		{
			// The visibility hint can arrive before onCreateView; viewReady keeps expandAll from
			// touching the list before the views and adapter exist.
			if (viewReady) {
				expandAll();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		expandAll();
	}

	public void setNavigator(BookmarkCallback navigtor) {
		this.navigator = navigtor;
	}
	
	public void setTocEntries(ArrayList<com.tordenex.main.bookshelf.Book> entries) {
		Boolean isForPortal = bookModel.hasPortalAccess();
		// The blank-status flag reaches the adapter only for a book whose download status is 1;
		// otherwise false is passed.
		Boolean isBlankStatus = (bookModel.getDownloadStatus() == 1)? isBookStatusBlank:false;
		// Reuses the existing adapter and hands it new data, and builds one only on the first
		// call.
		if (tocAdapter != null) {
			tocAdapter.setData(entries, isForPortal, isBlankStatus, launchedFromBookshelf, hasCurrentItem);
		}
		else {
			tocAdapter = new TocExpandableAdapter(getActivity(), entries, isForPortal, isBlankStatus, launchedFromBookshelf, hasCurrentItem);
		}
		// The empty message shows only for a non-null empty list; a null list hides it.
		if ((entries != null)&&(entries.size() <= 0)){
			messageView.setVisibility(View.VISIBLE);
		}
		else
			messageView.setVisibility(View.GONE);

		expandedCount = 0;
		tocList.setAdapter(tocAdapter);
	}
	

	@Override
	public void update(Observable observable, Object data) {
		// The data is cast to AppEvent, so every notification from the book must carry one.
		AppEvent event = (AppEvent)data;
		String name = event.name;
		if(name.equals("cleartoc")){
			tocEntries.clear();
			setTocEntries(tocEntries);
			
		}
		if(name.equals("tocDataPopulated")){
			// Takes a fresh copy of the book's entries before posting, so the runnable works on
			// this list.
			tocEntries = new ArrayList<com.tordenex.main.bookshelf.Book>(bookModel.getTocEntries());
			
			final Runnable setTocTextRunnable = new Runnable() {

				@Override
				public void run() {
					isBookStatusBlank = true;
					setTocEntries(tocEntries);
					expandAll();
				}
			};
			// The adapter rebuild and expansion are posted with runOnUiThread because view changes
			// must run on the UI thread.
			activity.runOnUiThread(setTocTextRunnable);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The steps run in order: the book model first, because findViews, setTocEntries and the
		// event handler all read it.
		notifier = new TocFragment.Notifier();
		BookshelfController controller = (BookshelfController)OpenPageFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
		this.bookModel = controller.getCurrentBook();
		this.bookModel.addObserver(this);
		this.bookKey = bookModel.getBookId();
		View view =  inflater.inflate(R.layout.fragment_content, container, false);
		this.activity = (ActivityOverview)getActivity();
		findViews(view);
		messageView.setVisibility(View.GONE);
		tocEntries = bookModel.getTocEntries();
		Intent intent=getActivity().getIntent();
		isBookStatusBlank =intent.getStringExtra("bookStatus").equals("");
		launchedFromBookshelf = intent.getBooleanExtra("isLaunchedFromBookshelf", false); 
		// The position is computed before setTocEntries because that call hands hasCurrentItem,
		// which findCurrentPosition sets, to the adapter.
		int position = findCurrentPosition();
		setTocEntries(tocEntries);
		setNavigator((BookmarkCallback)getActivity());
		viewReady = true;
		// The list scrolls to the current section only when the overview was not opened from the
		// bookshelf.
		if (!launchedFromBookshelf)
			tocList.setSelectedGroup(position);
		return view;
	}

	@Override
	public void onDestroyView() {
		if(bookModel != null){
			// Removes the observer added in onCreateView so book events stop reaching a fragment
			// whose views are gone.
			this.bookModel.deleteObserver(this);
		}
		super.onDestroyView();
	}
}
