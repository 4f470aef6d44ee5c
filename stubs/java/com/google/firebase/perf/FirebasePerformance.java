package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance Monitoring (a service that is not here). Its traces measure
 * locally and write their duration to the log.
 */
public class FirebasePerformance {
	private static final FirebasePerformance instance = new FirebasePerformance();

	public static FirebasePerformance getInstance() {
		return instance;
	}

	public Trace newTrace(String name) {
		return new Trace(name);
	}
}
