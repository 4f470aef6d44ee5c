/*
 * Read-only contract for one machine's rules: bet and line limits, unlock requirements, feature
 * flags and Pandora data.
 */
package ata.crayfish.casino.interfaces.slots;

import java.util.Map;

/**
 * Rules of one slot machine: lines, bets, unlock achievement and assets.
 */
public interface SlotRuleSet {
	int getUnlockAchievementId();

	String getPayTableDescription();

	int getMaxBet();

	int getUnlockAchievementLevel();

	int getMinRequiredAssetVersion();

	/**
	 * Overload of the no-argument getter; the boolean selects which version is reported, as each
	 * implementation defines.
	 */
	int getMinRequiredAssetVersion(boolean getServerVersion);

	int getRequiredAndroidVersion();

	int getMinBet();

	int getMinLines();

	int getMaxLines();

	int getDefaultBet();

	boolean isComingSoon();

	boolean isBonusReplayable();

	boolean isActive();

	boolean isJackpot();

	boolean isCommunityBonus();

	int getId();

	boolean isPointOperated();

	String getIntroDescription();

	int getJackpotType();

	boolean isItemCollect();

	Map<String, Integer> getPandoraModes();

	/**
	 * Boxed, so an implementation may return null.
	 */
	Integer getPandoraProgressNeeded();
}
