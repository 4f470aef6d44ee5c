package ata.core.clients;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for "poller" clients -- clients that repeatedly poll the same endpoint.
 *
 */
public abstract class PollingConnection {
	private static final String TAG = PollingConnection.class.getName();

	private final Client client;

	/**
	 * Seconds until the next poll after a server failure. It doubles on each consecutive one and
	 * goes back to initialDelay on success.
	 */
	private int currentDelay;
	protected Bundle currentParams;
	private final Bundle initialParams;
	protected final RemoteClient.Callback<JSONObject> callback;
	/**
	 * Cleared whenever no poll is pending, so that resume() knows it must issue a call itself.
	 */
	private boolean running;
	private boolean paused;
	private ScheduledExecutorService executorService;

	/**
	 * Thrown when polling is resumed but the executorService has been shut down.
	 */
	public class ShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Constructor.
	 *
	 * @param client The {@link Client} used to perform the remote calls.
	 * @param initialParams The parameters to be sent with the first polling call.
	 * @param initialDelay The delay in seconds before the first polling call.
	 */
	public PollingConnection(Client client, Bundle initialParams, final int initialDelay, final int maxDelay) {
		this(client, initialParams, initialDelay, maxDelay, ATAApplication.WORKERS);
	}

	/**
	 * Constructor.
	 *
	 * @param client The {@link Client} used to perform the remote calls.
	 * @param initialParams The parameters to be sent with the first polling call.
	 * @param initialDelay The delay in seconds before the first polling call.
	 */
	public PollingConnection(Client client, Bundle initialParams, final int initialDelay, final int maxDelay,
	    final ScheduledExecutorService executorService) {
		this.client = client;

		this.currentDelay = initialDelay;
		// This is the same Bundle object as initialParams until updateParameters returns a
		// different one, so flags put on it also land in initialParams.
		this.currentParams = initialParams;
		this.initialParams = initialParams;
		this.executorService = executorService;
		this.callback = new RemoteClient.Callback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				try {
					onPollResult(result);
					synchronized(PollingConnection.this) {
						currentParams = updateParameters(currentParams, result);
						// A success resets the backoff, so only consecutive server failures make
						// the delay grow.
						currentDelay = initialDelay;
					}
				} catch (JSONException e) {
					throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
				}
				
				// Runs outside the lock. If onPollResult or updateParameters throws, no further
				// poll is scheduled from this callback.
				reschedule(result);
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				onPollFailure(failure);
				if (failure instanceof RemoteClient.ServerFailure) {
					synchronized(PollingConnection.this) {
						// Capped doubling. With initialDelay 10 and maxDelay 180, the delays are
						// 20, 40, 80, 160, 180, 180. An initialDelay of 0 stays 0.
						currentDelay = Math.min(maxDelay, 2 * currentDelay);
						reschedule(currentDelay);
					}
				} else {
					// Other failures retry at the base delay and leave currentDelay unchanged.
					reschedule(initialDelay);
				}
			}
		};
	}

	protected abstract String getRemotePath();

	protected abstract Bundle updateParameters(Bundle currentParams, JSONObject pollResult) throws JSONException;

	/**
	 * Called whenever a polling call has finished successfully.
	 *
	 * @param result The result of the polling call performed.
	 */
	protected abstract void onPollResult(JSONObject result) throws RemoteClient.FriendlyException, JSONException;

	/**
	 * Called whenever a polling call has failed.
	 *
	 * @param failure The cause of the failure
	 */
	protected void onPollFailure(RemoteClient.Failure failure) {
	}

	/**
	 * The result is read as seconds by reschedule(long).
	 */
	protected abstract long getNextPollingTime(JSONObject result) throws JSONException;

	/**
	 * Schedule a new polling call.
	 *
	 * @param result The result of the previous polling call.
	 */
	protected void reschedule(JSONObject result) throws RemoteClient.FriendlyException {
		try {
			reschedule(getNextPollingTime(result));
		} catch (JSONException e) {
			throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
		}
	}

	protected synchronized void reschedule(final long delay) {
		// Clearing running lets a later resume() start polling again at once.
		if (executorService.isShutdown() || paused) {
			running = false;
			return;
		}
		try {
			executorService.schedule(new Runnable() {
				@Override
				public void run() {
					synchronized(PollingConnection.this) {
						// pause() may come after the task was scheduled, so paused is checked again
						// when it fires, under the lock so that resume() sees running cleared.
						if (paused) {
							running = false;
							return;
						}
						try {
							// Every call carries this flag. A null bundle is replaced by a new one
							// holding only the flag.
							currentParams.putBoolean("receive_group_announcement_enabled", true);
						} catch(NullPointerException npe) {
							currentParams = new Bundle();
							currentParams.putBoolean("receive_group_announcement_enabled", true);
						}
						
						client.performRemoteCall(getRemotePath(), currentParams, callback);		
					}
				}
			}, delay, TimeUnit.SECONDS);
			// Not reached when the executor rejects the task, so running keeps its previous value.
			running = true;
		} catch (RejectedExecutionException e) {
			DebugLog.wtf(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Update the client's parameter bundle
	 *
	 * @param params The parameters
	 */
	protected synchronized void updateParameters(Bundle params) {
		this.currentParams = params;
	}

	/**
	 * Pause the polling.
	 * Once the client calls pause(), polling will wait until it is resumed before polling again.
	 */
	public synchronized void pause() {
		paused = true;
	}
	
	/**
	 *  The executor service used may be shut down during the course of the app's life cycle and replaced
	 *  by a new one. Thus the local reference to the executor service must be updated as well.
	 *  
	 * @param executorService The new executor service to schedule polling calls on.
	 */
	public synchronized void restart(ScheduledExecutorService executorService) {
		this.executorService = executorService;
		// Polling starts over with the constructor's parameters.
		this.currentParams = initialParams;
		resume();
	}

	/**
	 * Resume the polling.
	 * Once the client calls resume(), polling will resume from where it was paused.
	 */
	public synchronized void resume() {
		if (executorService.isShutdown()) {
			throw new ShutdownException();
		}
		paused = false;
		// When a poll is already pending, clearing paused is enough for it to go ahead.
		if (!running) {
			running = true;
			try {
				currentParams.putBoolean("receive_group_announcement_enabled", true);
			} catch(NullPointerException npe) {
				currentParams = new Bundle();
				currentParams.putBoolean("receive_group_announcement_enabled", true);
			}
			// The first call after resuming is made immediately, with no delay.
			client.performRemoteCall(getRemotePath(), currentParams, callback);
		}
	}
}
