package app.bookshelf.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The bookshelf side drawer: items {key, value, subtitle} show value as the title and subtitle
 * under it; getItem gives the key the activity acts on. On the "eReader 1.0" shelf, whose books
 * open in the external viewer, the xAPI report and the bookshelf help overlay are left out.
 */
public class ItemList extends BaseAdapter {

	private static final List<String> NOT_FOR_EREADER = Arrays.asList("report", "Help Overlay");

	private final Activity activity;
	private final ArrayList<JSONObject> shownItems = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> items;
	private boolean eReaderMode;

	public ItemList(Activity activity, ArrayList<JSONObject> items) {
		this.activity = activity;
		setItems(items);
	}

	public void setItems(ArrayList<JSONObject> items) {
		this.items = items;
		selectShownItems();
	}

	public void setEReaderMode(boolean eReaderMode) {
		this.eReaderMode = eReaderMode;
		selectShownItems();
	}

	private void selectShownItems() {
		shownItems.clear();
		if (items == null) {
			return;
		}
		for (JSONObject item : items) {
			if (!eReaderMode || !NOT_FOR_EREADER.contains(item.optString("key"))) {
				shownItems.add(item);
			}
		}
	}

	@Override
	public int getCount() {
		return shownItems.size();
	}

	@Override
	public String getItem(int position) {
		return shownItems.get(position).optString("key");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		JSONObject item = shownItems.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.optString("value"));
		TextView subtitle = (TextView) row.findViewById(android.R.id.text2);
		String subtitleText = item.optString("subtitle");
		subtitle.setText(subtitleText);
		subtitle.setVisibility(subtitleText.equals("") ? View.GONE : View.VISIBLE);
		return row;
	}
}
