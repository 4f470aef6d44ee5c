package ata.crayfish.casino.interfaces.slots;

/**
 * Bowling bonus game: a character bowls one of several balls down its lane at prize pins.
 */
public interface BowlingConfig extends BaseBonusGameConfig {
	int getNumBackgroundTiles();

	CharacterConfig getCharacter();

	BallConfig getBallConfig();

	PinConfig getPinConfig();

	@Override
	BowlingAudio getAudio();

	interface BallConfig {
		String getIdleAnimation();

		String getSelectedAnimation();

		String getHitAnimation();

		String getRollAnimation();

		String getFinishAnimation();
	}

	/**
	 * Sound events of the game, plus the names of the sound parameters it sets.
	 */
	interface BowlingAudio extends BaseBonusGameConfig.BonusAudio {
		String getMusic();

		String getSelect();

		String getSwing();

		String getWinLoseParameter();

		String getRevealRamp();

		String getRampParameter();
	}

	interface CharacterConfig {
		String getIdleAnimation();

		String getSwingAnimation();
	}

	interface PinConfig {
		String getIdleAnimation();

		String getHitAnimation();

		String getPrizeFont();
	}
}
