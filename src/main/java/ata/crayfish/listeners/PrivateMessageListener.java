package ata.crayfish.listeners;

import ata.crayfish.models.private_message.PrivateMessage;

import java.util.List;

/**
 * Receives newly arrived private messages.
 */
public interface PrivateMessageListener {
	void onPrivateMessageUpdate(List<PrivateMessage> messages);
}
