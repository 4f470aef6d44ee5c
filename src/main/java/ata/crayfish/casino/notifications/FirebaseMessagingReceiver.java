/*
 * Receives each Firebase message, builds a PushNotification from its data map, and hands it to
 * NotificationUtils together with this receiver as context.
 */
package ata.crayfish.casino.notifications;

import ata.core.notifications.FirebaseMessagingReceiverBase;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingReceiver extends FirebaseMessagingReceiverBase {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushNotification notification = PushNotification.fromMap(message.getData());
        NotificationUtils.generateNotification(this, notification);
    }
}
