/*
 * Turns raw remote-call replies into typed results for manager subclasses. Most adapters extend
 * ChainCallback: it takes the JSONObject reply, converts it in chain, and forwards the value to a
 * wrapped typed callback. Failures pass through unchanged. ByteArrayCallback works differently:
 * process buffers the streamed body first, and onSuccess later hands on the stored bytes.
 */
package ata.core.managers;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClient.ProcessingCallback;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRemoteManager {
    protected Client client;

    public BaseRemoteManager(Client client) {
        this.client = client;
    }

    /**
     * Looks up a string resource on the shared application and fills its placeholders with
     * MessageFormat. For a resource "{0} coins" and argument 5, the result is "5 coins".
     * MessageFormat quoting applies, so a lone apostrophe in the resource is consumed.
     */
    public String tr(int res, Object... arguments) {
        String format = ATAApplication.sharedApplication.getString(res);
        return MessageFormat.format(format, arguments);
    }

    /**
     * Subclasses implement only chain. The wrapped callback may be null; chain still runs then, so
     * a bad reply is still rejected, but the converted value is dropped.
     */
    public static abstract class ChainCallback<T> implements Callback<JSONObject> {
        final Callback<T> callback;

        public ChainCallback(Callback<T> callback) {
            this.callback = callback;
        }

        private ChainCallback() {
            callback = null;
        }

        @Override
        public void onSuccess(JSONObject result) throws FriendlyException {
            try {
                // A JSONException from chain, such as a missing key, becomes a FriendlyException
                // with the invalid-response message. A FriendlyException thrown by chain
                // propagates unchanged.
                T out = chain(result);
                if (callback != null) {
                    callback.onSuccess(out);
                }
            } catch (JSONException e) {
                throw new FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Failure failure) {
            // Failures skip chain and are forwarded only when a callback exists.
            if (callback != null) {
                callback.onFailure(failure);
            }
        }

        abstract public T chain(JSONObject result) throws FriendlyException, JSONException;
    }

    /**
     * Ignores the reply body and reports completion with null. With a null callback it serves as
     * fire-and-forget.
     */
    public static class VoidCallback extends ChainCallback<Void> {
        public VoidCallback(Callback<Void> callback) {
            super(callback);
        }

        @Override
        public Void chain(JSONObject result) {
            return null;
        }
    }

    /**
     * A false "boolean" field makes chain throw FriendlyException with falseReceivedMessage, so
     * onSuccess is never reached. True yields a null success. A missing field ends as the
     * invalid-response error.
     */
    public static class BooleanCallback extends ChainCallback<Void> {
        final CharSequence falseReceivedMessage;

        public BooleanCallback(Callback<Void> callback, CharSequence falseReceivedMessage) {
            super(callback);
            this.falseReceivedMessage = falseReceivedMessage;
        }

        @Override
        public Void chain(JSONObject result) throws JSONException, FriendlyException {
            if (!result.getBoolean("boolean")) {
                throw new FriendlyException(falseReceivedMessage);
            } else {
                return null;
            }
        }
    }

    /**
     * Unlike BooleanCallback, passes the "boolean" field through, so false is a normal success.
     */
    public static class RealBooleanCallback extends ChainCallback<Boolean> {
        public RealBooleanCallback(Callback<Boolean> callback) {
            super(callback);
        }

        @Override
        public Boolean chain(JSONObject result) throws FriendlyException, JSONException {
            return result.getBoolean("boolean");
        }
    }

    public static class IntegerCallback extends ChainCallback<Integer> {
        public IntegerCallback(Callback<Integer> callback) {
            super(callback);
        }

        @Override
        public Integer chain(JSONObject result) throws FriendlyException, JSONException {
            return Integer.valueOf(result.getInt("int"));
        }
    }

    public static class ModelCallback<T extends Model> extends ChainCallback<T> {
        final Class<T> modelClass;

        public ModelCallback(Callback<T> callback, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
        }

        private ModelCallback(Callback<T> callback) {
            super(callback);
            modelClass = null;
        }

        public T chain(JSONObject result) throws ModelException {
            return Model.create(modelClass, result);
        }
    }

    /**
     * Constructs a list of models.
     * Assumes server-side arrays are wrapped by objects.
     */
    public static class ModelListCallback<T extends Model> extends ChainCallback<ImmutableList<T>> {
        final Class<T> modelClass;
        final String jsonKey;

        /**
         * Defaults the wrapping key to "array", so the reply must look like {"array": [...]}.
         */
        public ModelListCallback(Callback<ImmutableList<T>> callback, Class<T> modelClass) {
            this(callback, "array", modelClass);
        }

        public ModelListCallback(Callback<ImmutableList<T>> callback, String key, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
            jsonKey = key;
        }

        private ModelListCallback(Callback<ImmutableList<T>> callback) {
            super(callback);
            modelClass = null;
            jsonKey = null;
        }

        public ImmutableList<T> chain(JSONObject result) throws JSONException, ModelException {
            // A missing jsonKey raises JSONException, which is reported as an invalid response.
            return JSONObjects.buildImmutableList(result.getJSONArray(jsonKey), null, modelClass);
        }
    }

    /**
     * Constructs a map from keys to models.
     */
    public static class ModelMapCallback<K, T extends Model> extends ChainCallback<ImmutableMap<K, T>> {
        final Class<K> keyClass;
        final Class<T> modelClass;

        public ModelMapCallback(Callback<ImmutableMap<K, T>> callback, Class<K> keyClass, Class<T> modelClass) {
            super(callback);
            this.keyClass = keyClass;
            this.modelClass = modelClass;
        }

        public ImmutableMap<K, T> chain(JSONObject result) throws FriendlyException, JSONException {
            // The whole reply object is the map source, with no wrapping key.
            return JSONObjects.buildImmutableMap(result, null, keyClass, modelClass);
        }
    }

    /**
     * process must run before onSuccess, because onSuccess ignores its argument and delivers what
     * process stored. The wrapped callback is called without a null check, so it must be non-null.
     */
    public static class ByteArrayCallback implements ProcessingCallback<InputStream> {
        private final Callback<byte[]> callback;
        private byte[] result;
        private Exception failure;

        public ByteArrayCallback(Callback<byte[]> callback) {
            this.callback = callback;
        }

        @Override
        public void process(InputStream in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            try {
                // Reads in 1024-byte chunks until read returns -1. For example, a 2500-byte body
                // takes reads of 1024, 1024 and 452 bytes.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // The error is stored, not thrown. onSuccess then reports it, so the partial bytes
                // are never delivered.
                failure = e;
            }
            result = out.toByteArray();
        }

        @Override
        public void onSuccess(InputStream ignored) throws FriendlyException {
            if (failure != null) {
                throw new FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), failure);
            } else {
                callback.onSuccess(result);
            }
        }

        @Override
        public void onFailure(Failure failure) {
            callback.onFailure(failure);
        }
    }
}
