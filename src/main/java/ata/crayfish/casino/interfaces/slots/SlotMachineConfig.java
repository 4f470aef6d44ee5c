/*
 * Read-only contract that each machine implementation fills in and callers only read. Tile
 * animations and audio tile events are integer-keyed maps, getLongTiles lists integers, and the
 * animation and audio files are grouped in the two nested bundle interfaces.
 */
package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Art and audio settings of one slot machine.
 */
public interface SlotMachineConfig {
	int getId();

	int getBonusTile();

	String getSpritesheet();

	ImmutableMap<Integer, String> getTileAnimations();

	int getNumberOfTiles();

	int getMaxLinesSupported();

	AnimationBundle getAnimationFiles();

	AudioBundle getAudio();

	int getItemId();

	int getItemMaxCollect();

	String getItemName();

	ImmutableList<Integer> getLongTiles();

	interface AnimationBundle {
		String getAnimation();

		String getTexture();

		String getPack();
	}

	interface AudioBundle {
		String getSpinEvent();

		ImmutableMap<Integer, String> getTileEvents();

		Integer getMachineNumber();

		Integer getCrowd();

		String getBonusTileRamp();

		/**
		 * Takes a reel index, so the lock sound is looked up separately for each reel.
		 */
		String getSpinLock(int reelIndex);

		String getBonusNotifyStart();

		String getCommunityBonus();

		String getDiamondSpinStart();

		String getDiamondSpinRun();

		String getSpinButtonPressed();

		String getBetButtonPressed();

		String getBigWin();

		Boolean useSpinStopParameter();
	}
}
