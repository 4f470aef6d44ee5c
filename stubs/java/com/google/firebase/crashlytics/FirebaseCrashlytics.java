package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Crashlytics (crash reporting is a service that is not here). Custom keys
 * are kept for the next report, and a recorded exception is written to the log with them.
 */
public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private final Map<String, String> keys = new TreeMap<String, String>();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public synchronized void setCustomKey(String key, String value) {
		keys.put(key, value);
	}

	public void setCustomKey(String key, int value) {
		setCustomKey(key, String.valueOf(value));
	}

	public synchronized void recordException(Throwable throwable) {
		Log.w(TAG, "non-fatal " + keys, throwable);
	}
}
