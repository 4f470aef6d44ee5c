package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * Reward for sharing a win.
 */
public class ShareReward extends Model {
	public long rewardBalance;
	public long rewardPoints;
	public int rewardType;
}
