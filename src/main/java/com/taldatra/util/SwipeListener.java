/*
 * Turns flings on a view into four swipe callbacks whose bodies here are empty. onTouch feeds
 * every event to a GestureDetector, and its FlingListener picks the dominant axis and calls
 * onSwipeLeft, onSwipeRight, onSwipeUp or onSwipeDown.
 */
package com.taldatra.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom class for handling swipe on a given view.
 */
public class SwipeListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;
	/**
	 * Pixels per density-independent pixel, used to scale the velocity threshold.
	 */
	private final float density;

	public SwipeListener(Activity context) {
		gestureDetector = new GestureDetector(context, new FlingListener());
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {

	}

	public void onSwipeLeft() {

	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

		private final float minFlingVelocity;

		private FlingListener() {
			// Measured in density-independent pixels per second; onFling multiplies it by density.
			minFlingVelocity = 300;
		}

		@Override
		public boolean onFling(MotionEvent initialEvent, MotionEvent event, float velocityX, float velocityY) {
			try {
				float diffY = event.getY() - initialEvent.getY();
				float diffX = event.getX() - initialEvent.getX();
				// Determine minimum fling velocity dependent on display density
				final float minVelocity = minFlingVelocity * density;
				// Example: density 2 gives a 600 px/s threshold. A fling with diffX -120, diffY 30
				// and velocityX -900 takes the horizontal branch and calls onSwipeLeft. The 75 px
				// distance is not scaled by density.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 75 && Math.abs(velocityX) > minVelocity) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else if (Math.abs(diffY) > 75 && Math.abs(velocityY) > minVelocity) {
					if (diffY > 0) {
						onSwipeDown();
					} else {
						onSwipeUp();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning false reports the fling as not consumed, whichever callback ran.
			return false;
		}
	}
}
