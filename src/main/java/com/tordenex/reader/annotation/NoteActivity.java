/*
 * Note editor built on AnnotationActivity, which holds the shared state used here: mode ("create"
 * or "edit"), dirty, annotationJson, groups, readOnly and the save button. savedNoteText holds the
 * last stored note text; each edit calls updateSaveState, which compares the trimmed text against
 * it to enable or disable saving. onSaveClicked either updates the annotation in place (edit) or
 * returns the note JSON through an Intent (create), and updateNoteText then moves savedNoteText
 * forward. load may be called off the UI thread and forwards to onNoteUpdated on the UI thread.
 */
package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.CustomLayoutKeyboardListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends AnnotationActivity {

	private EditText noteEditText;
	private CustomLayoutKeyboardListener keyboardLayout;
	private TextView labelView;
	private String savedNoteText;

	
	/**
	 * Runs on every keystroke so the save button tracks the current text.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateSaveState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private void setupLayout() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_note);
		
		keyboardLayout = (CustomLayoutKeyboardListener) findViewById(R.id.note_view);
		// The keyboard-driven resizing of the text box is used only on tablets.
		if(this.getResources().getBoolean(R.bool.isTablet)){
			keyboardLayout.setOnSoftKeyboardListener(keyboardListener);
		}
	}
	
	private void bindViews2() {
		noteEditText = (EditText) findViewById(R.id.note_text);
		labelView = (TextView) findViewById(R.id.txtLabel);
		loadNoteFromJson();
		noteEditText.addTextChangedListener(textWatcher);
		// While a finger is down on the note, the parent may not intercept touches, so the text
		// box can scroll itself; ACTION_MASK drops pointer-index bits before checking for
		// ACTION_UP, which gives control back.
		noteEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.note_text) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});
		setupView();
	}

	
	/**
	 * Builds the note JSON from trimmed text, the inherited groups and, for an existing
	 * annotation, its "id". A JSONException is only printed, so the returned string may be missing
	 * later keys.
	 */
	private String buildResultJson() {
		JSONObject result = new JSONObject();
		String noteText = noteEditText.getText().toString().trim();
		
		try {
			result.put("noteText", noteText);
			result.put("groups", groups);
			result.put("type", "note");
			if (annotationJson != null && annotationJson.has("id")) {
				result.put("id", annotationJson.getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result.toString();
	}
	
	/**
	 * If "noteText" is missing, the exception is printed and the text box, label and savedNoteText
	 * keep their previous values.
	 */
	private void loadNoteFromJson() {
		if(annotationJson != null) {
			try {
				savedNoteText = annotationJson.getString("noteText");
				noteEditText.setText(savedNoteText);
				noteEditText.setSelection(savedNoteText.length());
				labelView.setText(savedNoteText);
				
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Moving savedNoteText forward makes the just-saved text count as unchanged in updateSaveState
	 * and onSaveRequested.
	 */
	private void updateNoteText() {
		String noteText = noteEditText.getText().toString().trim();
		
		try {
			annotationJson.put("noteText", noteText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		labelView.setText(noteText);
		savedNoteText = noteText;
	}
	
	@Override
	public void flipToPrevious() {
		super.flipToPrevious();
	}

	public void onNoteUpdated(String data) {
		super.load(data);
		this.loadNoteFromJson();
	}
	
	@Override
	public void load(final String data) {
		// View updates are posted to the UI thread, since the caller's thread is not known.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onNoteUpdated(data);
			}
		});
	}
	
	public void updateSaveState() {
		
		String noteText = noteEditText.getText().toString().trim();
		// Saving is disabled when the trimmed text is empty, or when it matches savedNoteText and
		// dirty is false. Example: saved "abc", typed "abc " trims to "abc" and stays disabled
		// unless dirty is set; "abcd" enables it.
		if((noteText.equals("") || noteText.equals(savedNoteText)) && (!dirty || noteText.equals(""))) {
			disableView(saveButton);
		} else {
			enableView(saveButton);
		}
		
	}

	@Override
	public void onSaveRequested() {
		super.onSaveRequested();
		// In create mode, non-empty text asks before discarding; empty text just cancels.
		if(mode.equals("create")) {
			String text = noteEditText.getText().toString().trim();
			if(!text.equals("")) {
				confirmDiscard();
			} else {
				cancelAndFinish();
			}
		} else if(mode.equals("edit")) {
			String noteText = noteEditText.getText().toString().trim();
			// An unchanged, non-dirty edit is reverted without asking, and the text box is reset
			// to the saved text.
			if((noteText.equals("") || noteText.equals(savedNoteText)) && !dirty) {
				revertEdit();
				if(noteEditText != null) {
					noteEditText.setText(savedNoteText);
				}
			} else {
				confirmDiscard();
			}
		}
	}
	
	@Override
	public void handleBackOrCancel() {
		super.handleBackOrCancel();
	}

	@Override
	public void startCreate() {
		super.startCreate();
	}
	
	@Override
	public void enterEditMode() {
		super.enterEditMode();
	}
	
	@Override
	public void enterPreviewMode() {
		super.enterPreviewMode();
	}
	
	@Override
	public void enterReadOnlyMode() {
		super.enterReadOnlyMode();
		// Stops the note from being edited in read-only mode.
		noteEditText.setEnabled(false);
	}
	
	@Override
	public void onSaveClicked() {
		String result = buildResultJson();
		

		// Edit mode saves in place and stays open in preview; other modes hand the JSON back under
		// "data" with actionType "save".
		if(mode.equals("edit")) {
			try {
				updateAnnotation("note", new JSONObject(result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updateNoteText();
			hideKeyboard();
			enterPreviewMode();
		} else {
			Intent i = new Intent();
			i.putExtra("actionType", "save");
			i.putExtra("data", result);
			
			// createPreview decides whether the Intent is saved here through saveFromIntent or
			// returned to the caller by finishWithResult.
			if(createPreview) {
				saveFromIntent(i);
			} else {
				finishWithResult(i);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Gravity is set again after each configuration change so the text stays anchored at the
		// top-start corner.
		noteEditText.setGravity(Gravity.TOP | Gravity.START);
		noteEditText.requestLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and content view are set before super.onCreate, because
		// requestWindowFeature must come before setContentView.
		this.setupLayout();
		super.onCreate(savedInstanceState);
		// mode is read only after super.onCreate; creating and editing move the flipper to its
		// next (editing) view.
		if(mode.equals("create") || mode.equals("edit")) {
			viewFlipper.showNext();
		}
		
		// Runs last so loadNoteFromJson sees the annotationJson held by the base class.
		bindViews2();
	}
	
	CustomLayoutKeyboardListener.OnSoftKeyboardListener keyboardListener = new CustomLayoutKeyboardListener.OnSoftKeyboardListener() {
		@Override
		public void onHide() {
            // The note shows 2 lines while the keyboard is hidden and 8 while it is shown.
            noteEditText.setLines(2);
		}
		@Override
		public void onShow() {
            noteEditText.setLines(8);
		}
	};

	@Override
	public void onDiscardComplete() {
		// Restores the last saved text and puts the cursor at its end.
		noteEditText.setText(savedNoteText);
		noteEditText.setSelection(savedNoteText.length());
	}


    @Override
    protected void onModeChanged(String newMode) {
        // Edit and create modes use the edit title view, other modes the plain one; read-only
        // always shows the plain note title.
        TextView title = (newMode.equals("edit") || newMode.equals("create")) ? titleEditView : titleView;
        String title2edit = (newMode.equals("edit")) ?  getString(R.string.ANNOTATION_NOTE_EDIT): getString(R.string.COMMON_NOTE);
        title.setText(readOnly ? getString(R.string.COMMON_NOTE) : title2edit);
    }

}
