package ata.kollage;

import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a kollage wardrobe (the renderer is not here): a libGDX Group that plays one
 * animation at a time, as its bottom-most child, centred on the group's origin. Its listeners
 * hear the animation that is playing (see Animation for what the stand-in plays).
 */
public class Wardrobe extends Group {
	private final List<Animation.KollageListener> listeners = new ArrayList<Animation.KollageListener>();
	private final Animation.KollageListener relay = new Animation.KollageListener() {
		@Override
		public void animationEvent(String event, String[] args) {
			for (Animation.KollageListener listener : new ArrayList<Animation.KollageListener>(listeners)) {
				listener.animationEvent(event, args);
			}
		}

		@Override
		public void animationComplete() {
			for (Animation.KollageListener listener : new ArrayList<Animation.KollageListener>(listeners)) {
				listener.animationComplete();
			}
		}
	};
	private Animation current;

	public void playAnimation(String name, boolean loop) throws AnimationException {
		playAnimation(name, null, null, loop, true);
	}

	/** hidden and substitutions may be null. */
	public void playAnimation(String name, Set<?> hidden, Map<?, ?> substitutions, boolean repeat, boolean forward) throws AnimationException {
		Animation next = new Animation(name, hidden, substitutions);
		stopAnimation();
		next.setPosition(-next.getWidth() / 2, -next.getHeight() / 2);
		next.addListener(relay);
		addActorAt(0, next);
		current = next;
		next.play(repeat, forward);
	}

	public void stopAnimation() {
		if (current != null) {
			current.stop();
			current.remove();
			current = null;
		}
	}

	public float getAnimationWidth() {
		return current == null ? 0 : current.getWidth();
	}

	public float getAnimationHeight() {
		return current == null ? 0 : current.getHeight();
	}

	public void addListener(Animation.KollageListener listener) {
		listeners.add(listener);
	}

	public void removeListener(Animation.KollageListener listener) {
		listeners.remove(listener);
	}
}
