package ata.crayfish.utility;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ata.crayfish.CrayfishApplication;

/**
 * Bound by every visible screen. The application polls while at least one screen holds it: polling
 * starts when the service is created and pauses when the last screen unbinds.
 */
public class PollingService extends Service {
	private final IBinder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		CrayfishApplication.sharedApplication.startPolling();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		CrayfishApplication.sharedApplication.pausePolling();
		super.onDestroy();
	}
}
