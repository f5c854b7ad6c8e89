/*
 * Turns fling gestures on a view into swipe callbacks. onTouch feeds every event to a
 * GestureDetectorCompat. Its listener picks the fling's dominant axis and, past a distance and
 * speed threshold, calls one of the four onSwipe methods, which subclasses override. The default
 * onSwipeRight and onSwipeLeft throw NullPointerException, which onFling catches and logs.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public class SwipeTouchListener implements View.OnTouchListener {

	private GestureDetectorCompat gestureDetector;

	public SwipeTouchListener(Context context) {

		gestureDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
		throw null;
	}

	public void onSwipeLeft() {
		throw null;
	}

	public void onSwipeDown() {
	}

	public void onSwipeUp() {
	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_DISTANCE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			// Returning true claims the gesture; otherwise the detector drops the rest of it and
			// onFling never fires.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;

			try {

				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Horizontal wins only when |dx| > |dy|, so a tie goes vertical; for example dx =
				// -150 px, dy = 40 px and velocityX = 300 px/s calls onSwipeLeft, while dx = 90 px
				// fails the 100 px threshold.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							SwipeTouchListener.this.onSwipeRight();
						} else {
							SwipeTouchListener.this.onSwipeLeft();
						}
					} else {
						return result;
					}
				} else {
					if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							SwipeTouchListener.this.onSwipeDown();
						} else {
							SwipeTouchListener.this.onSwipeUp();
						}
					} else {
						return result;
					}
				}
				// Reached only after a swipe callback returns normally, so true means a swipe was
				// handled.
				result = true;

			} catch (Exception e) {
				// An exception from any callback leaves result false, so the fling is reported as
				// not handled.
				Log.e("SwipeTouchListener", "Swipe handling failed", e);
			}

			return result;
		}

	}

}
