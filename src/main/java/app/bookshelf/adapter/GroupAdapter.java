/*
 * Shows a list of groups with a title, checkbox and divider per row, and keeps the caller's
 * selection list in step with the checkboxes. The list passed as selectedNames holds group ids and
 * is stored by reference, so checkbox clicks add to and remove from the caller's own list;
 * setSelected swaps in another list. A second private list collects the titles of checked groups.
 * onSelectionChanged is called after every click and also on every row bind.
 */
package app.bookshelf.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupAdapter extends BaseAdapter {

    private final List<Group> books;
    private final Activity activity;
    /**
     * Holds group ids, matched against Group.getId() in getView and in the click listener.
     */
    private ArrayList<String> selectedNames = new ArrayList<String>();
    private final ArrayList<String> selectedKeys = new ArrayList<String>();

    public GroupAdapter(Activity activity, List<Group> list, ArrayList<String> selectedNames) {
        this.activity = activity;
        this.books = list;
        this.selectedNames = selectedNames;
    }

    @Override
    public Group getItem(int position) {
        return books.get(position);
    }

    /**
     * Serialises the current id list, or returns null when the list is null.
     */
    public JSONArray getSelectedJson() {
        if (selectedNames != null) {
            return new JSONArray(selectedNames);
        }
        return null;
    }

    /**
     * Replaces the list reference without copying, then redraws so every checkbox follows the new
     * list.
     */
    public void setSelected(ArrayList<String> selected) {
        selectedNames = selected;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        if (books == null) {
            return 0;
        } else {
            return books.size();
        }
    }

    public void onSelectionChanged() {
        throw (new NullPointerException());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        Group curItem = books.get(position);
        String curTitle = curItem.getTitle();
        final String id = curItem.getId();
        if (rowView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_group, null);
            // configure view holder
            final GroupViewHolder viewHolder = new GroupViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.groups);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            viewHolder.divider = (View) rowView.findViewById(R.id.group_divider);

            // The listener is bound on every call, for new and recycled rows alike, so it always
            // captures the id and title of the group the row now shows.
            bindCheckListener(viewHolder, id, curTitle);

            rowView.setTag(viewHolder);
        } else {
            final GroupViewHolder viewHolder = (GroupViewHolder) rowView.getTag();
            viewHolder.checkBox.setChecked(false);
            bindCheckListener(viewHolder, id, curTitle);

        }

        GroupViewHolder holder = (GroupViewHolder) rowView.getTag();
        holder.titleView.setText(curTitle);
        holder.checkBox.setChecked(selectedNames.contains(id));
        onSelectionChanged();
        // The last row's divider is hidden but keeps its space; with 5 groups, position 4 is
        // INVISIBLE and positions 0 to 3 are VISIBLE.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    private void bindCheckListener(final GroupViewHolder viewHolder, final String id, final String curTitle) {
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    // The duplicate checks keep each id and title in their lists at most once, so
                    // the single remove below fully clears them.
                    if (!selectedNames.contains(id)) {
                        selectedNames.add(id);
                    }
                    if (!selectedKeys.contains(curTitle)) {
                        selectedKeys.add(curTitle);
                    }
                } else {
                    selectedNames.remove(id);
                    selectedKeys.remove(curTitle);
                }
                onSelectionChanged();
            }
        });

    }

    static class GroupViewHolder {
        protected TextView titleView;
        protected CheckBox checkBox;
        protected View divider;

    }
}
