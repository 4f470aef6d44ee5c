package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * Full group record. The group is full when memberCount reaches memberLimit.
 */
public class Group extends Model {
	public int id;
	public String name;
	public String description;
	public int memberCount;
	public int memberLimit;
	public int rank;
	public long winnings;
	public int ownerId;
	public boolean autoAcceptJoin;
}
