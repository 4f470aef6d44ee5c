/*
 * Sends device push tokens and notification settings to the server. The last token given to
 * register or unregister is kept in static state and reused by updateSettings. Every call discards
 * its reply.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;

public class PushNotificationManagerBase extends BaseRemoteManager {

    /**
     * Static, so each constructor call replaces the URL for all instances.
     */
    private static String API_URL;
    private static String TOKEN = "";

    public PushNotificationManagerBase(final String api_url, Client client) {
        super(client);
        PushNotificationManagerBase.API_URL = api_url;
    }

    public void register(String token, String fcmProjectName) {
        final Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("fcm_project", fcmProjectName);

        // Remembered so later updateSettings calls target this token.
        TOKEN = token;
        client.performRemoteCall(API_URL + "/register/", args, new VoidCallback(null));
    }

    public void register(String token) {
        register(token, null);
    }

    public void unregister(String token) {
        final Bundle args = new Bundle();
        args.putString("token", token);

        // unregister also records its token, so a later updateSettings sends that token.
        TOKEN = token;
        client.performRemoteCall(API_URL + "/unregister/", args, new VoidCallback(null));
    }

    public void updateSettings(int settings) {
        final Bundle args = new Bundle();
        args.putString("token", TOKEN);
        args.putInt("settings", settings);

        client.performRemoteCall(API_URL + "/update_settings/", args, new VoidCallback(null));
    }

    public void acknowledge(int batchId, int actionId) {
        final Bundle args = new Bundle();
        args.putInt("batchId", batchId);
        args.putInt("actionId", actionId);

        client.performRemoteCall(API_URL + "/acknowledge/", args, new VoidCallback(null));
    }

}
