package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's client (Google Play is not here). It asks the store in place (see
 * BillingStore, which answers unpaid) and answers every listener on the main thread, after the
 * call returns.
 */
public abstract class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";

		private SkuType() {
		}
	}

	public static final class FeatureType {
		public static final String SUBSCRIPTIONS = "subscriptions";

		private FeatureType() {
		}
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ERROR = 6;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public abstract void startConnection(BillingClientStateListener listener);

	public abstract void endConnection();

	public abstract BillingResult isFeatureSupported(String feature);

	public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

	public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

	public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

	public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

	public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/** The store in place never leaves a purchase pending, so this changes nothing. */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new LocalClient(listener);
		}
	}

	private static BillingResult ok() {
		return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
	}

	private static final class LocalClient extends BillingClient {
		private final Handler main = new Handler(Looper.getMainLooper());
		private final PurchasesUpdatedListener purchasesListener;

		LocalClient(PurchasesUpdatedListener purchasesListener) {
			this.purchasesListener = purchasesListener;
		}

		@Override
		public void startConnection(final BillingClientStateListener listener) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onBillingSetupFinished(ok());
				}
			});
		}

		@Override
		public void endConnection() {
		}

		@Override
		public BillingResult isFeatureSupported(String feature) {
			return ok();
		}

		@Override
		public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onQueryPurchasesResponse(ok(), BillingStore.current().purchases(skuType));
				}
			});
		}

		@Override
		public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onSkuDetailsResponse(ok(), BillingStore.current().skuDetails(params.type, params.skus));
				}
			});
		}

		@Override
		public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
			main.post(new Runnable() {
				@Override
				public void run() {
					List<Purchase> purchased = new ArrayList<Purchase>();
					BillingResult result = BillingStore.current().purchase(activity, params.skuDetails, purchased);
					purchasesListener.onPurchasesUpdated(result, purchased);
				}
			});
			return ok();
		}

		@Override
		public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onAcknowledgePurchaseResponse(BillingStore.current().settle(params.purchaseToken, false));
				}
			});
		}

		@Override
		public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onConsumeResponse(BillingStore.current().settle(params.purchaseToken, true), params.purchaseToken);
				}
			});
		}
	}
}
