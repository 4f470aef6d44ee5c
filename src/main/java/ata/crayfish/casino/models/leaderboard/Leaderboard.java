package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/**
 * A full leaderboard: the top users, the current user's rank, value and neighbours, and the
 * rewards. slotMachineId above 0 marks a machine leaderboard.
 */
public class Leaderboard extends Model {
	public int slotMachineId;
	public String rewardsMessage;
	@JsonModel.Optional
	public ImmutableList<Long> leaderboardRewards;
	public ImmutableList<LeaderboardUser> leaderboardUsers;
	@JsonModel.Optional
	public ImmutableList<LeaderboardUser> userNeighbors;
	@JsonModel.Optional
	public Integer userRank;
	@JsonModel.Optional
	public Long userValue;
}
