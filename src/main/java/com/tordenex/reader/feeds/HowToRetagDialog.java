/*
 * Shows a dialog explaining retagging as soon as it is constructed, picking the student or teacher
 * text from the global user role; its button only dismisses it.
 */
package com.tordenex.reader.feeds;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppGlobals;

public class HowToRetagDialog {
	private final Dialog dialog;
	private TextView gotItButton;
	private String retagDescription;
	private TextView retagDescText;
	private final Activity activity;
	/**
	 * Building the object is enough to display the dialog, which is how FeedsActivity uses it.
	 */
	public HowToRetagDialog(Activity activity2) {
		dialog = new Dialog(activity2);
		activity = activity2;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_how_to_retag);
		loadDescription();
		showDialog();
	}


	/**
	 * Only the button with the btn_gotit id closes the dialog.
	 */
	View.OnClickListener gotItListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_gotit:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	private void showDialog() {
		gotItButton = (TextView) dialog.findViewById(R.id.btn_gotit);
		retagDescText = (TextView) dialog.findViewById(R.id.txt_retag_desc);
		retagDescText.setText(retagDescription);
		gotItButton.setOnClickListener(gotItListener);
		dialog.show();
	}

	/**
	 * A role code of "1" selects the student text; any other value gets the teacher text.
	 */
	private void loadDescription() {	
		if(AppGlobals.userRoleCode.equals("1"))
			retagDescription  = activity.getString(R.string.HOW_TO_RETAG_DESC_STUDENT);
		else
			retagDescription  = activity.getString(R.string.HOW_TO_RETAG_DESC_TEACHER);
	}

}
