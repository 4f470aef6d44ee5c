package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/**
 * A leaderboard preview with its top users. Previews are grouped by category; a slotMachineId marks
 * a machine leaderboard.
 */
public class LeaderboardPreview extends Model {
	public String title;
	public int leaderboardType;
	@JsonModel.Optional
	public String leaderboardCategory;
	@JsonModel.Optional
	public ImmutableList<Integer> leaderboardRewards;
	public ImmutableList<LeaderboardUser> leaderboardUsers;
	@JsonModel.Optional
	public Integer slotMachineId;
	@JsonModel.Optional
	public Integer userRank;
}
