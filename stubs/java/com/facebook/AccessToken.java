package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (the SDK is not served here). The token of a
 * local account has the form "local-fb-" followed by the account's id, a random UUID kept in the
 * app's preferences (see LocalAccount). There is no current token until a login has finished.
 */
public class AccessToken {
	private static AccessToken current;

	private final String token;
	private final String userId;

	AccessToken(String userId) {
		this.userId = userId;
		this.token = LocalAccount.TOKEN_PREFIX + userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	/** A local account's token does not expire. */
	public boolean isExpired() {
		return false;
	}

	public String getToken() {
		return token;
	}

	String getUserId() {
		return userId;
	}
}
