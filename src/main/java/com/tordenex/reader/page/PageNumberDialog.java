/*
 * Shows a title-less page-number dialog with its soft keyboard visible, and passes the typed text
 * to a PageNumberListener when Done is clicked or Enter is released. The constructor builds and
 * shows the dialog at once, so setListener must be called before the user can submit.
 */
package com.tordenex.reader.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.ascendlearning.navigate2ereader.R;

public class PageNumberDialog{
	private final Dialog dialog;
	private final Activity activity;
	private final Resources resources;
	private EditText pageInput;
	private Button doneButton;
	private PageNumberListener pageNumberListener;
	public PageNumberDialog(Activity activity,int layoutId, Resources resources){
			this.activity=activity;		
			dialog=new Dialog(activity);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(layoutId);
        	this.resources=resources;
	        initViews();
	}
	private void initViews(){
		pageInput=(EditText)dialog.findViewById(R.id.edt_page_number);
		doneButton=(Button)dialog.findViewById(R.id.btn_done);
		Button cancelButton=(Button)dialog.findViewById(R.id.btn_cancel);
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		pageInput.setOnKeyListener(keyListener);
		pageInput.addTextChangedListener(textWatcher);
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// Besides staying disabled, Done is dimmed to half opacity until the input holds a
		// non-blank value.
		disableView(doneButton);
	}
		
	/**
	 * Field initializers run before the constructor body, so this and the other listeners already
	 * exist when initViews attaches them.
	 */
	OnClickListener clickListener=new OnClickListener() {		
		@Override
		public void onClick(View view) {
			dialog.dismiss();
			// Both buttons dismiss the dialog, and only Done goes on to submit.
			if(view.getId() == R.id.btn_done){
				String pageNumber=pageInput.getText().toString();
				// The text is sent untrimmed, and false marks it as typed rather than dragged on
				// the slider.
				if(!pageNumber.equals(""))
					pageNumberListener.submitPageNumber(pageNumber,false);
			}
		}
	};
	
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Trimming keeps Done disabled for whitespace: "  " leaves it disabled, while " 5"
			// enables it.
			String text = s.toString().trim();
			if(!TextUtils.isEmpty(text)) 
			{
				enableView(doneButton);
			}
			else
				disableView(doneButton);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	
	OnKeyListener keyListener=new OnKeyListener() {		
		
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			
			if((KeyEvent.KEYCODE_ENTER == keyCode)){
				// Only the key release acts, so the press event returns false and falls through to
				// default handling.
				if(KeyEvent.ACTION_UP == event.getAction()){
					String pageNumber=pageInput.getText().toString();
					if(!pageNumber.trim().equals("")) {
						dialog.dismiss();
						// Returning true consumes the release once a non-blank value has been
						// submitted.
						pageNumberListener.submitPageNumber(pageNumber,false);
						return true;
					}
					return false;	
				}
			}
			return false;
		}
	};
	
	public void setListener(PageNumberListener pageNumberListener) {
		this.pageNumberListener=pageNumberListener;
	}
	
	public void disableView(View v) {

		v.setAlpha(0.5f);
		v.setEnabled(false);
	}
	
	public void enableView(View v) {

		v.setAlpha(1f);
		v.setEnabled(true);
	}
}
