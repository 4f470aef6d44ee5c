package ata.crayfish.models.private_message;

import ata.core.meta.Model;

/**
 * One private message; timestamp is in server seconds.
 */
public class PrivateMessage extends Model {
	public int id;
	public int fromUserId;
	public String message;
	public int timestamp;
}
