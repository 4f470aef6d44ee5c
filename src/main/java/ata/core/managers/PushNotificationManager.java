package ata.core.managers;

import ata.core.clients.Client;

/**
 * Registers this device's push token with the game server under game/push/.
 */
public class PushNotificationManager extends PushNotificationManagerBase {

    public static final String API_URL = "game/push";

    public PushNotificationManager(Client sessionClient) {
        super(API_URL, sessionClient);
    }
}
