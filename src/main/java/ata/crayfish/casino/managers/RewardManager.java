/*
 * Claims two kinds of reward from the server, with one call each.
 */
package ata.crayfish.casino.managers;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import org.json.JSONObject;

public class RewardManager extends BaseRemoteManager {

    public RewardManager(Client client) {
        super(client);
    }

    public void collectFreebie(final RemoteClient.Callback<Void> callback) {
        // Neither call sends parameters; collectFreebie drops the reply body, while
        // claimFacebookShareReward hands the raw JSON to the caller.
        client.performRemoteCall("game/reward/collect_freebie", new VoidCallback(callback));
    }

    public void claimFacebookShareReward(final RemoteClient.Callback<JSONObject> callback) {
        client.performRemoteCall("game/reward/claim_facebook_share_reward", callback);
    }

}
