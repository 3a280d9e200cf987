/*
 * Shows one reusable PopupWindow, anchored to a given view, in three forms: an annotation action
 * list, a bookmark menu with rename and delete, and a full-screen bookmark name editor. Each show
 * method inflates a new layout into the same window, sets its size and position, and wires clicks
 * back to this class or to an adapter. These forward the chosen action to the
 * AnnotationMenuListener. The listener must be set before anything is clicked or dismissed,
 * because it is called without a null check. Dismissal sets the window field to null, and only
 * dismissPopup and showMenuAtOffset check for that.
 */
package com.tordenex.reader.menu;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import app.bookshelf.adapter.AnnotationMenuAdapter;
import com.tordenex.main.AppGlobals;
import com.tordenex.reader.feeds.FeedsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationMenuPopup implements View.OnClickListener {
	private final Activity activity;
	private final View anchorView;
	private PopupWindow popupWindow;
	private final Resources resources;
	private LayoutInflater inflater;
	private AnnotationMenuListener listener;
	/**
	 * Set only by setupBookmarkEditor; onClick reads it when Save is pressed, and
	 * bindPopupListeners attaches the text watcher only once it exists.
	 */
	private EditText editText;
	/**
	 * The title the editor opened with; Save stays disabled while the trimmed text equals it.
	 */
	private String originalText;
	/**
	 * The id from the last showBookmarkMenu call, passed to the listener on delete.
	 */
	private String bookmarkId;

	public AnnotationMenuPopup(Activity activity, View anchorView) {
		this.activity = activity;
		this.anchorView = anchorView;
		this.resources = activity.getResources();
		initPopup();
	}

	private void initPopup() {
		popupWindow = new PopupWindow(activity);
		popupWindow.setWidth(resources
				.getDimensionPixelSize(R.dimen.annotation_merge_menu_width));

		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// Runs whenever the window closes, whether by dismiss or by an outside touch, and reports
		// the closing to the listener.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupWindow = null;
				onPopupDismissed();
			}
		});

		popupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		popupWindow.setFocusable(true);
	}

	/**
	 * Attached to the editor so the state of Save follows each keystroke.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSaveButtonState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Finds the views in the current content, so it only works while the edit-bookmark layout is
	 * shown. For example, with original "Intro", typing "Intro  " trims back to "Intro" and
	 * disables Save, while "Intro 2" enables it; blank text always disables it.
	 */
	private void updateSaveButtonState() {
		View popView = popupWindow.getContentView();
		EditText editText = (EditText) popView.findViewById(R.id.bookmark_txt);
		Button saveBtn = (Button) popView.findViewById(R.id.btn_save);
		String newText = editText.getText().toString().trim();
		if (originalText.equals(newText) || newText.length() <= 0) {
			disableButton(saveBtn);
		} else {
			enableButton(saveBtn);
		}

	}

	// tag has the form "<action>_<value>"
	private void handleMenuTag(String tag, View anchor) {
		String actionType = tag.split("_")[0];
		String actionValue = tag.replace(actionType + "_", "");
		listener.onMenuItemClick(actionType, actionValue, anchor);
	}

	private void onPopupDismissed() {
		listener.onPopupClosed();
	}

	private void bindPopupListeners(View view) {
		Button saveBtn = (Button) view.findViewById(R.id.btn_save);
		if (saveBtn != null) {
			saveBtn.setOnClickListener(this);
		}

		Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(this);
		}

		if (editText != null) {
			editText.addTextChangedListener(textWatcher);
		}

		RelativeLayout renameBtn = (RelativeLayout) view
				.findViewById(R.id.rename_bookmark_layout);
		if (renameBtn != null) {
			renameBtn.setOnClickListener(this);
		}
		RelativeLayout deleteBtn = (RelativeLayout) view
				.findViewById(R.id.delete_bookmark_layout);
		if (deleteBtn != null) {
			deleteBtn.setOnClickListener(this);
		}
	}

	/**
	 * A missing "x" or "y" throws and leaves the unread coordinates at 0. With x 100 and scale
	 * 1.5, the window is placed at 150.
	 */
	private void showAtOffset(JSONObject offsetObj, float scaleFactor) {
		int offsetX = 0;
		int offsetY = 0;
		try {
			offsetX = (int) (offsetObj.getInt("x") * scaleFactor);
			offsetY = (int) (offsetObj.getInt("y") * scaleFactor);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX,
				offsetY);
	}

	/**
	 * Either scales the offsets or, when decreaseDimensions is true, shifts them up and left by
	 * fixed dimension values without scaling. For example, x 200 at scale 2 gives 400 in the first
	 * mode.
	 */
	private void showMenuAtOffset(JSONObject offsetObj, float scaleFactor,
			boolean decreaseDimensions) {

		int offsetX = 0;
		int offsetY = 0;
		try {
			offsetX = offsetObj.getInt("x");
			offsetY = offsetObj.getInt("y");
			if (!decreaseDimensions) {
				offsetX = (int) (offsetX * scaleFactor);
				offsetY = (int) (offsetY * scaleFactor);
			} else {
				offsetX = offsetX
						- resources
								.getDimensionPixelSize(R.dimen.offset_value_width);
				offsetY = offsetY
						- resources
								.getDimensionPixelSize(R.dimen.offset_value_height);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Guards against a window already cleared by dismissal.
		if (popupWindow != null && anchorView != null) {
			popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX,
					offsetY);
		}
	}

	/**
	 * bookmarkTitle must not be null. A non-empty title gives the rename heading with the text
	 * filled in; an empty one gives the naming heading and a hint.
	 */
	private void setupBookmarkEditor(View view, String bookmarkTitle) {
		RelativeLayout edBookmakBg = (RelativeLayout) view
				.findViewById(R.id.edit_bookmark);
		edBookmakBg.setAlpha(0.7f);
		editText = (EditText) view.findViewById(R.id.bookmark_txt);

		TextView tvTitle = (TextView) view.findViewById(R.id.txt_title); // bookmark title
		if (bookmarkTitle.length() > 0) {

			tvTitle.setText(activity.getResources().getString(
					R.string.OVERVIEW_RENAME_BOOKMARK));
			editText.setText(bookmarkTitle);

		} else {
			tvTitle.setText(activity.getResources().getString(
					R.string.READER_NAME_BOOKMARK));
			editText.setHint(activity.getResources().getString(
					R.string.READER_HINT_EDIT_BOOKMARK));
		}
	}

	public void setListener(AnnotationMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread; the null and showing checks run
	 * there because the field can be cleared by then.
	 */
	public void dismissPopup() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((popupWindow != null) && (popupWindow.isShowing())) {
					popupWindow.dismiss();
				}
			}
		});
	}

	public void disableButton(View btn) {
		btn.setAlpha(0.5f);
		btn.setEnabled(false);
	}

	public void enableButton(View btn) {
		btn.setAlpha(1);
		btn.setEnabled(true);
	}

	public void showEditBookmark(final String bookmarkTitle) {
		originalText = bookmarkTitle;
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		View view = inflater
				.inflate(R.layout.edit_bookmark_popup, null);
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		setupBookmarkEditor(view, bookmarkTitle);
		bindPopupListeners(view);
		// Showing is posted to the anchor's message queue, so it runs on the UI thread after the
		// current work; the cursor is then placed after the title.
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
				editText.setSelection(bookmarkTitle.length());
			}
		});
		// Runs before the window appears; the text still equals originalText, so Save starts
		// disabled.
		updateSaveButtonState();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// The name is trimmed before the check below, which refuses any of + < > & \ / " ' : ;
			// = or _. The early return skips dismissPopup, so the editor stays open.
			String newBookmarkName = editText
					.getEditableText().toString()
					.trim();
			// reject names containing reserved characters
			if (newBookmarkName
					.matches(".*[\\+\\<\\>\\&\\\\\\/\\\"\\'\\:\\;\\=\\_].*"))
			{
				Activity activity2 = activity;
				Toast toast = Toast.makeText(
						activity2,
						activity2.getResources().getString(
								R.string.READER_INVALID_BOOKMARK_TEXT),
						Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			listener.onBookmarkAction("save", newBookmarkName);
			break;
		case R.id.btn_cancel:
			listener.onBookmarkAction("Cancel", null);
			break;
		case R.id.rename_bookmark_layout:
			listener.onBookmarkAction("edit", null);
			break;
		case R.id.delete_bookmark_layout:
			listener.onBookmarkAction("delete", bookmarkId);
			break;
		}
		// Reached by every branch except a refused save, so each handled click closes the popup.
		dismissPopup();
	}

	/**
	 * type and isBookClosed go to the adapter, while scaleFactor and decreaseDimensions only
	 * affect placement. The arrow is hidden unless the host is FeedsActivity.
	 */
	public void showAnnotationMenu(ArrayList<JSONObject> items,
			JSONObject offsetObj, float scaleFactor, boolean decreaseDimensions,
			boolean canDeleteHighlight, int type, final boolean isBookClosed) {

		View layout = inflater.inflate(R.layout.annotation_menu_popupwindow,
				null);
		int paddingLeft = 0;
		int paddingRight = activity.getResources().getDimensionPixelSize(
				R.dimen.contextMenuPaddingRight);
		int paddingTop = 0;
		int paddingBottom = activity.getResources().getDimensionPixelSize(
				R.dimen.contextMenuPaddingRight);
		layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		popupWindow.setContentView(layout);
		ListView listView = (ListView) popupWindow.getContentView()
				.findViewById(R.id.listViewPopupWindow);
		ImageView imgArrow = (ImageView) popupWindow.getContentView()
				.findViewById(R.id.arrow);
		imgArrow.setVisibility(View.GONE);
		AnnotationMenuAdapter adapter = new AnnotationMenuAdapter(activity,
				R.layout.annotation_menu_item, items, type, isBookClosed) {

			@Override
			public void onMenuItemSelected(String filter, String id, String text) {
				popupWindow.dismiss();
				listener.onMenuAction(filter, id, text);
			}

			@Override
			public void onItemClick(View anchor) {
				String actionTag = (String) anchor.getTag();
				String actionType = actionTag.split("_")[0];
				// Delete and share keep the menu open; every other action closes it before the tag
				// is handled.
				if (!(actionType.equals("delete") || actionType.equals("share"))) {
					popupWindow.dismiss();
				}
				handleMenuTag(actionTag, anchor);
			}
		};

		// The full highlight width is used only for role "2" when sharing is enabled and the book
		// is open; otherwise one icon plus its margin is taken off. When canDeleteHighlight is
		// false and the host is not FeedsActivity, the width from the previous show or from
		// initPopup remains.
		if (canDeleteHighlight) {
			if (AppGlobals.userRoleCode.equals("2")
					&& activity.getResources().getBoolean(
							R.bool.canShareHighlight) && !isBookClosed) {
				popupWindow.setWidth(resources
						.getDimensionPixelSize(R.dimen.highlight_annotation_width));
			} else {
				popupWindow
						.setWidth(resources
								.getDimensionPixelSize(R.dimen.highlight_annotation_width)
								- (resources
										.getDimensionPixelSize(R.dimen.editmode_highlight_coloricon_size) + resources
										.getDimensionPixelSize(R.dimen.delete_margin_right)));
			}
		}
		// Runs after the highlight check, so in FeedsActivity this narrower width always wins and
		// the icons are hidden.
		if ((activity instanceof FeedsActivity)) {
			popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_menu_width)
					- resources.getDimensionPixelSize(R.dimen.cut_annotation_menu_width));
			adapter.setShowIcons(false);
			imgArrow.setVisibility(View.VISIBLE);
		}
		listView.setAdapter(adapter);
		showMenuAtOffset(offsetObj, scaleFactor, decreaseDimensions);
	}

	public void showBookmarkMenu(JSONObject bookmarkObj, float scaleFactor,
			String bookmarkTitle) {

		// optString yields an empty string when "id" is absent.
		bookmarkId = bookmarkObj.optString("id");
		popupWindow
				.setWidth(resources
						.getDimensionPixelSize(R.dimen.annotation_menu_width));
		View view = inflater.inflate(R.layout.bookmark_popup, null);
		popupWindow.setContentView(view);
		bindPopupListeners(view);
		// optJSONObject returns null when "offset" is absent, and an empty object is used instead
		// so the offsets stay at 0.
		JSONObject offsetObj = bookmarkObj.optJSONObject("offset");
		if (offsetObj == null) {
			offsetObj = new JSONObject();
		}
		showAtOffset(offsetObj, scaleFactor);
		TextView tvTitle = (TextView) view.findViewById(R.id.txt_title); // bookmark title
		TextView tvRenameTitle = (TextView) view
				.findViewById(R.id.txt_rename_bookmark);
		// An empty title is replaced by the generic bookmark label for display, and the menu
		// offers naming instead of renaming.
		if (bookmarkTitle.length() > 0) {

			tvRenameTitle.setText(activity
					.getString(R.string.READER_RENAME_BOOKMARK));

		} else {
			bookmarkTitle = activity.getResources().getString(
					R.string.COMMON_BOOKMARK);
			tvRenameTitle.setText(activity
					.getString(R.string.READER_NAME_BOOKMARK));
		}
		tvTitle.setText(bookmarkTitle);
	}
}
