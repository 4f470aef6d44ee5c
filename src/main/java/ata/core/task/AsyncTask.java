/*
 * Runs one background computation per execute call on a shared pool of four threads and posts its
 * result to the main looper. Setup in onPreExecute finishes before doInBackground can start. The
 * static execute overload queues a plain runnable on the same pool.
 */
package ata.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A background task in the manner of android.os.AsyncTask: onPreExecute runs on the calling
 * thread, doInBackground on THREAD_POOL_EXECUTOR, onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Four core and four maximum threads with an unbounded queue, so extra tasks wait instead of
	 * being rejected; the static block lets idle core threads end after 30 seconds.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	static {
		((ThreadPoolExecutor) THREAD_POOL_EXECUTOR).allowCoreThreadTimeOut(true);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				// A fresh main-looper Handler for each task, so onPostExecute runs on the main
				// thread even when execute was called from a worker.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	public static void execute(Runnable runnable) {
		THREAD_POOL_EXECUTOR.execute(runnable);
	}
}
