/*
 * A selectable game entry with its bet limits, active and coming-soon flags, and the achievement
 * level that unlocks it. The static unlocked check reads the shared application's tech tree and
 * current user to decide whether a slot rule set is available.
 */
package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.interfaces.slots.SlotRuleSet;

public class GameChoice extends Model implements ata.crayfish.casino.interfaces.GameChoice {
	public static int BLACKJACK_TABLE = 1;
	public static int SLOT_MACHINE = 2;
	public static int POKER_TABLE = 3;
	
	public static int DEFAULT_TYPE = 0;
	
	public int ident;
	public int maxBet;
	public int minBet;
	public boolean active;
	public boolean comingSoon;
	
	public int unlockAchievementId;
	public int unlockAchievmentLevel;
	
	/**
	 * A null rule set counts as unlocked. If the tech tree has no achievement set for the rule
	 * set's unlock id, the check logs it and also treats the game as unlocked. Otherwise the
	 * current user must hold that achievement at the required level.
	 */
	public static boolean unlocked(SlotRuleSet t) {
		if(t == null)
			return true;
		
		CasinoApplication ca = CasinoApplication.sharedApplication;
		
		if(ca.techTree.getAchievementSet(t.getUnlockAchievementId()) == null) {
			DebugLog.d("GameChoice", "No unlock achievement found for " + t.getId());
			return true;
		}
		
		return ca.currentUser.hasUserAchievement(t.getUnlockAchievementId(), t.getUnlockAchievementLevel());
	}
	
	/**
	 * Returns DEFAULT_TYPE, which is 0 unless that public static field is reassigned.
	 */
	@Override
	public int type() {
		return DEFAULT_TYPE;
	}

	@Override
	public int getUnlockAchievementId() {
		return unlockAchievementId;
	}

	@Override
	public int getUnlockAchievmentLevel() {
		return unlockAchievmentLevel;
	}

	/**
	 * Returns a constant 0 without reading the maxBet field; getMaxBet returns the stored value.
	 */
	@Override
	public int maximumBet() {
		return 0;
	}

	@Override
	public int getIdent() {
		return ident;
	}

	@Override
	public int getMaxBet() {
		return maxBet;
	}

	@Override
	public int getMinBet() {
		return minBet;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean isComingSoon() {
		return comingSoon;
	}
}
