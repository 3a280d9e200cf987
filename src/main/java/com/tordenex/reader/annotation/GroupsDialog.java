/*
 * Shows a popup where the user picks which groups an annotation belongs to. showDialog or
 * showDialogAt loads the layout, finds the views, binds clicks and creates the list adapter on
 * first use. It then places the popup and tints the share layout behind it. Each change to the
 * selection in the adapter recomputes the select-all checkbox. Toggling that checkbox replaces the
 * selection with either every book id plus pendingGroup, or pendingGroup alone. Save closes the
 * popup and calls saveGroupChanges only when the selection differs from the names passed to the
 * constructor.
 */
package com.tordenex.reader.annotation;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.bookshelf.adapter.GroupAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.components.AnnotationMenuPopup;
import com.tordenex.components.BasePopup;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GroupsDialog extends Observable implements View.OnClickListener {
	ListView groupsListView;
	CheckBox selectAllCheckBox;
	GroupAdapter groupsAdapter;

	ArrayList<Group> books;
	ArrayList<String> groupNames;
	private final Activity activity;
	private final AnnotationMenuPopup componentHelper;
	private final View anchorView;
	private Button cancelButton;
	private Button saveButton;
	private JSONObject annotationData;
	/**
	 * Holds the last selected name that matches no book id. collectCheckedGroups sets it, and it
	 * is kept in the selection whichever way select-all is toggled.
	 */
	private String pendingGroup = "";
	private boolean isTablet = true;
	/**
	 * A snapshot of the starting names, built once, so that save can tell whether anything
	 * changed.
	 */
	JSONArray groupsJson;

	public GroupsDialog(Activity activity, View anchorView, ArrayList<String> notebookNames, ArrayList<Group> bookList) {
		this.activity = activity;
		this.componentHelper = new AnnotationMenuPopup(activity);
		this.anchorView = anchorView;
		this.groupNames = notebookNames;
		this.books = bookList;
		this.groupsJson = new JSONArray(notebookNames);
		isTablet = activity.getResources().getBoolean(R.bool.isTablet);
	}

	private void setupListAdapter() {
		// Guarded so the adapter is built only on the first show. Later shows keep the same
		// adapter object and its selection.
		if (this.groupsAdapter == null) {
			// The override ties each selection change in the adapter back to the select-all
			// checkbox.
			groupsAdapter = new GroupAdapter(activity, books,groupNames) {
				@Override
				public void onSelectionChanged() {
					updateSelectAllState();
				}
			};
			groupsListView.setAdapter(this.groupsAdapter);
			groupsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}

	private void bindClickListeners() {
		// The cancel button may be missing from the layout. Save and select-all are used without a
		// check, so the layout must supply them.
		if (cancelButton != null)
			this.cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		selectAllCheckBox.setOnClickListener(this);
	}

	private void onSaveClicked() {
		JSONArray groupsArray = groupsAdapter.getSelectedJson();
		// The popup closes before the comparison, so save always dismisses it, even when nothing
		// changed.
		closeDialog();

		// Selections are compared by their JSON text, so order matters. Starting from ["a","b"], a
		// selection of ["b","a"] gives different text and is treated as a change.
		if (groupsJson.toString().equals(String.valueOf(groupsArray)))
			return;

		saveGroupChanges(groupsArray);
	}

	public void saveGroupChanges(JSONArray mGroupArray) {
		throw new NullPointerException();
	}

	/**
	 * Returns each selected name that equals the id of some book, once per matching book. For
	 * example, with book ids [x, y] and selection [x, z] it returns [x] and sets pendingGroup to
	 * "z". If books is null it returns an empty array.
	 */
	private JSONArray collectCheckedGroups(JSONArray groups) {
		JSONArray selectedGroups = new JSONArray();

		if (books == null)
			return selectedGroups;
		String group_name = "";
		for (int i = 0; i < groups.length(); i++) {
			Boolean isGroupMatched = false;
			for (int j = 0; j < books.size(); j++) {
				String bookName = books.get(j).getId();

				try {
					group_name = (String) groups.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (bookName.equals(group_name)) {
					selectedGroups.put(bookName);
					isGroupMatched = true;
				}
			}
			// Only unmatched names reach pendingGroup, and a later unmatched name overwrites an
			// earlier one.
			if (isGroupMatched == false)
				pendingGroup = group_name;
		}
		return selectedGroups;
	}

	/**
	 * The unchecked state leaves exactly one selected entry, pendingGroup.
	 */
	private void applyPendingGroup() {
		if (this.groupsAdapter != null) {
			ArrayList<String> groups = new ArrayList<String>();
			groups.add(pendingGroup);
			groupsAdapter.setSelected(groups);
		}
	}

	/**
	 * The checked state selects every book id, then adds pendingGroup so a name outside the books
	 * is not dropped.
	 */
	private void applyAllGroups() {
		if (this.groupsAdapter != null) {
			ArrayList<String> groups = new ArrayList<String>();
			for (int i = 0; i < books.size(); i++) {
				try {
					groups.add(books.get(i).getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			groups.add(pendingGroup);
			groupsAdapter.setSelected(groups);
		}
	}

	/**
	 * The checkbox is checked only when the number of matched names equals the number of books.
	 * For example, 3 books with 3 matched names checks it, and 2 matched names unchecks it.
	 */
	public void updateSelectAllState() {
		JSONArray groups = groupsAdapter.getSelectedJson();
		JSONArray selectedGroups = collectCheckedGroups(groups);
		if (selectedGroups.length() == books.size())
			this.checkSelectAll();
		else
			this.uncheckSelectAll();
	}

	/**
	 * The CheckBox has already flipped before onClick runs, so isChecked reports the new state.
	 */
	private void onSelectAllToggled(View view) {
		CheckBox chkBoxSelectAll = (CheckBox) view;
		boolean checked = chkBoxSelectAll.isChecked();
		if (checked) {
			this.applyAllGroups();
		} else {
			this.applyPendingGroup();
		}
	}

	/**
	 * Lookups search the popup's content, so setContentViewId must run first, as both show methods
	 * do.
	 */
	private void findViews() {
		cancelButton = (Button) componentHelper.findViewInContent(R.id.cancelGroups);
		saveButton = (Button) componentHelper.findViewInContent(R.id.saveGroups);
		groupsListView = (ListView) componentHelper.findViewInContent(R.id.listView_groups);
		selectAllCheckBox = (CheckBox) componentHelper.findViewInContent(R.id.chkBoxSelectAll);
		this.initViews();
	}

	private void initViews() {
		bindClickListeners();
		setupListAdapter();
	}

	/**
	 * An offset of -1 centres the popup on tablets. Phones always anchor it at the bottom and pass
	 * the offset through unchanged, even -1.
	 */
	private void positionDialog(int offset) {
		if (isTablet){
			if (offset == -1)
				componentHelper.showCentered(anchorView, 0, 0);
			else
				componentHelper.showAt(anchorView, 0, offset);
		}else
			componentHelper.showAtBottom(anchorView, 0, offset);
	}

	/**
	 * Tints shareRelativeLayout light grey while the popup is open and clears it on close. A
	 * screen without that layout is left untouched.
	 */
	private void dimShareLayout(boolean enable) {
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.shareRelativeLayout);
		if (layout != null) {
			if (enable)
				layout.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));
			else
				layout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void closeDialog() {
		this.dimShareLayout(false);
		componentHelper.dismiss();
	}

	public BasePopup getComponentHelper() {
		return componentHelper;
	}

	/**
	 * Order matters: the content view is set, then views are found and bound, and only then is the
	 * popup positioned and the background dimmed.
	 */
	public void showDialog(JSONObject annotationData) {
		this.annotationData = annotationData;
		componentHelper.setContentViewId(R.layout.dialog_groups);
		this.findViews();
		this.positionDialog(-1);
		this.dimShareLayout(true);
	}

	public void showDialogAt(JSONObject annotationData, int offset) {
		this.annotationData = annotationData;
		componentHelper.setContentViewId(R.layout.dialog_groups);
		this.findViews();
		this.positionDialog(offset);
		this.dimShareLayout(true);
	}

	public void checkSelectAll() {
		if (selectAllCheckBox != null)
			selectAllCheckBox.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by view id because this one listener serves save, cancel and the
		// select-all checkbox.
		switch (v.getId()) {
		case R.id.saveGroups:
			this.onSaveClicked();
			break;
		case R.id.cancelGroups:
			this.closeDialog();
			break;
		case R.id.chkBoxSelectAll:
			this.onSelectAllToggled(v);
			break;
		default:
			break;
		}
	}

	public void uncheckSelectAll() {
		if (selectAllCheckBox != null)
			selectAllCheckBox.setChecked(false);
	}

}
