/*
 * Builds table-of-contents rows for an ExpandableListView from a list of Book groups, greying out
 * rows when content is not enriched or when filtering excludes non-sample books. Children take the
 * highlight when hideHighlight and highlightSelected are both false. Group headers take it when
 * only highlightSelected is true, and nothing is highlighted when hideHighlight is true.
 * highlightedId carries state between child binds so that only the first matching child drawn is
 * highlighted, and setData clears it. Header arrows toggle their group through the parent list.
 */
package app.bookshelf.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.main.bookshelf.Book.Topic;

import java.util.ArrayList;

/**
 * Two-level table of contents: each Book is a group and its topics are children. The entry whose
 * id equals AppGlobals.tocHighlightId is highlighted, on children or on group headers depending on
 * the flags.
 */
public class TocExpandableAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private ArrayList<Book> groups;
    /**
     * Id of the child that took the highlight; null until the first match is drawn after
     * construction or setData.
     */
    private String highlightedId;
    private Boolean filterEnabled = false;
    private Boolean isEnriched;
    private boolean hideHighlight;
    private boolean highlightSelected;

    public TocExpandableAdapter(Context context, ArrayList<Book> bounds, Boolean filterEnabled, Boolean isEnriched, boolean hideHighlight, boolean highlightSelected) {
        this.context = context;
        this.groups = bounds;
        this.filterEnabled = filterEnabled;
        this.isEnriched = isEnriched;
        this.hideHighlight = hideHighlight;
        this.highlightSelected = highlightSelected;
        highlightedId = null;
    }

    /**
     * Groups whose topic list is null count as empty here, as in getChildrenCount.
     */
    public int countNonEmptyGroups() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            if (getChildrenCount(i) != 0)
                count++;
        }
        return count;
    }

    /**
     * A matching header turns bold with the highlight text colour and background. Otherwise only
     * typeface and background are reset, so the text colour set by getGroupView stays.
     */
    public void applyGroupHighlight(Book tocItem, TextView txtChapterName, View listHeaderName, ImageView imgArrow) {
        if (tocItem.getId().equals(AppGlobals.tocHighlightId)) {
            txtChapterName.setTypeface(Typeface.DEFAULT_BOLD);
            txtChapterName.setTextColor(context.getResources().getColor(R.color.toc_highlight_txtcolor));
            listHeaderName.setBackgroundResource(R.color.toc_highlight_color);
        } else {
            txtChapterName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            listHeaderName.setBackgroundResource(R.color.overviewListSelected);
        }

    }

    public void applyChildHighlight(Topic tocItem, TextView txtContentName, View listItemName) {
        if (tocItem.getId().equals(AppGlobals.tocHighlightId)) {
            // The first matching child stores its id. Afterwards a matching child is highlighted
            // only if its getId() is the same String object, since the check uses ==; otherwise it
            // is drawn plain.
            if (highlightedId == null || highlightedId == tocItem.getId()) {
                //Mark only the first occurrence of the highlighted id
                highlightedId = tocItem.getId();
                txtContentName.setTypeface(Typeface.DEFAULT_BOLD);
                txtContentName.setTextColor(context.getResources().getColor(R.color.toc_highlight_txtcolor));
                listItemName.setBackgroundResource(R.color.toc_highlight_color);
            } else {
                txtContentName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                listItemName.setBackgroundResource(0);
            }
        } else {
            txtContentName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            listItemName.setBackgroundResource(0);
        }
    }


    /**
     * An empty list is ignored entirely, flags included, so the adapter keeps showing its previous
     * data.
     */
    public void setData(ArrayList<Book> groups, Boolean filterEnabled, Boolean isEnriched, boolean hideHighlight, boolean highlightSelected) {
        if (groups.size() > 0) {
            this.groups = groups;
            this.filterEnabled = filterEnabled;
            this.isEnriched = isEnriched;
            this.hideHighlight = hideHighlight;
            this.highlightSelected = highlightSelected;
            // Clearing the remembered id lets the first match in the new data take the highlight.
            highlightedId = null;
            notifyDataSetChanged();
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        Topic inShort;
        inShort = groups.get(groupPosition).getTopics().get(childPosititon);
        // Children are exposed as topic titles; getChildView casts this result to String.
        return inShort.getTitle();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_content_row, null);
        }
        TextView txtContentName = (TextView) convertView
                .findViewById(R.id.txt_content);
        final View listItemName = convertView.findViewById(R.id.view_content_seprator);
        txtContentName.setText(childText);
        Book selectedParent = (Book) groups.get(groupPosition);
        // Colour and enabled state are reset first because convertView may be a recycled row that
        // was greyed out.
        txtContentName.setTextColor(this.context.getResources().getColor(R.color.overviewDescColor));
        convertView.setEnabled(true);
        // A child is disabled when content is not enriched, or when filtering is on and its parent
        // book is not a sample; with isEnriched true, filterEnabled true and getForSample false,
        // it is disabled.
        if (!isEnriched || (filterEnabled && !selectedParent.getForSample())) {
            txtContentName.setTextColor(this.context.getResources().getColor(R.color.light_grey));
            convertView.setEnabled(false);
        }
        if (hideHighlight || highlightSelected) {
            txtContentName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            convertView.setBackgroundResource(0);
        } else {
            // Every row is first drawn highlighted, then applyChildHighlight reverts those that do
            // not match, receiving the whole row as the view whose background changes; a matching
            // row's highlight text colour replaces the disabled grey.
            txtContentName.setTypeface(Typeface.DEFAULT_BOLD);
            convertView.setBackgroundResource(R.color.toc_highlight_color);
            applyChildHighlight(groups.get(groupPosition).getTopics().get(childPosition), txtContentName, convertView);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // A null topic list counts as zero children.
        if (groups.get(groupPosition).getTopics() != null) {
            return groups.get(groupPosition).getTopics().size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns an empty title when there are no groups.
        if (groups != null && groups.size() > 0) {
            return groups.get(groupPosition).getTitle();
        } else {
            return "";
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded,
                             View convertView, final ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.adapter_header_content, null);
        }
        TextView txtChapterName = (TextView) convertView
                .findViewById(R.id.txt_chapter_name);
        ImageView img_arrow = (ImageView) convertView
                .findViewById(R.id.img_arrow);

        txtChapterName.setText(headerTitle);
        // Alpha, background and text colour are reset on each bind because convertView may carry
        // settings from another group.
        img_arrow.setAlpha(1f);
        if (isEnriched) {
            convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
        } else {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.listviewBackground));
        }
        txtChapterName
                .setTextColor(this.context.getResources().getColor(R.color.dark_grey));

        Book group = null;
        if (groups.size() > 0 && groupPosition < groups.size()) {
            group = groups.get(groupPosition);
        }
        String curGroupId = group.getId();

        // The arrow shows only for groups with children. Expanded groups use ic_list_expanded and
        // collapsed ones ic_list_collapse, or the selected variants when the group's id equals the
        // global highlight id. Without enrichment the arrow is half transparent.
        if (isExpanded && getChildrenCount(groupPosition) != 0) {
            int dwbleId = R.drawable.ic_list_expanded;
            if (curGroupId.equals(AppGlobals.tocHighlightId)) {
                dwbleId = R.drawable.ic_collapse_selected;
            }
            img_arrow.setVisibility(View.VISIBLE);
            if (isEnriched) {
                convertView.setBackgroundColor(this.context.getResources().getColor(R.color.overviewListSelected));
                txtChapterName
                        .setTextColor(this.context.getResources().getColor(R.color.dark_grey));
                img_arrow.setBackgroundResource(dwbleId);
            } else {
                convertView.setBackgroundColor(this.context.getResources().getColor(R.color.listviewBackground));
                img_arrow.setBackgroundResource(dwbleId);
                img_arrow.setAlpha(0.5f);

            }

        } else if (!isExpanded && getChildrenCount(groupPosition) != 0) {
            int dwbleId = R.drawable.ic_list_collapse;
            if (curGroupId.equals(AppGlobals.tocHighlightId)) {
                dwbleId = R.drawable.ic_expand_selected;
            }
            if (isEnriched) {
                convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
                img_arrow.setBackgroundResource(dwbleId);
            } else {
                convertView.setBackgroundColor(this.context.getResources().getColor(R.color.listviewBackground));
                img_arrow.setBackgroundResource(dwbleId);
                img_arrow.setAlpha(0.5f);

            }
            txtChapterName
                    .setTextColor(this.context.getResources().getColor(R.color.dark_grey));
            img_arrow.setVisibility(View.VISIBLE);
        } else {
            img_arrow.setVisibility(View.GONE);
        }
        // Applied last so the disabled rule shared with children overrides the expanded or
        // collapsed colours.
        if (!isEnriched || (filterEnabled && !group.getForSample())) {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.listviewBackground));
            txtChapterName.setTextColor(this.context.getResources().getColor(R.color.light_grey));
        }

        // isExpanded is the value captured when this header was bound; the click collapses the
        // group, or expands it with animation, through the parent ExpandableListView.
        img_arrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    ((ExpandableListView) parent).collapseGroup(groupPosition);
                } else {
                    ((ExpandableListView) parent).expandGroup(groupPosition, true);
                }
            }
        });
        Log.d("spine-", "ReaderGlobal.tocHighlightID=" + AppGlobals.tocHighlightId);
        // Headers are highlighted only in selected-highlight mode, the case in which getChildView
        // leaves children plain.
        if (!hideHighlight && highlightSelected) {
            applyGroupHighlight(group, txtChapterName, convertView, img_arrow);
        }
        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they do not stay tied to an item when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
