package ata.core.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * A store product as the game server lists it. localizedPrice comes from the device's store.
 */
public class Product extends Model {
	public String productId;
	/**
	 * The price in the smallest unit the server uses; cheaper products compare lower.
	 */
	public int price;

	@JsonModel.Optional
	public boolean isSubscription;

	@JsonModel.Optional
	public String localizedPrice;
}
