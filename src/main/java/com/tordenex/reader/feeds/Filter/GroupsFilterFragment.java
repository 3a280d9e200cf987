/*
 * Lists the groups from FeedsFilterActivity as a checkable filter and keeps a working list of
 * selected group ids, writing it into the FeedsModel from its arguments as allTags after each
 * change. onCreateView reads the model, loads the groups and seeds the ids from allTags, or from
 * selectedTags when allTags is null. The adapter callbacks add or remove ids and toggle the
 * clear-all control. clearAll removes the id of every listed group, and onResume sets the
 * control's enabled state from whether anything is selected.
 */
package com.tordenex.reader.feeds.Filter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.AnnotationFilterAdapter;
import app.download2.AppConstants;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public class GroupsFilterFragment extends Fragment {

	private TextView groupsHeader, clearAllView;
	private Typeface boldTypeface;
	private AnnotationFilterAdapter groupsAdapter;
	private ListView groupsList;

	ArrayList<String> selectedGroups;
	private FeedsModel filterData;

	/**
	 * bindViews starts this as an empty list, and loadSelectedGroups replaces it with the host's
	 * groups.
	 */
	ArrayList<Group> groups;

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

	private void clearAll() {
		if(clearAllView.isEnabled()) {
			removeUnselectedGroups();
			setClearAllEnabled(false);
		}
	}

	/**
	 * Removes one copy of each listed group's id, so ids of unlisted groups survive. The list is
	 * written back on every pass, so with zero groups setAllTags is never called, though the
	 * adapter is still redrawn.
	 */
	private void removeUnselectedGroups() {
		int count = groups.size();
		for(int i = 0; i < count; i++) {
			String groupId = groups.get(i).getId();
			selectedGroups.remove(groupId);
			filterData.setAllTags(selectedGroups);
		}
		groupsAdapter.notifyDataSetChanged();
	}

	private void loadSelectedGroups() {
		// The host must be FeedsFilterActivity.
		groups = ((FeedsFilterActivity) getActivity()).getBookshelfBooks();
		// A non-null allTags holds edits that have not been applied; Apply in the host moves it to
		// selectedTags and nulls it.
		if (filterData.getAllTags() != null) {
			selectedGroups = new ArrayList<>(filterData.getAllTags());
		} else {
			selectedGroups = new ArrayList<>(filterData.getSelectedTags());
		}
	}

	private void bindViews(View view) {
		groupsList = (ListView) view.findViewById(R.id.listGroups);
		groups = new ArrayList<>();
		groupsHeader = (TextView) view.findViewById(R.id.txtGroupsHeader);
		// boldTypeface must be loaded before bindViews runs.
		groupsHeader.setTypeface(boldTypeface);

		clearAllView = (TextView) view.findViewById(R.id.txt_clearAll);
		clearAllView.setOnClickListener(clearAllListener);
	}

	private boolean hasSelection() {
		return selectedGroups.size() > 0;
	}

	private void setupList() {
		groupsAdapter = new AnnotationFilterAdapter(getActivity(), groups, selectedGroups) {
			@Override
			public void onFilterSelected(String groupId) {
				// There is no duplicate check here, so the same id can be added twice and a later
				// deselect removes only one copy.
				selectedGroups.add(groupId);
				filterData.setAllTags(selectedGroups);
				if(hasSelection()) {
					enableClearAll();
				}
			}

			@Override
			public void onFilterDeselected(String groupId) {
				selectedGroups.remove(groupId);
				filterData.setAllTags(selectedGroups);
				// Clear-all is disabled only once the last id is removed.
				if(selectedGroups.size() <= 0) {
					setClearAllEnabled(false);
				}
			}
		};

		groupsList.setAdapter(groupsAdapter);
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
		// The null check covers calls made before bindViews has set the view.
		if(clearAllView != null) {
			setClearAllEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filter_groups, container, false);
		boldTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Roboto-Bold_A.ttf");
		bindViews(view);
		// The model must be read before loadSelectedGroups and setupList use it.
		filterData = (FeedsModel) getArguments().getSerializable(AppConstants.feedsModelKey);
		loadSelectedGroups();
		setupList();
		return view;
	}
}
