package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/**
 * A slot tournament on one machine, from startDate to endDate in server time, with the rewards of
 * the first places.
 */
public class SlotTournament extends Model {
	public int slotMachineId;
	public int startDate;
	public int endDate;
	public String title;
	public String description;
	public int leaderboardType;
	public ImmutableList<Long> rewards;
}
