/*
 * Shows a dialog with one code field, which the Done button or the Enter key passes to
 * refreshGroup in join mode and to deleteGroupRemote otherwise. The mode also picks the title and
 * hint. The constructor builds and shows the dialog at once, and Done stays disabled until the
 * field has non-blank text. Both submit paths trim the code, ignore empty input, and in join mode
 * reject any character other than letters, digits and hyphens.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.MyGroupsActivity;

/**
 * This class will provide a popup dialog used while joining or creating a group.
 * 
 *
 */
public class JoinGroupDialog {

	private TextView titleView;
	private EditText codeField;
	private Button doneButton;
	private final Dialog dialog;
	private final MyGroupsActivity activity;
	private final boolean joinMode;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismisses first for both buttons. Cancel therefore just closes, and an invalid code
			// closes the dialog before its toast appears.
			dialog.dismiss();
			if(v.getId()==R.id.btn_done){
				String code = codeField.getText().toString().trim();
				if(code.equals("")) return;

				if(joinMode) {

					//check for '\n' in code
					if(code.matches(".*[^A-Za-z0-9-].*")|| code.contains("\n")) {
						AppUtils.showToast(activity, activity.getResources().getString(R.string.MYGROUP_INVALID_CHARACTER), Toast.LENGTH_SHORT);
						return;
					}
					activity.refreshGroup(code);
				} else
					activity.deleteGroupRemote(code);
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Whitespace-only text keeps Done disabled, which matches the trim done before
			// submitting.
			if(!TextUtils.isEmpty(s.toString().trim()))
				enableView(doneButton);
			else
				disableView(doneButton);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};


	View.OnKeyListener keyListener = new View.OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Acts on Enter only on key release and returns false, so the event is not consumed.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
				String code = codeField.getText().toString().trim();
				if(code.equals("")) return false;

				if(code.equals("")) return false;
				// Unlike the click path, the dialog is dismissed only after the empty check, so
				// Enter on an empty field leaves it open.
				dialog.dismiss();
				if(joinMode) {
					//check for 'newline' in code
					if(code.matches(".*[^A-Za-z0-9-].*") || code.contains("\n")) {
						AppUtils.showToast(activity, activity.getResources().getString(R.string.MYGROUP_INVALID_CHARACTER), Toast.LENGTH_SHORT);
						return false;
					}
					activity.refreshGroup(code);
				}
				else 
					activity.deleteGroupRemote(code);
			}
			return false;
		}
	};

	public JoinGroupDialog(Activity activity, boolean mode) {
		// The cast requires the caller to be a MyGroupsActivity; any other Activity throws
		// ClassCastException here.
		this.activity = (MyGroupsActivity)activity;
		this.joinMode = mode;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_join_group);
		setUp();
	}

	private void setUp() {
		titleView = (TextView)dialog.findViewById(R.id.txt_title);
		codeField = (EditText)dialog.findViewById(R.id.edt_code);
		doneButton =(Button)dialog.findViewById(R.id.btn_done);
		Button cancelButton =(Button)dialog.findViewById(R.id.btn_cancel);
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		codeField.addTextChangedListener(textWatcher);
		updateLabels();
		// setUp runs from the constructor and ends here, so creating the object is enough to
		// display the dialog.
		dialog.show();
	}

	/* (non-Javadoc)
	 * sets the labels which are to be displayed.
	 */
	private void updateLabels() {
		if(!joinMode) {
			titleView.setText(activity.getString(R.string.MYGROUP_CREATE));
			codeField.setHint(activity.getString(R.string.MYGROUP_CREATE_HINT));
		}
		else {
			titleView.setText(activity.getString(R.string.MYGROUP_JOIN_GROUP));
			codeField.setHint(activity.getString(R.string.BOOKSHELF_JOIN_GROUP_HINT));
		}
	}


	/**
	 * will set view properties as disabled.
	 * @param v
	 */
	public void disableView(View v) {
		// Half alpha is the visual cue; setEnabled(false) is what blocks clicks.
		v.setAlpha(0.5f);
		v.setEnabled(false);
	}

	/**
	 * will set view properties as enabled.
	 * @param v
	 */
	public void enableView(View v) {
		v.setAlpha(1.0f);
		v.setEnabled(true);
	}

}
