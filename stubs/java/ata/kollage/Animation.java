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
 * cycle, any other one stops. The events its loaded bundle's animation file lists for it (see
 * Kollage) reach every listener's animationEvent as the cycle passes their time. The size is that
 * of a FRAME_PIXELS square frame at the asset density in place when the animation is made.
 */
public class Animation extends Actor {
	public interface KollageListener {
		void animationEvent(String event, String[] args);

		void animationComplete();
	}

	/** An event authored in an animation file: its name, its time within the cycle, its arguments. */
	static final class Event implements Comparable<Event> {
		final String name;
		final float time;
		final String[] args;

		Event(String name, float time, String[] args) {
			this.name = name;
			this.time = time;
			this.args = args;
		}

		@Override
		public int compareTo(Event other) {
			return Float.compare(time, other.time);
		}
	}

	static final float CYCLE_SECONDS = 1f;
	static final float FRAME_PIXELS = 200f;

	private final List<KollageListener> listeners = new ArrayList<KollageListener>();
	private final List<Event> events;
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
		events = Kollage.eventsOf(name);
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
		float from = elapsed;
		elapsed += delta;
		while (playing) {
			// Each event fires once per cycle, as the clock passes its time.
			for (Event event : events) {
				if (event.time >= from && event.time < Math.min(elapsed, CYCLE_SECONDS)) {
					for (KollageListener listener : new ArrayList<KollageListener>(listeners)) {
						listener.animationEvent(event.name, event.args);
					}
				}
			}
			if (!playing || elapsed < CYCLE_SECONDS) {
				break;
			}
			elapsed -= CYCLE_SECONDS;
			from = 0;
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
