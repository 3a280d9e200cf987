/*
 * Shows a full-screen filter list of group statuses over the edit-group screen and hands the
 * chosen filters back to that screen. The constructor inflates the layout into an inner
 * PopupWindow, finds the list and buttons in it, and fills the list from a fixed set of three
 * status options. The caller's selectedFilters list is handed by reference to the FilterAdapter
 * and later to owner.setFilters, so both work with the same list object. Cancel only dismisses the
 * window; apply passes the list to the owner and then dismisses.
 */
package com.tordenex.groups;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

public class GroupFilterPopup extends PopupWindow {
	
	private final MyGroupEditActivity owner;
	private ViewGroup contentView;
	private PopupWindow filterWindow; 
	private LayoutInflater inflater;
	private ListView filterList;
	private Button cancelButton, applyButton;
	private final ArrayList<String> selectedFilters;

	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_cancel:
				filterWindow.dismiss();
				break;
			case R.id.btn_apply:
				applyFilters();
				break;
			}
			
		}
	};

	
	/**
	 * These steps must stay in this order: bindViews searches contentView, which inflateView
	 * creates, and the button listeners need the buttons that bindViews finds.
	 */
	public GroupFilterPopup(MyGroupEditActivity groupEditActivity, ArrayList<String> selectedFilters) {
		this.selectedFilters=selectedFilters;
		this.owner=groupEditActivity;
		inflateView();
		bindViews();
		
		cancelButton.setOnClickListener(clickListener);
		applyButton.setOnClickListener(clickListener);
		
	}

	private void addFilterOptions(ArrayList<String> filterOptions){
		
		filterOptions.add("pending");
		filterOptions.add("joined");
		filterOptions.add("rejected");

	}
	
	private void inflateView() {
		inflater = (LayoutInflater) owner.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		contentView= (ViewGroup)inflater.inflate(R.layout.my_group_filter,null);
		filterWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		filterWindow.setContentView(contentView);
	}
	
	private void bindViews() {
		filterList = (ListView) contentView.findViewById(R.id.listview_filter);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		applyButton = (Button) contentView.findViewById(R.id.btn_apply);
		
		ArrayList<String> filterItems = new ArrayList<String>();
		addFilterOptions(filterItems);
		FilterAdapter adapter = new FilterAdapter(owner,filterItems,selectedFilters);
		filterList.setAdapter(adapter);
	}
	
	private void applyFilters() {
		owner.setFilters(selectedFilters);
		filterWindow.dismiss();
	}

	public void show(View parent) {
		filterWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

}
