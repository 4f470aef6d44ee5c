package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.Comment;
import ata.crayfish.models.packets.PacketComments;

import org.json.JSONObject;

/**
 * Sending and retrieving comments
 */
public class CommentManager extends BaseRemoteManager {

    public CommentManager(Client client) {
        super(client);
    }

    /**
     * Send a comment to a user
     *
     * @param recipient_id
     *            The id of the user
     * @param comment
     *            The comment to send
     * @param callback
     *            The callback to handle the comment
     */
    public void sendComment(Integer recipient_id, String comment, final RemoteClient.Callback<Comment> callback) {
        // The id is put as an int, so recipient_id must not be null.
        Bundle params = new Bundle();
        params.putInt("recipient_id", recipient_id);
        params.putString("comment", comment);
        client.performRemoteCall("game/message/send_comment", params, new ModelCallback(callback, Comment.class));

    }

    /**
     * Gets comments for a user
     *
     * @param comment_user_id
     *            id of the user comments are from
     * @param offset
     *            offset to load from
     * @param limit
     *            the number of comments to retrieve
     */
    public void getComments(Integer comment_user_id, Integer limit, Integer offset, final RemoteClient.Callback<PacketComments> callback) {
        // The signature takes limit before offset. Either may be null, and a null one is left out
        // of the request. comment_user_id is put as an int and must not be null.
        Bundle params = new Bundle();
        params.putInt("comment_user_id", comment_user_id);
        if (limit != null) {
            params.putInt("limit", limit);
        }
        if (offset != null) {
            params.putInt("offset", offset);
        }
        client.performRemoteCall("game/message/get_comments", params, new ModelCallback(callback, PacketComments.class));
    }

    /**
     * Deletes a comment.
     *
     * @param comment_id
     *            id of comment we are deleting
     */
    public void deleteComment(Integer comment_id, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("comment_id", comment_id);
        // The response is passed through as raw JSON, with no model parsing.
        client.performRemoteCall("game/message/delete_comment", params, callback);
    }

}
