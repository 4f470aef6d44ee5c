package ata.crayfish.casino.listeners;

/**
 * Shows or hides the host's loading indicator (View.VISIBLE or View.GONE).
 */
public interface ProgressBarListener {
	void setLoadingIndicatorVisibility(int visibility);
}
