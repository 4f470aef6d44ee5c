/*
 * Holds the conversations shown in the inbox and the count of conversations with unread messages.
 */
package ata.crayfish.models.private_message;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/**
 * The private message inbox.
 */
public class Inbox extends Model {
	public ImmutableList<Conversation> conversations;
	public int totalUnreadConversationCount;
}
