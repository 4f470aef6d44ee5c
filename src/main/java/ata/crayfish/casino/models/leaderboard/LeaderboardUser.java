/*
 * A row parsed from JSON; rank and value are boxed, so nullable.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.Model;

/**
 * One leaderboard row.
 */
public class LeaderboardUser extends Model {
	public Integer rank;
	public int userId;
	public String username;
	public Long value;
}
