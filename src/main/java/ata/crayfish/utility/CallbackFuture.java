package ata.crayfish.utility;

import ata.core.clients.RemoteClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * A callback whose outcome another thread collects with get(), which blocks until the call has
 * succeeded or failed. A null failure in the result means success.
 */
public class CallbackFuture<T> implements RemoteClient.Callback<T> {
	private final CountDownLatch done = new CountDownLatch(1);
	private final Result<T> outcome = new Result<T>();

	public static class Result<T> {
		public T result;
		public RemoteClient.Failure failure;
	}

	public CallbackFuture() {
	}

	@Override
	public void onSuccess(T result) {
		outcome.result = result;
		done.countDown();
	}

	@Override
	public void onFailure(RemoteClient.Failure failure) {
		outcome.failure = failure;
		done.countDown();
	}

	public Result<T> get() throws InterruptedException, ExecutionException {
		done.await();
		return outcome;
	}
}
