/*
 * Draws a circular progress indicator fitted to the largest square inside the padding. setProgress
 * clamps the value and asks for a redraw, and onDraw then paints a grey full ring, an orange arc
 * for the progress and a filled square at the centre.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download button that shows the download progress (0 to 100) as a ring filling clockwise
 * around a stop square.
 */
public class ProgressButton extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private int progress;

	public ProgressButton(Context context) {
		this(context, null);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// A 3 dp stroke in pixels; onDraw also uses it as an inset so the stroke, centred on the
		// oval's edge, is not clipped at the view's border.
		float stroke = 3 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setColor(Color.rgb(0xF5, 0x82, 0x20));
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, e.g. 130 becomes 100 and -5 becomes 0, so the sweep never exceeds one
		// full turn.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = trackPaint.getStrokeWidth();
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
		if (size <= 0) {
			return;
		}
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		ring.set(left, top, left + size, top + size);
		canvas.drawOval(ring, trackPaint);
		// Starts at -90 degrees (twelve o'clock); progress 25 sweeps 360 * 25 / 100 = 90 degrees,
		// ending at three o'clock.
		canvas.drawArc(ring, -90, 360f * progress / 100, false, progressPaint);
		// Half the square's side, so the side is a third of the ring's diameter, e.g. a 60 px ring
		// gives a 20 px square.
		float stop = size / 6;
		// One paint serves both shapes, so it is set back to STROKE afterwards, otherwise the next
		// frame's arc would be drawn filled.
		progressPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(ring.centerX() - stop, ring.centerY() - stop, ring.centerX() + stop,
				ring.centerY() + stop, progressPaint);
		progressPaint.setStyle(Paint.Style.STROKE);
	}
}
