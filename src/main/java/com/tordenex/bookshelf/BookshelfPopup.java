package com.tordenex.bookshelf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.mediator.BookshelfMediator2;
import com.tordenex.components.BasePopup;

import app.download2.StoragePaths;

import java.io.File;

import org.json.JSONObject;

/**
 * The user popup under the action bar: the user's picture (the role's avatar until the picture is
 * downloaded), name and e-mail, and a logout row.
 */
public class BookshelfPopup extends BasePopup implements View.OnClickListener {

	private final Activity activity;
	private final View anchor;
	private BookshelfMediator2 listener;
	private ImageView userImage;

	public BookshelfPopup(Activity activity, View anchor) {
		super(activity);
		this.activity = activity;
		this.anchor = anchor;
	}

	public void setListener(BookshelfMediator2 listener) {
		this.listener = listener;
	}

	/**
	 * user is the profile JSON (userName, email, role, ...); the popup hangs yOffset pixels below
	 * the top of the screen, at its right edge.
	 */
	public void show(JSONObject user, int yOffset) {
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);

		userImage = new ImageView(activity);
		userImage.setImageResource("2".equals(user.optString("role")) ? R.drawable.ic_teacher : R.drawable.ic_student);
		layout.addView(userImage, new LinearLayout.LayoutParams(4 * padding, 4 * padding));
		refreshUserImage(StoragePaths.getInstance().getUserImagePath());

		layout.addView(newText(user.optString("userName"), 0));
		layout.addView(newText(user.optString("email"), 0));
		TextView logout = newText(activity.getString(R.string.COMMON_LOGOUT), padding);
		logout.setOnClickListener(this);
		layout.addView(logout);

		setContentView(layout);
		background = new ColorDrawable(activity.getResources().getColor(R.color.white));
		super.show();
		popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, 0, yOffset);
	}

	/**
	 * Shows the downloaded user picture once the popup is built; a missing file changes nothing.
	 */
	public void refreshUserImage(String localPath) {
		if (userImage != null && localPath != null && new File(localPath).exists()) {
			userImage.setImageBitmap(BitmapFactory.decodeFile(localPath));
		}
	}

	/**
	 * Logout, as from the drawer: the mediator logs out and the bookshelf closes.
	 */
	@Override
	public void onClick(View view) {
		dismiss();
		if (listener != null) {
			listener.logout();
		}
		activity.finish();
	}

	private TextView newText(String text, int topPadding) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setPadding(0, topPadding, 0, 0);
		view.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		return view;
	}
}
