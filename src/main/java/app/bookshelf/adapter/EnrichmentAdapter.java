/*
 * Shows an expandable list of chapters whose children are topic maps, each of which lists its
 * enrichment ContentItems in an embedded ListView. Chapter maps supply "chapName", "isSample" and
 * "topics", and topic maps supply "topicName" and "list_enrichment". The "isSample" flag decides
 * whether a chapter can be used: when it is false, the header text and the inner lists are drawn
 * at half alpha and the inner list is disabled. Tapping an item in an enabled list calls
 * openEnrichment, which a subclass must override. Item events from the inner adapter are also
 * passed to the activity as a BookmarkCallback.
 */
package app.bookshelf.adapter;

import android.app.Activity;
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

import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.overview.BookmarkCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class EnrichmentAdapter extends BaseExpandableListAdapter {
	private final Activity activity;
	private final ArrayList<HashMap<String, Object>> chapters;
	/**
	 * The constructor casts the activity to this type, so the activity must implement
	 * BookmarkCallback.
	 */
	private final BookmarkCallback listener;

	public EnrichmentAdapter(Activity activity, ArrayList<HashMap<String, Object>> chapters) {
		this.activity = activity;
		this.chapters = chapters;
		this.listener = (BookmarkCallback) activity;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getTopics(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final HashMap child = (HashMap) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.adapter_enrichment_row, null);
		}

		// The chapter's Boolean is unboxed below, so every chapter map needs an "isSample" entry.
		Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");
		
		TextView txtContent = (TextView) convertView.findViewById(R.id.txt_content);
		ListView listView = (ListView) convertView.findViewById(R.id.listview_);
		View hView = convertView.findViewById(R.id.header_divider);

		final ArrayList<ContentItem> enrichmentList = (ArrayList<ContentItem>) child.get("list_enrichment");
		String topicName = (String) child.get("topicName");
		int size = activity.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
		int dividerHeight = activity.getResources().getDimensionPixelSize(R.dimen.dividerHeightSmall);
		int innerSize = activity.getResources().getDimensionPixelSize(R.dimen.innerSizeEnrichment);
		// The row height includes one divider, e.g. 48px item + 1px divider = 49px, so 4 items
		// with 20px inner size give 4*49+20 = 216px.
		size += dividerHeight;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (enrichmentList.size() * size) + innerSize);
		listView.setLayoutParams(layoutParams);

		// A new inner adapter is built per bind; its item events run the base handling first and
		// are then forwarded to the callback with the same position and item.
		EnrichmentAdapter2 adapter = new EnrichmentAdapter2(activity, R.layout.adapter_enrichment_listcontent, enrichmentList, topicName, isSample) {
			@Override
			public void onItemEvent(int position, ContentItem item) {
				super.onItemEvent(position, item);
				listener.onItemSelected(position, item);
			}
		};
		listView.setAdapter(adapter);

		txtContent.setText(topicName);

		if (topicName.equals("")) {
			hView.setVisibility(View.GONE);
			txtContent.setVisibility(View.GONE);
		} else {
			hView.setVisibility(View.VISIBLE);
			txtContent.setVisibility(View.VISIBLE);
		}

		// Sample chapters are fully opaque and clickable; other chapters are dimmed and disabled,
		// and no click listener is set on this bind.
		if (isSample) {
			listView.setAlpha(1f);
			listView.setEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String url = enrichmentList.get(position).getUrl();
					// The item's spine id is what is passed on as the title.
					String title = enrichmentList.get(position).getSpineId();
					openEnrichment(url, title);
				}
			});
		} else {
			listView.setAlpha(0.5f);
			listView.setEnabled(false);
		}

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
		String chapName = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.adapter_header_content, null);
		}

		TextView txtChapName = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView imgToggle = (ImageView) convertView.findViewById(R.id.img_arrow);

		txtChapName.setText(chapName);
		// Baseline styling; the branch below then sets the expanded or collapsed look.
		convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
		txtChapName.setTextColor(activity.getResources().getColor(R.color.dark_grey));

		Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");

		if (isExpanded) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
			txtChapName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			imgToggle.setBackgroundResource(R.drawable.ic_list_expanded);
		} else {
			convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
			txtChapName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			imgToggle.setBackgroundResource(R.drawable.ic_list_collapse_blue);
		}

		// Dims only the chapter title for non-sample chapters, matching the dimmed child lists.
		if (!isSample) {
			txtChapName.setAlpha(0.5f);
		} else {
			txtChapName.setAlpha(1f);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reads the "topics" key, which differs from the "topicsBookMark" key used for bookmarks.
	 */
	private ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		return (ArrayList<HashMap<String, Object>>) chapters.get(groupPosition).get("topics");
	}

	// Hook overridden by subclasses.
	public void openEnrichment(String url, String title) {
		// Gets the tapped item's URL and spine id; without an override, `throw null` raises a
		// NullPointerException.
		throw null;
	}
}
