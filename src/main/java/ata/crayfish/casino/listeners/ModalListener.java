package ata.crayfish.casino.listeners;

/**
 * Called once when a modal closes.
 */
public interface ModalListener {
	void onModalClosed();
}
