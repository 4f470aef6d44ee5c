/*
 * Read-only layout contract for the yes/no game: two message sequences, integer-keyed tiles,
 * default animations, background animations, one reject box and a list of accept boxes, open and
 * closed sizes, and reward placement values.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Yes/no bonus game: tiles are dragged into accept boxes or the reject box.
 */
public interface YesNoConfig extends BaseBonusGameConfig {
	MessageSequence getStartSequence();

	MessageSequence getSecondSequence();

	ImmutableMap<Integer, ? extends Tile> getTiles();

	/**
	 * These five defaults pair one-to-one with the five animation getters of Tile, so a tile can
	 * carry its own animation next to each default.
	 */
	AnimationConfig getDefaultSelectAnimation();

	AnimationConfig getDefaultDeselectAnimation();

	AnimationConfig getDefaultSelectedRevealAnimation();

	AnimationConfig getDefaultRevealAnimation();

	AnimationConfig getDefaultRejectAnimation();

	ImmutableList<? extends BackgroundAnimation> getBackgroundAnimations();

	Integer getBackgroundRejectAnimation();

	ImmutableList<? extends TargetBox> getAcceptBoxes();

	TargetBox getBoxReject();

	Size getSizeOpen();

	Size getSizeClosed();

	Integer getSelectedPositionX();

	Integer getSelectedPositionY();

	int getShowRewardDelay();

	int getRewardOffsetX();

	int getRewardOffsetY();

	int getTileReveals();

	ImmutableList<Integer> getPrizeTextColor();

	interface AnimationConfig {
		boolean getRepeat();

		boolean getBackward();

		String getName();
	}

	/**
	 * Adds a position to AnimationConfig, so name, repeat and backward come from the parent rather
	 * than being declared again as in FishingConfig.
	 */
	interface BackgroundAnimation extends AnimationConfig {
		int getxPos();

		int getyPos();
	}

	/**
	 * Same shape as FishingConfig.MessageSequence but a separate type, so the two cannot be used
	 * in place of each other.
	 */
	interface MessageSequence {
		ImmutableList<String> getMessages();

		ImmutableList<Integer> getTextColor();
	}

	interface Size {
		int getOffsetX();

		int getOffsetY();

		int getWidth();

		int getHeight();
	}

	interface TargetBox {
		int getCenterX();

		int getCenterY();

		float getAnchorX();

		float getAnchorY();

		Integer getFinalX();

		Integer getFinalY();

		String getImage();

		String getImageFull();

		boolean isVertical();
	}

	interface Tile {
		int getxPos();

		int getyPos();

		String getTileImage();

		String getTileSelected();

		String getTileDisabled();

		String getAudio();

		AnimationConfig getSelectAnimation();

		AnimationConfig getDeselectAnimation();

		AnimationConfig getSelectedRevealAnimation();

		AnimationConfig getRevealAnimation();

		AnimationConfig getRejectAnimation();
	}
}
