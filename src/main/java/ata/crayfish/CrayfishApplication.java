/*
 * Application singleton that sets up the Facebook SDK, the remote managers and a DelayingClient
 * that serves as the session client. The DelayingClient runs the login Callable on a worker
 * thread. That Callable logs in synchronously with a refresh token or the temporary grant and
 * feeds the response to processLoginPacket. processLoginPacket reads server-tuned rates and builds
 * a path-prefixing client plus a new LoginManager whose resumeConnection calls the game's resume
 * endpoint. setupSessionClient passes new credentials to the existing DelayingClient, so calls
 * already queued there are replayed. Subclasses supply the URL key and the login screen.
 */
package ata.crayfish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import ata.core.ATAApplication;
import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.managers.LoginManager;
import ata.core.util.AbstractTechTree;
import ata.core.util.CompletedFuture;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;
import ata.crayfish.managers.ActivityManager;
import ata.crayfish.managers.AvatarManager;
import ata.crayfish.managers.CommentManager;
import ata.crayfish.managers.FacebookManager;
import ata.crayfish.managers.FeedbackManager;
import ata.crayfish.managers.ItemManager;
import ata.crayfish.managers.LobbyManager;
import ata.crayfish.managers.MetricsManager;
import ata.crayfish.managers.PrivateMessageManager;
import ata.crayfish.managers.RegistrationManager;
import ata.crayfish.managers.UserManager;
import ata.crayfish.utility.SynchronousCallback;
import ata.crayfish.utility.TypefaceCache;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// Each product needs to subclass this
public abstract class CrayfishApplication extends ATAApplication {
    private static final String TAG = CrayfishApplication.class.getCanonicalName();
    /**
     * Assigned in onCreate and null until then; BaseActivity reads it in its own onCreate.
     */
    public static CrayfishApplication sharedApplication = null;

    public static final int notice_ping_rate = 20; // 20 seconds

    public String realm;

    public RegistrationManager registrationManager;
    public MetricsManager metricsManager;
	public UserManager userManager;
	public LobbyManager lobbyManager;
	public FacebookManager facebookManager;
    public ActivityManager activityManager;
	public CommentManager commentManager;
	public FeedbackManager feedbackManager;
	public ItemManager itemManager;
	public PrivateMessageManager privateMessageManager;
	public AvatarManager avatarManager;
	
	/**
	 * These defaults stay in effect until a login response carries a non-null override in
	 * processLoginPacket.
	 */
	public int previews_ping_rate = 5; // 5 seconds
	public int chat_ping_rate = 20; // 20 seconds
	public int group_members_ping_rate = 20; // 20 seconds
	public int notices_ping_rate = 20; // 20 seconds
	public int private_message_ping_rate = 5; // 5 seconds
	public int activities_ping_rate = 20; // 20 seconds
	public int facebookConnectReward = 2500; // 2500 by default
	public int leave_slot_room_idle_period = 150; // 2 and a half minutes
	public boolean alwaysShowTips = false;

	public TypefaceCache typefaceCache = new TypefaceCache();
	
	public final long none_activity_key = -1;
	
	public DelayingClient delayingClient;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
        super.onCreate();
        sharedApplication = this;
		// Facebook SDK setup errors are swallowed so a failure there does not stop the app from
		// starting.
		try {
			FacebookSdk.sdkInitialize(this);
			AppEventsLogger.activateApp(this, metaData.facebookAppId());
		} catch (Exception e) {
			// ignored
		}

		registrationManager = new RegistrationManager(remoteClient);
        metricsManager = new MetricsManager(remoteClient);

		// The same DelayingClient serves as sessionClient; built without credentials, it starts
		// logged out, so every call queues until its login Callable succeeds or setupSessionClient
		// supplies a token.
		sessionClient = delayingClient = new DelayingClient(
				metaData.serverUrl(),
				metaData.serverPort(),
				new Callable<Boolean> () {
					@Override
					public Boolean call() throws Exception {
						SynchronousCallback<JSONObject> callback = new SynchronousCallback<JSONObject>();

						String refreshToken = getRefreshToken();
						if (refreshToken != null) {
							Bundle args = new Bundle();
							args.putString("refresh_token", refreshToken);

							loginManager.login("refresh_token", args, techTree.getVersion(), callback);
						} else {
							loginManager.login("urn:athinkingape:temporary:v1", Bundle.EMPTY, techTree.getVersion(), callback);
						}

						try {
							JSONObject json = callback.get();
								processLoginPacket(json);
							// True only when the response holds an access token; a
							// FriendlyException or an interruption shows a toast and returns
							// false, which makes DelayingClient fail its queued calls.
							return json.has("access_token");
						} catch (RemoteClient.FriendlyException e) {
							showLoginFailedToast();
						} catch (InterruptedException e) {
							showLoginFailedToast();
							DebugLog.e(TAG, "Caught InterruptedException", e);
						}
						return false;
					}
				});
		loginManager = new LoginManager(remoteClient, null);
	}
	
	public String getRefreshToken() {
		return AccountAuthenticator.refreshToken(this, metaData.serverUrl());
	}

	private void showLoginFailedToast() {
		// Posted to the main looper because the login Callable calls this off the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CrayfishApplication.this, "Unable to log in", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected Client setupSessionClient(String serverUrl, int port, String accessToken,
			String macKey) {
		// No new client is created: the token and MAC key go into the existing DelayingClient,
		// whose setAccessToken marks it logged in and replays queued calls.
		delayingClient.setAccessToken(accessToken, macKey);
		return sessionClient;
	}

	public abstract String getURLKey();

	protected void setupManagersInternal(Client client) {
		super.setupManagers(client);
        userManager = new UserManager(client);
        lobbyManager = new LobbyManager(client);
        facebookManager = new FacebookManager(client);
        avatarManager = new AvatarManager(remoteClient);
        activityManager = new ActivityManager(client);
        commentManager = new CommentManager(client);
        feedbackManager = new FeedbackManager(client);
        itemManager = new ItemManager(client);
        privateMessageManager = new PrivateMessageManager(client);
    }

    protected void setupManagers(Client client) {}
	
	public void processLoginPacket(JSONObject resp) throws RemoteClient.FriendlyException {
		super.processLoginPacket(resp);
		
		// Each optional integer overwrites its field only when present and non-null; for example,
		// a response with an access token and "chat_ping_rate":10 sets chat_ping_rate to 10 and
		// leaves the other rates unchanged. A value getInt cannot read as a number throws
		// JSONException, which becomes a FriendlyException.
		if (resp.has("access_token")) {
			try {
				if (resp.has("previews_ping_rate") && !resp.isNull("previews_ping_rate")) {
					previews_ping_rate = resp.getInt("previews_ping_rate");
				}
				if (resp.has("chat_ping_rate") && !resp.isNull("chat_ping_rate")) {
					chat_ping_rate = resp.getInt("chat_ping_rate");
				}
				if (resp.has("private_message_ping_rate") && !resp.isNull("private_message_ping_rate")) {
					private_message_ping_rate = resp.getInt("private_message_ping_rate");
				}
				if (resp.has("notices_ping_rate") && !resp.isNull("notices_ping_rate")) {
					notices_ping_rate = resp.getInt("notices_ping_rate");
				}
				if (resp.has("group_members_ping_rate") && !resp.isNull("group_members_ping_rate")) {
					group_members_ping_rate = resp.getInt("group_members_ping_rate");
				}
				if (resp.has("activities_ping_rate") && !resp.isNull("activities_ping_rate")) {
					activities_ping_rate = resp.getInt("activities_ping_rate");
				}
				if (resp.has("leave_slot_room_idle_period") && !resp.isNull("leave_slot_room_idle_period")) {
					leave_slot_room_idle_period = resp.getInt("leave_slot_room_idle_period");
				}
				if (resp.has("fb_connect_reward") && !resp.isNull("fb_connect_reward")) {
					facebookConnectReward = resp.getInt("fb_connect_reward");
				}
				// This client carries the new token and MAC key itself rather than going through
				// DelayingClient, so resume calls made with it are never queued behind a login.
				final Client immediateClient = new CrayfishClient(
						getURLKey(),
						new RemoteOAuthClient(
							metaData.serverUrl(),
							metaData.serverPort(),
							resp.getString("access_token"),
							resp.getString("mac_key")));

				// The new manager wraps the loaded tech tree in an already completed future. Its
				// resumeConnection sends "game/login/resume_connection/" through immediateClient
				// as "game/v2/<URL key>/login/resume_connection/"; when the inherited client field
				// is null, the callback fails at once with the abort-retry message.
				loginManager = new LoginManager(remoteClient, new CompletedFuture<AbstractTechTree>(techTree)) {

					@Override
					public void resumeConnection(String version, RemoteClient.Callback<Void> callback) {
						Bundle args = new Bundle();
						args.putString("version", version);
						args.putString("client_version", Utility.getAppVersion());
						if (client == null) {
							callback.onFailure(new RemoteClient.Failure(ErrorMessage.ABORT_RETRY.getMessage()));
						} else {
							immediateClient.performRemoteCall("game/login/resume_connection/", args, new BaseRemoteManager.VoidCallback(callback));
						}
					}

					@Override public void logout() { }
				};

				// Both session client slots of the new manager point at the same immediateClient.
				loginManager.setSessionClients(immediateClient, immediateClient);
			} catch (JSONException e) {
				throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
			}
		}
	}

	public void runAfterLogin(Runnable r) {
		// Runs r now if the DelayingClient is logged in, otherwise queues it to be posted on the
		// main thread after the next successful login.
		delayingClient.runAfterLogin(r);
	}
	
	public synchronized boolean isLoggedIn() {
		return true;
	}
	
	public void pausePolling() {
		// DelayingClient.runLogin submits re-logins to WORKERS, so the three-thread pool created
		// below keeps them running after polling is paused.
		super.pausePolling();
		// Recreate the worker pool after super.pausePolling()
		WORKERS = Executors.newScheduledThreadPool(3);
	}

	public void startPolling() {

	}

	@Override
	public void ensureTechTreeDbCreated() throws RemoteClient.FriendlyException {

	}
	
	public abstract void launchLoginActivity(Activity activity);
}
