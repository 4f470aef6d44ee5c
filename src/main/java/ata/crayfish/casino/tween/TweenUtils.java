package ata.crayfish.casino.tween;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

/**
 * Static helpers for the tween engine.
 */
public class TweenUtils {

    private TweenUtils() {}

    /**
     * Returns a new, unstarted sequence that plays timeline and then runs runnable. The runnable
     * is not pushed into timeline itself, because a parallel timeline would run it at its start.
     * A null runnable is allowed and does nothing.
     */
    public static Timeline pushRunnable(Timeline timeline, final Runnable runnable) {
        return Timeline.createSequence()
                .push(timeline)
                .push(Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }));
    }
}
