package com.google.firebase.messaging;

import java.util.UUID;

/**
 * Stand-in for the Firebase Cloud Messaging entry point. The push token is a local one, made once
 * per run of the app: "local-fcm-" followed by a random UUID. No message is sent to it from
 * outside; a message reaches the app when it is handed to the messaging service (see
 * FirebaseMessagingService).
 */
public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	private final String token = "local-fcm-" + UUID.randomUUID();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/** Answers at once; the SDK's asynchronous answer is not needed for a local token. */
	public String getToken() {
		return token;
	}
}
