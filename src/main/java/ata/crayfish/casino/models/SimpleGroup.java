package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * A group as listed in searches, suggestions and rankings.
 */
public class SimpleGroup extends Model {
	public int id;
	public String name;
	public int memberCount;
	public int rank;
	public long winnings;
}
