/*
 * Base screen for viewing, creating and editing one annotation, which it holds as a JSON object.
 * onCreate reads the mode and the annotation data, parses them and registers this activity with
 * the OpenPageFacade singleton. The AnnotationMediator arrives later through onResult, and
 * setupView needs it before it binds views, fills the header and applies the mode. The mode string
 * ("create", "edit", "preview" or "readOnly") picks the page of the ViewFlipper: preview is the
 * first page and create/edit the next. Screens fill in the empty hook methods, and every exit
 * returns an Intent whose "actionType" extra says what happened.
 */
package com.tordenex.reader.annotation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.bookshelf.adapter.GroupAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;
import com.tordenex.reader.annotation.viewmediator.AnnotationCommandHandler;

import f.a.a.a.b.c_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationActivity extends BaseActivity implements View.OnClickListener, AnnotationPresenter {

	/**
	 * Current mode, compared with equals() throughout, so every mode-driven method throws if it is
	 * null; enterEditMode and enterPreviewMode rewrite it when they flip pages.
	 */
	public String mode;
	public Bundle extras;
	public TextView titleView;
	public TextView titleEditView;
	public String ownerName;
	public View saveButton;
	public View cancelButton;
	public ViewFlipper viewFlipper;
	/**
	 * Keeps the mode the screen was launched with, even after mode changes.
	 */
	public String initialMode = "";

	protected Boolean readOnly = false;
	/**
	 * Group names shared with the annotation; the counts on screen show length() - 1, so
	 * ["a","b","c"] reads "2 <group>".
	 */
	protected JSONArray groups = new JSONArray();
	protected JSONObject annotationJson = null;
	protected Boolean dirty = false;
	/**
	 * Taken from the annotationCreatePreview resource in onCreate; returnSaved uses it to choose
	 * between saving in place and closing with the result.
	 */
	protected Boolean createPreview;
	protected Boolean launchedFromPage = false;

	private RelativeLayout noteLayout;
	private TextView userNameView;
	private TextView creationTimeView;
	private TextView groupsView;
	/**
	 * Filled from mediator.getActiveMembers() in populateHeader; canShare reads its size, so it
	 * must not run before populateHeader.
	 */
	private ArrayList<Group> shelfItems;
	private ImageView userImage;
	private GroupAdapter pendingRequest;

	private Button cancelEditButton;
	private ImageView userImageEdit;
	private TextView userNameEditView;
	private TextView creationTimeEditView;
	private TextView groupsEditView;
	private View userInfoEdit;
	public AnnotationMediator mediator;

	private OpenPageFacade mediatorManager;
	private GroupsDialog shareDialog;
	public RelativeLayout editWrapper;

	/**
	 * Builds the message by replacing the generic annotation word in the template with the
	 * annotation's type. Hyperlinks (when cross-book hyperlinks are off) and voice notes get
	 * localized names, and other types go in as raw strings, e.g. "note". If "type" is missing,
	 * the word is replaced with "".
	 */
	private void showDeleteConfirmation() {
		String message = getResources().getString(
				R.string.ANNOTATION_DELETE_MESSAGE);
		String type = "";
		try {
			type = annotationJson.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String fixedMessage = "";
		if(type.equals("hyperlink") && !getResources().getBoolean(R.bool.crossBookHyperlink)){
			type = getString(R.string.COMMON_HYPERLINK);
		}
		if(type.equals("voice")){
			type = getString(R.string.COMMON_VOICE_ANNOTATION);
		}
		fixedMessage = message.replace(
				getResources().getString(R.string.COMMON_ANNOTATION_SMALL),
				type);

		new AlertDialog.Builder(this)
				.setMessage(fixedMessage)
				.setTitle(
						getResources().getString(R.string.COMMON_DELETE_TITLE))
				.setPositiveButton(R.string.ANNOTATION_BTN_DELETE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The result carries the annotation id ("" if missing) under
								// "data" so the caller can remove it.
								Intent intent = new Intent();
								String annotationId = "";
								try {
									annotationId = annotationJson
											.getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								intent.putExtra("data", annotationId);
								intent.putExtra("actionType", "delete");
								// finish() does not end this method, so the mediator calls below
								// still run after the result is set. finishWithResult also nulls
								// groups before notifyFeedsAnnotationDeleted receives annotationJson.
								finishWithResult(intent);
								mediator.notifyFeedsAnnotationDeleted(annotationJson);
								mediator.setActivity(null);
							}
						})
				.setNegativeButton(R.string.COMMON_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();

							}
						}).show();
	}

	/**
	 * The edit page slides up over the preview page; flipToPrevious reverses this with a slide
	 * down.
	 */
	private void flipToNext() {
		viewFlipper.setInAnimation(this, R.anim.slide_up);
		viewFlipper.setOutAnimation(this, R.anim.no_slide);
		viewFlipper.showNext();
	}

	/**
	 * Copies the group names for the share dialog; any entry that getString rejects is logged and
	 * skipped.
	 */
	private ArrayList<String> getGroupNames() {
		ArrayList<String> groupNames = new ArrayList<String>();
		for (int i = 0; i < groups.length(); i++) {
			try {
				groupNames.add(groups.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return groupNames;
	}

	private void onEditClicked() {
		enterEditMode();
	}

	/**
	 * Called from the share dialog's save. It drops the dialog reference, replaces groups with the
	 * checked set, refreshes both counts and stores the new set through the mediator.
	 */
	private void updateGroups(JSONArray checkedGroups) {
		shareDialog = null;
		groups = checkedGroups;
		int size = groups.length() - 1;
		String group = getResources().getString(R.string.COMMON_GROUP);

		groupsView.setText(size + " " + group);
		groupsEditView.setText(size + " " + group);
		mediator.saveGroups(annotationJson, groups);
	}

	/**
	 * The anonymous subclass sends the dialog's saveGroupChanges to updateGroups; the dialog is
	 * tied to shareButton.
	 */
	private void showShareDialog() {
		shareDialog = new GroupsDialog(this, shareButton, getGroupNames(),
				shelfItems) {
			@Override
			public void saveGroupChanges(JSONArray checkedGroups) {
				updateGroups(checkedGroups);
			}
		};
		shareDialog.showDialogAt(null, 56);
	}

	/**
	 * Delete, edit and share buttons are null-checked, so a layout may leave them out; save and
	 * cancel must exist or this throws.
	 */
	private void bindClickListeners() {
		if (deleteButton != null) {
			deleteButton.setOnClickListener(this);
		}
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		if (editButton != null) {
			editButton.setOnClickListener(this);
		}

		if (shareButton != null) {
			shareButton.setOnClickListener(this);
		}
	}

	/**
	 * Registers an AnnotationCommandHandler and this activity under the
	 * "INITIALIZE_ANNOTATION_VIEW" key; onDestroy calls back into the facade with the same key.
	 */
	private void registerMediator() {
		mediatorManager = OpenPageFacade.getInstance();
		mediatorManager.G3("INITIALIZE_ANNOTATION_VIEW",
				new AnnotationCommandHandler());
		mediatorManager.Q3("INITIALIZE_ANNOTATION_VIEW", this);
	}

	private ImageButton deleteButton;
	private ImageView shareButton;
	private ImageView editButton;

	/**
	 * Must run after the content view is set. bindEditViews comes before populateHeader because
	 * the header also writes to the edit-page views.
	 */
	private void bindViews() {
		saveButton = findViewById(R.id.btn_save);
		cancelButton = findViewById(R.id.btn_cancel);
		titleView = (TextView) findViewById(R.id.txt_title);
		titleEditView = (TextView) findViewById(R.id.txt_title_edt);
		shareButton = (ImageView) findViewById(R.id.btnShare);
		editButton = (ImageView) findViewById(R.id.btnEdit);
		deleteButton = (ImageButton) findViewById(R.id.btnDeleteAnnotation);
		userInfoEdit = (View)findViewById(R.id.userInfo_edt);

		noteLayout = (RelativeLayout) findViewById(R.id.rl_note);
		userNameView = (TextView) findViewById(R.id.txtUserName);
		creationTimeView = (TextView) findViewById(R.id.txtCreationTime);
		groupsView = (TextView) findViewById(R.id.txtGroups);
		userImage = (ImageView) findViewById(R.id.userImg);
		bindEditViews();
		populateHeader();
	}

	/**
	 * True only when all of these hold: the mediator reports a group for this annotation's id, the
	 * user's role code is "2", the canShareAnnotation resource is on, group suppression is off,
	 * and there is at least one shelf item. With no annotation or no "id", the result is false.
	 */
	private boolean canShare() {
		boolean shared = false;
		if (annotationJson != null) {
			try {
				shared = mediator.hasGroup(annotationJson.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
				shared = false;
			}
		}
		shared = AppGlobals.userRoleCode.equals("2")
				&& getResources().getBoolean(R.bool.canShareAnnotation)
				&& !mediator.isGroupSuppression() && (shelfItems.size() > 0)
				&& shared;
		return shared;
	}

	/**
	 * A null argument leaves every field unchanged. Malformed JSON keeps the previous
	 * annotationJson. A bad value in one key stops parsing, but keys read before it keep their new
	 * values.
	 */
	private void parseArguments(String data) {
		if (data != null) {
			try {
				annotationJson = new JSONObject(data);
				
				if (annotationJson.has("groups")) {
					groups = annotationJson.getJSONArray("groups");
				}
				if (annotationJson.has("readOnly")) {
					readOnly = annotationJson.getBoolean("readOnly");
				}	
				if (annotationJson.has("launchedFromPage")) {
					launchedFromPage = annotationJson.getBoolean("launchedFromPage");
				}				
				if (annotationJson.has("ownerName")) {
					ownerName = annotationJson.getString("ownerName");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * With no annotation or no "lastModifiedTime", both views show only a blank followed by the
	 * "ago" word.
	 */
	private void updateModifiedTime() {
		String creationTimeStr = "";
		try {
			if (annotationJson != null) {

				String dateStr = annotationJson.getString("lastModifiedTime");
		
				creationTimeStr = AppUtils.formatTimestamp(dateStr, this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String ago = getResources().getString(R.string.COMMON_AGO);

		creationTimeView.setText(creationTimeStr + " " + ago);
		creationTimeEditView.setText(creationTimeStr + " " + ago);

	}

	/**
	 * Fills the owner line, group count, share visibility, modified time and avatar on both pages.
	 * It needs the mediator to be set and the views to be bound.
	 */
	private void populateHeader() {
		String commonWord = getResources().getString(
				R.string.ANNOTATION_COMMON_CREATED_BY);
		Resources res = getResources();
		// The owner line is HTML: the "created by" word in dark grey, then the owner name in bold;
		// the color resources are inserted as their integer values.
		String colorGrey = "<font COLOR="
				+ res.getColor(R.color.dark_grey)
				+ ">"
				+ commonWord
				+ " "
				+ "</font>"
				+ "<font COLOR="
				+ res.getColor(R.color.black_grey)
				+ "><b>"
				+ ownerName + "</b></font>";
		// The coloured owner line is used unless the build is Elevate Go
		if(!getResources().getBoolean(R.bool.isElevateGo)){
			commonWord = colorGrey;
		}
		
		userNameView.setText(Html.fromHtml(commonWord));
		userNameEditView.setText(Html.fromHtml(commonWord));
		titleView.setTextColor(getResources().getColor(
				R.color.annotationTextolor));
		
		// shelfItems must be assigned before canShare below reads its size.
		shelfItems = mediator.getActiveMembers();
		int size = groups.length() - 1;
		String group = getResources().getString(R.string.COMMON_GROUP);

		
		groupsView.setText(size + " " + group);
		groupsEditView.setText(size + " " + group);
		
		if (!canShare()) {
			shareButton.setVisibility(View.GONE);
			 groupsView.setVisibility(View.GONE);
			 groupsEditView.setVisibility(View.GONE);
			
		} else {
			shareButton.setVisibility(View.VISIBLE);
			 groupsView.setVisibility(View.VISIBLE);
			 groupsEditView.setVisibility(View.VISIBLE);
		}
		updateModifiedTime();
		if(AppGlobals.userRoleCode.equals("2")){
			setAvatar(R.drawable.ic_teacher);
		}
		else {
			setAvatar(R.drawable.ic_student);
		}
		// Besides becoming invisible, each avatar shrinks to a width of 1 so it takes almost no
		// space in the row.
		if(!getResources().getBoolean(R.bool.showAnnotationAvatar)){
			userImage.setVisibility(View.INVISIBLE);
			userImage.getLayoutParams().width=1;
			userImage.requestLayout();
			userImageEdit.setVisibility(View.INVISIBLE);
			userImageEdit.getLayoutParams().width=1;
			userImageEdit.requestLayout();
		}
	}

	private void setAvatar(int resId) {
		userImage.setImageResource(resId);
		userImageEdit.setImageResource(resId);
		
	}

	/**
	 * Cancel keeps the user editing and hides the keyboard. Discard closes a new annotation with a
	 * "Cancel" result, or reverts an edit to preview and then calls the onDiscardComplete hook. In
	 * any other mode, Discard only closes the dialog.
	 */
	public void confirmDiscard() {
		String message = getResources().getString(
				R.string.ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
		String title = getResources().getString(
				R.string.ANNOTATION_HYPERLINK_DISCARD_CHANGES);
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setTitle(title)
				.setNegativeButton(R.string.COMMON_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.cancel();
								hideKeyboard();

							}
						})
				.setPositiveButton(R.string.ANNOTATION_COMMON_DISCARD,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (mode.equals("create")) {
									cancelAndFinish();
								} else if (mode.equals("edit")) {
									revertEdit();
									onDiscardComplete();

								}
							}
						}).show();
	}

	public void flipToPrevious() {
		viewFlipper.setInAnimation(this, R.anim.no_slide);
		viewFlipper.setOutAnimation(this, R.anim.slide_down);
		viewFlipper.showPrevious();
	}

	/**
	 * Reloads with new data: parses it, refreshes the header and returns to the preview page.
	 */
	public void load(String data) {
		parseArguments(data);
		populateHeader();
		enterPreviewMode();
	}

	public void cancelAndFinish() {
		Intent intent = new Intent();
		intent.putExtra("actionType", "Cancel");
		finishWithResult(intent);
		mediator.setActivity(null);
	}

	/**
	 * Every exit uses RESULT_CANCELED, so callers have to read the "actionType" extra to learn
	 * what happened. The activity finishes only after the result is set.
	 */
	public void finishWithResult(Intent intent) {
		pendingRequest = null;
		groups = null;

		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Shared by the back key and both cancel buttons. Create and edit go to the onSaveRequested
	 * hook, which is empty here, so nothing happens unless a screen overrides it. Preview and
	 * read-only close with "Cancel", and any other mode does nothing.
	 */
	public void handleBackOrCancel() {
		if (mode.equals("edit") || mode.equals("create")) {
			onSaveRequested();
		} else if (mode.equals("preview") || mode.equals("readOnly")) {

			cancelAndFinish();
		}
	}

	/**
	 * Clears the unsaved flag and returns to preview; preview flips back because the mode is still
	 * "edit" at this point.
	 */
	public void revertEdit() {
		dirty = false;
		enterPreviewMode();
	}

	/**
	 * New annotations have no owner or time yet, so the user info row on the edit page is hidden.
	 */
	public void startCreate() {
		userInfoEdit.setVisibility(View.GONE);
		onModeChanged("create");
	}

	public void onDeleteClicked() {
		showDeleteConfirmation();
	}

	protected void onModeChanged(String mode) {

	};
	
	public void onDiscardComplete() {

	}

	public void onSaveClicked() {

	}

	public void onSaveRequested() {

	}

	/**
	 * Dimming to half alpha shows the disabled state, since disabling alone does not change how
	 * the view looks.
	 */
	public void disableView(View view) {
		view.setAlpha(0.5f);
		view.setEnabled(false);
	}

	/**
	 * Flips pages only when coming from preview; in create mode the edit page is already showing.
	 * Save starts disabled until the screen's input enables it. The group labels are hidden by the
	 * role and resource checks from canShare, but not by its group and shelf checks.
	 */
	public void enterEditMode() {
		if(mode.equals("preview")){
			flipToNext();
			mode = "edit";
		}
		userInfoEdit.setVisibility(View.VISIBLE);
		disableView(saveButton);
		onModeChanged("edit");
		if(!(AppGlobals.userRoleCode.equals("2")
				&& getResources().getBoolean(R.bool.canShareAnnotation)
				&& !mediator.isGroupSuppression())){
			groupsView.setVisibility(View.GONE);
			groupsEditView.setVisibility(View.GONE);
		}
	}

	public void enableView(View view) {
		view.setAlpha(1.0f);
		view.setEnabled(true);
	}

	/**
	 * A mode outside the four known values leaves the screen as bound, with no hook called.
	 */
	public void applyMode() {

		if (mode.equals("create")) {
			startCreate();
		}

		else if (mode.equals("preview")) {
			enterPreviewMode();
		}

		else if (mode.equals("edit")) {
			enterEditMode();
		} else if (mode.equals("readOnly")) {
			enterReadOnlyMode();
		}
	}

	/**
	 * Flips back only from edit or create and then sets mode to "preview". Share and the group
	 * label are only hidden here, never shown again, so their visibility otherwise stays as
	 * populateHeader left it.
	 */
	public void enterPreviewMode() {
		hideKeyboard();

		if (mode.equals("edit") || mode.equals("create")) {
			flipToPrevious();
			mode = "preview";
		}
		deleteButton.setVisibility(View.VISIBLE);
		if (!canShare()) {
			shareButton.setVisibility(View.GONE);
			 groupsView.setVisibility(View.GONE);

		}
		editButton.setVisibility(View.VISIBLE);
		onModeChanged("preview");

	}

	/**
	 * Hides every action button and shows the teacher avatar whatever the user's role.
	 */
	public void enterReadOnlyMode() {
		deleteButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);
		onModeChanged("readOnly");
		 groupsView.setVisibility(View.GONE);
		setAvatar(R.drawable.ic_teacher);
		
	}

	/**
	 * With no focused view there is no window token to use, so the keyboard is left as is.
	 */
	public void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Edit-page counterparts of the header views; the edit page's cancel button shares the onClick
	 * handling.
	 */
	public void bindEditViews() {
		userNameEditView = (TextView)findViewById(R.id.txtUserNameEdt);
		creationTimeEditView = (TextView)findViewById(R.id.txtCreationTimeEdt);
		groupsEditView = (TextView)findViewById(R.id.txtGroupsEdt);
		cancelEditButton = (Button)findViewById(R.id.btn_cancel_edt);
		userImageEdit = (ImageView)findViewById(R.id.userImgEdt);
		cancelEditButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		handleBackOrCancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDeleteAnnotation:
			onDeleteClicked();
			break;
		case R.id.btnShare:
			showShareDialog();
			break;
		case R.id.btnEdit:
			onEditClicked();
			break;
		case R.id.btn_save:
			onSaveClicked();
			break;
		case R.id.btn_cancel:
			handleBackOrCancel();
			break;
		case R.id.btn_cancel_edt:
			handleBackOrCancel();
			break;
		}
	}

	/**
	 * The theme is set before super.onCreate. Any failure, such as missing extras, logs the error
	 * and finishes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {

			setTheme(R.style.BaseStyle);

			super.onCreate(savedInstanceState);
			setFinishOnTouchOutside(false);
			
			viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
			editWrapper = (RelativeLayout)findViewById(R.id.editWraper);
			viewFlipper.setMeasureAllChildren(false);

			extras = getIntent().getExtras();
			mode = extras.getString("mode");
			initialMode = mode;
			createPreview = getResources().getBoolean(
					R.bool.annotationCreatePreview);
			String data = "";

			// Saved instance state wins over the intent, so a recreated activity uses the saved
			// data rather than the data it was launched with.
			if (savedInstanceState != null)
				data = savedInstanceState.getString("data");
			else
				data = extras.getString("data");
			parseArguments(data);
			registerMediator();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Casts the delivered model to AnnotationMediator, so any other type throws here. The activity
	 * then links itself to the mediator, which setupView and all mediator calls depend on.
	 */
	@Override
	public void onResult(c_2 model) {
		mediator = (AnnotationMediator) model;
		mediator.setActivity(this);
	}

	/**
	 * Unlinks from the mediator and calls the facade with the registration key. Each step runs
	 * only when the facade call on the matching name returns true, and unlinking also needs the
	 * mediator to be set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediatorManager != null) {
			if (mediatorManager.y3("AnnotationsMediator")
					&& mediator != null) {
				mediator.setActivity(null);
			}
			if (mediatorManager.v3("INITIALIZE_ANNOTATION_VIEW")) {
				mediatorManager.J3("INITIALIZE_ANNOTATION_VIEW");
			}
		}
	}

	/**
	 * Views are bound before listeners are attached and before the mode is applied. Because
	 * populateHeader uses the mediator, this must run after onResult.
	 */
	public void setupView() {
		bindViews();
		bindClickListeners();
		disableView(saveButton);
		applyMode();
	}

	/**
	 * Any actionType other than "save" still reaches handleAction, with an empty object and type
	 * "". A missing actionType or bad data throws inside the try, so the error is only logged.
	 */
	public void saveFromIntent(Intent data) {
		Bundle extras = data.getExtras();
		String actionType = extras.getString("actionType");
		JSONObject object = new JSONObject();
		try {
			String type = "";
			if (actionType.equals("save")) {
				object = new JSONObject(extras.getString("data"));
				type = object.getString("type");
			}
			mediator.handleAction(type, object, "create");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the changed data to the mediator under the given id, with the "update" action.
	 */
	public void updateAnnotation(String id, JSONObject data) {
		mediator.saveAnnotation(id, data, "update");
	}

	/**
	 * For the screens' onCreate, before super.onCreate: the window feature must be requested
	 * before the content view is set.
	 */
	protected void setAnnotationContent(int layoutResId) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
	}

	/**
	 * Create and edit work on the second page of the flipper.
	 */
	protected void showEditPageForMode() {
		// Shows the edit page at once without the slide animations, for screens starting in create
		// or edit.
		if (mode.equals("create") || mode.equals("edit")) {
			viewFlipper.showNext();
		}
	}

	/**
	 * Enables save when the screen's input may be saved; screens with input override it.
	 */
	public void updateSaveState() {
	}

	/**
	 * Central toggle that screens' updateSaveState can use, so the save button always pairs its
	 * alpha with its enabled state.
	 */
	protected void setSaveEnabled(boolean enabled) {
		if (enabled) {
			enableView(saveButton);
		} else {
			disableView(saveButton);
		}
	}

	/**
	 * Attach to a screen's text fields so that each change re-runs updateSaveState.
	 */
	protected TextWatcher saveStateWatcher = new TextWatcher() {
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

	/**
	 * The id of the annotation shown, "" for a new one.
	 */
	protected String getAnnotationId() {
		if (annotationJson != null && annotationJson.has("id")) {
			return annotationJson.optString("id", "");
		}
		return "";
	}

	/**
	 * A created annotation goes back under actionType "save", or with the create preview is
	 * saved here.
	 */
	protected void returnSaved(String data) {
		Intent i = new Intent();
		i.putExtra("actionType", "save");
		i.putExtra("data", data);

		// With the create preview on, the activity stays open and the new annotation goes straight
		// to the mediator with the "create" action.
		if (createPreview) {
			saveFromIntent(i);
		} else {
			finishWithResult(i);
		}
	}

	/**
	 * Back or cancel on the edit page: an empty new annotation closes and an unchanged edit
	 * reverts without asking; otherwise the discard is confirmed. True when an edit was reverted.
	 */
	protected boolean closeOrConfirmDiscard(boolean hasInput, boolean changed) {
		// In preview or read-only mode nothing happens and the result is false.
		if (mode.equals("create")) {
			if (hasInput) {
				confirmDiscard();
			} else {
				cancelAndFinish();
			}
		} else if (mode.equals("edit")) {
			if (!changed) {
				revertEdit();
				return true;
			}
			confirmDiscard();
		}
		return false;
	}

	/**
	 * Create and edit show the title on the edit page; read-only always shows the plain title.
	 */
	protected void setModeTitle(String newMode, int editTitleRes, int titleRes) {
		// Example: "create" writes titleRes into titleEditView, and "edit" writes editTitleRes
		// there; the readOnly flag forces titleRes even in edit mode.
		TextView title = (newMode.equals("edit") || newMode.equals("create")) ? titleEditView
				: titleView;
		String title2edit = newMode.equals("edit") ? getString(editTitleRes) : getString(titleRes);
		title.setText(readOnly ? getString(titleRes) : title2edit);
	}

	/**
	 * For a screen's load: its callers may be on any thread, so onReload runs on the UI thread.
	 */
	protected void reloadOnUiThread(final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onReload(data);
			}
		});
	}

	/**
	 * The screen's reload: the base load (super.load), then the screen's own views.
	 */
	protected void onReload(String data) {
	}

	/**
	 * The request with which the mediator queues (startRecordingDownload) or cancels
	 * (cancelRecordingDownload) the download of this annotation's file or recording.
	 */
	protected String buildDownloadRequest(String label, String url, String fileId, String type) {
		// A new annotation sends "" as its id; a JSONException is only logged, and the keys added
		// before it are kept.
		JSONObject request = new JSONObject();
		try {
			request.put("id", getAnnotationId());
			request.put("bookId", AppGlobals.openBookId);
			request.put("label", label);
			request.put("url", url);
			request.put("fileId", fileId);
			request.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request.toString();
	}
}
