package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.models.Comment;
import ata.crayfish.models.packets.Gift;
import ata.crayfish.models.packets.PacketSendGift;
import ata.crayfish.models.packets.PacketSendGifts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemManager extends BaseRemoteManager {
    private static final String TAG = ItemManager.class.getName();
    private static final CrayfishApplication core = CrayfishApplication.sharedApplication;

    /**
     * Listeners are keyed by recipient user id. Each set is a HashSet, so adding the same listener
     * twice for one user registers it once.
     */
    private Map<Integer, Set<GiftItemListener>> listenersMap = new HashMap<Integer, Set<GiftItemListener>>();;

    public ItemManager(Client client) {
        super(client);
    }

    /**
     * Sends an item to the given user, and sends its success or failure to the given callback.
     *
     * @param itemId The id of the item being given.
     * @param recipientId The id of the recipient of the item.
     * @param callback The callback the be called after the result from the server is received.
     */

    public void sendItem(final int itemId, final int recipientId, final RemoteClient.Callback<PacketSendGift> callback) {
        // This overload never asks for a comment with the gift.
        sendItem(itemId, recipientId, false, callback);
    }

    /**
     * Sends an item to the given user with or without a comment accompanied to that gift.
     *
     * @param itemId The id of the item being given.
     * @param recipientId The id of the recipient of the item.
     * @param includeComment Whether there should be a comment accompanied to this gift.
     * @param callback The callback the be called after the result from the server is received.
     */
    public void sendItem(final int itemId, final int recipientId, final boolean includeComment, final RemoteClient.Callback<PacketSendGift> callback) {
        RemoteClient.Callback<PacketSendGift> giftCallback = new RemoteClient.Callback<PacketSendGift>() {


            @Override
            public void onSuccess(final PacketSendGift result) throws RemoteClient.FriendlyException {
                // The caller is told first, and listeners for the recipient only afterwards. If
                // the caller's onSuccess throws, the listeners are not told at all.
                callback.onSuccess(result);
                if (listenersMap.containsKey(recipientId)) {
                    for (GiftItemListener listener : listenersMap.get(recipientId)) {
                        listener.onGiftUpdated(recipientId, result.gift);
                        // The comment event fires only when the response carries a comment.
                        if (result.comment != null) {
                            listener.onGiftCommentCreated(result.comment);
                        }
                    }
                }

            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }
        };

        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("to_user_id", recipientId);
        params.putBoolean("include_comment", includeComment);
        client.performRemoteCall("game/gift/send_gift", params, new ModelCallback(giftCallback, PacketSendGift.class));
    }

    /**
     * Sends an item to the given users, and sends its success or failure to the given callback.
     * @param itemId The item id of the item being given.
     * @param toUserIdList The list of user ids of the recipients.
     * @param callback The callback to be called after the result form the server is received.
     */
    public void sendItems(final int itemId, final List<Integer> toUserIdList, RemoteClient.Callback<PacketSendGifts> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        // putIntegerArrayList takes an ArrayList, so the given List is copied. The "[]" is sent as
        // part of the key name. Unlike sendItem, this method does not notify gift listeners.
        params.putIntegerArrayList("to_user_id[]", new ArrayList<Integer>(toUserIdList));
        client.performRemoteCall("game/gift/send_gifts", params, new ModelCallback(callback, PacketSendGifts.class));
    }

    /**
     * Adds an item listener for a user.
     *
     * @param userId The user id of the user that is being listened on.
     * @param listener The listener for gifts for that user. 
     */
    public void addItemListener(int userId, GiftItemListener listener) {
        // A null listener is ignored rather than stored.
        if (listener == null) {
            return;
        }
        if (!listenersMap.containsKey(userId)) {
            listenersMap.put(userId, new HashSet<GiftItemListener>());
        }
        listenersMap.get(userId).add(listener);
    }

    /**
     * Removes an item listener.
     *
     * @param userId The user id of the user that had to have the listener on it be removed.
     * @param listener The listener for gifts for that user.
     */
    public void removeItemListener(int userId, GiftItemListener listener) {
        // Removing a listener that was never added, or one for an unknown user, does nothing. A
        // set that becomes empty stays in the map.
        if (listener != null && listenersMap.containsKey(userId)) {
            listenersMap.get(userId).remove(listener);
        }
    }

    /**
     * Notifies all the listeners for that user of a new gift.
     *
     * @param userId The user id of the user that has a new gift.
     * @param gift The gift that the user has received.
     */
    public void newGiftUpdate(int userId, Gift gift) {
        // Only onGiftUpdated is called here. onGiftCommentCreated is never fired by this path.
        if (listenersMap.containsKey(userId)) {
            for (GiftItemListener listener : listenersMap.get(userId)) {
                listener.onGiftUpdated(userId, gift);
            }
        }
    }

    /**
     * A listener for listening for a user's gift.
     *
     */
    public interface GiftItemListener {

        /**
         * Called after the user has received a gift.
         *
         * @param userId The user id of the user that has received a gift.
         * @param gift The gift received that the user has received.
         */
        public void onGiftUpdated(int userId, Gift gift);


        /**
         * Called if  a comment is attached to gift.
         *
         * @param comment The comment attached to a gift.
         */
        public void onGiftCommentCreated(Comment comment);
    }
}
