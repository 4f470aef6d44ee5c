package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import ata.core.clients.RemoteClient;

/**
 * Wraps a callback and shows a modal progress indicator over the owner's activity until the call
 * answers. The indicator appears after the given delay in milliseconds, so quick calls show
 * nothing; it is removed before the wrapped callback runs.
 */
public class ProgressCallback<T> implements RemoteClient.Callback<T> {
    public static final int DELAY_NONE = 0;

    private final RemoteClient.Callback<T> inner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;
    private boolean finished;

    private final Runnable showProgress;

    public ProgressCallback(final Fragment owner, RemoteClient.Callback<T> inner, int delay) {
        this.inner = inner;
        this.showProgress = new Runnable() {
            @Override
            public void run() {
                Activity activity = owner.getActivity();
                if (finished || activity == null || activity.isFinishing()) {
                    return;
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
            }
        };
        if (delay <= DELAY_NONE && Looper.myLooper() == Looper.getMainLooper()) {
            showProgress.run();
        } else {
            handler.postDelayed(showProgress, Math.max(delay, DELAY_NONE));
        }
    }

    private void hideProgress() {
        finished = true;
        handler.removeCallbacks(showProgress);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window is already gone with its activity.
            }
            progressDialog = null;
        }
    }

    @Override
    public void onSuccess(T result) throws RemoteClient.FriendlyException {
        hideProgress();
        inner.onSuccess(result);
    }

    @Override
    public void onFailure(RemoteClient.Failure failure) {
        hideProgress();
        inner.onFailure(failure);
    }
}
