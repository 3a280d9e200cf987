/*
 * Declares the operations that the groups screens call on the mediator: setting filter text,
 * reading or reloading the group list, and joining, leaving, creating, deleting, selecting or
 * answering invites to groups.
 */
package com.tordenex.groups.mediator;

import com.tordenex.bookshelf.model.Group;

import f.a.a.a.b.c_2;

import java.util.ArrayList;

public interface MyGroupsMediatorContract extends c_2 {

	void setFilterText(String text);
	void leaveGroup(String groupId);
	void reloadGroups();
	void refreshGroups();
	ArrayList<Group> getGroups();
	void deleteGroup(String groupId);
	int getGroupCount();
	void respondToInvite(String groupId, boolean accept, boolean deepLinking);
	void joinGroup(String groupId);
	void selectGroup(String groupId);
	void createGroup(String title);
}
