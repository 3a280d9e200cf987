/*
 * Holds the groups screen state (the ordered group list, the selected group and a role-filtered
 * member list) and links the groups, edit and invite activities to a group proxy and an edit
 * proxy. User actions check connectivity and then call a proxy. Named notifications come back
 * through s1, whose handlers reload lists, show toasts and refresh views. Every connectivity check
 * reads myGroupsActivity, so C3 must have set it first.
 */
package com.tordenex.groups.mediator;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.ui.dialog.LoadingDialog;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.GroupMember;
import com.tordenex.groups.MyGroupEditActivity;
import com.tordenex.groups.MyGroupInviteMemberActivity;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.groups.members.MyGroupEditProxy;
import com.tordenex.groups.members.MyGroupProxy;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;

import f.a.a.a.b.d_2;

import java.util.ArrayList;

/**
 *	Mediator for myGroup and myGroupEdits
 */
public class MyGroupsMediatorImpl extends f.a.a.a.c.c.a_2 implements MyGroupsMediatorContract {
	/**
	 * Display order is pending entries first, then account members, except that selectGroupById
	 * moves the selected group to index 0.
	 */
	private final ArrayList<Group> groups = new ArrayList<Group>();
	private Book bookshelfAccount;
	/**
	 * selectGroup stores null here for an unknown id, while selectGroupById keeps the old value
	 * when the id is missing.
	 */
	private Group selectedGroup;
	private f.a.a.a.c.b.a_2 facade;
	private MyGroupProxy myGroupProxy;
	private MyGroupEditProxy myGroupEditProxy;
	private MyGroupsActivity myGroupsActivity;
	private MyGroupEditActivity myGroupEditActivity;
	private MyGroupInviteMemberActivity inviteMemberActivity;
	private final ArrayList<GroupMember> filteredMembers = new ArrayList<>();
	private String filterText;

	/**
	 * This name is the same string MyGroupsCommand checks before building a new mediator.
	 */
	public MyGroupsMediatorImpl(Activity contex) {
		super("MyGroupsMediator", contex);
	}

	/**
	 * With a selection, selectGroupById reloads the list and also moves the selected group to the
	 * front; without one, a plain reload is enough. Views refresh last so they see the rebuilt
	 * list.
	 */
	private void onGroupDetailsFetched() {
		if(selectedGroup != null){
			selectGroupById(selectedGroup.getId());
		}else{
			reloadGroups();
		}
		myGroupsActivity.refreshViews();
	}

	private void onGroupCreated(String id) {
		AppUtils.showToast(myGroupsActivity, myGroupsActivity.getString(R.string.MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE), Toast.LENGTH_SHORT);
		selectGroupById(id);
		myGroupsActivity.refreshViews();

	}
	private void onGroupJoined(String id) {
		AppUtils.showToast(myGroupsActivity, myGroupsActivity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), Toast.LENGTH_SHORT);
		selectGroupById(id);
		myGroupsActivity.refreshViews();
	}

	/**
	 * A retry only reports the resend success to the edit screen. A first send also closes the
	 * invite screen if one is attached, then refetches the members.
	 */
	private void onInviteSent(boolean retry){
		if(retry){
			myGroupEditActivity.onResendSuccess();
		}else{
			AppUtils.showToast(myGroupEditActivity, myGroupEditActivity.getString(R.string.MYGROUP_INVITE_SENT_MESSSAGE), Toast.LENGTH_SHORT);
			if(inviteMemberActivity != null){
				inviteMemberActivity.finish();
			}
			reloadEditData();
		}

	}

	private void onGroupUpdated() {
		if(myGroupEditActivity != null) {
			myGroupEditActivity.appendStatus(myGroupEditActivity.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE));
			reloadEditData();
		}
	}

	/**
	 * While an invite screen is open, a first-send error is not shown. A retry error, or any error
	 * when no invite screen is attached, resets the edit screen with the message.
	 */
	private void showEditError(String message, boolean retry){
		Boolean retryInvite = (Boolean)retry;
		if(inviteMemberActivity == null || retryInvite){
			myGroupEditActivity.showMessageAndReset(message);
		}
	}

	/**
	 * Drops the group with this id from the local list without a reload, then refreshes the views.
	 */
	private void removeGroup(String msg){
		String groupId = (String)msg;

		Group group = findGroup(groupId);
		groups.remove(group);
		myGroupsActivity.refreshViews();
	}

	/**
	 * Sorts the selected group's members by the value of getImageUrl: "owners" goes to
	 * currentOwners, "subscribers" goes to currentSubscribers, and any other value is skipped. A
	 * selected group must be set.
	 */
	private void collectMemberIds(ArrayList<String> currentSubscribers, ArrayList<String> currentOwners){
		ArrayList<GroupMember> members = selectedGroup.getGroups();
		for(int i=0; i < members.size(); i++){
			GroupMember member = members.get(i);
			if(member.getImageUrl().equals("owners")){
				currentOwners.add(member.getId());
			}else if(member.getImageUrl().equals("subscribers")){
				currentSubscribers.add(member.getId());
			}
		}
	}

	/**
	 * When nothing is held under "LIBRARY_PROXY", the account stays unset, and reloadGroups must
	 * not run until it is set.
	 */
	private void loadLibraryAccount() {
		BookshelfController libProxy = (BookshelfController) facade.O3("LIBRARY_PROXY");
		if(libProxy != null){
			applyAccount(libProxy.getCurrentBook());
		}
	}

	/**
	 * Uses the proxy from O3 when z3 reports the name; otherwise it creates a proxy and passes it
	 * to I3. initGroupProxy does the same for the group proxy.
	 */
	private void initEditProxy(){

		if(!facade.z3("MY_GROUP_EDIT_PROXY")){
			myGroupEditProxy = new MyGroupEditProxy("MY_GROUP_EDIT_PROXY");
			facade.I3(myGroupEditProxy);
		}else{
			myGroupEditProxy = (MyGroupEditProxy) facade.O3("MY_GROUP_EDIT_PROXY");
		}
	}

	private void initGroupProxy(){

		if(!facade.z3("MY_GROUP_PROXY")){
			myGroupProxy = new MyGroupProxy("MY_GROUP_PROXY");
			facade.I3(myGroupProxy);
		}else{
			myGroupProxy = (MyGroupProxy) facade.O3("MY_GROUP_PROXY");
		}
	}

	/**
	 * Order matters here. facade must be set before the proxy lookups, and both proxies must exist
	 * before loadLibraryAccount, because applyAccount passes the account to the groups activity
	 * and to each proxy.
	 */
	@Override
	public void h() {
		super.h();
		facade =  OpenPageFacade.getInstance();
		initGroupProxy();
		initEditProxy();
		loadLibraryAccount();
	}
	/**
	 * Online, it shows the loading dialog and asks the group proxy for subscribed groups; offline,
	 * it only shows the no-internet message.
	 */
	@Override
	public void refreshGroups(){
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			LoadingDialog.init(myGroupsActivity);
			LoadingDialog.getInstance().show(myGroupsActivity.getString(R.string.READER_LOADING_CONTENT),"",false);
			myGroupProxy.fetchSubscribedGroups();
		} else{
			myGroupsActivity.showNoInternet();
		}
	}

	public Book getAccount(){return bookshelfAccount;}
	/**
	 * Returns the live list rather than a copy, so callers see later reloads and any change they
	 * make alters this list.
	 */
	@Override
	public ArrayList<Group> getGroups() {
		return groups;
	}

	public Group getSelectedGroup() {
		return selectedGroup;
	}

	public ArrayList<GroupMember> getFilteredMembers() {
		return filteredMembers;
	}

	@Override
	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	public Group findGroup(String groupId) {
		for (int i=0; i < groups.size(); i++){
			Group group = groups.get(i);
			if(group.getId().equals(groupId)){
				return group;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the list from the account, skipping either side if it is null. This discards any
	 * reordering made by selectGroupById. The account from applyAccount must be set.
	 */
	@Override
	public void reloadGroups(){
		groups.clear();

		ArrayList<Group> pendingMembers = bookshelfAccount.getPendingMembers();
		ArrayList<Group> accountMembers = bookshelfAccount.getMembers();

		if(pendingMembers != null){
			groups.addAll(pendingMembers);
		}
		if(accountMembers != null){
			groups.addAll(accountMembers);
		}
	}

	/**
	 * An unknown id sets the selection to null and passes null to the edit proxy. Unlike
	 * selectGroupById, it neither reloads nor reorders the list.
	 */
	@Override
	public void selectGroup(String groupId) {
		selectedGroup = findGroup(groupId);
		myGroupEditProxy.setGroup(selectedGroup);
	}

	/**
	 * Returns false without sending when offline. The current owner and subscriber ids come from
	 * the selected group. Both the old and new id lists go to the edit proxy, together with the
	 * user id.
	 */
	public boolean submitGroupEdit(String groupName, ArrayList<String> newOwners, ArrayList<String> newSubscribers){
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			ArrayList<String> currentSubscribers = new ArrayList<>();
			ArrayList<String> currentOwners = new ArrayList<>();
			collectMemberIds(currentSubscribers, currentOwners);
			myGroupEditProxy.editGroup(groupName, currentOwners, currentSubscribers, newOwners, newSubscribers, AppUtils.getUserId());
			return true;
		}else{
			myGroupEditActivity.showNoInternet();
			return false;
		}

	}

	/**
	 * Offline, the message goes to the invite screen if one is attached, else to the edit screen.
	 */
	public void inviteMembers(ArrayList<String> emails, boolean canResend){
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());

		if (isConnected) {
			myGroupEditProxy.sendInviteRequest(emails, canResend);
		} else{
			if(inviteMemberActivity != null){
				inviteMemberActivity.showNoInternet();
			}else{
				myGroupEditActivity.showNoInternet();
			}
		}
	}

	/**
	 * Reloads first so the search sees the account's current groups. Example: for list [A, B, C]
	 * and C's id, the list becomes [C, A, B] and the method returns true. An unknown id returns
	 * false, leaving the list reloaded and the selection unchanged.
	 */
	protected boolean selectGroupById(String id){
		reloadGroups();
		Group selected = findGroup(id);
		if(selected == null){
			return false;
		}
		selectedGroup = selected;
		if(myGroupEditProxy != null){
			myGroupEditProxy.setGroup(selectedGroup);
		}
		groups.remove(selected);
		groups.add(0, selected);
		return true;
	}

	protected void applyAccount(Book account){

		bookshelfAccount = account;

		myGroupsActivity.setBook(account);
		myGroupProxy.setBook(account);
		myGroupEditProxy.setBook(account);
	}

	public void setEditActivity(MyGroupEditActivity activity){
		myGroupEditActivity = activity;
	}

	public void setInviteActivity(MyGroupInviteMemberActivity activity){
		inviteMemberActivity = activity;
	}

	/**
	 * Only one or two roles filter the list; an empty list, or three or more roles, keeps every
	 * member. Example: roles [r] keeps the members whose getRole() equals r.
	 */
	public void filterMembers(ArrayList<String> roles){

		filteredMembers.clear();
		ArrayList<GroupMember> members = new ArrayList<>();
		members.addAll(selectedGroup.getGroups());
		if(roles.size() > 0 && roles.size() < 3){

			for(int i=0; i < members.size(); i++){
				GroupMember member = members.get(i);
				if(roles.contains(member.getRole())){
					filteredMembers.add(member);
				}
			}
		}else{
			filteredMembers.addAll(members);

		}
	}

	/**
	 * Posts through the groups activity's runOnUiThread, so handlers may call this from a non-UI
	 * thread; the toast itself uses the given context.
	 */
	public void showToast(final String message, final Context context){

		myGroupsActivity.runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Notification names this mediator is interested in
	 */
	@Override
	public String[] b0() {
		// Each name here has a matching case in s1, so a new notification needs both, spelled
		// identically with the same case.
		return new String[]{
				"ALL_GROUPS_DETAIL_FETCHED",
				"SUCCESSFULLY_JOINED_GROUP",
				"ALL_GROUP_MEMBERS_FETCHED",
				"SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS",
				"SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST",
				"MY_GROUP_EDIT_INVITE_SERVER_ERRORS",
				"MY_GROUP_EDIT_UPDATE_SERVER_ERRORS",
				"successfully_joined_group_from_deeplinking",
				"successfully_invite_rejected",
				"group_deleted_successfully",
				"group_left_successfully",
				"SUCCESSFULLY_GROUP_CREATED"
		};

	}

	/*
	* Will receive notifications based on the interests defined in b0() above
	 */
	@Override
	public void s1(d_2 n2) {

		// Bodies differ by name. The invite success and invite error cases cast the body to a
		// Boolean retry flag, while the join, create, delete, leave and reject cases take a group
		// id via toString().
		switch (n2.getName()) {

			case "ALL_GROUPS_DETAIL_FETCHED":{
				onGroupDetailsFetched();
			}break;

			case "SUCCESSFULLY_JOINED_GROUP":{
				onGroupJoined(n2.getBody().toString());
			}break;

			case "ALL_GROUP_MEMBERS_FETCHED":{
				myGroupEditActivity.refreshGroup();
			}break;

			case "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS": {
				onInviteSent((Boolean)n2.getBody());
			}break;

			case "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST":{
				onGroupUpdated();
			}break;

			case "MY_GROUP_EDIT_INVITE_SERVER_ERRORS":{
				showEditError(myGroupEditActivity.getString(R.string.MYGROUP_INVITE_FAILED_MESSAGE), (Boolean)n2.getBody());
			}break;

			// The update error is always passed as a retry, so it shows even while an invite
			// screen is open.
			case "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS":{
				if(myGroupEditActivity != null){
					showEditError(myGroupEditActivity.getString(R.string.MYGROUP_UPDATE_FAILED_MESSAGE), true);
				}
			}break;

			// A deep-link join refetches from the server instead of selecting the group locally.
			case "successfully_joined_group_from_deeplinking": {
				AppUtils.showToast(myGroupsActivity, myGroupsActivity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), Toast.LENGTH_SHORT);
				refreshGroups();
			}break;

			case "group_deleted_successfully":{
				showToast(myGroupsActivity.getString(R.string.GROUP_DELETED_SUCCESSFULLY_MSG), myGroupsActivity);
				removeGroup(n2.getBody().toString());
			}break;

			case "group_left_successfully":{
				showToast(myGroupsActivity.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG), myGroupsActivity);
				removeGroup(n2.getBody().toString());
			}break;

			case "successfully_invite_rejected":{
				showToast(myGroupsActivity.getString(R.string.SUCCESSFULLY_INVITE_REJECTED_MSG), myGroupsActivity);
				removeGroup(n2.getBody().toString());//event object is group id
			}break;

			case "SUCCESSFULLY_GROUP_CREATED":{
				onGroupCreated(n2.getBody().toString());
			}break;

			default:
				break;
		}
	}

	/**
	 * The object must be a MyGroupsActivity; every connectivity check in this class uses its
	 * application context.
	 */
	@Override
	public void C3(String name, Object activity) {
		super.C3(name, activity);
		myGroupsActivity = (MyGroupsActivity) activity;
	}

	/**
	 * Offline, this does nothing and shows no message. Online, it shows the loading dialog on the
	 * edit screen and asks the edit proxy for the group members.
	 */
	public void reloadEditData(){
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			LoadingDialog.getInstance().show(myGroupEditActivity.getString(R.string.READER_LOADING_CONTENT),"",false);
			myGroupEditProxy.fetchGroupMembers();
		}
	}

	/**
	 * leaveGroup, deleteGroup, createGroup and respondToInvite follow the same pattern: a
	 * connectivity check, then one group proxy call, with the no-internet message on the groups
	 * screen when offline.
	 */
	@Override
	public void joinGroup(String id) {
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			myGroupProxy.joinGroup(id);
		} else{
			myGroupsActivity.showNoInternet();
		}
	}

	@Override
	public void leaveGroup(String id) {
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			myGroupProxy.leaveGroup(id);
		} else{
			myGroupsActivity.showNoInternet();
		}
	}

	@Override
	public void deleteGroup(String id) {
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			myGroupProxy.deleteGroup(id);
		} else{
			myGroupsActivity.showNoInternet();
		}
	}

    @Override
    public void createGroup(String title) {
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			myGroupProxy.createGroup(title);
		} else{
			myGroupsActivity.showNoInternet();
		}
    }

	@Override
	public void respondToInvite(String id, boolean accept, boolean deepLinking) {
		boolean isConnected = NetworkUtil.isNetworkAvailable(myGroupsActivity.getApplicationContext());
		if (isConnected) {
			myGroupProxy.respondToInvite(id, accept, deepLinking);
		} else{
			myGroupsActivity.showNoInternet();
		}
	}
}
