/*
 * Shows books as groups and their topics as children, each with a checkbox that is checked when
 * its id is in the selected-keys list. Book ids and topic ids share that one list. Clicks never
 * edit the list directly: they call addSelection and removeSelection, which a subclass must
 * override. The boxes are set from items again on the next bind, for example after
 * setSelectedKeys, which swaps the list and refreshes. Checking a topic also selects its book,
 * checking a book selects all its topics, and unchecking a book clears the book and its topics.
 */
package app.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import com.tordenex.main.bookshelf.Book;

import java.util.ArrayList;

public class FeedsFilterAdapter extends BaseExpandableListAdapter {
	private final ArrayList<Book> groups;
	private final Context context;
	/**
	 * Not final, because setSelectedKeys replaces it; contains is a linear scan of it.
	 */
	private ArrayList<String> items;

	public FeedsFilterAdapter(Context context, ArrayList<Book> bookArray, ArrayList<String> items) {
		this.context = context;
		this.groups = bookArray;
		this.items = items;
	}

	/**
	 * A topic's id is its selection key, and the topic is found by position in the book's topic
	 * list.
	 */
	private String getChildKey(final int groupPosition, final int childPosition) {
		Book book = groups.get(groupPosition);
		Book.Topic topic = (Book.Topic) book.getTopics().get(childPosition);
		return topic.getId();
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		Book book = groups.get(groupPosition);
		Book.Topic topic = (Book.Topic) book.getTopics().get(childPosition);
		return topic.getTitle();
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		String strTitle = (String) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.adapter_filter_content, null);
		}

		TextView txtTopic = (TextView) convertView.findViewById(R.id.txtFeedsContent);
		TextView sepratorView = (TextView) convertView.findViewById(R.id.feedsFilterSeprator);

		CheckBox cb = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);

		String key = getChildKey(groupPosition, childPosition);
		// The checked state comes from items on every bind, since the row may be recycled from
		// another topic.
		cb.setChecked(items.contains(key));

		cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The key is looked up again at click time from the captured positions.
				String key = getChildKey(groupPosition, childPosition);

				// Unchecking a topic removes only that topic's key, and the book key stays
				// selected.
				if (items.contains(key)) {
					removeSelection(key);
					return;
				}
				
				if (!items.contains(key)) {
					// The book is selected before the topic. E.g. book B with topics t1 and t2 and
					// nothing selected: checking t1 calls addSelection(B) and then
					// addSelection(t1).
					String groupKey = getGroupKey(groupPosition);

					if (!items.contains(groupKey)) {
						addSelection(groupKey);
					}

					addSelection(key);
				}
			}
		});

		txtTopic.setText(strTitle);
		// The separator is set visible first because a recycled row may have hidden it, and it is
		// hidden again only for a group's last child.
		sepratorView.setVisibility(View.VISIBLE);

		if (isLastChild) {
			sepratorView.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		Book currentBook = groups.get(groupPosition);
		
		// A book with null topics counts as having no children.
		if (currentBook.getTopics() != null) {
			return currentBook.getTopics().size();
		}
		
		return 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		Book book = groups.get(groupPosition);
		return book.getTitle();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	public String getGroupKey(final int groupPosition) {
		Book book = groups.get(groupPosition);
		return book.getId();
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		final String strTitle = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.adapter_feeds_chapter_filter, null);
		}

		TextView txtFeedsHeader = (TextView) convertView.findViewById(R.id.txtFeedsHeader);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.chkboxFeeds);
		cb.setChecked(items.contains(getGroupKey(groupPosition)));

		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				CheckBox cb = (CheckBox) v;
				int size = getChildrenCount(groupPosition);
				String key = getGroupKey(groupPosition);

				// If the book is selected, the book and every topic are passed to removeSelection,
				// whether or not they were selected. Otherwise the book is added, plus only the
				// topics not yet present, e.g. B with t1 already selected adds B and t2.
				if (items.contains(key)) {
					removeSelection(getGroupKey(groupPosition));

					for (int i = 0; i < size; i++) {
						removeSelection(getChildKey(groupPosition, i));
					}
				} else {
					addSelection(getGroupKey(groupPosition));

					for (int j = 0; j < size; j++) {
						String childKey = getChildKey(groupPosition, j);

						if (items.contains(childKey) == false) {
							addSelection(childKey);
						}
					}
				}
			}
		});

		txtFeedsHeader.setText(strTitle);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * Swaps in the new key list and triggers a rebind, which sets every checkbox from it.
	 */
	public void setSelectedKeys(ArrayList<String> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	// Hook overridden by subclasses.
	public void addSelection(String key) {
		// Called for book or topic keys; without an override, `throw null` raises a
		// NullPointerException.
		throw null;
	}

	// Hook overridden by subclasses.
	public void removeSelection(String key) {
		// Called for each key to deselect, including topic keys that may not have been selected.
		throw null;
	}

}
