package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.Model;

/**
 * The current user's standing in a leaderboard after a spin; endDate is when the leaderboard ends.
 */
public class UserLeaderboardInfo extends Model {
	public long endDate;
}
