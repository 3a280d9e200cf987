/*
 * Shows chapters and their topics in an expandable list, where both chapter ids and topic ids can
 * be selected. The ids are kept in one flat working list that is written into the FilterState's
 * selected chapters after each change. onCreateView binds the views, reads the state and seeds the
 * ids from the selected chapters, or from the pending chapters when none are selected. It then
 * loads the chapters from the host (the feeds filter or the enrichments filter), builds the
 * adapter and expands each chapter that has topics. Group clicks are consumed, and clear-all
 * removes every chapter and topic id of the listed chapters.
 */
package com.tordenex.reader.feeds.Filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.FeedsFilterAdapter;
import app.download2.AppConstants;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.overview.EnrichmentsFilterActivity;
import com.tordenex.overview.FilterState;

import java.util.ArrayList;

public class TopicFilterFragment extends Fragment {

	private TextView clearAllView;
	private FilterState filterData;
	private ArrayList<String> selectedItems;
	private FeedsFilterAdapter chapterAdapter;
	private ArrayList<Book> chapters;
	private ExpandableListView chapterList;

	View.OnClickListener clearAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.txt_clearAll:
					clearAll();
					break;
			}
		}
	};

	/**
	 * Acts only on a change of state; asking for the current state does nothing.
	 */
	private void setClearAllEnabled(boolean enabled) {
		if(enabled && !clearAllView.isEnabled()) {
			clearAllView.setEnabled(true);
			clearAllView.setBackgroundResource(R.drawable.expand_all_selector);
		} else if(!enabled && clearAllView.isEnabled()) {
			clearAllView.setEnabled(false);
			clearAllView.setBackgroundColor(getActivity().getResources().getColor(R.color.expandAllLightBackground));
		}
	}

	/**
	 * Chapters without topics stay collapsed; for example, child counts [2, 0, 3] expand groups 0
	 * and 2. This needs the adapter to be set already.
	 */
	private void expandGroups() {
		int groupCount = chapterAdapter.getGroupCount();
		for(int i = 0; i < groupCount; i++) {
			if(chapterAdapter.getChildrenCount(i) == 0) {
				continue;
			}
			chapterList.expandGroup(i);
		}
	}

	/**
	 * saved selections from filterData during onCreateView.
	 */
	private void loadSelectedItems() {
		// A non-null selected list holds edits that have not been applied and takes precedence
		// over the pending one. The copy keeps this fragment's edits off the state's lists until
		// they are written back.
		if(filterData.getSelectedChapters() != null) {
			selectedItems = new ArrayList<>(filterData.getSelectedChapters());
		} else {
			selectedItems = new ArrayList<>(filterData.getPendingChapters());
		}
	}

	private void clearAll(){
		if(clearAllView.isEnabled()) {
			removeUnselected();
			setClearAllEnabled(false);
		}
	}

	/**
	 * Drops every chapter id and topic id from the current selection.
	 */
	private void removeUnselected() {
		// Ids that do not belong to a listed chapter or its topics survive, and each matching id
		// loses one copy. Every chapter's getTopics must be non-null, and the cleaned list goes to
		// both filterData and the adapter.
		String tempStr;
		for (int i =0; i<chapters.size();i++){
			tempStr = chapters.get(i).getId();
			if(selectedItems.contains(tempStr)){
				selectedItems.remove(chapters.get(i).getId());
			}
			ArrayList<Book.Topic> chapterTopics = chapters.get(i).getTopics();
			int size = chapterTopics.size();
			for (int k=0; k<size ;k++) {
				tempStr = chapterTopics.get(k).getId();
				if(selectedItems.contains(tempStr)){
					selectedItems.remove(chapterTopics.get(k).getId());
				}
			}
		}

		filterData.setSelectedChapters(selectedItems);

		chapterAdapter.setSelectedKeys(selectedItems);
	}

	private void createAdapter() {
		// Both callbacks write the list back and redraw the list after each change. addSelection
		// does not check for duplicates.
		chapterAdapter = new FeedsFilterAdapter(getActivity(), chapters, selectedItems){
			@Override
			public void addSelection(String topic) {
				selectedItems.add(topic);
				filterData.setSelectedChapters(selectedItems);
				chapterAdapter.notifyDataSetChanged();
				if(hasSelection()) {
					enableClearAll();
				}
			}

			@Override
			public void removeSelection(String topic) {
				selectedItems.remove(topic);
				filterData.setSelectedChapters(selectedItems);
				chapterAdapter.notifyDataSetChanged();
				// Clear-all is disabled only once the last id is removed.
				if(selectedItems.size() <= 0) {
					setClearAllEnabled(false);
				}
			}
		};

	}

	private void disableGroupClick() {
		// Returning true consumes header clicks, so chapters stay in the expanded state that
		// expandGroups sets.
		chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				return true;
			}
		});
	}

	private void bindViews(View view) {
		chapterList = (ExpandableListView) view.findViewById(R.id.chapter_topic_list);
		clearAllView = (TextView) view.findViewById(R.id.txt_clearAll);
		clearAllView.setOnClickListener(clearAllListener);
		disableGroupClick();
	}

	private boolean hasSelection() {
		return selectedItems.size() > 0;
	}

	private void setupList() {
		// Any host other than FeedsFilterActivity is cast to EnrichmentsFilterActivity, so the
		// host must be one of the two.
		if (getActivity() instanceof FeedsFilterActivity) {
			chapters = ((FeedsFilterActivity) getActivity()).getAnnotationTypes();
		} else {
			chapters = ((EnrichmentsFilterActivity) getActivity()).getFilterItems();
		}

		createAdapter();
		chapterList.setAdapter(chapterAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the clear-all state from whatever selection was loaded or edited.
		if(hasSelection()) {
			enableClearAll();
		} else {
			setClearAllEnabled(false);
		}
	}

	public void enableClearAll() {
		if(clearAllView != null) {
			setClearAllEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filter_chapter, container, false);
		bindViews(view);
		// The state must be read before loadSelectedItems and setupList, which both dereference
		// filterData.
		filterData = (FilterState) getArguments().getSerializable(AppConstants.feedsModelKey);
		loadSelectedItems();
		setupList();
		// Runs after setupList because expanding groups needs the adapter attached.
		expandGroups();
		return view;
	}
}
