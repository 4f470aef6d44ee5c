package ata.crayfish.listeners;

/**
 * Told the new value after a bank account's balance or points change.
 */
public interface BankListener {
	void onBalanceChanged(long balance);

	void onPointsChanged(long points);
}
