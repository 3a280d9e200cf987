package com.tordenex.groups;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

/**
 * The members of the group being edited: name, e-mail and status, a remove toggle for every
 * member and a resend toggle for invitations (status "pending" or "rejected"). A member marked
 * for removal (admin flag) or resend (pending flag) keeps its filled icon and disables the other
 * toggle. Both toggles carry the member as tag and go to onItemClick.
 */
public class MemberAdapter extends BaseAdapter implements View.OnClickListener {

	private final Activity activity;
	private final ArrayList<GroupMember> members;

	public MemberAdapter(Activity activity, ArrayList<GroupMember> members) {
		this.activity = activity;
		this.members = members;
	}

	@Override
	public int getCount() {
		return members == null ? 0 : members.size();
	}

	@Override
	public GroupMember getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupMember member = members.get(position);
		int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);

		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding, padding, padding);

		TextView details = new TextView(activity);
		String name = member.getName();
		details.setText((name == null || name.equals("") ? member.getEmail() : name + "\n" + member.getEmail())
				+ "\n" + member.getRole());
		row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// Joined members get a hidden resend toggle, so the screen's sibling look-up finds one in every row.
		boolean invitation = "pending".equals(member.getRole()) || "rejected".equals(member.getRole());
		addToggle(row, R.id.user_resend, member.isPending() ? R.drawable.ic_resend_filled : R.drawable.ic_resend,
				member, !member.isAdmin(), padding).setVisibility(invitation ? View.VISIBLE : View.GONE);
		addToggle(row, R.id.user_remove, member.isAdmin() ? R.drawable.ic_remove_filled : R.drawable.ic_remove,
				member, !member.isPending(), padding);
		return row;
	}

	private TextView addToggle(LinearLayout row, int id, int icon, GroupMember member, boolean enabled, int padding) {
		TextView toggle = new TextView(activity);
		toggle.setId(id);
		toggle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		toggle.setPadding(padding, 0, padding, 0);
		toggle.setTag(member);
		toggle.setEnabled(enabled);
		toggle.setAlpha(enabled ? 1.0f : 0.5f);
		toggle.setOnClickListener(this);
		row.addView(toggle);
		return toggle;
	}

	@Override
	public void onClick(View view) {
		onItemClick(view);
	}

	public void onItemClick(View view) {
	}
}
