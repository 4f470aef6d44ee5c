package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableMap;

import java.util.List;

/**
 * Bonus game payload: the choices of each level, the multiplier and the replay cost.
 */
public interface BonusGameData {
	int getId();

	long getMultiplier();

	long getReplayCost();

	int getBonusGameType();

	void setReplayCost(long replayCost);

	/**
	 * Choices of one level, keyed by choice id. Generic so that callers read it as a map of
	 * BonusGameChoice while implementations return a map of their own choice type.
	 */
	<T extends BonusGameChoice> ImmutableMap<Integer, T> getChoices(int level);

	ImmutableMap<Integer, Integer> getNumChoices();

	String getOriginalJson();

	interface BonusGameChoice {
		List<? extends BonusGameChoiceSpecial> getSpecials();

		long getWinAmount();
	}

	interface BonusGameChoiceSpecial {
		int getType();

		int getValue();
	}
}
