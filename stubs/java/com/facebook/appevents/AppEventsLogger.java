package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook SDK's app events logger. App events go to Facebook's analytics,
 * which is not here, so activating the app records nothing.
 */
public class AppEventsLogger {
	public static void activateApp(Application application, String applicationId) {
	}
}
