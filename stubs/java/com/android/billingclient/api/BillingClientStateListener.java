package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener; called on the main thread.
 */
public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
