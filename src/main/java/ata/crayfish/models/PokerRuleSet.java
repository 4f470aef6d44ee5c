package ata.crayfish.models;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * Poker table rules from the tech tree: the buy-in range.
 */
public class PokerRuleSet extends Model implements Serializable {
    private static final long serialVersionUID = 43;

    public int id;
    public long minBuyIn;
    public long maxBuyIn;
}
