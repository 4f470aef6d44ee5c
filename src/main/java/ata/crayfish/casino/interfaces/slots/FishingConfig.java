package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Fishing bonus game: first the player picks from fixed choices, then catches moving tiles.
 */
public interface FishingConfig extends BaseBonusGameConfig {
	ImmutableList<? extends BackgroundAnimation> getBackgroundAnimations();

	PickChoices getPickChoices();

	ImmutableMap<Integer, ? extends Tile> getTiles();

	MessageSequence getStartSequence();

	/**
	 * Anything that plays a reveal animation when it is picked.
	 */
	interface Animation {
		String getRevealAnimation();
	}

	interface BackgroundAnimation {
		String getName();

		int getxPos();

		int getyPos();

		boolean getRepeat();

		boolean getBackward();
	}

	interface MessageSequence {
		ImmutableList<String> getMessages();

		ImmutableList<Integer> getTextColor();
	}

	interface PickChoice extends Animation {
		int getxPos();

		int getyPos();

		String getIdleAnimation();

		String getAudio();
	}

	interface PickChoices {
		ImmutableMap<Integer, ? extends PickChoice> getTiles();

		ImmutableList<Integer> getWinLabelTextColor();

		ImmutableList<Integer> getLabelTextColor();

		int getMaxNumTiles();
	}

	/**
	 * A tile that moves from its start to its end point by (dx, dy) per step.
	 */
	interface Tile extends Animation {
		String getMotionAnimation();

		boolean getRandomStart();

		int getStartX();

		int getStartY();

		int getEndX();

		int getEndY();

		int getDx();

		int getDy();

		String getAudio();
	}
}
