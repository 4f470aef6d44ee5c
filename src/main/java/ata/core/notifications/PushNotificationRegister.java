package ata.core.notifications;

import android.content.Context;

import ata.core.MetaData;
import ata.core.managers.PushNotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Asks the messaging service for this device's push token and registers it with the game server
 * (on the workers), with the sender id of the manifest as the project.
 */
public class PushNotificationRegister {

	private final PushNotificationManager manager;
	private final MetaData metaData;
	private final ScheduledExecutorService workers;

	public PushNotificationRegister(Context app, PushNotificationManager manager, MetaData metaData,
			ScheduledExecutorService workers) {
		this.manager = manager;
		this.metaData = metaData;
		this.workers = workers;
	}

	public void register() {
		workers.execute(new Runnable() {
			@Override
			public void run() {
				manager.register(FirebaseMessaging.getInstance().getToken(), metaData.gcmSenderId());
			}
		});
	}
}
