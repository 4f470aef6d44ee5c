package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.Inbox;
import ata.crayfish.models.private_message.PrivateMessage;

import org.json.JSONObject;

public class PrivateMessageManager extends BaseRemoteManager {
    private static final String TAG = PrivateMessageManager.class.getName();

    public PrivateMessageManager(Client client) {
        super(client);
    }

    /**
     *
     * Retrieves an overview of a player's conversations
     * @param callback
     *          The callback to handle the Inbox
     */
    public void getInbox(final RemoteClient.Callback<Inbox> callback) {
        // Takes no arguments. The whole response is parsed into one Inbox model.
        client.performRemoteCall("game/private_message/get_inbox", new ModelCallback(callback, Inbox.class));
    }

    /**
     * Retrieves the messages within the conversation identified by OtherUserId.
     *
     * @param OtherUserConversationId
     *          Identifies the converstaion
     * @param lastId
     *          The id of the last message
     * @param callback
     *          The callback to handle the Conversation object
     */
    public void getConversation(Integer OtherUserConversationId, Integer lastId, final RemoteClient.Callback<Conversation> callback) {
        // Both ids are put as ints, so neither may be null. The keys "other_user_id" and "lastId"
        // are sent exactly as written, in different styles.
        Bundle params = new Bundle();
        params.putInt("other_user_id", OtherUserConversationId);
        params.putInt("lastId", lastId);

        client.performRemoteCall("game/private_message/get_conversation",
                                    params, new ModelCallback(callback, Conversation.class));
    }

    /**
     * @param recipientUserId
     *          identifies the user to send the message to
     * @param privateMessage
     *          The message that will be sent
     * @param callback
     *          The callback to handle the return object
     */
    public void sendMessage(Integer recipientUserId, String privateMessage, final RemoteClient.Callback<PrivateMessage> callback) {
            // recipientUserId is put as an int and must not be null. The reply is parsed into a
            // PrivateMessage.
            Bundle params = new Bundle();
            params.putInt("to_user_id", recipientUserId);
            params.putString("message", privateMessage);
            client.performRemoteCall("game/private_message/send_message", params,
                                        new ModelCallback(callback, PrivateMessage.class));
    }

    /**
     * Not implemented; does nothing.
     *
     * @param callback
     */
    public void clearUnreadCount(final RemoteClient.Callback<JSONObject> callback) {
    }

    /**
     * Not implemented; does nothing.
     *
     * @param callback
     */
    public void getUnreadCount(final RemoteClient.Callback<JSONObject> callback) {
    }


    /**
     * VoidCallback drops any response body, so only success or failure is reported. otherUserId is
     * put as an int and must not be null.
     */
    public void clearPrivateMessages(Integer otherUserId, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("other_user_id", otherUserId);
        client.performRemoteCall("game/private_message/clear_private_messages", params,
                                 new VoidCallback(callback));
    }
}
