package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * A group member or join request. rank 0 or less means unranked.
 */
public class GroupUser extends Model {
	public int userId;
	public String username;
	public int rank;
	public int slotLevel;
	public long slotWinnings;
}
