/*
 * Fetches promos from the server, or answers at once from the loginPromos list when something has
 * stored it there.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.Promo;

import com.google.common.collect.ImmutableList;

public class PromoManager extends BaseRemoteManager {

    /**
     * Cached promos; when set, getPromos answers from it without a network call.
     */
    public ImmutableList<Promo> loginPromos;

    public PromoManager(Client client) {
        super(client);
    }

    public void getPromos(final RemoteClient.Callback<ImmutableList<Promo>> callback) {
        if (loginPromos != null) {
            // If the callback throws while handling the cached list, it gets a failure, the cache
            // is cleared and the code goes on to fetch from the server, so the same callback can
            // see a failure and then a result.
            try {
                callback.onSuccess(loginPromos);
                return;
            } catch (RemoteClient.FriendlyException e) {
                callback.onFailure(new RemoteClient.Failure("Cached promos failed", e));
                loginPromos = null;
            }
        }
        Bundle params = new Bundle();
        params.putInt("channel_id", 16);
        params.putString("client_id", ATAApplication.sharedApplication.getPackageName());
        // ModelListCallback turns the reply into a list of Promo; the result is not stored into
        // loginPromos here.
        client.performRemoteCall("game/promo/get_promos/", params, new ModelListCallback(callback, Promo.class));
    }

}
