package in.dorsanex.effortplus;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that turns a horizontal fling into a step: a fling to the left asks for the
 * next page, a fling to the right for the previous one. Vertical flings are left to the views.
 */
public abstract class SwipeCallback extends GestureDetector.SimpleOnGestureListener {

    /**
     * Both thresholds are raw units: pixels for distance and pixels per second for velocity.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    public abstract void onSwipeNext();

    public abstract void onSwipePrevious();

    @Override
    public boolean onDown(MotionEvent event) {
        // Without true here GestureDetector never reports the fling of this gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null || end == null) {
            return false;
        }
        float diffX = end.getX() - start.getX();
        float diffY = end.getY() - start.getY();
        if (Math.abs(diffX) <= Math.abs(diffY)
                || Math.abs(diffX) <= SWIPE_DISTANCE_THRESHOLD
                || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
            return false;
        }
        if (diffX < 0) {
            onSwipeNext();
        } else {
            onSwipePrevious();
        }
        return true;
    }
}
