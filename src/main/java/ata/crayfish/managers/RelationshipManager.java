package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.utility.SearchCache;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.Friend;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.packets.PacketCollectChips;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;

/**
 * Friends, followers and requests, friend search, chip gifts between friends and game invites.
 * <p/>
 * Remote calls (every argument is a form field; the client rewrites game/ to game/v2/&lt;key&gt;/):
 * <ul>
 * <li>game/relationship/get_friends/: limit, offset, sort_type (int: 0 default, 1 online first,
 * 2 alphabetical) → {"array": [Friend]}; disk-cached unless bypassed</li>
 * <li>game/relationship/get_followers/: limit, offset → {"array": [Friend]}, bidirectional false
 * for a pending request; disk-cached unless bypassed</li>
 * <li>game/relationship/search_friends/: name, limit (SEARCH_LIMIT) → {"array": [Friend]}, the
 * friends whose username contains name, case-insensitively, at most limit of them</li>
 * <li>game/relationship/send_request/: user_id → FollowerUpdate (any object); also accepts an
 * incoming request</li>
 * <li>game/relationship/cancel_request/, ignore_request/, unfriend/, send_chips/: user_id → any
 * object</li>
 * <li>game/relationship/collect_chips/: user_id → {"amount": long} (and bank_account)</li>
 * <li>game/relationship/send_activity_invite/: user_id, activity_type, activity_sub_type,
 * activity_id → any object</li>
 * </ul>
 */
public class RelationshipManager extends CachingManager {

    /**
     * The most results a search returns. A cached search with fewer results holds every match,
     * so a longer query is answered by filtering it.
     */
    private static final int SEARCH_LIMIT = 50;

    private SearchCache<Friend> searchCache = new SearchCache<Friend>(SEARCH_LIMIT,
            new SearchCache.SearchCacheComparator<Friend>() {
                @Override
                public boolean matchesSearch(Friend friend, String query) {
                    return friend.username != null
                            && friend.username.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
                }
            });

    public RelationshipManager(Client client) {
        super(client);
    }

    @Override
    protected String cacheName() {
        return "relationship_cache";
    }

    @Override
    protected long cacheExpiry() {
        return 120000; // 2mins in ms
    }

    public void getFriendsPacket(Integer limit, Integer offset, RelationshipSortType sortType, Boolean bypassCache,
            RemoteClient.Callback<PacketFriendPoll> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("limit", limit);
        bundle.putInt("offset", offset);
        bundle.putInt("sort_type", sortType.ordinal());
        performRemoteCall("game/relationship/get_friends/", bundle, bypassCache,
                new BaseRemoteManager.ModelCallback<PacketFriendPoll>(callback, PacketFriendPoll.class));
    }

    public void getFollowersPacket(boolean bypassCache, Integer limit, Integer offset,
            RemoteClient.Callback<PacketFriendPoll> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("limit", limit);
        bundle.putInt("offset", offset);
        performRemoteCall("game/relationship/get_followers/", bundle, bypassCache,
                new BaseRemoteManager.ModelCallback<PacketFriendPoll>(callback, PacketFriendPoll.class));
    }

    /**
     * Answered from the search cache when an earlier search covers the query, else from the server.
     */
    public void searchFriends(final String query, final RemoteClient.Callback<PacketFriendPoll> callback) {
        List<Friend> cached = searchCache.findInCache(query);
        if (cached != null) {
            PacketFriendPoll packet = new PacketFriendPoll();
            packet.array = ImmutableList.copyOf(cached);
            try {
                callback.onSuccess(packet);
            } catch (RemoteClient.FriendlyException e) {
                callback.onFailure(e.makeFailure());
            }
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", query);
        bundle.putInt("limit", SEARCH_LIMIT);
        client.performRemoteCall("game/relationship/search_friends/", bundle,
                new BaseRemoteManager.ModelCallback<PacketFriendPoll>(new RemoteClient.Callback<PacketFriendPoll>() {
                    @Override
                    public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
                        searchCache.addToCache(query, result.array != null ? result.array : ImmutableList.<Friend>of());
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        callback.onFailure(failure);
                    }
                }, PacketFriendPoll.class));
    }

    public void clearSearchFriendsCache() {
        searchCache.clearCache();
    }

    public void sendFriendRequest(int userId, RemoteClient.Callback<FollowerUpdate> callback) {
        client.performRemoteCall("game/relationship/send_request/", userBundle(userId),
                new BaseRemoteManager.ModelCallback<FollowerUpdate>(callback, FollowerUpdate.class));
    }

    public void cancelFriendRequest(int userId, RemoteClient.Callback<Void> callback) {
        client.performRemoteCall("game/relationship/cancel_request/", userBundle(userId),
                new BaseRemoteManager.VoidCallback(callback));
    }

    public void ignoreRequest(int userId, RemoteClient.Callback<Void> callback) {
        client.performRemoteCall("game/relationship/ignore_request/", userBundle(userId),
                new BaseRemoteManager.VoidCallback(callback));
    }

    public void unfriendUser(int userId, RemoteClient.Callback<Void> callback) {
        client.performRemoteCall("game/relationship/unfriend/", userBundle(userId),
                new BaseRemoteManager.VoidCallback(callback));
    }

    public void collectChips(int userId, RemoteClient.Callback<PacketCollectChips> callback) {
        client.performRemoteCall("game/relationship/collect_chips/", userBundle(userId),
                new BaseRemoteManager.ModelCallback<PacketCollectChips>(callback, PacketCollectChips.class));
    }

    public void sendChips(int userId, RemoteClient.Callback<Void> callback) {
        client.performRemoteCall("game/relationship/send_chips/", userBundle(userId),
                new BaseRemoteManager.VoidCallback(callback));
    }

    public void sendActivityInvite(int userId, GameActivity activity, RemoteClient.Callback<Void> callback) {
        Bundle bundle = userBundle(userId);
        bundle.putInt("activity_type", activity.activityType);
        bundle.putInt("activity_sub_type", activity.activitySubType);
        bundle.putInt("activity_id", activity.activityId);
        client.performRemoteCall("game/relationship/send_activity_invite/", bundle,
                new BaseRemoteManager.VoidCallback(callback));
    }

    private static Bundle userBundle(int userId) {
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", userId);
        return bundle;
    }
}
