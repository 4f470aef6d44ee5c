package ata.crayfish.casino.utility;

import com.badlogic.gdx.input.GestureDetector;

/**
 * Turns mostly vertical flings into swipe calls. Screen y points down, so a positive y velocity is
 * a swipe down. Other gestures are left unhandled so the stage still receives them.
 */
public abstract class VerticalSwipeListener extends GestureDetector.GestureAdapter {
    /** Slowest vertical fling, in pixels per second, that counts as a swipe. */
    private static final float MIN_SWIPE_VELOCITY = 300f;

    public abstract void onSwipeDown();

    public abstract void onSwipeUp();

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        if (Math.abs(velocityY) > Math.abs(velocityX) && Math.abs(velocityY) > MIN_SWIPE_VELOCITY) {
            if (velocityY > 0) {
                onSwipeDown();
            } else {
                onSwipeUp();
            }
            return true;
        }
        return false;
    }
}
