package ata.core.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the store's licence service client. The licence service is not on these
 * machines, so every check is refused: the policy gets NOT_LICENSED with no signed data, then the
 * callback's dontAllow, on the main thread. The licence check stays in force.
 */
public class LicenseChecker {

	private final Policy policy;
	private final Handler handler;

	public LicenseChecker(Context context, Policy policy, String base64PublicKey) {
		this.policy = policy;
		this.handler = new Handler(Looper.getMainLooper());
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				policy.processServerResponse(Policy.NOT_LICENSED, null);
				if (policy.allowAccess()) {
					callback.allow(Policy.LICENSED);
				} else {
					callback.dontAllow(Policy.NOT_LICENSED);
				}
			}
		});
	}
}
