package ata.crayfish.models.packets;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.models.Friend;

import com.google.common.collect.ImmutableList;

/**
 * A page of friends or followers. A missing or short page ends paging.
 */
public class PacketFriendPoll extends Model {
	@JsonModel.Optional
	public ImmutableList<Friend> array;
}
