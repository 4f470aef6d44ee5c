/*
 * Declares the read-only settings every bonus game supplies, with its modal texts and audio cue
 * names grouped into nested interfaces; game-specific configs such as BowlingConfig extend it and
 * narrow getAudio to their own audio type.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;

/**
 * Layout, label and audio settings shared by all bonus games.
 */
public interface BaseBonusGameConfig {
	int getId();

	String getChoiceTypeName();

	BonusGameModal getModal();

	int getLabelXOffset();

	int getLabelYOffset();

	String getBackground();

	ImmutableList<Integer> getLabelTextColor();

	ImmutableList<Integer> getWinLabelTextColor();

	int getMaxNumTiles();

	ImmutableList<String> getSpecialPrizes();

	BonusAudio getAudio();

	/**
	 * Game-specific audio interfaces such as BowlingAudio extend this to add their own cues.
	 */
	interface BonusAudio {
		String getRevealSpecial();

		String getRevealSpecialChoice();

		String getRevealGameOver();

		String getEndModal();
	}

	interface BonusGameModal {
		String getStartBodyText();

		String getEndBodyText();
	}
}
