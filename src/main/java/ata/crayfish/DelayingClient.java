/*
 * OAuth client that holds back requests while it has no working session and logs in again when the
 * server reports an expired session. Calls made while loggedIn is false wait in delayedCalls;
 * binary calls and runAfterLogin work wait in delayedRunnables. A "Session expired" failure queues
 * the failed call and starts one run of the login Callable on ATAApplication.WORKERS. Success
 * replays the queued calls and posts the runnables to the main thread; failure reports to each
 * queued call on the main thread. The instance monitor guards loggedIn and both lists.
 */
package ata.crayfish;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.crayfish.utility.CallbackFuture;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayingClient extends RemoteOAuthClient {
	private static class RemoteCall<JSONObject> {
		String path;
		Bundle params;
		Map<String, String> headers;
		RemoteClient.Callback<JSONObject> callback;
	}
	
	// While false, remote calls are queued until a login succeeds
	private boolean loggedIn;
	private final Callable<Boolean> loginCall;
	private final List<RemoteCall> delayedCalls = new ArrayList<RemoteCall>();
	/**
	 * True while a resume or login is in flight, so further expiries and resumes do not start a
	 * second one.
	 */
	private volatile boolean runningLogin;
	private final List<Runnable> delayedRunnables = new ArrayList<Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public DelayingClient(String serverURL, int port, String accessToken, String macKey, Callable<Boolean> loginCall) {
		super(serverURL, port, accessToken, macKey);
		loggedIn = true;
		this.loginCall = loginCall;
	}
	
	/**
	 * Without credentials the client starts logged out, so calls queue until setAccessToken or a
	 * successful login.
	 */
	public DelayingClient(String serverURL, int port, Callable<Boolean> loginCall) {
		super(serverURL, port, "", " ");
		loggedIn = false;
		this.loginCall = loginCall;
	}
	
	public synchronized void setAccessToken(String accessToken, String macKey) {
		this.accessToken = accessToken;
		loggedIn = true;

		try {
			// The MAC key's UTF-8 bytes become the HMAC-SHA256 signing key; retry then replays
			// everything queued while logged out.
			secretKey = new SecretKeySpec(macKey.getBytes("utf-8"), "HmacSHA256");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		retry();
	}
	
	@Override
	public void performRemoteCall(String path, Bundle args, Map<String,String> headers, final RemoteClient.Callback<JSONObject> callback) {
		final RemoteCall call = new RemoteCall();
		call.path = path;
		call.params = args;
		call.headers = headers;
		call.callback = callback;
		
		// Make sure we're not in the middle of logging in again
		synchronized (this) {
			// The check and the enqueue share the monitor with retry, so no call can be added
			// after the queue has been replayed and then left behind.
			if (!loggedIn) {
				delayedCalls.add(call);
				return;
			}
		}
		
		// The request is sent outside the lock; LoginCallback catches an expired-session reply.
		super.performRemoteCall(path, args, headers, new LoginCallback(call));
	}
	
	private class LoginCallback implements RemoteClient.Callback<JSONObject> {
		private final RemoteCall call;
		
		public LoginCallback(RemoteCall call) {
			this.call = call;
		}

		@Override
		public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
			call.callback.onSuccess(data);
		}

		@Override
		public void onFailure(final RemoteClient.Failure failure) {
			// Only a ServerFailure whose "exception" text contains "Session expired" triggers a
			// new login; any other failure, or a response that cannot be read, goes straight to
			// the caller.
			if (failure instanceof RemoteClient.ServerFailure) {
				RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure)failure;
				try {
					if (serverFailure.response.has("exception")
							&& serverFailure.response.getString("exception").contains("Session expired")) {
						synchronized (DelayingClient.this) {
							loggedIn = false;
							// The failed call joins the queue for replay, and runLogin is started
							// only when no login is already running.
							delayedCalls.add(call);

							if (!runningLogin) {
								runningLogin = true;
								runLogin(failure);
							}
						}
					} else {
						call.callback.onFailure(failure);
					}
				} catch (JSONException e) {
					DebugLog.e("TAG", "JSONException reading failure", e);
					call.callback.onFailure(failure);
				}

			} else {
				call.callback.onFailure(failure);
			}
		}
		
	}

	@Override
	public void performBinaryRemoteCall(final String path, final Bundle args, final Map<String,String> headers,
			final RemoteClient.Callback<InputStream> callback) {
		runAfterLogin(new Runnable() {
			@Override
			public void run() {
				DelayingClient.super.performBinaryRemoteCall(path, args, headers, callback);
			}
		});
	}
	
	/**
	 * If a login is running this returns at once. Otherwise it marks the client logged out so new
	 * calls queue, then waits for resumed on a pool thread: no failure replays the queue, while a
	 * failure or an error in waiting falls back to a full login. If the client is logged out and
	 * no login is running, it throws IllegalStateException.
	 */
	public synchronized void resumeConnection(final CallbackFuture<Void> resumed) {
		if (runningLogin) {
			// Already resuming the connection.
			return;
		}
		if (loggedIn) {
			loggedIn = false;
			runningLogin = true;
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
						RemoteClient.Failure failure = resumed.get().failure;
						if (failure == null) {
							runningLogin = false;
							retry();
						} else {
							runLogin(failure);
						}
					} catch (InterruptedException | ExecutionException e) {
						runLogin(new RemoteClient.Failure("Unable to log in"));
					}
				}
			});
		} else {
			throw new IllegalStateException("Cannot resume connection while not logged in");
		}
	}
	
	public synchronized void runAfterLogin(Runnable r) {
		if (loggedIn) {
			// When logged in, r runs synchronously on the calling thread; runnables queued here
			// are later posted to the main thread instead.
			r.run();
		} else {
			delayedRunnables.add(r);
		}
	}
	
	private synchronized void retry() {
		// loggedIn is set first so the replayed performRemoteCall calls send instead of queuing
		// again; both lists are cleared only after the loops.
		loggedIn = true;
		for (RemoteCall call : delayedCalls) {
			performRemoteCall(call.path, call.params, call.headers, call.callback);
		}
		for (Runnable r : delayedRunnables) {
			handler.post(r);
		}
		delayedCalls.clear();
		delayedRunnables.clear();
	}
	
	private synchronized void abort(RemoteClient.Failure failure) {
		// Queued calls receive the failure that started the login; queued runnables are dropped
		// without running.
		for (RemoteCall call : delayedCalls) {
			call.callback.onFailure(failure);
		}
		
		delayedCalls.clear();
		delayedRunnables.clear();
	}
	
	private void runLogin(final RemoteClient.Failure failure) {
		ATAApplication.WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// loginCall blocks, so it runs on WORKERS; this local hides the field and
					// holds the Callable's result.
					boolean loggedIn = loginCall.call();
					synchronized (DelayingClient.this) {
						if (loggedIn) {
							retry();
						} else {
							// abort is posted to the main thread so the callers' onFailure runs
							// there.
							handler.post(new Runnable() {
								@Override
								public void run() {
									abort(failure);
								}
							});
						}

						runningLogin = false;
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							abort(failure);
						}
					});
				} finally {
					runningLogin = false;
				}
			}
		});
	}
}
