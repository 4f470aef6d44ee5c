/*
 * Starts a Facebook login asking for the email and public_profile read permissions and forwards
 * success or error to the given FacebookLoginCallback; cancellation is ignored.
 */
package ata.crayfish.casino.utility;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookUtils {
	/**
	 * Shared by every login; the Facebook SDK delivers results through it only when an activity's
	 * onActivityResult is passed on to callbackManager.onActivityResult.
	 */
	public final static CallbackManager callbackManager = CallbackManager.Factory.create();
	
	public static void loginWithCallback(Activity activity, final FacebookLoginCallback callback){
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				callback.facebookLoginResult(loginResult);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				callback.facebookLoginError(error);
			}
		});
	}
}
