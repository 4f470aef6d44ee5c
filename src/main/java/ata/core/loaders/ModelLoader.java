/*
 * Loader for a single remote model: the result type is M itself, and
 * BaseRemoteManager.ModelCallback converts the JSON response for the given model class before the
 * base loader wraps it in a LoadingResult.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import org.json.JSONObject;

public class ModelLoader<M extends Model> extends AbstractModelLoader<M, M> {

    public ModelLoader(Context context, Client remoteClient, String path, Class<M> modelClass) {
        super(context, remoteClient, path, modelClass);
    }

    /**
     * Same as the shorter constructor, but the Bundle reaches the remote call as request
     * parameters.
     */
    public ModelLoader(Context context, Client remoteClient, String path, Bundle params, Class<M> modelClass) {
        super(context, remoteClient, path, params, modelClass);
    }

    @Override
    protected RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(RemoteClient.Callback<M> callback, Class<M> modelClass) {
        return new BaseRemoteManager.ModelCallback<>(callback, modelClass);
    }
}
