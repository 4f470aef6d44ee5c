package ata.crayfish.casino.models;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * A bet amount from the tech tree, usable once the user holds its unlock achievement at the unlock
 * level.
 */
public class BetLevel extends Model implements Serializable {
	private static final long serialVersionUID = 43;

	public int id;
	public int betAmount;
	public int unlockAchievementId;
	public int unlockAchievementLevel;
}
