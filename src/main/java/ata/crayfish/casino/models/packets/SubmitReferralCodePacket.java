package ata.crayfish.casino.models.packets;

import ata.core.meta.Model;
import ata.crayfish.casino.models.FacebookReferrer;

/**
 * Result of submitting a referral code: who referred the user.
 */
public class SubmitReferralCodePacket extends Model {
	public FacebookReferrer referrer;
}
