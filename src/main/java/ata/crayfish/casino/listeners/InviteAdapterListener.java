package ata.crayfish.casino.listeners;

/**
 * Told how many contacts are selected whenever the selection changes.
 */
public interface InviteAdapterListener {
	void updateSelectedCount(int selectedCount);
}
