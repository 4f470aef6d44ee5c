/*
 * Sends registration requests: one asks the server for a verification code for a device
 * identifier, and the other creates a user from grant data. createUser builds its request on the
 * WORKERS executor, not on the caller's thread. Both pass the raw JSON reply straight to the
 * caller's callback.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;

import com.google.common.collect.Lists;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationManager extends BaseRemoteManager {

	public RegistrationManager(Client client) {
		super(client);
	}
	
	public void generateVerificationCode(String userUUID, final RemoteClient.Callback<JSONObject> callback) {
        final Bundle args = new Bundle();
        args.putInt("channel_id", 18);
        args.putString("detail", userUUID);
        client.performRemoteCall("game/registration/generate_verification_code/",
                                 args,
                                 callback);
	}

	public void createUser(final String grantType, 
			final Bundle grantTypeBundle,
			final String version, final String username,
			final RemoteClient.Callback<JSONObject> callback) {
		// Scheduled with zero delay, so the work runs as soon as a worker is free, and the
		// callback is not invoked on the calling thread.
		ATAApplication.WORKERS.schedule(new Runnable(){
			@Override
			public void run() {
				Bundle args = new Bundle();
				args.putString("client_information", Utility.getClientInformationMap());
				args.putInt("channel_id", 16);
				args.putString("client_version", Utility.getAppVersion());
				args.putString("version", version);
				args.putString("scope", new JSONArray(Lists.newArrayList("all")).toString());
				args.putString("client_id", ATAApplication.sharedApplication.getPackageName());
				args.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
				args.putString("grant_type", grantType);
				// Merged after the fixed keys, so grantTypeBundle can override any of them.
				// username is put afterwards, so the username parameter always wins over one in
				// the bundle.
				args.putAll(grantTypeBundle);
				args.putString("username", username);
				client.performRemoteCall("game/registration/oauth/create_user/", args, callback);		
			}
		
		}, 0, TimeUnit.SECONDS);
	}
	
}
