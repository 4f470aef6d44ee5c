package ata.crayfish.casino.listeners;

/**
 * Told when a slot room is being joined.
 */
public interface SlotJoinListener {
	void slotRoomJoined(int slotMachineId);
}
