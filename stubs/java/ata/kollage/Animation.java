package ata.kollage;

import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a kollage animation (the renderer is not here): a libGDX Actor that draws nothing.
 * Playing runs on the stage's clock (act): each cycle lasts CYCLE_SECONDS, and at its end every
 * listener's animationComplete runs, on the render thread; a repeating animation starts its next
 * cycle, any other one stops. Events authored in the animation files are not known here, so
 * animationEvent is never called. The size is that of a FRAME_PIXELS square frame at the asset
 * density in place when the animation is made.
 */
public class Animation extends Actor {
	public interface KollageListener {
		void animationEvent(String event, String[] args);

		void animationComplete();
	}

	static final float CYCLE_SECONDS = 1f;
	static final float FRAME_PIXELS = 200f;

	private final List<KollageListener> listeners = new ArrayList<KollageListener>();
	private boolean playing;
	private boolean paused;
	private boolean repeat;
	private float elapsed;

	/** hidden and substitutions change only what is drawn, so the stand-in does not keep them. */
	public Animation(String name, Set<?> hidden, Map<?, ?> substitutions) throws AnimationException {
		if (name == null || name.length() == 0) {
			throw new AnimationException(AnimationException.NOT_FOUND, name);
		}
		setName(name);
		float size = FRAME_PIXELS / Kollage.getAssetDensity();
		setSize(size, size);
	}

	/** forward picks the direction of the frames, which the stand-in does not draw. */
	public void play(boolean repeat, boolean forward) {
		this.repeat = repeat;
		playing = true;
		paused = false;
		elapsed = 0;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void stop() {
		playing = false;
		paused = false;
		elapsed = 0;
	}

	public void addListener(KollageListener listener) {
		listeners.add(listener);
	}

	public void removeListener(KollageListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (!playing || paused) {
			return;
		}
		elapsed += delta;
		while (playing && elapsed >= CYCLE_SECONDS) {
			elapsed -= CYCLE_SECONDS;
			if (!repeat) {
				playing = false;
			}
			// A copy, because a listener may remove itself or stop the animation.
			for (KollageListener listener : new ArrayList<KollageListener>(listeners)) {
				listener.animationComplete();
			}
		}
	}
}
