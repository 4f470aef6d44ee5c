/*
 * Asks the server for lobby previews and parses the reply's "previews" array into an immutable
 * list of GameActivity models for the callback.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.GameActivity;

import com.google.common.collect.ImmutableList;

public class LobbyManager extends BaseRemoteManager {
    private static final String TAG = LobbyManager.class.getName();


    public LobbyManager(Client client) {
        super(client);
    }

    /**
     * 	group_chat_last_timestamp: The timestamp of the group chat the client has, or null to leave it out.
     */
    public void getPreviews(Integer group_chat_last_timestamp, final RemoteClient.Callback<ImmutableList<GameActivity>> callback) {
        Bundle params = new Bundle();
        // A null timestamp leaves the parameter out of the request entirely, instead of sending
        // zero, so the server receives no value for it.
        if (group_chat_last_timestamp != null) {
            params.putInt("group_chat_last_timestamp", group_chat_last_timestamp);
        }
        client.performRemoteCall("game/poll/get_previews/", params, new ModelListCallback(callback, "previews", GameActivity.class));
    }
}
