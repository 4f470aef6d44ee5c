/*
 * Holds a notice poll response: two notice lists that are not marked optional, and six counters
 * that are. The counters are boxed so that an absent counter can be told apart from zero.
 */
package ata.crayfish.casino.models.packets;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import com.google.common.collect.ImmutableList;

/**
 * Result of a notice poll. A counter that is absent stays unchanged.
 */
public class PacketPollNotices extends Model {
	public ImmutableList<Notice> notices;
	public ImmutableList<TransientNotice> transientNotices;
	@JsonModel.Optional
	public Integer chipGiftCount;
	@JsonModel.Optional
	public Integer freeChipsCount;
	@JsonModel.Optional
	public Integer rewardInboxCount;
	@JsonModel.Optional
	public Integer groupJoinRequests;
	@JsonModel.Optional
	public Integer followersCount;
	@JsonModel.Optional
	public Integer unreadConversationCount;
}
