package com.taldatra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Root layout of a screen that tells when the soft keyboard opens or closes: when the window is
 * resized by the keyboard, the layout's height drops by more than a quarter of the screen.
 */
public class CustomLayoutKeyboardListener extends LinearLayout {

	public interface OnSoftKeyboardListener {
		void onShow();

		void onHide();
	}

	private OnSoftKeyboardListener listener;
	private Boolean keyboardShown;

	public CustomLayoutKeyboardListener(Context context) {
		super(context);
	}

	public CustomLayoutKeyboardListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (listener != null) {
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			int screenHeight = getResources().getDisplayMetrics().heightPixels;
			boolean shown = height > 0 && screenHeight - height > screenHeight / 4;
			if (keyboardShown == null || keyboardShown != shown) {
				keyboardShown = shown;
				if (shown) {
					listener.onShow();
				} else {
					listener.onHide();
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
