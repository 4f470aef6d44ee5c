package ata.crayfish.casino.models.sponsorpay;

import ata.core.meta.Model;

/**
 * Result of claiming a video reward. The chips come back through the bank hook.
 */
public class VideoRewardPacket extends Model {
}
