/*
 * Holds one Group record and a member list that the JSON may omit.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/**
 * A group and its members.
 */
public class GroupInfo extends Model {
	public Group group;
	@JsonModel.Optional
	public ImmutableList<GroupUser> members;
}
