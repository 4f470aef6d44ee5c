package ata.core.accounts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the refresh token of the signed-in player, one per server URL, in the app's private
 * preferences.
 */
public class AccountAuthenticator {

	private static final String PREFS = "ata_accounts";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The stored token for serverUrl, or null when there is none.
	 */
	public static String refreshToken(Context context, String serverUrl) {
		return prefs(context).getString("refresh_token:" + serverUrl, null);
	}

	public static void updateRefreshToken(Context context, String serverUrl, String token) {
		prefs(context).edit().putString("refresh_token:" + serverUrl, token).apply();
	}
}
