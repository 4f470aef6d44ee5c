/*
 * Base for the app's screens: it checks the session again on every resume and keeps PollingService
 * bound while the activity is started. onResume hands one future to both the login manager and the
 * delaying client. If the delaying client throws IllegalStateException because it is neither
 * logged in nor logging in, the app restarts and opens the login screen. loginUser picks a
 * refresh-token or temporary grant and reports through a shared callback that marks the app logged
 * in or shows the failure.
 */
package ata.crayfish;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.crayfish.utility.CallbackFuture;
import ata.crayfish.utility.PollingService;

import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {
	private ServiceConnection pollingServiceConnection;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	protected FragmentManager fm;
	protected CrayfishApplication core;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		core = CrayfishApplication.sharedApplication;
		fm = getSupportFragmentManager();

		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putString("applicationId", core.metaData.facebookAppId());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// One future feeds both calls: the login manager completes it, and the delaying client
			// waits on it off the main thread to choose between replaying queued calls and a full
			// login.
			CallbackFuture<Void> resumed = new CallbackFuture<Void>();
			// Version "0" is sent when no tech tree is loaded yet.
			core.loginManager.resumeConnection(
					core.techTree == null ? "0" : core.techTree.getVersion(),
					resumed);
			core.delayingClient.resumeConnection(resumed);

		} catch (IllegalStateException e) {
			//We need to start over.
			core.restart();
			// The login screen is launched before finish() so this activity does not stay behind
			// with a dead session.
			core.launchLoginActivity(this);
			finish();
			return;
		}

		// The null check keeps one binding per start; onStop unbinds and clears the field so the
		// next resume binds again.
		if (pollingServiceConnection == null) {
			pollingServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {

				}

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}
			};
			bindService(new Intent(this, PollingService.class), pollingServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (pollingServiceConnection != null) {
			unbindService(pollingServiceConnection);
			pollingServiceConnection = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After any returned activity result, a missing login manager triggers a login with the
		// default callback.
		if (core.loginManager == null) {
			loginUser();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	protected void loginUser() { 
		loginUser(null);
	}
	
	/**
	 * Default login outcome handler, also run first by the wrapper in loginUser(callback).
	 */
	private Callback<JSONObject> loginCallback = new Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) throws FriendlyException {
        	core.setLoggedIn(true);
        }

        @Override
        public void onFailure(Failure failure) {
            Toast.makeText(BaseActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
	};
	
	protected void loginUser(final Callback<JSONObject> callback) {
		Callback<JSONObject> handler = callback;
		if (handler == null) {
			handler = loginCallback;
		} else {
			// The shared handler runs before the caller's, so the app is already marked logged in
			// when the caller's onSuccess runs.
			handler = new Callback<JSONObject>() {
				@Override
				public void onSuccess(JSONObject result) throws FriendlyException {
					loginCallback.onSuccess(result);
					callback.onSuccess(result);
				}

				@Override
				public void onFailure(Failure failure) {
					loginCallback.onFailure(failure);
					callback.onFailure(failure);
				}
			};
		}
		
		String refreshToken = core.getRefreshToken();
		// A stored refresh token is exchanged for a new session; without one the temporary grant
		// is used with no extras.
		if (refreshToken != null) {
			Bundle extras = new Bundle();
			extras.putString("refresh_token", refreshToken);
			core.setupApplication("refresh_token", extras, handler);
		} else {
			core.setupApplication("urn:athinkingape:temporary:v1", Bundle.EMPTY, handler);
		}
	}
}
