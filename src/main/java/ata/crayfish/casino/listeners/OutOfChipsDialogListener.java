/*
 * One callback per dialog action; only onBuyNow carries data, the chosen product.
 */
package ata.crayfish.casino.listeners;

import ata.crayfish.models.CrayfishProduct;

/**
 * Actions of the out-of-chips dialogs.
 */
public interface OutOfChipsDialogListener {
	void onStore();

	void onDiamondMachine();

	void onPurchaseCancel();

	void onDiamondCancel();

	void onRegenCancel();

	void onRegen();

	void onCollectChips();

	void onBuyNow(CrayfishProduct product);
}
