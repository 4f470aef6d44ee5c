/*
 * Asks the game server to collect the reward for one achievement. The id goes in as
 * "achievement_id", and the reply is handed to the caller's callback as an AchievementPacket
 * model.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.AchievementPacket;

public class AchievementManager extends BaseRemoteManager {
    private static final String TAG = AchievementManager.class.getCanonicalName();

    public AchievementManager(Client client) {
        super(client);
    }

    public void collectReward(int achievementId, final RemoteClient.Callback<AchievementPacket> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("achievement_id", achievementId);
        // ModelCallback turns the server reply into an AchievementPacket before it reaches the
        // caller's callback.
        client.performRemoteCall("game/achievement/collect_reward", bundle,
                new ModelCallback(callback, AchievementPacket.class));
    }
}
