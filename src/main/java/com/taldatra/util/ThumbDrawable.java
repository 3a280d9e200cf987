/*
 * Draws a filled circle of 10 dp radius at the centre of whatever bounds it is given, with colour,
 * alpha and colour filter all applied through one paint.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Round thumb of ComboSeekBar, drawn centred on its bounds (ComboSeekBar collapses the bounds onto
 * the tick it snaps to).
 */
public class ThumbDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public ThumbDrawable(Context context, int color) {
        // 10 dp in pixels; getHalfWidth exposes it so callers can offset the thumb by half its
        // width.
        radius = 10 * context.getResources().getDisplayMetrics().density;
        setColor(color);
    }

    public float getHalfWidth() {
        return radius;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        // Truncated to int, e.g. at density 2.625 the radius is 26.25 px and 52.5 becomes 52.
        return (int) (radius * 2);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (radius * 2);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Only the bounds' centre is used, so even zero-size bounds draw the full circle there.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
