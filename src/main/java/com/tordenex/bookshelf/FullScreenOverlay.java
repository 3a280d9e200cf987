/*
 * Shows a message in a full-screen popup centred over the anchor's window, replacing any popup
 * already showing. show dismisses the current popup, builds a new PopupWindow and posts its
 * display to the anchor's message queue. The dismiss listener and the posted runnable each compare
 * the popup field with the instance they were made for. As a result, a show or dismiss that
 * happens before the post runs cancels that display, and a stale listener never clears a newer
 * popup.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

public class FullScreenOverlay  {

	private final Activity activity;
	private final Resources resources;
	private PopupWindow popup;
	private final View anchor;
	private LayoutInflater inflater;

	public FullScreenOverlay( Activity activity,
			View anchor) {

		this.activity = activity;
		this.anchor = anchor;
		this.resources = activity.getResources();

	}

	
	private void createPopup() {
		final PopupWindow created = new PopupWindow(activity);
		this.popup = created;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The height is set here and set again, with the width, in show.
		popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			    public void onDismiss() {
				if (popup == created) {
					popup = null;
				}
				
			       }
		});
		
		popup.setBackgroundDrawable(new BitmapDrawable());
		
	}

	public void dismiss() {
		if(popup != null ){
			popup.dismiss();
		}
	}

	
	public void show(String text) {
		this.dismiss();
		this.createPopup();
		final PopupWindow shown = popup;
		popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		View contentView = this.inflater.inflate(
				R.layout.full_screen_bookshelf_overlay,
				null);
		
		TextView txtMessage =((TextView) contentView.findViewById(R.id.txt_message));
				
		txtMessage.setText(text);
		
		popup.setContentView(contentView);
		

		this.anchor.post(new Runnable() {

			public void run() {

				// If another show or a dismiss replaced the popup after posting, this one is never
				// displayed.
				if (popup == shown) {
					shown.showAtLocation(anchor, Gravity.CENTER, 0,0);
				}
			}
		});
	}
}
