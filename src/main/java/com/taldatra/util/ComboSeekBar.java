/*
 * A SeekBar whose thumb snaps to evenly spaced labelled ticks. layoutTicks gives each tick an x
 * position whenever the size changes. On each draw the thumb bounds are moved onto the tick
 * nearest their centre, or onto the last tick if past it; that tick is flagged selected and the
 * listener hears of it. setSelection flags a tick and sets snapping, so the next draw places the
 * thumb straight on it, and any touch clears snapping. The same ticks list is handed to the
 * TickProgressDrawable that draws the track.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar {

    /**
     * index is the tick's order and position its x in pixels set by layoutTicks; equality compares
     * index only.
     */
    public static class Tick {
        public String label;
        public int index;
        public int position;
        public boolean selected = false;

        @Override
        public boolean equals(Object obj) {
            return ((Tick) obj).index == this.index;
        }
    }

    private int color;
    private int trackPadding;
    /**
     * The last selected index; null until a tick is selected.
     */
    private Integer position;

    private Tick selectedTick = null;
    private AdapterView.OnItemClickListener itemClickListener;
    private ThumbDrawable thumb;
    private boolean snapping = false;
    private boolean touchEnabled;

    /**
     * Shared by reference with each TickProgressDrawable, so position changes made here are seen
     * there.
     */
    private final List<Tick> ticks = new ArrayList<Tick>();

    /**
     * color, trackPadding and touchEnabled still have their Java defaults (0, 0, false) when the
     * drawables are built here.
     */
    public ComboSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.thumb = new ThumbDrawable(context, color);
        this.setThumb(thumb);
        this.setProgressDrawable(new TickProgressDrawable(this
                .getProgressDrawable(), this, thumb.getHalfWidth(), ticks, color,
                trackPadding, touchEnabled));
        this.setPadding(0, 0, 0, 0);
    }

    /**
     * The listener fires only when the tick differs by index from the current selection, receiving
     * the index as both position and id with a null parent. The position is updated every time.
     */
    private void selectTick(final Tick tick) {
        if (this.selectedTick == null || !this.selectedTick.equals(tick)) {
            if (this.itemClickListener != null) {
                this.itemClickListener.onItemClick(null, this, tick.index,
                        tick.index);
            }
            selectedTick = tick;
        }
        this.setPosition(tick.index);
    }

    /**
     * w > 0 overrides the view width. Example: width 500, half thumb 20, 5 ticks gives (500-40)/4
     * = 115, so positions are 20, 135, 250, 365, 480.
     */
    private void layoutTicks(Integer w) {
        Integer width = this.getWidth();
        if (w > 0)
            width = w;

        // spread ticks evenly, keeping half a thumb free at both ends
        final float adjustedWidth = (width - (this.thumb.getHalfWidth() * 2.0f))
                / (ticks.size() - 1);

        for (final Tick tick : ticks) {
            tick.position = (int) (this.thumb.getHalfWidth() + (tick.index * adjustedWidth));
        }
    }

    private void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getPosition() {
        return position;
    }

    public int getThumbHeight() {
        return this.thumb == null ? 0 : this.thumb.getIntrinsicHeight();
    }

    public ThumbDrawable getThumbInstance() {
        return this.thumb;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Snapping needs at least two ticks to measure their spacing.
        if (this.thumb == null || ticks.size() <= 1) {
            super.onDraw(canvas);
            return;
        }

        if (snapping) {
            for (final Tick tick : ticks) {
                if (tick.selected) {
                    Rect bounds = thumb.copyBounds();
                    bounds.left = bounds.right = tick.position;
                    thumb.setBounds(bounds);
                    break;
                }
            }
        } else {
            // With spacing 115 the threshold is 57 (integer division). A thumb centre of 300
            // selects tick 250 (distance 50) and not tick 365 (distance 65).
            final int space = (ticks.get(1).position - ticks.get(0).position);
            final Rect bounds = thumb.copyBounds();
            // A thumb centre beyond the last tick snaps to the last tick and clears all other
            // flags.
            if ((ticks.get(ticks.size() - 1).position - bounds.centerX()) < 0) {
                bounds.right = ticks.get(ticks.size() - 1).position;
                bounds.left = ticks.get(ticks.size() - 1).position;
                thumb.setBounds(bounds);
                for (final Tick tick : ticks) {
                    if (tick.selected) {
                        tick.selected = false;
                    }

                }
                ticks.get(ticks.size() - 1).selected = true;
                selectTick(ticks.get(ticks.size() - 1));
            } else {
                for (int i = 0; i < ticks.size(); i++) {
                    // After a match the local bounds are centred on that tick, so later ticks are
                    // compared against it and not against the original centre.
                    if (Math.abs(ticks.get(i).position - bounds.centerX()) <= space / 2) {
                        bounds.right = ticks.get(i).position;
                        bounds.left = ticks.get(i).position;
                        thumb.setBounds(bounds);
                        ticks.get(i).selected = true;
                        selectTick(ticks.get(i));
                    } else {
                        ticks.get(i).selected = false;
                    }

                }
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height requested is the larger of the thumb and track heights plus padding;
        // resolveSize then fits each dimension to the parent's spec.
        final TickProgressDrawable d = (TickProgressDrawable) this
                .getProgressDrawable();

        final int thumbHeight = this.thumb == null ? 0 : this.thumb
                .getIntrinsicHeight();
        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = d.getIntrinsicWidth();
            dh = Math.max(thumbHeight, d.getIntrinsicHeight());
        }
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec),
                resolveSize(dh, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passing 0 makes layoutTicks use getWidth(), which already holds the new width here.
        this.layoutTicks(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.snapping = false;
        return super.onTouchEvent(event);
    }

    /**
     * The progress drawable is rebuilt from the current one with the same ticks list, so tick
     * state carries over.
     */
    public void setColor(int color) {
        this.color = color;
        thumb.setColor(color);

        this.setProgressDrawable(new TickProgressDrawable(
                (TickProgressDrawable) this.getProgressDrawable(), this, thumb
                .getHalfWidth(), ticks, color, trackPadding, touchEnabled));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Throws outside [0, size). Ticks are matched by their index field, and invalidate makes
     * onDraw place the thumb because snapping is set.
     */
    public synchronized void setSelection(int position) {
        if (position < 0 || position >= ticks.size()) {
            throw new IllegalArgumentException("Position is out of bounds:"
                    + position);
        }

        for (final Tick t : ticks) {
            if (t.index == position) {
                t.selected = true;
                this.setPosition(position);
            } else {
                t.selected = false;
            }
        }

        this.snapping = true;
        this.invalidate();
    }

    @Override
    public void setThumb(Drawable thumb) {
        // A thumb that is not a ThumbDrawable still reaches the SeekBar, but the field keeps its
        // previous value.
        if ((thumb instanceof ThumbDrawable))
            this.thumb = (ThumbDrawable) thumb;
        super.setThumb(thumb);
    }

}
