package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

/**
 * Chips paid for a bonus game that was never played.
 */
public class LostBonusGamePayout extends Model {
    public int winAmount;
}
