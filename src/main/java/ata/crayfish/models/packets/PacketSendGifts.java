package ata.crayfish.models.packets;

import ata.core.meta.Model;

/**
 * Result of sending a gift to several users. Nothing in it is read.
 */
public class PacketSendGifts extends Model {
}
