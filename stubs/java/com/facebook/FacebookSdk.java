package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point. Its login signs in a local account (see
 * LocalAccount), which needs no set-up.
 */
public final class FacebookSdk {
	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
