/*
 * Shows a popup anchored to a view, holding four colour buttons. show loads the layout, finds the
 * buttons, binds this class as their click listener and displays the popup. A click maps the
 * button id to a highlight class name and passes it to the mediator's setSelectedText. hideDialog
 * posts the dismissal to the UI thread, so any thread may call it.
 */
package com.tordenex.reader.annotation.highlight;

import android.app.Activity;
import android.view.View;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.components.AnnotationMenuPopup;
import com.tordenex.reader.mediator.ReaderViewMediator;

public class HighlightColorPopup implements View.OnClickListener {
	private final Activity activity;
	private View yellowButton;
	private View greenButton;
	private View pinkButton;
	private View blueButton;

	private final AnnotationMenuPopup dialogHelper;
	private final View anchorView;
	
	/**
	 * Optional. It is set through setCallback, and without it clicks change nothing.
	 */
	private ReaderViewMediator callback;

	public void setCallback(ReaderViewMediator callback) {
		this.callback = callback;
	}


	public HighlightColorPopup(Activity activity, View anchor) {
		this.activity = activity;
		this.dialogHelper = new AnnotationMenuPopup(activity);
		this.anchorView = anchor;
	}

	/**
	 * Must run after setContentViewId, because the buttons are looked up in the popup content.
	 */
	private void findColorButtons() {
		yellowButton = this.dialogHelper.findViewInContent(R.id.btnColor1);
		greenButton = this.dialogHelper.findViewInContent(R.id.btnColor2);
		pinkButton = this.dialogHelper.findViewInContent(R.id.btnColor3);
		blueButton = this.dialogHelper.findViewInContent(R.id.btnColor4);

		this.onPopupCreated();
		bindColorButtons();
	}

	private void onPopupCreated() {
	}

	private void bindColorButtons() {
		yellowButton.setOnClickListener(this);
		greenButton.setOnClickListener(this);
		pinkButton.setOnClickListener(this);
		blueButton.setOnClickListener(this);
	}

	public void hideDialog() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (HighlightColorPopup.this.dialogHelper != null)
					HighlightColorPopup.this.dialogHelper.dismiss();
			}
		});
	}

	public void show() {
		this.dialogHelper.setContentViewId(R.layout.highlight_popup);
		findColorButtons();
		this.dialogHelper.showAnchored(anchorView);
		bindColorButtons();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ids other than the four buttons leave colorClass empty, and it is still passed on.
		String colorClass = "";
		switch (id) {
		// Each of the four buttons maps to one class name: btnColor1 is yellow, 2 is green, 3 is
		// pink and 4 is blue.
		case R.id.btnColor1:
			colorClass = "op_highlightYellow";			
			break;
		case R.id.btnColor2:
			colorClass = "op_highlightGreen";			
			break;
		case R.id.btnColor3:
			colorClass = "op_highlightPink";
			break;
		case R.id.btnColor4:
			colorClass = "op_highlightBlue";
			break;
		default:
			break;
		}
		
		if (callback != null) {
			callback.setSelectedText(colorClass);
		}
		
	}
}
