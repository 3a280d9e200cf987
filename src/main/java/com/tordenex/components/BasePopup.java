/*
 * Wraps a PopupWindow for subclasses: content is set through setContentView or setContentViewId,
 * and show() then runs the onPrepare hook and configures the background, wrap-content size, touch
 * handling and focus. show() only configures the window and does not place it on screen; that is
 * left to the caller. A touch outside the popup clears the background of the hosting activity's
 * share layout and dismisses the popup.
 */
package com.tordenex.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ascendlearning.navigate2ereader.R;

public class BasePopup {
	protected Context context;
	protected WindowManager windowManager;
	protected Drawable background = null;
	protected PopupWindow popupWindow;
	protected View contentView;

	public BasePopup(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// a touch outside the popup resets the share background and closes it
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// The context is cast to Activity here, so a popup built with a non-Activity
					// context throws ClassCastException on an outside touch.
					resetShareBackground();
					popupWindow.dismiss();
				}
				// Returning false lets PopupWindow go on handling the touch itself.
				return false;
			}
		});
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	private void resetShareBackground() {
		RelativeLayout shareLayout = (RelativeLayout) ((Activity) context)
				.findViewById(R.id.shareRelativeLayout);
		// The view is null when the activity's layout has no share layout, and then nothing is
		// changed.
		if (shareLayout != null)
			shareLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	protected void onPrepare() {
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	protected void show() {
		// Precondition: content must be set before show(), otherwise this throws before onPrepare
		// runs.
		if (contentView == null)
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		onPrepare();
		// A background is always set, falling back to an empty BitmapDrawable when subclasses
		// leave background null.
		if (background == null)
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		else
			popupWindow.setBackgroundDrawable(background);
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
		popupWindow.setFocusable(true);
	}

	public void setContentViewId(int layoutResId) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root returns the layout unattached, so the popup becomes its only
		// parent.
		setContentView(inflator.inflate(layoutResId, null));
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
		popupWindow.setFocusable(true);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener){
		popupWindow.setOnDismissListener(onDismissListener);
	}
}
