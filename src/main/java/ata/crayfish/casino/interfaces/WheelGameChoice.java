package ata.crayfish.casino.interfaces;

import ata.crayfish.casino.interfaces.slots.BonusGameData;

import java.util.List;

/**
 * One segment of the bonus wheel: its id, its chip prize and its specials.
 */
public interface WheelGameChoice {
	int getChoiceId();

	long getWinAmount();

	List<? extends BonusGameData.BonusGameChoiceSpecial> getSpecials();
}
