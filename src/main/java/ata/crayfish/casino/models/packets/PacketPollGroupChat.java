package ata.crayfish.casino.models.packets;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.models.ActivityChat;

import com.google.common.collect.ImmutableList;

/**
 * New group chat lines since the last poll.
 */
public class PacketPollGroupChat extends Model {
	@JsonModel.Optional
	public ImmutableList<ActivityChat> groupChat;
}
