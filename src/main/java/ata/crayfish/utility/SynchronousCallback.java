package ata.crayfish.utility;

import ata.core.clients.RemoteClient;

import java.util.concurrent.CountDownLatch;

/**
 * A callback that a worker thread can wait on: get() blocks until the call has succeeded or failed,
 * then returns the result or throws the failure.
 */
public class SynchronousCallback<T> implements RemoteClient.Callback<T> {
	private final CountDownLatch done = new CountDownLatch(1);
	private T result;
	private RemoteClient.Failure failure;

	public SynchronousCallback() {
	}

	@Override
	public void onSuccess(T result) {
		this.result = result;
		done.countDown();
	}

	@Override
	public void onFailure(RemoteClient.Failure failure) {
		this.failure = failure;
		done.countDown();
	}

	public T get() throws RemoteClient.FriendlyException, InterruptedException {
		done.await();
		if (failure != null) {
			throw new RemoteClient.FriendlyException(failure.friendlyMessage, failure.reason);
		}
		return result;
	}
}
