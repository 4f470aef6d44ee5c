/*
 * Declares the store operations an implementation supplies for products of type T. These cover
 * license checks, product listing and purchases through RemoteClient callbacks, plus getters,
 * setters and clearing for cached promo and VIP products.
 */
package ata.core.managers;

import android.app.Activity;
import android.content.Context;

import ata.core.clients.RemoteClient;
import ata.core.models.Product;

import java.util.List;

import org.json.JSONObject;

public interface StoreManager<T extends Product> {
    void verifyLicense(final Context context, final String product, final RemoteClient.Callback<Boolean> callback);

    Integer getUserId();

    void getProducts(final Integer productLevel, final RemoteClient.Callback<List<T>> callback);

    void purchaseProduct(final String productID, final Activity a, final RemoteClient.Callback<JSONObject> callback);

    void updateCachedPromoProduct(T promoProduct);

    void updateCachedVIPProduct(T vipProduct);

    T getCachedPromoProduct();

    T getCachedVIPProduct();

    void clearProductCache();

    void stopBillingService();
}
