package ata.crayfish.casino.listeners;

import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;

/**
 * Receives each chat poll after ChatManager has added its lines to the history.
 */
public interface ChatListener {
	void onChatUpdated(PacketPollChat result);

	void onGroupChatUpdated(PacketPollGroupChat result);
}
