/*
 * Connects the app to Google Play Billing and to the game server to list store products with
 * Play-formatted prices, run purchases and check the app's license. Product lists come from the
 * server's get_products endpoint and are priced from a SharedPreferences price cache. Missing or
 * stale prices are refreshed by querying Play sku details, which rewrites that cache. A purchase
 * parks the caller's callback in a single pending slot. Play reports the outcome to
 * onPurchasesUpdated, which posts the receipt to the server and then consumes or acknowledges the
 * purchase.
 */
package ata.core.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.licensing.LicenseChecker;
import ata.core.licensing.LicenseCheckerCallback;
import ata.core.licensing.Policy;
import ata.core.licensing.ResponseData;
import ata.core.models.Product;
import ata.core.util.DebugLog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses only fix the product type; productClass lets the server's product list be parsed into
 * T instances, and this object is also the billing client's purchase listener.
 */
abstract public class AndroidStoreManager<T extends Product> extends BaseRemoteManager implements StoreManager<T>, PurchasesUpdatedListener {
    public static String TAG = "AndroidStoreManager";

    /**
     * One billing client per manager, created in the constructor and released by
     * stopBillingService.
     */
    private BillingClient billingClient;
    /**
     * Set only from the billing setup and disconnect callbacks; executeRequest reads it to decide
     * whether to reconnect first.
     */
    private boolean isConnected = false;
    /**
     * Holds the caller of the one purchase in flight; non-null means a new purchase is refused
     * until onPurchasesUpdated or a launch failure clears it.
     */
    private RemoteClient.Callback<JSONObject> purchaseCallback;

    /**
     * Stays null until the first successful billing setup, which fills it once; a Boolean so that
     * "not yet known" differs from false.
     */
    private Boolean isSubscriptionSupported;
    /**
     * Priced product lists keyed by the requested type, where a null type is its own key; cleared
     * after every confirmed purchase and by clearProductCache.
     */
    private Map<Integer, List<T>> productCache = new HashMap<Integer, List<T>>();
    private T storePromo;
    private T vipProduct;
    /**
     * Offer products keyed by offer id; replaced as a whole by updateTargetedOfferProducts.
     */
    private Map<String, T> targetedOfferCache = new HashMap<String, T>();
    private Class<T> productClass;

    // Localized prices
    private static final String GOOGLE_PRICE_CACHE = "AndroidStoreManager.priceCache";
    /**
     * True until writePriceCache has run once in this instance; while true, applyLocalizedPrices
     * starts a background refresh even when every price is already known.
     */
    private boolean cacheStale = true;
    /**
     * Loaded once from preferences in the constructor and used as the in-memory sku-to-price
     * lookup.
     */
    private Map<String, String> localizedPriceCache;

    public static final String ANDROID_STORE_MANAGER_PREFS = "android_store_manager_prefs";
    public static final String VERIFY_LICENSE_PREF_KEY = "verify_license";

    public AndroidStoreManager(Client client, Context appContext, final Class<T> productClass) {
        super(client);
        this.productClass = productClass;
        localizedPriceCache = readPriceCache();
        // Passing this as the listener sends both live purchase results and the owned purchases
        // replayed below to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // get existing purchases
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Owned in-app purchases are pushed through the normal purchase path
                            // with a synthetic OK result, so any still held by Play are confirmed
                            // with the server and then consumed or acknowledged at startup.
                            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), list);
                        }
                    }
                });
                // Safe to unbox here because startServiceConnection fills the flag before it runs
                // this runnable.
                if (isSubscriptionSupported) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), list);
                            }
                        }
                    });
                }
            }
        }, null);
    }
    /**
     * Starts an asynchronous connection. On OK it marks the client connected, learns subscription
     * support and runs executeOnSuccess; on any other code only the optional callback hears of it.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final RemoteClient.Callback<?> callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    // Checked only on the first successful setup; later reconnects keep the first
                    // answer. The double negation yields true exactly when the feature check
                    // returns OK.
                    if (isSubscriptionSupported == null) {
                        isSubscriptionSupported = !(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK);
                    }
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                else {
                    // could log error
                    if (callback != null) {
                        // With a null callback, as the constructor passes, a failed setup is
                        // dropped silently.
                        callback.onFailure(new RemoteClient.Failure("Unable to connect to Google Play Store"));
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeRequest reconnect before running its
                // work.
                isConnected = false;
            }
        });
    }
    /**
     * Runs billing work at once when connected, otherwise reconnects and runs it on a successful
     * setup; connection failures go to callback, which may be null.
     */
    private void executeRequest(Runnable runnable, RemoteClient.Callback<?> callback) {
        if (isConnected) {
            runnable.run();
        }
        else {
            startServiceConnection(runnable, callback);
        }
    }

    @Override
    public void getProducts(final Integer type, final RemoteClient.Callback<List<T>> callback) {
        // On a hit the caller is answered right away from cache, and the server request below
        // still runs to refresh that cache without answering again.
        final Boolean cacheHit = productCache.containsKey(type);
        if (cacheHit) {
            try {
                callback.onSuccess(productCache.get(type));
            } catch(RemoteClient.FriendlyException e) {
                callback.onFailure(e.makeFailure());
            }
        }

        final Bundle bundle = new Bundle();
        bundle.putString("package_name", ATAApplication.sharedApplication.getPackageName());
        // A null type sends neither field; otherwise the same value goes out as both product_type
        // and event_id.
        if (type != null) {
            bundle.putInt("product_type", type);
            bundle.putInt("event_id", type);
        }
        bundle.putBoolean("has_batch_processing", true);

        client.performRemoteCall("game/android_store/get_products/", bundle, new ModelListCallback<T>(new RemoteClient.Callback<ImmutableList<T>>() {
            @Override
            public void onSuccess(ImmutableList<T> list) throws RemoteClient.FriendlyException {
                // Passing null on a cache hit keeps the caller from getting a second answer; the
                // refresh only updates internal state.
                applyLocalizedPrices(type, list, cacheHit ? null : callback);
            }
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // With a cached answer already delivered, a failed refresh is not reported.
                if (!cacheHit) {
                    callback.onFailure(failure);
                }
            }
        }, productClass));
    }
    /**
     * Fills prices from localizedPriceCache. On the first product without a cached price it hands
     * the whole list to a Play query and returns, leaving the answer to CacheCallback. For
     * example, with [a, b] and only a cached, a is priced, b misses, and the caller is answered
     * later with Play's result.
     */
    private void applyLocalizedPrices(final Integer type, final List<T> list, final RemoteClient.Callback<List<T>> callback) {
        for (T product : list) {
            if (localizedPriceCache.containsKey(product.productId)) {
                product.localizedPrice = localizedPriceCache.get(product.productId);
            }
            else {
                // A price is missing, so fetch prices for the whole list
                updateLocalizedPrices(list, new CacheCallback(type, callback));
                return;
            }
        }

        // The background refresh gets a CacheCallback with no caller, so it only replaces
        // productCache[type] while the caller is answered below from cached prices.
        if (cacheStale) {
            updateLocalizedPrices(list, new CacheCallback(type, null));
        }

        // If we get here everything should be cached so use the callback
        if (callback != null) {
            try {
                callback.onSuccess(list);
            } catch(RemoteClient.FriendlyException e) {
                callback.onFailure(e.makeFailure());
            }
        }
    }

    // Implement RemoteClient callback that performs chain by updating internal state
    private class CacheCallback implements RemoteClient.Callback<List<T>> {
        /**
         * Key under which the finished list is stored; may be null.
         */
        private final Integer type;
        private final RemoteClient.Callback<List<T>> callback;
        public CacheCallback(Integer type, RemoteClient.Callback<List<T>> callback) {
            this.type = type;
            this.callback = callback;
        }
        @Override
        public void onSuccess(List<T> value) throws RemoteClient.FriendlyException {
            // The list stored is the one Play priced, so it can be shorter than the server's list.
            productCache.put(type, value);
            if (callback != null) {
                callback.onSuccess(value);
            }
        }
        @Override
        public void onFailure(RemoteClient.Failure failure) {
            if (callback != null) {
                callback.onFailure(failure);
            }
        }
    }

    /**
     * Splits products into in-app and subscription skus, queries Play for each kind in turn, and
     * prices products from the combined answers. The callback may be null, as the promo, VIP and
     * offer refreshes pass, and then only the products' own localizedPrice fields and the
     * preference cache change.
     */
    private void updateLocalizedPrices(final List<T> products, final RemoteClient.Callback<List<T>> callback) {
        List<T> subscriptionItems = new ArrayList<T>();
        List<T> inAppItems = new ArrayList<T>();
        for (T product : products) {
            if (product.isSubscription) {
                subscriptionItems.add(product);
            }
            else {
                inAppItems.add(product);
            }
        }

        Function<Product, String> getProductId = new Function<Product, String>() {
            @Override
            public String apply(Product product) {
                return product.productId;
            }
        };
        // Skus the details of which we want to retrieve
        final List<String> inAppSkus = new ArrayList<String>(Lists.transform(inAppItems, getProductId));
        final List<String> subscriptionSkus = new ArrayList<String>(Lists.transform(subscriptionItems, getProductId));

        // Inventory object to store results of multiple SkuDetailsResponseListener callbacks
        final List<SkuDetails> inventory = new ArrayList<SkuDetails>();

        // The subscription query starts only inside the in-app listener, so inventory is never
        // filled by both at once, and an in-app failure skips the subscription query entirely.
        querySkuDetailsAsync(inAppSkus, BillingClient.SkuType.INAPP, callback, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    inventory.addAll(list);
                    querySkuDetailsAsync(subscriptionSkus, BillingClient.SkuType.SUBS, callback, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                inventory.addAll(list);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Callback response executes in background thread therefore to run
                                        // callback method on UI thread must post
                                        if (inventory.isEmpty()) {
                                            // Reached when Play returns no details for either
                                            // kind, for example when none of the skus exist in the
                                            // Play store.
                                            String errorMessage = String.format("Unable to retrieve store items");
                                            DebugLog.wtf(new Exception(errorMessage));
                                            if (callback != null) {
                                                callback.onFailure(new RemoteClient.Failure("Unable to retrieve store items"));
                                            }
                                        }
                                        else {
                                            // Persists every returned price; the returned map
                                            // covers only this batch and is the lookup used just
                                            // below.
                                            Map<String, String> localizedPriceMap = writePriceCache(inventory);
                                            List<T> cleanedList = new ArrayList<T>();
                                            // Products Play did not return are left out. For
                                            // example, products [a, s, x] with details for a and s
                                            // give [a, s], and x is missing from the list sent on
                                            // and cached.
                                            for (Product product : products) {
                                                String localizedPrice = localizedPriceMap.get(product.productId);
                                                if (localizedPrice != null) {
                                                    product.localizedPrice = localizedPrice;
                                                    cleanedList.add((T) product);
                                                }
                                            }
                                            if (callback != null) {
                                                try {
                                                    callback.onSuccess(cleanedList);
                                                } catch (RemoteClient.FriendlyException exception) {
                                                    callback.onFailure(exception.makeFailure());

                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            else {
                                if (callback != null) {
                                    callback.onFailure(new RemoteClient.Failure("Unable to retrieve subscription items." + billingResult.getDebugMessage()));
                                }
                            }
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onFailure(new RemoteClient.Failure("Unable to retrieve store items." + billingResult.getDebugMessage()));
                    }
                }
            }
        });

    }

    /**
     * Goes through executeRequest so a dropped connection is re-established first; a failed
     * reconnect goes to callback and the listener is not called.
     */
    final void querySkuDetailsAsync(final List<String> skuList, final String skuType, RemoteClient.Callback<?> callback, final SkuDetailsResponseListener listener) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList).setType(skuType);
                billingClient.querySkuDetailsAsync(builder.build(), listener);
            }
        }, callback);
    }

    /**
     * Copies every entry of the price preference file. The cast holds for entries written by
     * writePriceCache, which stores strings only.
     */
    private Map<String, String> readPriceCache() {
        SharedPreferences prefs = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, Context.MODE_PRIVATE);
        Map<String, String> priceMap = new HashMap<String, String>();
        for (Map.Entry<String,?> entry : prefs.getAll().entrySet()) {
            priceMap.put(entry.getKey(), (String) entry.getValue());
        }
        return priceMap;
    }

    /**
     * Writes each sku's formatted price to the preference file and returns the same pairs as a
     * map.
     */
    final Map<String, String> writePriceCache(List<SkuDetails> skuDetailsList) {
        Map<String, String> priceMap = new HashMap<String, String>();
        SharedPreferences prefs = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails != null) {
                editor.putString(skuDetails.getSku(), skuDetails.getPrice());
                priceMap.put(skuDetails.getSku(), skuDetails.getPrice());
            }
            else {
                editor.remove(skuDetails.getSku());
            }
        }
        // commit writes synchronously, so the file is updated before the prices are used.
        editor.commit();
        // From here on, applyLocalizedPrices stops starting background refreshes for fully cached
        // lists.
        cacheStale = false;
        return priceMap;
    }

    /**
     * Returns the promo only once it has a price, taking it from the price cache when the product
     * lacks one; otherwise null, so callers show nothing until a price is known.
     */
    @Override
    public T getCachedPromoProduct() {
        if (storePromo != null) {
            if (storePromo.localizedPrice != null) {
                return storePromo;
            }
            if (localizedPriceCache.containsKey(storePromo.productId)) {
                storePromo.localizedPrice = localizedPriceCache.get(storePromo.productId);
                return storePromo;
            }
        }
        return null;
    }

    /**
     * Looks up the offer by offer id, but the price cache by the product's own productId; returns
     * null when there is no such offer or no known price.
     */
    public T getTargetedOfferProduct(String offerProductId) {
        T targetedOfferProduct = targetedOfferCache.get(offerProductId);
        if (targetedOfferProduct != null) {
            if (targetedOfferProduct.localizedPrice != null) {
                return targetedOfferProduct;
            }
            if (localizedPriceCache.containsKey(targetedOfferProduct.productId)) {
                targetedOfferProduct.localizedPrice = localizedPriceCache.get(targetedOfferProduct.productId);
                return targetedOfferProduct;
            }
        }
        return null;
    }

    /**
     * Keeps the given map itself, so clearProductCache's clear empties the caller's map too.
     * Prices are fetched for every offer without a callback, and land on the product objects in
     * place.
     */
    public void updateTargetedOfferProducts(Map<String, T> targetedOfferProducts) {
        this.targetedOfferCache = targetedOfferProducts;
        updateLocalizedPrices(new ArrayList<T>(targetedOfferProducts.values()), null);
    }

    /**
     * Fetches a price only when neither the product nor the cache has one; passing null clears the
     * promo without any query.
     */
    @Override
    public void updateCachedPromoProduct(T promoProduct) {
        this.storePromo = promoProduct;
        if (storePromo != null && storePromo.localizedPrice == null && !localizedPriceCache.containsKey(storePromo.productId)) {
            updateLocalizedPrices(Collections.singletonList(storePromo), null);
        }
    }

    /**
     * Same rule as the promo: a product without a price is hidden by returning null.
     */
    @Override
    public T getCachedVIPProduct() {
        if (vipProduct != null) {
            if (vipProduct.localizedPrice != null) {
                return vipProduct;
            }
            if (localizedPriceCache.containsKey(vipProduct.productId)) {
                vipProduct.localizedPrice = localizedPriceCache.get(vipProduct.productId);
                return vipProduct;
            }
        }
        return null;
    }

    /**
     * Same fetch rule as updateCachedPromoProduct, applied to the VIP product.
     */
    @Override
    public void updateCachedVIPProduct(T vipProduct) {
        this.vipProduct = vipProduct;
        if (vipProduct != null && vipProduct.localizedPrice == null && !localizedPriceCache.containsKey(vipProduct.productId)) {
            updateLocalizedPrices(Collections.singletonList(this.vipProduct), null);
        }
    }

    /**
     * Setting promo and VIP to null triggers no price query because both update methods skip null
     * products.
     */
    @Override
    public void clearProductCache() {
        productCache.clear();
        updateCachedPromoProduct(null);
        updateCachedVIPProduct(null);
        targetedOfferCache.clear();
    }


    /**
     * One-time products use the in-app sku type; the flow is shared with subscribeProduct.
     */
    @Override
    public void purchaseProduct(String productId, final Activity activity, final RemoteClient.Callback<JSONObject> callback) {
        purchaseProduct(productId, activity, callback, false);
    }

    public void subscribeProduct(String subId, final Activity activity, final RemoteClient.Callback<JSONObject> callback) {
        purchaseProduct(subId, activity, callback, true);
    }

    /**
     * Fails at once when getUserId returns null or another purchase is pending. Otherwise it
     * claims the pending slot, fetches the sku's details and launches Play's purchase screen. A
     * launched flow finishes in onPurchasesUpdated, not here.
     */
    private void purchaseProduct(String productId, final Activity activity, final RemoteClient.Callback<JSONObject> callback, boolean isSubscription) {

        if (getUserId() == null) {
            callback.onFailure(new RemoteClient.Failure("Unable to connect to Google at this time. Please try again later."));
            return;
        }

        // The slot is claimed before any asynchronous work, so a second call made while details
        // are loading is already refused.
        if (purchaseCallback != null) {
            callback.onFailure(new RemoteClient.Failure("Already waiting on a purchase"));
            return;
        } else {
            purchaseCallback = callback;
        }

        final String skuType;
        if (isSubscription) {
            if (!isSubscriptionSupported) {
                callback.onFailure(new RemoteClient.Failure("Subscription not supported. Please upgrade Android."));
                return;
            }
            skuType = BillingClient.SkuType.SUBS;
        } else {
            skuType = BillingClient.SkuType.INAPP;
        }
        querySkuDetailsAsync(Arrays.asList(productId), skuType, callback, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Exactly one detail record is required since one sku was asked for; an empty
                // answer, as for an unknown sku, counts as an error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() == 1) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                    BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                    // Only a failed launch frees the slot here; after a successful launch the
                    // result comes through onPurchasesUpdated.
                    if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callback.onFailure(new RemoteClient.Failure("Error launching billing. " + responseCode.getDebugMessage()));
                        purchaseCallback = null;
                    }
                }
                else {
                    callback.onFailure(new RemoteClient.Failure("Error getting product details. " + billingResult.getDebugMessage()));
                    purchaseCallback = null;
                }
            }
        });
    }

    /**
     * Sends the Play receipt and its signature to the server. When getUserId returns null it
     * returns without calling callback at all.
     */
    public void confirmPurchase(String signedData, String signature, final RemoteClient.Callback<JSONObject> callback) {
        if (getUserId() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("package_name", ATAApplication.sharedApplication.getPackageName());
        bundle.putString("signed_data", signedData);
        bundle.putString("signature", signature);
        // An empty signature skips the server call and reports success with a null result.
        if (signature.equals("")) {
            try {
                callback.onSuccess(null);
            } catch(RemoteClient.FriendlyException e) {
                callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
            }
        } else {
            client.performRemoteCall("game/android_store/purchase_product/", bundle, callback);
        }

    }

    // In app billing library callback
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> list) {
        // The pending callback is taken and the slot freed first, so every outcome below leaves
        // the manager ready for a new purchase.
        final RemoteClient.Callback purchaseCallback = this.purchaseCallback;
        this.purchaseCallback = null;
        // A null list with OK falls to the error branch because of the list check.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (final Purchase purchase : list) {
                // Only completed purchases are confirmed; pending or other states are passed over
                // here.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The server answer goes to the pending caller through ChainCallback, after
                    // chain below has run.
                    confirmPurchase(purchase.getOriginalJson(), purchase.getSignature(), new ChainCallback<JSONObject>(purchaseCallback) {
                        @Override
                        public JSONObject chain(JSONObject res) throws RemoteClient.FriendlyException, JSONException {
                            // Ownership just changed, so every cached product list is dropped and
                            // refetched on the next getProducts.
                            productCache.clear();
                            // A purchase whose skus include the exact id "subscription" is
                            // acknowledged; every other purchase is consumed so it can be bought
                            // again. Both calls run only after the server has accepted the
                            // receipt, and their results are ignored.
                            if (purchase.getSkus().contains("subscription")) {
                                // acknowledge
                                executeRequest(new Runnable() {
                                    @Override
                                    public void run() {
                                        AcknowledgePurchaseParams.Builder acceptPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken());
                                        billingClient.acknowledgePurchase(acceptPurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            }
                                        });
                                    }
                                }, null);

                            } else {
                                // consume
                                executeRequest(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                                        billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                            }
                                        });
                                    }
                                }, null);
                            }
                            return res;
                        }
                    });
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)  {
            // user canceled
            if (purchaseCallback != null) {
                try {
                    // A cancel is reported as success with a null result, the same shape as the
                    // empty-signature case in confirmPurchase.
                    purchaseCallback.onSuccess(null);
                } catch (RemoteClient.FriendlyException e) {
                    purchaseCallback.onFailure(e.makeFailure());
                }
            }
        } else {
            // Error
            if (purchaseCallback != null) {
                purchaseCallback.onFailure(new RemoteClient.Failure("Unable to complete purchase. " + billingResult.getDebugMessage()));
            }
        }
    }

    /**
     * Sends license data to the server's verify_app endpoint, with null values sent as empty
     * strings. The server's answer is read from the "boolean" key.
     */
    private void verifyApp(String signedData, String signature, final SharedPreferences prefs, final RemoteClient.Callback<Boolean> callback) {
        if (signedData == null) {
            signedData = "";
        }
        if (signature == null) {
            signature = "";
        }

        Bundle bundle = new Bundle();
        bundle.putString("package_name", ATAApplication.sharedApplication.getPackageName());
        bundle.putString("signed_data", signedData);
        bundle.putString("signature", signature);

        client.performRemoteCall("game/android_store/verify_app/", bundle, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) throws RemoteClient.FriendlyException {
                try {
                    boolean verified = json.getBoolean("boolean");
                    // The caller is answered before the flag is stored; a true result is written
                    // so verifyLicense does nothing on later calls.
                    callback.onSuccess(verified);
                    if (verified) {
                        prefs.edit().putBoolean(VERIFY_LICENSE_PREF_KEY, true).commit();
                    }

                } catch(JSONException e) {
                    // A reply without a boolean under that key is reported as a failure.
                    callback.onFailure(new RemoteClient.Failure(e.getMessage()));
                }
            }
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Returns without calling back once a positive result is stored in preferences. Otherwise it
     * runs a license check whose outcome is always sent to the server for the real decision.
     */
    @Override
    public void verifyLicense(Context context, final String licenseKey, final RemoteClient.Callback<Boolean> callback) {
        final SharedPreferences prefs = context.getSharedPreferences(ANDROID_STORE_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(VERIFY_LICENSE_PREF_KEY, false)) {
            return;
        }
        // This policy never grants access itself; processServerResponse only forwards the signed
        // license data to verifyApp.
        final Policy policy = new Policy() {
            @Override
            public void processServerResponse(int responseCode, ResponseData responseData) {
                // If verification failed, concerns will be handled in LicenseCheckerCallback.dontAllow
                if (responseData == null) {
                    // Without response data there is nothing to forward, so no callback is made
                    // from here.
                    return;
                }
                verifyApp(responseData.signedData, responseData.signature, prefs, callback);
            }
            @Override
            public boolean allowAccess() {
                return false;
            }
        };
        LicenseChecker licenseChecker = new LicenseChecker(context, policy, licenseKey);
        licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int i) {}
            @Override
            public void dontAllow(int i) {
                // A denied check still asks the server, sending empty signed data and signature.
                verifyApp(null, null, prefs, callback);
            }
            @Override
            public void applicationError(int i) {}
        });

    }

    /**
     * Ends the billing connection; later billing work reconnects through executeRequest only once
     * onBillingServiceDisconnected has cleared isConnected.
     */
    @Override
    public void stopBillingService() {
        billingClient.endConnection();
    }
}
