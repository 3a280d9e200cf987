/*
 * Shows a TocListAdapter list in a dialog and reports choices to a
 * DialogInterface.OnClickListener, such as the CustomisedSpinner that opens it. A row click passes
 * the row position; the cancel button dismisses without reporting. On phones the dialog shows a
 * title, divider and cancel button. On tablets those views are hidden and the title goes to the
 * window title instead. Gaining focus puts the adapter into simple mode, which CustomisedSpinner
 * turns off again when its own window regains focus.
 */
package com.tordenex.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.bookshelf.adapter.TocListAdapter;

import com.ascendlearning.navigate2ereader.R;

public class SpinnerDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final TocListAdapter adapter;
	public Context context;
	private final ListView listView;
	Button cancelButton;
	TextView titleView;
	String title;
	private boolean tablet = false;
	View divider;
	private int selection = 0;
	private final Handler handler = new Handler();
	/**
	 * Posted 10 ms after construction to call setSelection again once the list has had a chance to
	 * lay out.
	 */
	Runnable scrollTask = new Runnable(){
		public void run() {
			scrollToSelection();
		}
	};

	public DialogInterface.OnClickListener listener;

	private void setCancelVisibility(int visibility) {
		if(cancelButton!=null)
			cancelButton.setVisibility(visibility);
	}

	private void setTitleVisibility(final int visibility) {
		if(titleView!=null) {
			titleView.setVisibility(visibility);
			divider.setVisibility(visibility);
			titleView.setText(title);
		}
	}


	public void scrollToSelection() {
		listView.setSelection(selection);
	}


	public SpinnerDialog(final Context context,final TocListAdapter adapter,
			final DialogInterface.OnClickListener listener,final int position,
			final int titleType) {
		super(context);
		this.adapter = adapter;
		if(context.getResources().getBoolean(R.bool.isTablet)) {
			tablet =true;
		}
		else{
			// On phones the theme is changed before setContentView, so the layout is inflated with
			// the light theme.
			getContext().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
			tablet = false;
		}
		setContentView(R.layout.custom_spinner);

		cancelButton = (Button)findViewById(R.id.btnCancel);
		titleView = (TextView)findViewById(R.id.titleText);
		divider  = (View)findViewById(R.id.divider);
		cancelButton.setOnClickListener(this);
		this.listener = listener;
		this.context = context;
		
		// updateTitle reads this.context, which is assigned just above, so this call cannot move
		// before that assignment.
		updateTitle(titleType);
		if(tablet) {
			setTitle(title);
			setTitleVisibility(View.GONE);
			setCancelVisibility(View.GONE);
		}else{
			setTitleVisibility(View.VISIBLE);
			setCancelVisibility(View.VISIBLE);
		}
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setSelection(position);
		listView.setOnItemClickListener(this);
		this.selection = position;
		handler.postDelayed(scrollTask,10);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			if(adapter!=null){
				adapter.setSimpleMode(true);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Types other than 1 and 2 leave title null, so the title view shows empty text.
	 */
	public void updateTitle(int spinnerType) {
		//check the spinner type and set the dialogue title accordingly.
		if(spinnerType == 1) {
			title = context.getResources().getString(R.string.ANNOTATION_HYPERLINK_SELECT_BOOK);
		} else if(spinnerType == 2){
			title = context.getResources().getString(R.string.COMMON_CHAPTER_HEADER);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnCancel){
			this.dismiss();
		}else{
			// Any other view with this listener reports BUTTON_POSITIVE instead of a row position.
			if(listener != null)
				listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		}

	}

	/**
	 * The dialog does not dismiss itself on a row click; the listener has to, as
	 * CustomisedSpinner.onClick does.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if(listener != null)
			listener.onClick(this, position);
	}
}
