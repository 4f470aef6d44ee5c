package ata.crayfish.casino.models.packets;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.models.ActivityChat;

import com.google.common.collect.ImmutableList;

/**
 * New lobby and news chat lines since the last poll.
 */
public class PacketPollChat extends Model {
	@JsonModel.Optional
	public ImmutableList<ActivityChat> casinoChat;
	@JsonModel.Optional
	public ImmutableList<ActivityChat> newsChat;
}
