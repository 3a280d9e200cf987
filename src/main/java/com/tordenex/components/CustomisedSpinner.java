/*
 * Replaces the Spinner's own dropdown with a SpinnerDialog. performClick marks the spinner open,
 * notifies the events listener and shows the dialog with the adapter, the current selection and
 * the spinner type. The spinner is the dialog's click listener, so a chosen row becomes the
 * selection and dismisses the dialog. When the window regains focus while open, the adapter leaves
 * simple mode and closeDropdown reports the close.
 */
package com.tordenex.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

import app.bookshelf.adapter.TocListAdapter;

import com.ascendlearning.navigate2ereader.R;

public class CustomisedSpinner extends Spinner implements DialogInterface.OnClickListener {

	//adapter of the spinner list
	private TocListAdapter adapter;

	//listener interface.
	private SpinnerEventsListener listener;

	private boolean open = false;
	//selected position of the spinner list View.
	private int selectedPosition = 0;

	//context.
	public Context context;

	//Custom spinner dialog.
	private SpinnerDialog dialog;

	private int spinnerType;

	public CustomisedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public boolean isOpen() {
		return open;
	}

	public void closeDropdown() {
		open = false;
		
		//notify to listener
		if (listener != null) {
			listener.onClosed();
		}
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// Stores the position through the override below, so the next dialog opens at it.
		setSelection(arg1 );
		//on selection close dialog
		arg0.dismiss();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returning to the spinner's window is taken as the dialog having closed. With no
		// adapter set, open stays true and onClosed is not sent.
		if(isOpen()&&hasFocus) {
			if(adapter!=null){
				adapter.setSimpleMode(false);
				adapter.notifyDataSetChanged();
				closeDropdown();
			}
		}
	}	

	@Override
	public boolean performClick() {
		open = true;
		if (listener != null) {
			listener.onOpened();
		}
		//show custom spinner dialog.
		dialog = new SpinnerDialog(context, adapter, this, selectedPosition, spinnerType);

		// Phones get the DialogAnimation style; tablets keep the dialog's default window
		// animation.
		if(! context.getResources().getBoolean(R.bool.isTablet)) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}

		if(dialog!=null)
			dialog.show();
		return true;
	}

	public void setCustomAdapter(TocListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void setSelection(int position) {
		this.selectedPosition = position;
		super.setSelection(position);
	}

	public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
		this.listener = spinnerEventsListener;
	}

	public interface SpinnerEventsListener {
		public void onOpened();

		public void onClosed();
	}

	public void setSpinnerType(int type) {
		spinnerType = type;
	}

}
