/*
 * Tech-tree table rules held in public fields, each getter returning its field unchanged. It is
 * Serializable with a fixed version id.
 */
package ata.crayfish.casino.models.blackjack;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * Rules of a blackjack table from the tech tree.
 */
public class BlackjackRuleSet extends Model implements Serializable {
	/**
	 * A fixed id keeps Java serialization from computing one from the class shape.
	 */
	private static final long serialVersionUID = 43;

	public int id;
	public long minBet;
	public long minBuyIn;
	public long maxBuyIn;
	public boolean active;

	public int getId() {
		return id;
	}

	public long getMinBet() {
		return minBet;
	}

	public long getMinBuyIn() {
		return minBuyIn;
	}

	public long getMaxBuyIn() {
		return maxBuyIn;
	}

	public boolean isActive() {
		return active;
	}
}
