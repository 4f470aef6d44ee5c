package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * The current user's group membership. groupId 0 means no group.
 */
public class UserGroupInfo extends Model {
	public int groupId;
	public String groupName;
	public int role;
}
