package ata.core.notifications;

import ata.core.ATAApplication;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's push message service. A new token is registered with the game server at once when a
 * session exists (otherwise the next login registers it); subclasses handle the messages.
 */
public abstract class FirebaseMessagingReceiverBase extends FirebaseMessagingService {

	@Override
	public void onNewToken(final String token) {
		final ATAApplication app = ATAApplication.sharedApplication;
		if (app != null && app.pushNotificationManager != null) {
			ATAApplication.WORKERS.execute(new Runnable() {
				@Override
				public void run() {
					app.pushNotificationManager.register(token, app.metaData.gcmSenderId());
				}
			});
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
	}
}
