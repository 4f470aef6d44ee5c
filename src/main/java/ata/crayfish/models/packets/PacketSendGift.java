package ata.crayfish.models.packets;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.models.Comment;

/**
 * Result of sending a gift: the gift and, when one was asked for, the wall comment it made.
 */
public class PacketSendGift extends Model {
	public Gift gift;
	@JsonModel.Optional
	public Comment comment;
}
