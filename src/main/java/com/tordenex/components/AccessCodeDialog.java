/*
 * Shows a title-less dialog where the user types an access code and passes any non-empty code to a
 * BookshelfMediator, together with the secured flag and the optional preset access code. The Done
 * button is disabled until the trimmed input is non-empty, and pressing Enter submits in the same
 * way. A link for generating codes is shown only when two boolean resources are both true, and it
 * opens a web page only while the session state is enabled. The constructor both builds and shows
 * the dialog, so setSecured must be called before the user submits for the flag to take effect.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.AppGlobals;
import com.tordenex.webview.WebviewActivity;

import app.download2.SessionState;

import f.a.a.a.b.c_2;

public class AccessCodeDialog {
	private final Dialog dialog;
	private final BookshelfMediator callback;
	private EditText codeInput;
	/**
	 * Read only at submission time and false by default, so a later setSecured call still applies
	 * to the next submit.
	 */
	private boolean secured;
	private Button doneButton;
	private TextView generateLink;
	/**
	 * Stays null unless the second constructor is used, and is passed to the mediator unchanged.
	 */
	private String accessCode;

	public AccessCodeDialog(final Activity activity, final int layoutId,
			final BookshelfMediator mediator) {
		this.callback = mediator;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		// setupViews ends by showing the dialog, so constructing the object displays it at once.
		setupViews();
	}

	private void setupViews() {
		generateLink = (TextView) dialog
				.findViewById(R.id.txtGenerateAccessCode);
		codeInput = (EditText) dialog.findViewById(R.id.edt_code);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		// disable the done button on entry of dialog
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		codeInput.setOnKeyListener(keyListener);
		codeInput.addTextChangedListener(textWatcher);
		generateLink.setOnClickListener(clickListener);
		// The generate link needs both flags; if either is false the view is removed from layout
		// entirely.
		if (dialog.getContext().getResources()
				.getBoolean(R.bool.showRedeemAccessCode)
				&& dialog.getContext().getResources()
						.getBoolean(R.bool.showGenerateAccessCodeLink)) {
			String generateText = dialog.getContext().getString(
					R.string.GENERATE_ACCESS_CODE);
			generateLink.setText(Html.fromHtml(generateText));
			// OR-ing keeps the TextView's existing paint flags and only adds underlining.
			generateLink.setPaintFlags(generateLink.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
		} else {
			generateLink.setVisibility(View.GONE);
		}
		dialog.show();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every handled click, including Cancel and the generate link, closes the dialog
			// before the switch runs.
			dialog.dismiss();
			switch (v.getId()) {
			case R.id.btn_done:
				String code = codeInput.getText().toString();
				// The raw untrimmed text is passed on; whitespace-only input cannot reach here
				// through Done because the watcher keeps the button disabled for it.
				if (!code.equals("")) {
					callback.requestBookOperation(code, secured, accessCode);
				}
				break;
			case R.id.btn_cancel:

				break;
			case R.id.txtGenerateAccessCode:
				openAccessCodeUrl();
				break;
			}
		}
	};
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Trimming means input such as "   " becomes empty and keeps Done disabled.
			String activationKey = s.toString().trim();
			if(!TextUtils.isEmpty(activationKey)){
				enableView(doneButton);
			}else{
				disableView(doneButton);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Reacting only to ACTION_UP submits once per Enter press instead of on both the down
			// and up events.
			if (KeyEvent.KEYCODE_ENTER == keyCode
					&& KeyEvent.ACTION_UP == event.getAction()) {
				String code = codeInput.getText().toString();
				if (!code.equals("")) {
					dialog.dismiss();
					callback.requestBookOperation(code, secured, accessCode);
					// Returning true consumes Enter only when a code was submitted; with empty
					// input it falls through to false, so the EditText handles the key as usual.
					return true;
				}
			}

			return false;
		}
	};

	
	public void disableView(View view) {
		// The half alpha gives a visual cue that matches the disabled state.
		view.setAlpha((float) 0.5);
		view.setEnabled(false);
	}
	
	public void enableView(View view) {
		view.setAlpha(1);
		view.setEnabled(true);
	}
	
	public void openAccessCodeUrl() {
		SessionState sessionState = SessionState.getInstance();
		// When the session is disabled the click does nothing, although the dialog has already
		// been dismissed by the click listener.
		if (!sessionState.isEnabled()) {
			return;
		}
		Intent intent = new Intent(dialog.getContext(), WebviewActivity.class);
		 // The page address combines the current bookshelf id with the session token.
		 intent.putExtra("url","https://accesscodes.example/opsacg/home/"
		 +AppGlobals.currentBookshelfId+"/"+sessionState.getToken() );

		intent.putExtra("isEnrichmentSecured", false);
		intent.putExtra("title", dialog.getContext().getString(R.string.GENERATE_ACCESS_CODE));
		dialog.getContext().startActivity(intent);
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public AccessCodeDialog(Activity activity, int layoutId,
			c_2 accessModel, String  accessCode) {
		// The model is cast to BookshelfMediator, so any other c_2 throws ClassCastException; the
		// dialog is already showing before accessCode is assigned, which works because the code is
		// read only on submit.
		this(activity, layoutId, (BookshelfMediator) accessModel);
		this.accessCode = accessCode;
	}

}
