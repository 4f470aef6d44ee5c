package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalAccount;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager. There is no Facebook sign-in screen here: a login
 * signs in the local account (see com.facebook.LocalAccount) and returns at once, as the sign-in
 * screen would, through the registered CallbackManager's onActivityResult, on the main thread.
 */
public class LoginManager {
	private static final int REQUEST_LOGIN = 0xface;
	private static final String EXTRA_TOKEN = "com.facebook.login.token";

	private static LoginManager instance;

	private CallbackManager callbackManager;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final Context context = activity.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AccessToken token = LocalAccount.signIn(context);
				if (callbackManager != null) {
					callbackManager.onActivityResult(REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token.getToken()));
				}
			}
		});
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		this.callbackManager = callbackManager;
		((CallbackManager.Registry) callbackManager).register(REQUEST_LOGIN, new CallbackManager.Registry.Handler() {
			@Override
			public void onResult(int resultCode, Intent data) {
				AccessToken token = AccessToken.getCurrentAccessToken();
				if (resultCode == Activity.RESULT_OK && token != null && token.getToken().equals(data.getStringExtra(EXTRA_TOKEN))) {
					callback.onSuccess(new LoginResult(token));
				} else {
					callback.onCancel();
				}
			}
		});
	}
}
