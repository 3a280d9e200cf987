/*
 * Backs a checkbox list of groups. Each row shows a group's title and a checkbox, which is checked
 * when the group's id appears in the selectedIds list passed in. getView recycles rows through a
 * FilterViewHolder kept as the row's tag. On every bind it installs a new click listener that
 * captures that row's id, so a recycled row reports the group it currently shows. Clicks go to
 * onFilterSelected or onFilterDeselected according to the new checked state, and the adapter only
 * reads selectedIds, never changing it.
 */
package app.bookshelf.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

public class AnnotationFilterAdapter extends BaseAdapter {

    private final ArrayList<Group> items;
    private final Activity activity;
    private final ArrayList<String> selectedIds;
    private final Typeface typeface;

    public AnnotationFilterAdapter(Activity activity, ArrayList<Group> items, ArrayList<String> selectedIds) {
        this.activity = activity;
        this.items = items;
        this.selectedIds = selectedIds;
        this.typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold_A.ttf");
    }

    @Override
    public String getItem(int position) {
        // Returns the group's title rather than the Group itself.
        return items.get(position).getTitle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list rather than failing.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            // Runs only for a new row; the holder stored as its tag lets later binds skip the
            // findViewById lookups.
            rowView = inflater.inflate(R.layout.adapter_feeds_annotation_filter_content, null);
            FilterViewHolder viewHolder = new FilterViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtFeedsContent);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.chkboxFeedsContent);
            rowView.setTag(viewHolder);
        } else {
            ((FilterViewHolder) rowView.getTag()).checkBox.setChecked(false);
        }
        FilterViewHolder holder = (FilterViewHolder) rowView.getTag();
        holder.titleView.setText(items.get(position).getTitle());
        // Checked state is recomputed from selectedIds on every bind, so a recycled row never
        // keeps the previous group's tick.
        holder.checkBox.setChecked(selectedIds.contains(items.get(position).getId()));

        final String id = items.get(position).getId();
        // The listener is replaced on each bind and reads the state after the click has toggled
        // it, so checked means the user just selected the group.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CheckBox cb = (CheckBox) v;

                if (cb.isChecked()) {
                    onFilterSelected(id);
                } else {
                    onFilterDeselected(id);
                }
            }
        });
        return rowView;
    }

    /**
     * Called by the row listener with the group id when its checkbox becomes checked;
     * onFilterDeselected gets the id when it is cleared.
     */
    public void onFilterSelected(String id) {
        throw (new NullPointerException());
    }

    public void onFilterDeselected(String id) {
        throw (new NullPointerException());
    }

    static class FilterViewHolder {
        protected TextView titleView;
        protected CheckBox checkBox;

    }
}
