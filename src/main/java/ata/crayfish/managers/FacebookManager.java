/*
 * Sends a Facebook access token to the server's link endpoint through the shared client and hands
 * the raw JSON reply to the caller's callback.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import org.json.JSONObject;

public class FacebookManager extends BaseRemoteManager {
    private static final String TAG = FacebookManager.class.getName();

    public FacebookManager(Client client) {
        super(client);
    }


    public void facebookLink(String facebook_access_token, final RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();
        // The token is passed on as given, with no null or empty check.
        args.putString("facebook_access_token", facebook_access_token);
        client.performRemoteCall("game/link/facebook/", args, callback);
    }
}
