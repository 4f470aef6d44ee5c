package ata.crayfish.casino.models;

import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * A reward inbox entry. data holds the details of its reward type; collected is set locally once
 * the reward is collected.
 */
public class RewardInbox extends Model {
	public int id;
	public String title;
	public String description;
	public long balance;
	public long points;
	public boolean collected;
	public int rewardType;
	public int awardDate;
	public JSONObject data;
}
