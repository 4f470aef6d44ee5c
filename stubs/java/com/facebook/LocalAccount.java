package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Part of the Facebook SDK stand-in: the local account that its login signs in. The account is
 * made on the first login and kept in the app's preferences, so every later login is the same
 * account. Its token is "local-fb-" + id; its name is "Player" + the first 6 characters of id.
 */
public final class LocalAccount {
	static final String TOKEN_PREFIX = "local-fb-";
	private static final String PREFS = "com.facebook.LocalAccount";
	private static final String KEY_ID = "id";

	private LocalAccount() {
	}

	/** Signs the local account in: it becomes the current access token, which is returned. */
	public static AccessToken signIn(Context context) {
		AccessToken token = new AccessToken(id(context));
		AccessToken.setCurrentAccessToken(token);
		return token;
	}

	private static String id(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}

	static String name(String id) {
		return "Player" + id.substring(0, 6);
	}
}
