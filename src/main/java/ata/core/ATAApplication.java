/*
 * Application base that holds the app-wide clients, managers and tech tree, and drives login.
 * onCreate publishes the singleton, reads the manifest configuration and builds the
 * unauthenticated clients. setupApplication then loads the tech tree on a single background thread
 * while LoginManager logs in. The login success callback waits for that tree, then
 * processLoginPacket stores the refresh token, builds the session client and managers, records
 * clock drift and marks the user logged in. The loggedIn flag stops a repeat login, and
 * pausePolling, restart and setLoggedIn reset it.
 */
package ata.core;

import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.AndroidStoreManager;
import ata.core.managers.LoginManager;
import ata.core.managers.PushNotificationManager;
import ata.core.notifications.PushNotificationRegister;
import ata.core.util.AbstractDbHelper;
import ata.core.util.AbstractTechTree;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ATAApplication extends Application {

	
	public static String TAG = ATAApplication.class.getSimpleName();
	public static ATAApplication sharedApplication;
	/**
	 * Three-thread scheduled pool shared app-wide; it is handed to push registration and shut down
	 * by pausePolling.
	 */
	public static ScheduledExecutorService WORKERS = Executors.newScheduledThreadPool(3);
	/**
	 * A single thread, so tech tree loads from successive setupApplication calls run one at a
	 * time, in submission order.
	 */
	private static ExecutorService techTreeWorker = Executors.newSingleThreadExecutor();

	/**
	 * Local time minus server time, from the last login packet that carries server_time; zero
	 * before that. Example: local 1000 and server 990 give 10.
	 */
	public long clockDrift;

	public LoginManager loginManager;
	public Client remoteClient, sessionClient, mediaRemoteClient;
	public PushNotificationManager pushNotificationManager;
	public MetaData metaData;

	public AndroidStoreManager androidStoreManager;
	
	public AbstractTechTree techTree;
	
	public Trace overallLoginTimeTrace;
	
	/**
	 * pausePolling, restart and setLoggedIn(false) clear loggedIn; wasLoggedIn survives
	 * pausePolling and is cleared only by restart.
	 */
	private boolean loggedIn;
	private boolean wasLoggedIn;

	private boolean noAccount = false;
	

	@Override
	public void onCreate() {
		// Assigned first, so anything that reads the singleton during the rest of startup sees
		// this instance.
		sharedApplication = this;
		overallLoginTimeTrace = FirebasePerformance.getInstance().newTrace("Overall Login time");
		overallLoginTimeTrace.start();
		
		this.metaData = new MetaData(this);
		
		this.remoteClient =  new RemoteClient(metaData.serverUrl(), metaData.serverPort());
		// The media client always uses plain HTTP GET on port 80.
		this.mediaRemoteClient = new RemoteClient("http", metaData.mediaUrl(), 80, RemoteClient.Method.GET);
		
		FirebaseCrashlytics.getInstance().setCustomKey("realm", metaData.realm());
		
		super.onCreate();
	}
	
	/**
	 * Returns true at once when already logged in. Otherwise it starts the tech tree load and the
	 * login, then returns false before either finishes; the result arrives through callback.
	 */
	public synchronized boolean setupApplication(final String grantType, final Bundle credentials, final Callback<JSONObject> callback) 
	{
		if (this.loggedIn) return true;
		
		final Resources resources = this.getResources();
		final File techTreeFile = new File(getCacheDir(), "techtree-" + Utility.getAppVersion());
		String techTreeVersion;

		// The cached tree is reused only if its per-version file exists and, when the database is
		// in use, the internal database file also exists. Otherwise the database file is deleted
		// and the manifest's version is requested.
		if (techTreeFile.exists()
			&& (!this.metaData.useTechTreeDatabase()
			|| AbstractDbHelper.internalDatabaseFileExists(getApplicationContext(),false))) // Database check
		{
			// The stored version is keyed by app version and falls back to the manifest value when
			// absent.
			techTreeVersion = getSharedPreferences("tech_tree_prefs", MODE_PRIVATE).getString("version-" + Utility.getAppVersion(), this.metaData.techtreeVersion());
		} else {
			AbstractDbHelper.deleteInternalDatabaseFile(getApplicationContext());
			techTreeVersion = this.metaData.techtreeVersion() ;
		}

		
		// An effectively final copy is needed so the anonymous Callable can capture it.
		final String preLoginUpdateTechtreeVersion = techTreeVersion;

		final FutureTask<AbstractTechTree> techTreeTask = new FutureTask<AbstractTechTree>(new Callable<AbstractTechTree>() {
			@Override
			public AbstractTechTree call() throws FriendlyException 
			{
				try
				{
					return setupTechTree(resources, techTreeFile, preLoginUpdateTechtreeVersion);
				}
				catch (Exception x)
				{
					// Clearing the stored versions makes the next attempt fall back to the
					// manifest version.
					getSharedPreferences("tech_tree_prefs", MODE_PRIVATE).edit().clear().apply();

					// A FriendlyException passes through unchanged; any other failure, such as a
					// non-numeric version, is wrapped with the tech tree read message.
					if (x instanceof FriendlyException)
						throw (FriendlyException) x;
					
					throw new FriendlyException(ErrorMessage.TECH_TREE_READ.getMessage(), x);
				}
			}
		});
		techTreeWorker.execute(techTreeTask);

		ResponseHooks.reset();
		this.loginManager = new LoginManager(this.remoteClient, techTreeTask);
		this.loginManager.login(grantType, credentials, preLoginUpdateTechtreeVersion, new Callback<JSONObject>() {
			@Override
			public void onSuccess(final JSONObject result) throws FriendlyException {
				
				try {
					// Blocks the callback until the background load ends; a load failure arrives
					// as ExecutionException and is reported as a retryable login error with the
					// cause kept.
					techTree = techTreeTask.get();
				} 
				catch (InterruptedException e) 
				{
					throw new FriendlyException(ErrorMessage.LOGIN_RETRY.getMessage(), e);
				} 
				catch (ExecutionException e) 
				{
					throw new FriendlyException(ErrorMessage.LOGIN_RETRY.getMessage(), e);
				}

				// The tree is assigned first, so a later resumeConnection can use its version.
				processLoginPacket(result);
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(final Failure failure) {
				Log.d(TAG, "login failed " + failure.friendlyMessage);
				callback.onFailure(failure);
			}
		});
		
		return false;
	}

	public void processLoginPacket(final JSONObject result) throws FriendlyException
	{
		final Resources res = getResources();
		
		try
		{
			// refresh_token is required: a packet without it throws here, before any other field
			// is read. The stored token is rewritten only when it differs.
			final String refreshToken = result.getString("refresh_token");
			if (!refreshToken.equals(AccountAuthenticator.refreshToken(this, this.metaData.serverUrl())))
			{
				// Update the persisted refresh token
				AccountAuthenticator.updateRefreshToken(this, this.metaData.serverUrl(), refreshToken);
			}
		}
		catch (JSONException e)
		{
			throw new FriendlyException("Unable to login. Please try again.", e);
		} 
		catch (SecurityException e) 
		{
			throw new FriendlyException("Please re-install application.", e);
		}

		// && binds tighter than ||. Since refresh_token is known to be present here, this means:
		// no access token, or tutorial is true.
		if (result.has("refresh_token") && !result.has("access_token")
				|| result.optBoolean("tutorial")) {
			this.noAccount = true;
		} else {
			this.noAccount = false;

			final String accessToken, macKey;
			try
			{
				accessToken = result.getString("access_token");
				macKey = result.getString("mac_key");
			}
			catch (JSONException e)
			{
				throw new FriendlyException(ErrorMessage.LOAD_GAME_SESSION.getMessage(), e);
			}

			// Subclasses can override setupSessionClient and setupManagers to supply their own
			// client and managers.
			this.sessionClient = setupSessionClient(this.metaData.serverUrl(), this.metaData.serverPort(), accessToken, macKey);
			setupManagers(this.sessionClient);
			
			try 
			{
				if (result.has("server_time"))
				{
					// Example: local time 1000 and server_time 990 give a drift of 10, so server
					// time 995 maps to local time 1005.
					this.clockDrift = Utility.getLocalTime() - result.getLong("server_time");
				}
			} 
			catch (JSONException e) 
			{
				throw new FriendlyException("temporary error", e);
			}
			

			// Must follow setupManagers, which creates the pushNotificationManager passed here.
			new PushNotificationRegister(this, this.pushNotificationManager, this.metaData, WORKERS).register();

			this.loggedIn = true;
			this.wasLoggedIn = true;
		}
	}
	
	protected Client setupSessionClient(String serverUrl, int serverPort, String accessToken, String macKey)
	{
		return new RemoteOAuthClient(serverUrl, serverPort, accessToken, macKey);
	}

	/**
	 * Requires loginManager, which setupApplication creates; the same client fills both session
	 * slots.
	 */
	protected void setupManagers(Client sessionClient) {
		this.loginManager.setSessionClients(sessionClient, sessionClient);

		this.pushNotificationManager = new PushNotificationManager(sessionClient);
	}

	/**
	 * Reads the serialized tree when the cache file exists, or else builds one with
	 * createTechTree. When the database is in use, it fails if the requested version is newer than
	 * the database's; for example, requested 12 against database 11 removes the cached files and
	 * throws.
	 */
	public AbstractTechTree setupTechTree(Resources res, File techTreeFile, String preLoginUpdateTechtreeVersion) throws FriendlyException {
		AbstractTechTree techTree;

		// A non-numeric version throws NumberFormatException here.
		int requestedTechDbVersion = Integer.valueOf(preLoginUpdateTechtreeVersion);

		AbstractDbHelper techDb = null;

		try {
			if (this.metaData.useTechTreeDatabase()) {
				techDb = createTechTreeDb();
			}

			if (techTreeFile.exists()) {
				ObjectInputStream istream = null;
				try {
					istream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(techTreeFile)));
					techTree = (AbstractTechTree) istream.readObject();
				} catch (final Exception e) {
					// An unreadable cache file is deleted so the next attempt builds a fresh tree
					// instead of failing on the same file.
					techTreeFile.delete();
					throw new FriendlyException(ErrorMessage.CACHE.getMessage(), e);
				} finally {
					if (istream != null) {
						try {
							istream.close();
						} catch (final IOException e1) {
						}
					}
				}
			} else {
				techTree = createTechTree(res);
			}

			if (techTree == null) {
				techTreeFile.delete();
				throw new FriendlyException(ErrorMessage.CACHE.getMessage());
			}
			
			if (this.metaData.useTechTreeDatabase()) {
				// techDb was created above under the same flag, so it is set here.
				FirebaseCrashlytics.getInstance().setCustomKey("cachedTechDbTreeVersion", String.valueOf(techDb.getVersion()));
				
				if (requestedTechDbVersion > techDb.getVersion()) 
				{
					techTree.removeCachedTechtreeFiles();
					throw new FriendlyException("Tech tree db version lagged behind!");
				}

			}
			return techTree;

		} catch (final FriendlyException x) {
			throw x;
		}
	}

	protected abstract AbstractDbHelper createTechTreeDb() throws FriendlyException;
	
	protected abstract AbstractTechTree createTechTree(final Resources res) throws FriendlyException;

	public abstract void ensureTechTreeDbCreated() throws FriendlyException;

	
	/**
	 * Stops the shared pool at once, logs out and clears loggedIn. It needs loginManager, so
	 * setupApplication must have run first.
	 */
	public synchronized void pausePolling() {
		WORKERS.shutdownNow();
		this.loginManager.logout();
		this.loggedIn = false;
	}

	public void onRestart(final Callback<Void> callback) {
		resumeConnection(callback);
	}
	
	/**
	 * Reports failure when setup never ran; otherwise it resumes with the loaded tree's version,
	 * or with the manifest version if no tree has loaded.
	 */
	private void resumeConnection(final Callback<Void> callback) {
		if (this.loginManager == null) 
		{
			callback.onFailure(new Failure("Setup failed. Restart info."));
		} 
		else if (this.techTree != null) 
		{
			this.loginManager.resumeConnection(this.techTree.getVersion(), callback);
		} 
		else 
		{
			this.loginManager.resumeConnection(this.metaData.techtreeVersion(), callback);
		}
	}
	
	public synchronized boolean isLoggedIn() {
		return this.loggedIn;
	}
	
	public boolean wasLoggedIn(){
		return this.wasLoggedIn;
	}

	public void setLoggedIn(boolean b) {
		this.loggedIn = b;
	}
	
	public void restart() {
		this.loggedIn = false;
		this.wasLoggedIn = false;
	}

	public synchronized boolean hasNoAccount() {
		return this.noAccount;
	}

	/**
	 * This and getLocalTimeFromServerTime undo each other through clockDrift.
	 */
	public long getServerTimeFromLocalTime( final long localTime )
	{
		return localTime - this.clockDrift;
	}

	public long getLocalTimeFromServerTime( final long serverTime )
	{
		return serverTime + this.clockDrift;
	}
	
	public int getCurrentServerTime()
	{
		// The cast narrows to int, so a value outside the int range wraps.
		return (int) (Utility.getLocalTime() - this.clockDrift);
	}
}
