/*
 * Links the account to Facebook by sending the given access token to the server and reporting only
 * success or failure.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

public class LinkManager extends BaseRemoteManager {

	public LinkManager(Client client) {
		super(client);
	}
	
	public void facebookLink(String facebookAccessToken, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putString("facebook_access_token", facebookAccessToken);
		
		client.performRemoteCall("game/link/facebook", params,
				new VoidCallback(callback));
	}
}
