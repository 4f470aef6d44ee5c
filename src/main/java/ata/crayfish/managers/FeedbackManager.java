package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

public class FeedbackManager extends BaseRemoteManager {
    private static final String TAG = FeedbackManager.class.getName();

    public FeedbackManager(Client client) {
        super(client);
    }

    /**
     * Send the feedback to the servers
     *
     * @param feedback
     *            the string feedback
     * @param callback
     *            the callback confirming whether the feedback was sent
     */
    public void sendFeedback(String feedback, final RemoteClient.Callback<Void> callback) {
        // VoidCallback drops the response body, so the caller only learns whether the request
        // succeeded or failed.
        Bundle args = new Bundle();
        args.putString("feedback", feedback);
        client.performRemoteCall("game/message/send_feedback/", args, new VoidCallback(callback));
    }

}
