/*
 * Lets the user edit the group held by the shared mediator: rename it, mark members for removal,
 * and mark invitees for a resent invitation. Marks are kept as identifier strings in three lists,
 * and as flags on each GroupMember that the rows use for display: setAdmin marks a removal and
 * setPending marks a resend. The done button is enabled while any list is non-empty or the trimmed
 * name differs from the group title. Saving sends resends first, and onResendSuccess then submits
 * any rename and removals. The filters and the three lists go into the saved instance state, so a
 * recreated activity restores them instead of reloading.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.mediator.MyGroupsMediatorImpl;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.mediator.OpenPageFacade;

import app.download2.StoragePaths;
import app.ui.dialog.LoadingDialog;
import f.a.a.a.b.c_2;

import java.util.ArrayList;

/**
 * 	Edit page of My Group module to enable user perform following action 
 *  Change Group Name 
 *  Remove Memebers From Group
 *  Resend Invitation Mail
 */
public class MyGroupEditActivity extends BaseActivity implements ResultCallback,View.OnClickListener{


	/**
	 * Group chosen in the mediator; its title is the baseline for detecting a rename, and its
	 * member flags double as row marks.
	 */
	private Group groupModel;


	private TextView bookTitleView;
	private TextView bookAuthorView;
	private TextView filterByView;
	private TextView inviteMembersView;
	private TextView groupCodeView;
	private TextView requestStatusView;
	
	


	
	private Button doneButton;
	private Button cancelButton;

	private EditText groupNameInput;
	
	private RelativeLayout noInternetLayout;
	private ListView membersListView;
	private LinearLayout filterLayout;
	
	private ImageView bookCoverView;
	
	/**
	 * List containing the rcords selected by user for removal ie member who has already joint the book and pending record 
	 * which needs to be resend
	 */
	private final ArrayList<String> joinedRemovals = new ArrayList<String>();
	/**
	 * Emails of members whose role is "pending" or "rejected" that are marked for removal.
	 */
	private final ArrayList<String> pendingRemovals = new ArrayList<String>();
	/**
	 * Emails marked for a resent invitation; a row cannot be in this list and a removal list at
	 * once, because each mark disables the other button in the row.
	 */
	private final ArrayList<String> resendSelections = new ArrayList<String>();
	


	private MemberAdapter memberAdapter;
	private MyGroupsMediatorImpl myGroupsMediator;
	/**
	 * Filter keys ("joined", "pending", "rejected"), replaced wholesale by setFilters or by the
	 * restored bundle list.
	 */
	private ArrayList<String> selectedFilters = new ArrayList<String>();
	
	/**
	 * 
	 * Initial setup activity
	 */
	private void setupContent() {
		setContentView(R.layout.my_groups_edit_activity);
		
		//Hookup with the mediator
		myGroupsMediator = (MyGroupsMediatorImpl) OpenPageFacade.getInstance().retrieveMediator(
				"MyGroupsMediator");
		// Registers this screen with the mediator; finish() clears the registration again.
		myGroupsMediator.setEditActivity(this);
		
		groupModel = myGroupsMediator.getSelectedGroup();
		// initHeader must run first, because populateHeader and loadCover use the views it looks
		// up.
		initHeader();
		populateHeader();
		loadCover();
		setupActionBar();
		// The adapter must exist before setFilters below, because setFilters calls refreshGroup,
		// which notifies memberAdapter.
		setupList();
		
		//adding default filter for the activity
		setFilters(selectedFilters);

	}
	
	
	/**Reset all pending members so that 
	 * they are not marked for resend*/ 
	private void clearSelections() {
		// Clears only the resend flags; removal flags (admin) are left as they are.
		ArrayList<GroupMember> members = groupModel.getGroups();
		for (int i = 0; i < members.size(); i++) {
			GroupMember member = members.get(i);

			if (member.isPending()) {
				member.setPending(false);
			}
		}
	}

	
	/**
	 * Builds the display text for all the selected filters
	 */
	private String buildFilterText() {
		// The result starts with a space and joins labels with ", ", e.g. ["joined", "rejected"]
		// gives " " + JOINED + ", " + REJECTED.
		String filters = " ";

		for (int i = 0; i < selectedFilters.size(); i++) {
			if (i != 0) {
				filters = filters + ", ";
			}

			filters = filters + filterLabel(selectedFilters.get(i));

		}

		return filters;
	}
	
	/**
	 * Maps a filter key to its localized label; any other key gives null.
	 */
	private String filterLabel(String key) {
		if (key.equals("joined")) {
			return getString(R.string.JOINED);
		} else if (key.equals("pending")) {
			return getString(R.string.PENDING);
		} else if (key.equals("rejected")) {
			return getString(R.string.REJECTED);
		}

		return null;
	}
	

	private void saveGroup() {
		final String groupName = groupNameInput.getText().toString().trim();

		// A blank or whitespace-only name is rejected before anything is sent.
		if (groupName.length() <= 0) {
			AppUtils.showToast(this ,getString(R.string.MYGROUP_BLANK_GROUP_TILE_MESSAGE),Toast.LENGTH_SHORT);
			return;
		}

		hideKeyboard();
		groupNameInput.clearFocus();
		// Done stays disabled after a submit until a later edit or toggle enables it again.
		setEnabledWithAlpha(doneButton, false);
		hideNoInternet();
		// Resends take priority; a rename or removals chosen in the same save are submitted
		// afterwards by onResendSuccess.
		if (resendSelections.size() > 0) {			
			resendInvites();
			
		} else if (!groupName.equals(groupModel.getTitle())
				|| pendingRemovals.size() > 0 || joinedRemovals.size() > 0) {		
			submitChanges(groupName);
		}
	}
	
	
	/**
	 * method checks whether any of the action done button is to be enabled or not
	 */
	private void updateDoneButton() {
		final String groupName = groupNameInput.getText().toString().trim();
		// Example: title "Biology" and input " Biology " trim to equal, so with all three lists
		// empty done is disabled.
		boolean canSave = !groupName.equals(groupModel.getTitle())
				|| pendingRemovals.size() > 0 || joinedRemovals.size() > 0 || resendSelections.size() > 0;

		setEnabledWithAlpha(doneButton, canSave);
	}
	
	/**
	 * Enables or disables the other action button in the same member row
	 */
	private void setSiblingEnabled(View view, int id, boolean enabled) {
		// The remove and resend buttons must share the same parent row view; with no parent
		// nothing changes.
		View memberView = (View) view.getParent();

		if (memberView != null) {
			
			TextView otherButton = (TextView) memberView.findViewById(id);
			setEnabledWithAlpha(otherButton, enabled);
		}
	}
	
	private void onRemoveMember(GroupMember member, View sender) {
		
		// Any role other than "pending" or "rejected" is treated as joined and keyed by member id;
		// the other two are keyed by email.
		if (!member.getRole().equals("pending") && !member.getRole().equals("rejected")) {

			toggleMemberList(member, joinedRemovals, member.getId(), sender);

		} else {

			toggleMemberList(member, pendingRemovals, member.getEmail(), sender);

		}
	}
	
	/**
	 * Toggles the resend mark of the member
	 */
	private void onResendMember(GroupMember member, View sender) {
		TextView senderView = (TextView) sender;

		Drawable icon;
		// remove() returns true only if the email was already marked, so each click toggles the
		// mark; unmarking rechecks done because other changes may remain.
		if (resendSelections.remove(member.getEmail())) {
			icon = getResources().getDrawable(R.drawable.ic_resend);
			updateDoneButton();
			setSiblingEnabled(sender, R.id.user_remove, true);

			member.setPending(false);
		} else {
			resendSelections.add(member.getEmail());
			icon = getResources().getDrawable(R.drawable.ic_resend_filled);
			setEnabledWithAlpha(doneButton, true);
			setSiblingEnabled(sender, R.id.user_remove, false);

			member.setPending(true);
		}

		senderView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
	
	
	/**
	 * method hides the No Internet Text
	 */
	private void hideNoInternet() {
		// Also empties the status text, so the next appendStatus starts a fresh message.
		noInternetLayout.setVisibility(View.GONE);
		requestStatusView.setText("");
	}
	
	
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(groupNameInput.getWindowToken(), 0);
	}
	
	
	/**
	 * method initializes the header view
	 */
	private void initHeader() {
		View header;
		int orientation = getResources().getConfiguration().orientation;
		// In portrait the cover, title and author views come from the inflated header; in
		// landscape they are looked up in the activity layout instead.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			header = getLayoutInflater().inflate(R.layout.my_groups_edit_header_portrait, null);
			bookCoverView =  (ImageView) header.findViewById(R.id.img_book_cover);
			bookTitleView = (TextView) header.findViewById(R.id.txt_book_title_overview);
			bookAuthorView = (TextView) header.findViewById(R.id.txt_book_author_overview);
		}
		else {
			header = getLayoutInflater().inflate(R.layout.my_groups_edit_header_landscape, null);
			bookCoverView =  (ImageView) findViewById(R.id.img_book_cover);
			bookTitleView = (TextView) findViewById(R.id.txt_book_title_overview);
			bookAuthorView = (TextView) findViewById(R.id.txt_book_author_overview);
		}
		
		//Initialize the No internet view
		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
		requestStatusView = (TextView) findViewById(R.id.txt_request_status_info);
		

		//hook up the list view
		membersListView = (ListView) findViewById(R.id.list_invites);
		// The header is added here, before setupList calls setAdapter, which older ListView
		// versions require.
		membersListView.addHeaderView(header);
		
		LinearLayout layoutListHeader =  (LinearLayout) header.findViewById(R.id.layout_list_header);
		groupNameInput = (EditText) header.findViewById(R.id.group_name);
		groupCodeView = (TextView) header.findViewById(R.id.group_code);
		inviteMembersView = (TextView) header.findViewById(R.id.txt_invite_members);
		filterByView = (TextView) header.findViewById(R.id.txt_selected_filterby);
		doneButton = (Button) findViewById(R.id.btn_done);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		
		//hide the list item views for the mobile phone
		if(!getResources().getBoolean(R.bool.isTablet)){
			layoutListHeader.setVisibility(View.GONE);
		}
		
		filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
	}
	
	
	/**
	 * method shows the Filter selection Pop up menu 
	 * @param v view where filter options are to be displayed
	 */
	private void showFilterDialog(View v) {
		
		// Copy any previous filters into a new list so we can pass it to
		// the filter dialog.
		ArrayList<String> original = new ArrayList<String>();
		// The popup receives a copy, so it cannot change selectedFilters directly; they change
		// only through setFilters.
		original.addAll(selectedFilters);
		GroupFilterPopup filterDialog = new GroupFilterPopup(this, original);
		filterDialog.show(v);
	}
	
	/**
	 * Let's you invite new members
	 */
	private void onInviteMembers() {
		//see if the phone is actually connected
		final boolean iFlag = Boolean.valueOf(NetworkUtil.isNetworkAvailable(getApplicationContext()));
		// Without a network the invite screen is not opened; the status area and an alert report
		// it instead.
		if(iFlag){
			Intent i = new Intent(MyGroupEditActivity.this, MyGroupInviteMemberActivity.class);
			startActivity(i);
		}else{
			showNoInternet();
		}		
	}
	
	/**
	 * Dispatches a remove or resend click on a member row
	 */
	private void onMemberAction(View sender, GroupMember member) {
		hideNoInternet();
		// Clicks from views with other ids are ignored.
		int id = sender.getId();
		switch (id) {
		case R.id.user_remove:
			onRemoveMember(member, sender);
			break;
		case R.id.user_resend:
			onResendMember(member, sender);
			break;
		}

	}
	
	
	private void submitChanges(String groupName) {
		// The mediator gets copies, so later toggles do not alter the submitted lists; the marks
		// are cleared only when submitGroupEdit returns true, otherwise they remain for another
		// try.
		ArrayList<String> pendingRemovalsValues = new ArrayList<String>();
		pendingRemovalsValues.addAll(pendingRemovals);

		ArrayList<String> joinedRemovalsValues = new ArrayList<String>();
		joinedRemovalsValues.addAll(joinedRemovals);
		
		
		if(myGroupsMediator.submitGroupEdit(groupName, joinedRemovalsValues, pendingRemovalsValues)){
			joinedRemovals.clear();
			pendingRemovals.clear();
		}
	}
	
	private void resendInvites() {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(resendSelections);
		// Sends a copy of the resend emails with the flag true, where the invite screen passes
		// false for new addresses.
		myGroupsMediator.inviteMembers(list, true);
	}
	

	/**
	 * method sets up the Header action bar
	 */
	private void setupActionBar() {
		
		// The action bar exists because onCreate requests FEATURE_ACTION_BAR before the content
		// view is set.
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.blank_logo);
		actionBar.setTitle(getResources().getString(R.string.MYGROUP_EDIT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}
	
	/**
	 * Load the image into the UI.
	 */
	private void loadCover() {
		int scaledWidth = getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
		int scaledHeight = getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);
		// The cover is loaded only when the layout has the view; the loader falls back to no_cover
		// and scales to the overview dimensions.
		if (bookCoverView != null) {
			String bookId = myGroupsMediator.getAccount().getBookId();
			String filePath = StoragePaths.getInstance().getCoverPath(bookId);
			
			Bitmap bitmap = AppUtils.getImageLoader().loadImage(filePath, this, R.drawable.no_cover, scaledWidth, scaledHeight);
			bookCoverView.setImageBitmap(bitmap);
		}
	}
	
	
	/**
	 * Initialize of the list view view to display members data
	 */
	private void setupList() {
		ArrayList<GroupMember> filteredMembers = myGroupsMediator.getFilteredMembers();
		memberAdapter = new MemberAdapter(this, filteredMembers) {
			@Override
			public void onItemClick(View v) {
				super.onItemClick(v);

				// super runs first; only rows tagged with a GroupMember go on to onMemberAction.
				Object tag = v.getTag();

				if ((tag == null) || (tag instanceof GroupMember == false)) {
					return;
				}
				
				GroupMember member = (GroupMember) tag;
				
				//Handle the all the events generated on the List of members
				onMemberAction(v, member);
				
			}

		};

		membersListView.setAdapter(memberAdapter);
	}
	
	/**
	 * method shows the details of Group Record
	 */
	private void populateHeader() {
		
		// Populate the header above the list.
		groupCodeView.setText("("+groupModel.getGroupCode()+")");		
		// The watcher is attached before the setText below, so setting the title runs
		// updateDoneButton; done starts disabled unless restored marks exist.
		groupNameInput.addTextChangedListener(groupNameWatcher);		
		filterLayout.setOnClickListener(this);
		inviteMembersView.setOnClickListener(this);
			
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		bookTitleView.setText(myGroupsMediator.getAccount().getTitle());
		String author = myGroupsMediator.getAccount().getAuthor();
		// The author is trimmed and prefixed with the localized "by" only when non-empty;
		// otherwise it is shown as it is, null included.
		if (author != null && (author = author.trim()).length() > 0) {
			String by = getResources().getString(R.string.COMMON_BY);
			author = by + " " + author;
		}
		
		bookAuthorView.setText(author);
		groupNameInput.setText(groupModel.getTitle());
	
	}
	
	
	TextWatcher groupNameWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			updateDoneButton();
		}

	};
	private void toggleMemberList(GroupMember member, ArrayList<String> list, String identifier,
			View sender) {
		TextView senderView = (TextView) sender;

		Drawable icon;
		// Same toggle as onResendMember: a second click unmarks, clears the admin flag and
		// re-enables the row's resend button.
		if (list.remove(identifier)) {
			icon = getResources().getDrawable(R.drawable.ic_remove);
			updateDoneButton();
			setSiblingEnabled(sender, R.id.user_resend, true);
			member.setAdmin(false);
		} else {
			list.add(identifier);
			icon = getResources().getDrawable(R.drawable.ic_remove_filled);
			setEnabledWithAlpha(doneButton, true);
			setSiblingEnabled(sender, R.id.user_resend, false);
			member.setAdmin(true);
		}

		senderView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
	
	/**
	 * Sets the view enabled state and dims it when disabled
	 */
	public void setEnabledWithAlpha(View view, boolean enabled) {
		// A disabled view is drawn at half opacity.
		view.setAlpha(enabled ? 1.0f : 0.5f);
		view.setEnabled(enabled);
	}
	
	
	/**
	 * Called when the invitations were resent successfully
	 */
	public void onResendSuccess() {
		// Example: a save with a resend and a rename first sends only the resend; here the rename
		// is then submitted. With nothing left, the resend flags are cleared and the rows redrawn.
		resendSelections.clear();

		String message = getString(R.string.MYGROUP_RESEND_SUCCESS_MESSAGE);
		appendStatus(message);

		String groupName = groupNameInput.getText().toString().trim();

		if (!groupName.equals(groupModel.getTitle())
				|| pendingRemovals.size() > 0 || joinedRemovals.size() > 0) {

			submitChanges(groupName);

		} else {
			clearSelections();
			memberAdapter.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * method shows the result message to the user and resets the model 
	 * @param message
	 */
	public void showMessageAndReset(String message) {
		// Clears every mark, both lists and member flags, after a request completes.
		resendSelections.clear();
		pendingRemovals.clear();
		joinedRemovals.clear();
		appendStatus(message);

		ArrayList<GroupMember> members = groupModel.getGroups();

		for (int i = 0; i < members.size(); i++) {
			GroupMember member = members.get(i);

			// A member's pending flag is cleared first; its admin flag is cleared only when it was
			// not pending.
			if (member.isPending()) {
				member.setPending(false);
			} else if (member.isAdmin()) {
				member.setAdmin(false);
			}
		}

		memberAdapter.notifyDataSetChanged();
		// Resetting the text fires the watcher, which disables done now that all lists are empty.
		groupNameInput.setText(groupModel.getTitle());
	}
	
	@Override
	public void finish() {
		// Unregisters from the mediator before the screen closes.
		myGroupsMediator.setEditActivity(null);
		super.finish();
	}
	
	
	@Override   
	public void onResult(c_2 resObject) {
	
	}
	
	@Override
	public void onClick(View v) {
		// Every click clears any status message first.
		hideNoInternet();
		
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
			
		case R.id.btn_done:
			saveGroup();
			break;
			
		case R.id.filterLayout:
			showFilterDialog(v);
			break;
			
		case R.id.txt_invite_members:
			onInviteMembers();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// enable the action bar and hook the loader
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		LoadingDialog.init(this);
	    
		// On recreation the marks are restored before setupContent, so populateHeader's done check
		// sees them, and no reload is requested.
		if(savedInstanceState != null && savedInstanceState.getBoolean("GROUP_DETAIL_FETCHED")) {
			selectedFilters = savedInstanceState.getStringArrayList("SELECTED_FILTER_LIST");
			joinedRemovals.addAll(savedInstanceState.getStringArrayList("JOINED_REMOVALS"));
			pendingRemovals.addAll(savedInstanceState.getStringArrayList("PENDING_REMOVALS"));
			resendSelections.addAll(savedInstanceState.getStringArrayList("RESEND_SELECTIONS"));
			setupContent();
		}else{
			setupContent();
			// A fresh start asks the mediator to reload the group data.
			myGroupsMediator.reloadEditData();
		}
		
		// The loading dialog is shown again if it was showing when the state was saved.
		if(savedInstanceState != null && savedInstanceState.getBoolean("START_LOADER")) { 
            LoadingDialog.getInstance().show(getString(R.string.READER_LOADING_CONTENT),"", Boolean.FALSE);
		}
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		}

		// Every menu item is reported as handled.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag tells onCreate that the saved lists are present.
		outState.putBoolean("GROUP_DETAIL_FETCHED", true);
		outState.putStringArrayList("SELECTED_FILTER_LIST", selectedFilters);		
		outState.putStringArrayList("JOINED_REMOVALS", joinedRemovals);
		outState.putStringArrayList("PENDING_REMOVALS", pendingRemovals);
		outState.putStringArrayList("RESEND_SELECTIONS", resendSelections);
		if(LoadingDialog.getInstance()!=null){
		    outState.putBoolean("START_LOADER", LoadingDialog.getInstance().isShowing());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**Sets the selected filters and refreshes the list */
	public void setFilters(ArrayList<String> value) {
		// Keeps the given list itself, not a copy.
		selectedFilters = value;

		// An empty selection shows the "none" label instead of an empty string.
		if (selectedFilters.size() <= 0) {
			filterByView.setText(getResources().getString(R.string.MYGROUP_NONE));
		} else {
			filterByView.setText(buildFilterText());
		}
		
		refreshGroup();
	}
	
	
	/** method adds the message to the status field*/
	public void appendStatus(String status) {
		noInternetLayout.setVisibility(View.VISIBLE);

		String previousStatus = requestStatusView.getText().toString();

		// Messages accumulate, e.g. previous "A" and new "B" give "A\nB".
		if (previousStatus.length() > 0) {
			status = previousStatus + "\n" + status;
		}

		requestStatusView.setText(status);
	}
	

	/** method displays to the user 'no internet' dialog if device is not connected*/
	public void showNoInternet() {
		noInternetLayout.setVisibility(View.VISIBLE);
		
		String message = getString(R.string.NO_INTERNET_MESSAGE);
		// Replaces the status text instead of appending to it.
		requestStatusView.setText(message);
		AppUtils.showAlert(this, getString(R.string.MYGROUP_NO_INTERNET), getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}
	
	
	/**
	 * method hides the loader frame and refreshes list data
	 */
	public void refreshGroup(){
		// The loading dialog is hidden before the list is filtered and redrawn.
		if(LoadingDialog.getInstance()!=null){
			LoadingDialog.getInstance().hideLoader();
		}
		
		myGroupsMediator.filterMembers(selectedFilters);
		memberAdapter.notifyDataSetChanged();
	}
	
	
	
	
};
