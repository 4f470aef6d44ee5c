package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

/**
 * Stand-in for the Facebook SDK's dialog base. There is no Facebook dialog here: show returns at
 * once, as the dialog would, through the registered CallbackManager's onActivityResult, on the main
 * thread, with the result that the subclass works out for the content.
 */
public abstract class FacebookDialogBase<CONTENT, RESULT> {
	private final int requestCode;
	private CallbackManager callbackManager;
	private RESULT pending;

	protected FacebookDialogBase(Activity activity, int requestCode) {
		this.requestCode = requestCode;
	}

	/** The dialog's outcome for the content: a result, or null when the user sent nothing. */
	protected abstract RESULT resultFor(CONTENT content);

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
		this.callbackManager = callbackManager;
		((CallbackManager.Registry) callbackManager).register(requestCode, new CallbackManager.Registry.Handler() {
			@Override
			public void onResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(pending);
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void show(CONTENT content) {
		final RESULT result = resultFor(content);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				pending = result;
				if (callbackManager != null) {
					callbackManager.onActivityResult(requestCode, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				}
			}
		});
	}
}
