/*
 * Reads the reward inbox page by page and collects single rewards by id; reward type codes are
 * defined as constants.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.RewardInbox;

import com.google.common.collect.ImmutableList;

public class RewardInboxManager extends BaseRemoteManager {

    private static final String TAG = RewardInboxManager.class.getCanonicalName();

    /**
     * Reward type codes as plain int constants; nothing in this class reads them.
     */
    public static final int REWARD_TYPE_OTHER = 1;
    public static final int REWARD_TYPE_GIFT = 2;
    public static final int REWARD_TYPE_TOURNAMENT = 3;
    public static final int REWARD_TYPE_LEADERBOARD = 4;
    public static final int REWARD_TYPE_LOST_BONUS = 5;
    public static final int REWARD_TYPE_GROUP_PURCHASE_BONUS = 6;
    public static final int REWARD_TYPE_GROUP_SHARED_JACKPOT = 7;

    public RewardInboxManager(Client client) {
        super(client);
    }

    /**
     * limit and offset are sent only when non-null, leaving paging to the server otherwise; for
     * example limit 20 with offset 40 asks for items 41 to 60.
     */
    public void getRewardInbox(Integer limit, Integer offset, final RemoteClient.Callback<ImmutableList<RewardInbox>> callback) {
        Bundle params = new Bundle();
        if (limit != null) {
            params.putInt("limit", limit);
        }
        if (offset != null) {
            params.putInt("offset", offset);
        }
        // ModelListCallback parses the reply into a list of RewardInbox entries.
        client.performRemoteCall("game/reward_inbox/get_reward_inbox/", params,
                new ModelListCallback(callback, RewardInbox.class));
    }

    /**
     * Collects one reward by id; VoidCallback passes on only success or failure, not the reply
     * body.
     */
    public void collectReward(int rewardId, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("reward_id",  rewardId);
        client.performRemoteCall("game/reward_inbox/collect_reward/", params, new VoidCallback(callback));
    }

}
