package ata.crayfish.casino.interfaces;

/**
 * A game that can be chosen in the lobby (a table or a machine).
 */
public interface GameChoice {
	int type();

	int getUnlockAchievementId();

	int getUnlockAchievmentLevel();

	int maximumBet();

	int getIdent();

	int getMaxBet();

	int getMinBet();

	boolean isActive();

	boolean isComingSoon();
}
