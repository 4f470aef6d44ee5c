/*
 * Loader for a remote list of models: it fixes the result type to ImmutableList of M and hands
 * response parsing to BaseRemoteManager.ModelListCallback, which receives the loader's callback
 * and model class.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class ModelListLoader<M extends Model> extends AbstractModelLoader<M, ImmutableList<M>> {

    /**
     * Without params the request is issued with a null Bundle; the second constructor passes its
     * params through unchanged.
     */
    public ModelListLoader(Context context, Client remoteClient, String path, Class<M> modelClass) {
        super(context, remoteClient, path, modelClass);
    }

    public ModelListLoader(Context context, Client remoteClient, String path, Bundle params, Class<M> modelClass) {
        super(context, remoteClient, path, params, modelClass);
    }

    @Override
    protected RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(RemoteClient.Callback<ImmutableList<M>> callback,
                                                                     Class<M> modelClass) {
        return new BaseRemoteManager.ModelListCallback<>(callback, modelClass);
    }
}
