package ata.crayfish.models.packets;

import ata.core.meta.Model;

/**
 * A gift item (id is the item's id) shown on a user's avatar until expireDate, in server seconds.
 */
public class Gift extends Model {
	public int id;
	public int expireDate;
}
