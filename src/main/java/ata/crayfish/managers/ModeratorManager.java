package ata.crayfish.managers;

import android.os.Bundle;
import android.util.Log;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorManager extends BaseRemoteManager {

    public ModeratorManager(Client client) {
        super(client);
    }

    public enum ModeratorBehavior {
        DISABLE_MESSAGING, DISABLE_UPLOAD_IMAGE;
    }

    /**
     * Prevent the user from message
     *
     * @param disabledUserId The User id you want to disable
     * @param comment Your reasoning behind the disabling of message
     */
    public void disableMessaging(int disabledUserId, String comment, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("disabled_user_id", disabledUserId);
        params.putString("comment", comment);

        client.performRemoteCall("game/moderator/disable_messaging/",
                params, new BaseRemoteManager.VoidCallback(callback));
    }

    /**
     * Prevent a user from uploading image
     * @param disabledUserId The User id you want to disable
     * @param comment Your reasoning behind the disabling of upload
     * @param callback
     */
    public void disableUploadImage(int disabledUserId, String comment, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("disabled_user_id", disabledUserId);
        params.putString("comment", comment);

        client.performRemoteCall("game/moderator/disable_upload_image/",
                params, new BaseRemoteManager.VoidCallback(callback));
    }

    /**
     * Grab the predefined list of messages
     *
     * @param behavior The behavior that you want to get the list of the messages
     * @param callback
     */
    public void getQuickMessages(ModeratorBehavior behavior, RemoteClient.Callback<ImmutableMap<String, String>> callback) {
        String act;
        // Any value other than DISABLE_MESSAGING, including null, asks for the upload-image
        // messages.
        if (behavior == ModeratorBehavior.DISABLE_MESSAGING) {
            act = "disable_messaging";
        } else {
            act = "disable_upload_image";
        }
        Bundle args = new Bundle();
        args.putString("action", act);
        // jsonObject -> key-value stores
        client.performRemoteCall("game/moderator/get_quick_messages/",
                args, new BaseRemoteManager.ChainCallback<ImmutableMap<String, String>>(callback) {
                    @Override
                    public ImmutableMap<String, String> chain(JSONObject resultObject) throws RemoteClient.FriendlyException, JSONException {
                        // Keys must be unique, but different keys may share the same message
                        // text.
                        ImmutableMap.Builder<String, String> resultMaps = new ImmutableMap.Builder<String, String>();

                        // The entry order follows JSONObject key iteration, which has no specified
                        // order.
                        Iterator<String> iter = resultObject.keys();
                        while(iter.hasNext()){
                            String key = iter.next();
                            // A value that fails to read is logged and skipped, so one bad entry
                            // does not lose the rest.
                            try{
                                String value = resultObject.getString(key);
                                resultMaps.put(key, value);
                            }catch(JSONException e){
                                Log.e("Moderator Manager", "get_quick_message parsing error");
                                e.printStackTrace();
                            }
                        }

                        return resultMaps.build();
                    }
                });

    }

}
