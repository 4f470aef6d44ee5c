package ata.crayfish.casino.models;

import ata.core.models.Product;

/**
 * Store product featured at login; productBalance is the chip amount it grants.
 */
public class FeaturedProduct extends Product {
	public long productBalance;
}
