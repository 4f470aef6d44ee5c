/*
 * Sends referral data to the server: a referral code, whose reply's referrer is stored on the
 * application before the caller is answered, and a list of Facebook ids together with an access
 * token.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.packets.SubmitReferralCodePacket;

import java.util.ArrayList;

public class ReferralManager extends BaseRemoteManager {

    public ReferralManager(Client client) {
        super(client);
    }

    public void submitReferralCode(String code, final RemoteClient.Callback<SubmitReferralCodePacket> callback) {
        Bundle params = new Bundle();
        params.putString("referral_code", code);
        client.performRemoteCall("game/distribution/submit_referral_code", params,
                new ModelCallback(new RemoteClient.Callback<SubmitReferralCodePacket>() {
                    @Override
                    public void onSuccess(SubmitReferralCodePacket response) throws RemoteClient.FriendlyException {
                        // Stores the referrer on the application's shared referral object before
                        // the caller sees the reply, so it is already set when the caller's
                        // onSuccess runs.
                        CasinoApplication.sharedApplication.referral.referrer = response.referrer;
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        // Failures pass straight through without touching the stored referrer.
                        callback.onFailure(failure);
                    }
                }, SubmitReferralCodePacket.class));
    }

    public void setFacebookReferrals(ArrayList<String> referrals, String accessToken, final RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        // All ids go under a single key, sent with the access token; VoidCallback reports only
        // success or failure, with no data.
        bundle.putStringArrayList("facebook_id[]", referrals);
        bundle.putString("access_token", accessToken);
        client.performRemoteCall("game/distribution/set_facebook_referrals", bundle, new VoidCallback(callback));
    }

}
