package app.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

/**
 * Checkbox list of annotation (or enrichment) types for the feeds filter. The adapter keeps its
 * own copy of the checked types and reports every change through onItemSelected and
 * onItemDeselected, which the filter overrides.
 */
public class AnnotationListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<String> types;
	private final ArrayList<String> selectedTypes = new ArrayList<String>();

	public AnnotationListAdapter(Context context, ArrayList<String> types, ArrayList<String> selectedTypes) {
		this.context = context;
		this.types = types;
		setSelectedTypes(selectedTypes);
	}

	public void setSelectedTypes(ArrayList<String> selectedTypes) {
		this.selectedTypes.clear();
		if (selectedTypes != null) {
			this.selectedTypes.addAll(selectedTypes);
		}
	}

	/**
	 * A filter that was never applied has no checked types to show.
	 */
	public void setApplied(boolean applied) {
		if (!applied) {
			selectedTypes.clear();
		}
	}

	@Override
	public int getCount() {
		return types == null ? 0 : types.size();
	}

	@Override
	public String getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.adapter_feeds_annotation_filter_content, parent, false);
		}
		final String type = types.get(position);
		((TextView) row.findViewById(R.id.txtFeedsContent)).setText(type);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.chkboxFeedsContent);
		checkBox.setChecked(selectedTypes.contains(type));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((CheckBox) view).isChecked()) {
					selectedTypes.add(type);
					onItemSelected(type);
				} else {
					selectedTypes.remove(type);
					onItemDeselected(type);
				}
			}
		});
		return row;
	}

	public void onItemSelected(String type) {
	}

	public void onItemDeselected(String type) {
	}
}
