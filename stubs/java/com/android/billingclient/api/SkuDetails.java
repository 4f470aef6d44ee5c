package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's product details: the product id (sku) and its price as the store
 * shows it.
 */
public class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
