package com.taldatra.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar whose thumb drawable can be read, so that a tooltip can be placed over the thumb.
 */
public class FixedLayoutSeekbar extends SeekBar {

	public FixedLayoutSeekbar(Context context) {
		super(context);
	}

	public FixedLayoutSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawable getSeekBarThumb() {
		return getThumb();
	}
}
