/*
 * Presents a table of contents as an expandable list in which each group map gives a
 * "categoryTitle" header and a "children" list of row maps. A child row shows either a numbered
 * section ("sectionIndex" and "label") or a nested level title ("categoryTitle"), indented by its
 * "level". Until the user taps any arrow, binding a group header expands that group, so the whole
 * tree starts open; after the first tap, the shared userToggled flag stops this for every group.
 * The parent passed to getGroupView must be an ExpandableListView, since both the auto-expansion
 * and the arrow handler cast it.
 */
package app.bookshelf.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppGlobals;

import java.util.ArrayList;
import java.util.HashMap;

public class TocExpandableAdapter2 extends BaseExpandableListAdapter  {

	private ArrayList<HashMap<String, Object>> groups;
	private final Context context;
	/**
	 * This is shared by all groups: one tap on any arrow turns off automatic expansion everywhere,
	 * and nothing sets it back.
	 */
	private boolean userToggled = false;
	
	public TocExpandableAdapter2(Context context,
			ArrayList<HashMap<String, Object>> groups) {
		this.context = context;
		this.groups = groups;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Every group map must hold an ArrayList under "children"; getChildrenCount reads the same
		// key.
		ArrayList<HashMap<String, Object>> allItems = (ArrayList<HashMap<String, Object>>)this.groups.get(groupPosition).get(
				"children");
		return allItems.get(childPosition);

		
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		HashMap<String, Object> child = (HashMap<String, Object>) getChild(
				groupPosition, childPosition);
		View v = convertView;
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(R.layout.adapter_psp_row, null);
		}
		LinearLayout mainLinearLayout = (LinearLayout) v
				.findViewById(R.id.mainPspLayout);
		TextView txtContent = (TextView) v.findViewById(R.id.txt_content);
		View viewContentSeparator = (View) v
				.findViewById(R.id.view_content_seprator);

		RelativeLayout parentLevelPSP = (RelativeLayout) v
				.findViewById(R.id.layout_psp);

		TextView txtNumber = (TextView) v.findViewById(R.id.txt_number);
		// Both "isLevel" and "level" are unboxed, so each child map must contain them.
		boolean isLevel = (Boolean) child.get("isLevel");
					
		int level = (Integer) child.get("level");
		int levelMarginRightPadding = context.getResources().getDimensionPixelSize(
				R.dimen.contentTextPadding);

		// Indent the row according to its level
		LinearLayout.LayoutParams paramChildLevelPSP = (LinearLayout.LayoutParams) parentLevelPSP
				.getLayoutParams();
		// The indent grows linearly with depth: with a 16 px content padding, level 0 gets no
		// margin and level 2 gets 32 px. The existing params object is changed in place rather
		// than replaced.
		paramChildLevelPSP.leftMargin = levelMarginRightPadding * level;
		if (!isLevel) {
			// Concatenation turns any index object into text, and a missing key shows as "null".
			String index = "" + child.get("sectionIndex");
			txtNumber.setVisibility(View.VISIBLE);
			txtNumber.setText(index);
			txtContent.setText((String) child.get("label"));
		} else {
			txtNumber.setVisibility(View.GONE);
			txtContent.setText((String) child.get("categoryTitle"));

		}
		// The child map is stored on the row layout's tag, so code holding the row view can get
		// back the entry it shows.
		mainLinearLayout.setTag(child);

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<HashMap<String, Object>> allItems = (ArrayList<HashMap<String, Object>>)this.groups.get(groupPosition).get(
				"children");
		return allItems.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);

	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView( final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {

		HashMap<String, Object> group = (HashMap<String, Object>) getGroup(groupPosition);
		View v = convertView;
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(R.layout.adapter_header_content, null);
		}

		// This runs on each header bind, without animation, and expanding a group that is already
		// open changes nothing.
		if(!userToggled){
			// Expand all TOC item initially on loading
			((ExpandableListView) parent).expandGroup(groupPosition, false);
		}
		
		TextView txtChapterName = (TextView) v
				.findViewById(R.id.txt_chapter_name);
		final ImageView imgArrow = (ImageView) v.findViewById(R.id.img_arrow);
		txtChapterName.setText((String) group.get("categoryTitle"));

		txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));

		
		
		// The arrow shows only for groups with children. Expanded groups get the selected colour
		// and the expanded arrow, and collapsed ones get the selector and the collapse arrow.
		// Empty groups hide the arrow and keep whatever background the view already had.
		if (isExpanded && this.getChildrenCount(groupPosition) != 0) {
			imgArrow.setVisibility(View.VISIBLE);
			v.setBackgroundColor(context.getResources().getColor(
					R.color.overviewListSelected));
			txtChapterName.setTextColor(context.getResources().getColor(
					R.color.dark_grey));
			imgArrow.setBackgroundResource(R.drawable.ic_list_expanded);
		} else {
			if (!isExpanded && this.getChildrenCount(groupPosition) != 0) {
				v.setBackgroundResource(R.drawable.list_enrichment_selector);
				
				imgArrow.setBackgroundResource(R.drawable.ic_list_collapse_blue);
				
				txtChapterName.setTextColor(context.getResources().getColor(
						R.color.dark_grey));
				imgArrow.setVisibility(View.VISIBLE);
			} else {
				imgArrow.setVisibility(View.GONE);
			}
		}
		imgArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The flag is set before toggling, so the rebind that follows does not immediately
				// re-expand a group the user just collapsed.
				userToggled = true;
				
				// isExpanded is the value captured when this header was bound, so a tap inverts
				// the state the header was drawn with.
				if (isExpanded) {
					((ExpandableListView) parent).collapseGroup(groupPosition);
				} else {
					((ExpandableListView) parent).expandGroup(groupPosition,
							true);
				}
			}
		});
		Log.d("spine-","ReaderGlobal.tocHighlightID="+AppGlobals.tocHighlightId);
		
		

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
}
