package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point. Its login signs in a local account (see
 * LocalAccount), which needs no set-up. The current token lives only in memory, so a new start of
 * the SDK (a new process of the app) has none until a login has finished.
 */
public final class FacebookSdk {
	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		AccessToken.setCurrentAccessToken(null);
	}
}
