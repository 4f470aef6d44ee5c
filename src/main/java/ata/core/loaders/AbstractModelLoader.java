/*
 * Loader that fetches one remote path through a Client and delivers the outcome as a
 * LoadingResult. Subclasses pick the JSON callback that turns the response into R for the model
 * class. This class issues the call on the first start, then ignores further starts until onReset
 * clears the loadingStarted flag, so a reset leads to a fresh request.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;

import org.json.JSONObject;

public abstract class AbstractModelLoader<M extends Model, R> extends Loader<LoadingResult<R>> {
    private final Client remoteClient;
    private final String path;
    private final Bundle params;
    private final Class<M> modelClass;

    private boolean loadingStarted = false;

    public AbstractModelLoader(Context context,
                               Client remoteClient,
                               String path,
                               Bundle params,
                               Class<M> modelClass) {
        super(context);
        this.remoteClient = remoteClient;
        this.path = path;
        this.params = params;
        this.modelClass = modelClass;
    }

    /**
     * Without params, the call is made with a null Bundle.
     */
    public AbstractModelLoader(Context context,
                               Client remoteClient,
                               String path,
                               Class<M> modelClass) {
        this(context, remoteClient, path, null, modelClass);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Guards against a second network request when the loader is started again before a reset.
        if (!loadingStarted) {
            RemoteClient.Callback<R> callback = new RemoteClient.Callback<R>() {
                @Override
                public void onSuccess(R result) throws RemoteClient.FriendlyException {
                    deliverResult(LoadingResult.success(result));
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // Failure details are dropped; every failure delivers the shared fail instance
                    // with null data.
                    deliverResult(LoadingResult.<R>fail());
                }
            };
            remoteClient.performRemoteCall(path, params, wrapIntoJSONCallback(callback, modelClass));
            loadingStarted = true;
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        loadingStarted = false;
    }

    protected abstract RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(RemoteClient.Callback<R> callback, Class<M> modelClass);
}
