package ata.crayfish.models.packets;

import ata.core.meta.Model;

/**
 * Result of collecting a friend's chip gift: the amount credited.
 */
public class PacketCollectChips extends Model {
	public long amount;
}
