package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * The user who referred the current user.
 */
public class FacebookReferrer extends Model {
	public int referrerUserId;
	public String referrerUsername;
	public String referralCode;
}
