/*
 * Shows the filter types offered by the host activity as a selectable list, keeps its own working
 * list of selected types, and writes that list into the FilterState from its arguments after each
 * change. onCreateView reads the state, loads all types from the host (the feeds filter or the
 * enrichments filter) and seeds the selection from the selected topics, or from the pending topics
 * when none are selected. The adapter's select and deselect callbacks update the list and the
 * state and toggle the clear-all control. clearAll removes every offered type from the selection,
 * and onResume sets the control's enabled state from whether anything is selected.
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

import app.bookshelf.adapter.AnnotationListAdapter;
import app.download2.AppConstants;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.overview.EnrichmentsFilterActivity;
import com.tordenex.overview.FilterState;

import java.util.ArrayList;

public class AnnotationFilterFragment extends Fragment {

	private TextView header, clearAllView;
	private Typeface boldTypeface;
	private AnnotationListAdapter annotationAdapter;
	private ListView annotationList;
	/**
	 * allTypes is every type the host offers; selectedTypes is a copy owned by this fragment,
	 * which reaches filterData only through setSelectedTopics.
	 */
	private ArrayList<String> allTypes, selectedTypes;
	private FilterState filterData;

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
	 * Acts only on a change of state: enabling restores the selector background, disabling sets a
	 * flat light colour, and asking for the current state does nothing.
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
		// Clicks while the control is disabled are ignored.
		if(clearAllView.isEnabled()) {
			removeUnselected();
			setClearAllEnabled(false);
		}
	}

	/**
	 * Removes one copy of each offered type, so a selected entry not in allTypes survives; for
	 * example allTypes [A, B] with selection [A, C] leaves [C]. The result is then written to
	 * filterData and redrawn.
	 */
	private void removeUnselected() {
		int count = allTypes.size();
		for(int i = 0; i < count; i++) {
			String type = allTypes.get(i);
			selectedTypes.remove(type);
		}
		filterData.setSelectedTopics(selectedTypes);
		refreshAdapter();
	}

	private void setupList() {
		annotationAdapter = new AnnotationListAdapter(getActivity(), allTypes, selectedTypes) {
			@Override
			public void onItemSelected(String type) {
				// Guards against duplicates, so selecting a type that is already selected does not
				// add a second copy.
				if (!selectedTypes.contains(type)) {
					selectedTypes.add(type);
				}
				filterData.setSelectedTopics(selectedTypes);
				if(hasSelection()) {
					enableClearAll();
				}
			}

			@Override
			public void onItemDeselected(String type) {
				selectedTypes.remove(type);
				filterData.setSelectedTopics(selectedTypes);
				// Clear-all is disabled only once the last type is deselected.
				if(selectedTypes.size() <= 0) {
					setClearAllEnabled(false);
				}
			}
		};
		// After construction, the adapter is also given the working selection and the applied flag
		// from filterData.
		annotationAdapter.setSelectedTypes(selectedTypes);
		annotationAdapter.setApplied(filterData.isApplied());
		annotationList.setAdapter(annotationAdapter);
	}

	private void bindViews(View view) {
		annotationList = (ListView) view.findViewById(R.id.listAnnotation);
		clearAllView = (TextView) view.findViewById(R.id.txt_clearAll);
		header = (TextView) view.findViewById(R.id.txtAnnotationHeader);
		// The header label depends on the host: the feeds filter gets the annotation-types text,
		// and any other host gets the enrichment-types text.
		if(getActivity() instanceof FeedsFilterActivity) {
			header.setText(getActivity().getResources().getText(R.string.FEEDS_FILTER_ANNOTATION_TYPES));
		} else {
			header.setText(getActivity().getResources().getText(R.string.OVERVIEW_FILTER_ENRICHMENT_TYPES));
		}
		header.setTypeface(boldTypeface);
		clearAllView.setOnClickListener(clearAllListener);
	}

	private boolean hasSelection() {
		return selectedTypes.size() > 0;
	}

	private void loadSelectedTypes() {
		// The host must be FeedsFilterActivity or EnrichmentsFilterActivity, because any other
		// host is cast to the latter.
		if (getActivity() instanceof FeedsFilterActivity) {
			allTypes = ((FeedsFilterActivity) getActivity()).getChapterNames();
		} else {
			allTypes = ((EnrichmentsFilterActivity) getActivity()).getChapterFilters();
		}
		// A non-null selected list holds edits that have not been applied and takes precedence
		// over the pending list. In FeedsFilterActivity, Apply moves the selected list into
		// pending and Back nulls it.
		if (filterData.getSelectedTopics() != null) {
			selectedTypes = new ArrayList<>(filterData.getSelectedTopics());
		} else {
			selectedTypes = new ArrayList<>(filterData.getPendingTopics());
		}
	}

	private void refreshAdapter() {
		annotationAdapter.setSelectedTypes(selectedTypes);
		annotationAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// With an empty selection this still runs removeUnselected, which writes the empty list
		// into filterData as the selected topics and redraws the list.
		if(!hasSelection()) {
			removeUnselected();
		}
		if(hasSelection()) {
			enableClearAll();
		} else {
			setClearAllEnabled(false);
		}
	}

	/**
	 * The null check covers calls made before bindViews has set the view.
	 */
	public void enableClearAll() {
		if(clearAllView != null) {
			setClearAllEnabled(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filter_type, container, false);
		// The typeface is loaded before bindViews because bindViews applies it to the header.
		boldTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Roboto-Bold_A.ttf");
		bindViews(view);
		// The state must be read before loadSelectedTypes and setupList, which both dereference
		// filterData.
		filterData = (FilterState) getArguments().getSerializable(AppConstants.feedsModelKey);
		loadSelectedTypes();
		setupList();
		return view;
	}
}
