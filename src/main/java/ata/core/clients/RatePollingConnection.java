package ata.core.clients;

import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls at a fixed interval, whatever each result contains.
 */
public abstract class RatePollingConnection extends PollingConnection {

	/**
	 * Upper bound in seconds on the server-failure backoff when no maximum is passed in.
	 */
	private static final int MAX_DELAY = 180; // in seconds
	
	private final int pingInterval;

	public RatePollingConnection(Client client, int pingInterval, int maxBackoffDelay, Bundle initialParams,
			final ScheduledExecutorService executorService) {
		// pingInterval also serves as the base delay that server-failure backoff doubles from.
		super(client, initialParams, pingInterval, maxBackoffDelay, executorService);
		this.pingInterval = pingInterval;
	}

	/**
	 * Constructor for RatePollers.
	 * @param client The {@link Client} used to perform the remote calls.
	 * @param pingInterval The interval in seconds between every pair of remote calls.
	 * @param initialParams The parameters to be sent with the first polling call.
	 * @param executorService The executor service the polling calls are scheduled on.
	 */
	public RatePollingConnection(Client client, int pingInterval, Bundle initialParams,
			final ScheduledExecutorService executorService) {
		super(client, initialParams, pingInterval, MAX_DELAY, executorService);
		this.pingInterval = pingInterval;
	}

	public RatePollingConnection(Client client, int pingInterval, Bundle initialParams) {
		super(client, initialParams, pingInterval, MAX_DELAY);
		this.pingInterval = pingInterval;
	}

	@Override
	protected long getNextPollingTime(JSONObject result) throws JSONException {
		// The result is ignored, so every success waits exactly pingInterval seconds.
		return pingInterval;
	}

	protected void reschedule() {
		reschedule(this.pingInterval);
	}
}
