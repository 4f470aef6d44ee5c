package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

/**
 * Progressive jackpot of a machine. value grows by rate every second between server updates.
 */
public class Jackpot extends Model {
    public long value;
    public int rate;
}
