/*
 * Talks to the game server about purchasable bundles: buying one by id, listing those of a given
 * type, and checking for a free one. Lists are parsed from the reply's "array" field into
 * ServerBundle objects. isFreeBundleAvailable builds on getBundles instead of making its own
 * request.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.models.ServerBundle;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleManager extends BaseRemoteManager {
    public BundleManager(Client client) {
        super(client);
    }

    public void buyBundle(ServerBundle serverBundle, final RemoteClient.Callback<PurchaseResult> callback) {
        Bundle args = new Bundle();
        args.putInt("bundle_id", serverBundle.id);
        // The reply is built into a PurchaseResult before it reaches the caller.
        client.performRemoteCall("game/bundle/buy_bundle/", args, new ModelCallback(callback, PurchaseResult.class));
    }

    public void getBundles(int bundleType, final RemoteClient.Callback<List<ServerBundle>> callback) {
        Bundle args = new Bundle();
        args.putInt("bundle_type", bundleType);
        client.performRemoteCall("game/bundle/get_bundles/", args, new ChainCallback<List<ServerBundle>>(callback) {
            @Override
            public List<ServerBundle> chain(JSONObject data) throws RemoteClient.FriendlyException, JSONException {

                // Expects the bundles under the "array" key. A missing key throws a JSONException
                // inside the chain step.
                return JSONObjects.buildList(data.getJSONArray("array"), ServerBundle.class);
            }
        });
    }

    /**
     * Looks only at bundle type 0 and reports true if any of them costs zero points. An empty list
     * gives false. Fetch failures are forwarded unchanged.
     */
    public void isFreeBundleAvailable(final RemoteClient.Callback<Boolean> callback) {
        getBundles(0, new RemoteClient.Callback<List<ServerBundle>>() {
            @Override
            public void onSuccess(List<ServerBundle> bundles) throws RemoteClient.FriendlyException {
                boolean available = false;
                // The loop has no early exit; the result is the same however many free bundles
                // there are.
                for (ServerBundle b : bundles) {
                    if (b.pointsCost == 0) {
                        available = true;
                    }
                }
                callback.onSuccess(available);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                 callback.onFailure(failure);
            }
        });
    }
}
