package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Play Billing stand-in: the store that BillingClient asks (Google Play is not here).
 * The store in place answers unpaid: it shows every product it is asked about, with no price
 * ("N/A"), owns no purchases, and a purchase flow ends without payment (ERROR, "No payment was
 * taken"). Only code among the tests installs another store, one that takes payment.
 */
public class BillingStore {
	static final String NO_PRICE = "N/A";

	private static BillingStore current = new BillingStore();

	/** Puts a store in place; BillingClient asks it from the next call on. */
	public static synchronized void install(BillingStore store) {
		current = store;
	}

	static synchronized BillingStore current() {
		return current;
	}

	public List<SkuDetails> skuDetails(String skuType, List<String> skus) {
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : skus) {
			details.add(new SkuDetails(sku, NO_PRICE));
		}
		return details;
	}

	public List<Purchase> purchases(String skuType) {
		return new ArrayList<Purchase>();
	}

	/**
	 * The buyer's purchase screen for the product: adds what was bought to purchased and answers
	 * the outcome.
	 */
	public BillingResult purchase(Activity activity, SkuDetails product, List<Purchase> purchased) {
		return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
				.setDebugMessage("No payment was taken").build();
	}

	/** Consumes or acknowledges the purchase with this token. */
	public BillingResult settle(String purchaseToken, boolean consume) {
		return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
				.setDebugMessage("No purchase has the token " + purchaseToken).build();
	}
}
