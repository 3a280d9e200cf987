package com.taldatra.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Track of ComboSeekBar: a line across the bar with a dot and a label at every tick. It takes the
 * place of the bar's own progress drawable, whose size it reports. The ticks take no touches of
 * their own, whatever touchEnabled says: the bar snaps the dragged thumb to them.
 */
public class TickProgressDrawable extends Drawable {

    private final Drawable base;
    private final ComboSeekBar bar;
    private final float thumbHalfWidth;
    private final List<ComboSeekBar.Tick> ticks;
    private final int trackPadding;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TickProgressDrawable(Drawable base, ComboSeekBar bar, float thumbHalfWidth,
            List<ComboSeekBar.Tick> ticks, int color, int trackPadding, boolean touchEnabled) {
        // A drawable of this kind is unwrapped, so that recolouring does not stack tracks.
        this.base = base instanceof TickProgressDrawable ? ((TickProgressDrawable) base).base : base;
        this.bar = bar;
        this.thumbHalfWidth = thumbHalfWidth;
        this.ticks = ticks;
        this.trackPadding = trackPadding;
        linePaint.setColor(color);
        linePaint.setStrokeWidth(thumbHalfWidth / 4);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(thumbHalfWidth * 1.2f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float y = bar.getThumbHeight() / 2f + trackPadding;
        canvas.drawLine(bounds.left + thumbHalfWidth, y, bounds.right - thumbHalfWidth, y, linePaint);
        for (ComboSeekBar.Tick tick : ticks) {
            canvas.drawCircle(tick.position, y, thumbHalfWidth / 2, linePaint);
            if (tick.label != null) {
                canvas.drawText(tick.label, tick.position, y + thumbHalfWidth + textPaint.getTextSize(),
                        textPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return base == null ? -1 : base.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return base == null ? -1 : base.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        linePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
