/*
 * Feeds an expandable list in which each group is a chapter map and each child is a topic map
 * holding that topic's bookmarks, and each child row embeds a ListView run by an anonymous
 * BookmarkListAdapter. Chapter maps are read by the keys "chapName", "chapterId" and
 * "topicsBookMark", and topic maps by "topicId", "topicName" and "list_bookmark". The chapter list
 * is kept as passed in, so removals made here change the caller's data. A delete in an inner list
 * runs removeBookmark, which prunes the bookmark, then an emptied topic, then an emptied chapter,
 * and then calls notifyDeleted. Row taps and edit clicks go to openBookmark and editBookmark,
 * which a subclass must supply.
 */
package app.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import app.bookshelf.data.model.Highlight;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkAdapter extends BaseExpandableListAdapter {
	/**
	 * One map per group, held by reference; removeBookmark removes entries from this same list in
	 * place.
	 */
	private final ArrayList<HashMap<String, Object>> chapters;
	private final Context context;

	public BookmarkAdapter(Context context, ArrayList<HashMap<String, Object>> chapters) {
		this.context = context;
		this.chapters = chapters;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getTopics(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The child is a topic map taken from the chapter's "topicsBookMark" list.
		HashMap child = (HashMap) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.adapter_enrichment_row, null);
		}

		TextView txtContent = (TextView) convertView.findViewById(R.id.txt_content);
		ListView listView = (ListView) convertView.findViewById(R.id.listview_);
		View hView = convertView.findViewById(R.id.header_divider);

		ArrayList<Highlight> bookmarks = (ArrayList<Highlight>) child.get("list_bookmark");
		String topicName = (String) child.get("topicName");
		// The inner ListView is given a fixed height that fits every bookmark at the fixed row
		// size, e.g. 3 bookmarks at 48px plus 16px padding gives 3*48+16 = 160px.
		int size = context.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
		int innerSize = context.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentContentForMobile);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (bookmarks.size() * size) + innerSize);
		listView.setLayoutParams(layoutParams);

		// A fresh inner adapter is built on every bind, wrapping the topic's own bookmark list
		// rather than a copy.
		BookmarkListAdapter adapter = new BookmarkListAdapter(context, R.layout.adapter_listcontent, bookmarks) {

			@Override
			public void deleteBookmark(String id, String chapterId, String topicId) {
				// removeBookmark changes the shared lists and refreshes this outer adapter before
				// the count is read, so notifyDeleted sees the chapter count after pruning, and 0
				// means no chapter remains.
				removeBookmark(id, chapterId, topicId);
				int size = chapters.size();
				notifyDeleted(id, size);
			}

			@Override
			public void editBookmark(String highlightId) {
				BookmarkAdapter.this.editBookmark(highlightId);
			}
		};
		listView.setAdapter(adapter);

		txtContent.setText(topicName);

		// A topic with an empty name hides its header text and divider, so its bookmarks show
		// straight under the chapter.
		if (topicName.equals("")) {
			hView.setVisibility(View.GONE);
			txtContent.setVisibility(View.GONE);
		} else {
			hView.setVisibility(View.VISIBLE);
			txtContent.setVisibility(View.VISIBLE);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the inner adapter shows, so the id belongs to
				// the tapped row.
				String highlightId = bookmarks.get(position).getId();
				openBookmark(highlightId);
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getTopics(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (String) chapters.get(groupPosition).get("chapName");
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final String chapName = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.adapter_header_content, null);
		}
		
		TextView txtChapName = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView imgToggle = (ImageView) convertView.findViewById(R.id.img_arrow);
		txtChapName.setText(chapName);
		// Default styling is applied first; the branch below then sets the expanded or collapsed
		// look.
		convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
		txtChapName.setTextColor(context.getResources().getColor(R.color.dark_grey));

		// Both branches set the background, text colour and arrow, because a recycled header may
		// still carry the other state.
		if (isExpanded) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
			txtChapName.setTextColor(context.getResources().getColor(R.color.dark_grey));
			imgToggle.setBackgroundResource(R.drawable.ic_list_expanded);
		} else {
			convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
			txtChapName.setTextColor(context.getResources().getColor(R.color.dark_grey));
			imgToggle.setBackgroundResource(R.drawable.ic_list_collapse_blue);
		}
		return convertView;
	}

	/**
	 * Matches the chapter by "chapterId", the topic by "topicId" and the bookmark by its id, and
	 * removes only the first matching bookmark in the topic. An emptied bookmark list removes its
	 * topic map, and an emptied topic list removes the chapter. E.g. chapter C with one topic T
	 * holding [a]: removing a empties T's list, so T goes, then C's topic list is empty and C
	 * goes. Ids that match nothing leave the data unchanged but still refresh the list.
	 */
	protected void removeBookmark(String bookmarkId, String chapterId, String topicId) {
		for (int i = 0; i < chapters.size(); i++) {
			String chapId = (String) chapters.get(i).get("chapterId");

			if (chapId.equals(chapterId)) {

				ArrayList<HashMap<String, Object>> topics = (ArrayList<HashMap<String, Object>>) chapters.get(i).get("topicsBookMark");

				for (int k = 0; k < topics.size(); k++) {
					String topicKey = (String) topics.get(k).get("topicId");

					if (topicKey.equals(topicId)) {

						ArrayList<Highlight> bookmarks = (ArrayList<Highlight>) topics.get(k).get("list_bookmark");

						for (int r = 0; r < bookmarks.size(); r++) {
							Highlight highlight = bookmarks.get(r);
							String _identifier = highlight.getId();

							if (_identifier.equals(bookmarkId)) {
								bookmarks.remove(r);
								break;
							}
						}

						if (bookmarks.isEmpty()) {
							topics.remove(k);
						}
					}
				}

				if (topics.isEmpty()) {
					chapters.remove(i);
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		// Returns the chapter's live topic list, not a copy.
		return (ArrayList<HashMap<String, Object>>) chapters.get(groupPosition).get("topicsBookMark");
	}

	// Hook overridden by subclasses.
	public void openBookmark(String bookmarkId) {
		// Gets the tapped bookmark's id; without an override, `throw null` raises a
		// NullPointerException.
		throw null;
	}

	// Hook overridden by subclasses.
	public void notifyDeleted(String identifier, int size) {
		// Gets the deleted id and the number of chapters left after pruning.
		throw null;
	}

	// Hook overridden by subclasses.
	public void editBookmark(String bookmarkId) {
		// Reached from the inner adapter's edit button through the override in getChildView.
		throw null;
	}
}
