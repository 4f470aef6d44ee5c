package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * Rewards for referring a friend, read from the login response, and who referred this user.
 */
public class Referral extends Model {
	public long referralBalanceReward;
	public long referralPointsReward;
	@JsonModel.Optional
	public FacebookReferrer referrer;
}
