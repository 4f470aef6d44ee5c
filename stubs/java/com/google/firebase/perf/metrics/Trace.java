package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for a Firebase Performance trace: it measures from start to stop and writes the
 * duration to the log. A trace that is not running ignores stop.
 */
public class Trace {
	private static final String TAG = "FirebasePerformance";

	private final String name;
	private long startedAt = -1;

	public Trace(String name) {
		this.name = name;
	}

	public synchronized void start() {
		startedAt = SystemClock.elapsedRealtime();
	}

	public synchronized void stop() {
		if (startedAt < 0) {
			return;
		}
		Log.d(TAG, "trace " + name + ": " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
		startedAt = -1;
	}
}
