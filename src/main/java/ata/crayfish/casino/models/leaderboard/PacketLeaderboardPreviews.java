/*
 * Wraps the list of leaderboard previews returned in one response.
 */
package ata.crayfish.casino.models.leaderboard;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class PacketLeaderboardPreviews extends Model {
	public ImmutableList<LeaderboardPreview> leaderboardPreviews;
}
