package ata.crayfish.models.private_message;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;

/**
 * A conversation with one user. In the inbox messages holds the preview; a fetched conversation
 * has later messages merged into it, so the list is a mutable one.
 */
public class Conversation extends Model {
	public int otherUserId;
	public String otherUsername;
	public int unreadMessagesCount;
	@JsonModel.Optional
	public List<PrivateMessage> messages;
}
