/*
 * Gets the store's product list and runs the purchase flow on top of AndroidStoreManager.
 * getProducts asks for the SALE product set while the application's sale is active and for
 * DEFAULT_PRODUCTS otherwise. purchase works out two things before sending the request: whether
 * the product's membership outlasts the user's remaining membership, and the product's balance.
 * After a successful purchase it parses a PurchaseResult and shows a membership dialog, a bonus
 * dialog, or both in that order. The caller's callback gets the result right after the first
 * dialog is shown, without waiting for any dialog to close.
 */
package ata.crayfish.casino.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.AndroidStoreManager;
import ata.core.meta.Model;
import ata.core.models.Product;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.dialogs.MembershipInfoDialog;
import ata.crayfish.casino.dialogs.PurchaseBonusDialog;
import ata.crayfish.casino.models.FeaturedProduct;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.ProductResults;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CrayfishAndroidStoreManager extends AndroidStoreManager<CrayfishProduct> {

	/**
	 * Read once at construction; the sale state and currentUser are taken from it on each call.
	 */
	private CasinoApplication core = CasinoApplication.sharedApplication;
	
	/**
	 * Product-set ids handed to super.getProducts; this class passes only SALE and
	 * DEFAULT_PRODUCTS.
	 */
	public static final int HAPPY_HOUR = 8;
	public static final int SALE = 7;
	public static final int PROMO = 6;
	public static final int DEFAULT_PRODUCTS = 1;

	private LoginUser user;

	private Map<Integer, ProductResults> productResultsCache;
	
	public CrayfishAndroidStoreManager(Client client, LoginUser user, Context context) {
		super(client, context, CrayfishProduct.class);
		this.user = user;
	}

	@Override
	public Integer getUserId() {
		return user.getUserId();
	}
	
	public void getProducts(
			RemoteClient.Callback<List<CrayfishProduct>> callback) {
		
		if(core.sale != null && core.sale.isOnSale()) {
			super.getProducts(SALE, callback);

		} else {
			super.getProducts(DEFAULT_PRODUCTS, callback);
		}
	}

	public void purchase(final Activity act, Product prod,
			final RemoteClient.Callback<PurchaseResult> callback) {
		
		boolean membershipExtended = false;
		long bonusAmount = 0;

		if(prod instanceof CrayfishProduct) {
			CrayfishProduct cprod = (CrayfishProduct)prod;
			// Days to seconds, for example 30 days is 30 * 86,400 = 2,592,000 seconds.
			long product_membership_seconds = cprod.membershipDays * 24 * 60 * 60;
			// True only when the product's period is strictly longer than what remains, for
			// example 30 days against 10 days left.
			membershipExtended = product_membership_seconds > core.currentUser.membershipRemainingTimeSeconds();
			bonusAmount = cprod.productBalance;
		} else if (prod instanceof FeaturedProduct) {
			FeaturedProduct fprod = (FeaturedProduct)prod;
			bonusAmount = fprod.productBalance;
		}

		// Copied into final locals so the anonymous callback and listeners below can read them.
		final long productBalance = bonusAmount;
		final boolean extendMembership = membershipExtended;
		
		super.purchaseProduct(prod.productId, act, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(final JSONObject result) throws RemoteClient.FriendlyException {
				// A null reply is passed on as a null success, and no dialog is shown.
				if(result == null) {
					callback.onSuccess(null);
					return;
				}
				
				final PurchaseResult purchaseResult = Model.create(PurchaseResult.class, result);
				
				final DialogInterface.OnCancelListener purchaseResultDialogListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						HappyPeriod happyPeriod = purchaseResult.happyPeriod;
					}
				};
				
				MembershipInfoDialog.MembershipInfoDialogListener membershipListener = new MembershipInfoDialog.MembershipInfoDialogListener() {
					@Override
					public void onMembershipDialogClose() {
						// A missing or undecodable bonusGame skips the bonus dialog and calls the
						// result listener directly.
						if(purchaseResult.bonusGame != null) {
							BonusGameData data = CrayfishUtility.decode(purchaseResult.bonusGame, BonusGameData.class);
							if (data != null) {
								PurchaseBonusDialog purchaseBonus = new PurchaseBonusDialog(act, data, productBalance, purchaseResult.maxBonus, purchaseResultDialogListener);
								purchaseBonus.show();
								return;
							}
						}
						purchaseResultDialogListener.onCancel(null);
					}
				};
				// With an extension, the bonus step waits for the membership dialog to close;
				// otherwise it runs right away.
				if(extendMembership) {
					MembershipInfoDialog membershipDialog = new MembershipInfoDialog(act, membershipListener);
					membershipDialog.show();
				} else {
					membershipListener.onMembershipDialogClose();
				}
				
				// Called straight after the dialogs are started, so the caller may act while they
				// are still open.
				callback.onSuccess(purchaseResult);
			
			}
			
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				callback.onFailure(failure);
			}
		});

	}
}
