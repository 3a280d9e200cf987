/*
 * Draws one row per option, ticked when the option is in the selected list, and writes each user
 * click back into that same list object, the adapter's only changing state.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

/**
 * Checkbox list of the member status filters; ticking and unticking edits the selected list in
 * place, which GroupFilterPopup hands to the screen on apply.
 */
public class FilterAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<String> options;
	private final ArrayList<String> selected;

	public FilterAdapter(Activity activity, ArrayList<String> options, ArrayList<String> selected) {
		this.activity = activity;
		this.options = options;
		// Keeps the caller's list reference rather than a copy, so every edit here shows through
		// to the caller.
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public String getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.adapter_feeds_annotation_filter_content, parent, false);
		}
		final String option = options.get(position);
		((TextView) row.findViewById(R.id.txtFeedsContent)).setText(option);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.chkboxFeedsContent);
		// The box is set before the listener is attached, and setChecked fires no click listener,
		// so binding a row never edits the list.
		checkBox.setChecked(selected.contains(option));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removing first keeps an option in the list at most once: with [Active], ticking
				// Pending gives [Active, Pending], and then unticking Active gives [Pending].
				selected.remove(option);
				if (((CheckBox) view).isChecked()) {
					selected.add(option);
				}
			}
		});
		return row;
	}
}
