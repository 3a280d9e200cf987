package com.tordenex.groups;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

/**
 * The user's groups of a book. Each row shows the group's name and code and its actions: join and
 * reject for a group the user is invited to, edit and delete for a teacher (role "2"), leave
 * otherwise; on phones the actions sit behind a menu button. Every action view has the id the
 * screen switches on and the tag "<invited>_<groupId>", and goes to onTagClick.
 */
public class GroupsAdapter extends BaseAdapter implements View.OnClickListener {

	private final Activity activity;
	private final ArrayList<Group> groups;
	private final String role;

	public GroupsAdapter(Activity activity, ArrayList<Group> groups, String role) {
		this.activity = activity;
		this.groups = groups;
		this.role = role;
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Group group = groups.get(position);
		boolean invited = group.hasStatusPending();
		String tag = invited + "_" + group.getId();
		int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);

		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(activity);
		title.setText(group.getTitle() + "\n(" + group.getGroupCode() + ")");
		row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (activity.getResources().getBoolean(R.bool.isTablet)) {
			if (invited) {
				addAction(row, R.id.txt_joinGroup_btn, R.string.MYGROUP_JOIN_GROUP, tag, padding);
				addAction(row, R.id.txt_reject_btn, R.string.MYGROUP_REJECT_INVITE, tag, padding);
			} else if (role.equals("2")) {
				addAction(row, R.id.txt_edit_btn, R.string.MYGROUP_EDIT, tag, padding);
				addAction(row, R.id.txt_delete_btn, R.string.MYGROUP_DELETE, tag, padding);
			} else {
				addAction(row, R.id.txt_leave_btn, R.string.MYGROUP_LEAVE_GROUP, tag, padding);
			}
		} else {
			ImageView menu = new ImageView(activity);
			menu.setId(R.id.img_popupwindow);
			menu.setImageResource(android.R.drawable.ic_menu_more);
			menu.setTag(tag);
			menu.setOnClickListener(this);
			row.addView(menu);
		}
		return row;
	}

	private void addAction(LinearLayout row, int id, int label, String tag, int padding) {
		TextView action = new TextView(activity);
		action.setId(id);
		action.setText(label);
		action.setTag(tag);
		action.setPadding(padding, 0, padding, 0);
		action.setTextColor(activity.getResources().getColor(R.color.orange));
		action.setOnClickListener(this);
		row.addView(action);
	}

	@Override
	public void onClick(View view) {
		onTagClick(view);
	}

	public void onTagClick(View view) {
	}
}
