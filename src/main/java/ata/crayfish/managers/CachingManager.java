package ata.crayfish.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.crayfish.CrayfishApplication;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending the BaseRemoteManager to add asynchronous caching.
 * <p/>
 * Subclasses will provide a cacheName and cacheExpiry. The remote calls will then be automatically cached locally, using
 * the DiskLruCache.
 * <p/>
 * It will also detect duplicate network calls. If a call to the network is attempted while another is currently in
 * progress,
 * the call will be held until the first one is complete, and then both calls will be resolved by the results.
 *
 */
public abstract class CachingManager extends BaseRemoteManager {

    /**
     * Index of the cache entry value holding the data.
     */
    private static final int DATA = 1;

    /**
     * Index of the cache entry value holding the write timestamp.
     */
    private static final int TIMESTAMP = 0;

    /**
     * A cache for images.
     */
    private com.jakewharton.disklrucache.DiskLruCache cache = null;

    /**
     * A multimap that map all remote calls for each call path and the arguments passed into these calls.
     */
    private Multimap<String, RemoteClient.Callback<byte[]>> callbackMap = HashMultimap.create();


    /**
     * Opens a disk cache in a folder named by cacheName() under the app cache dir. cacheName()
     * runs from this constructor, so subclass versions must not rely on their own instance fields.
     * If opening fails, cache stays null and every call goes to the network with nothing cached.
     */
    public CachingManager(Client client) {
        super(client);
        try {
            File cacheDir = new File(CrayfishApplication.sharedApplication.getCacheDir().getPath() + File.separator + cacheName());
            cacheDir.mkdir();
            Context context = CrayfishApplication.sharedApplication.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version = packageInfo.versionCode;
            // The version code is the cache's app version, and DiskLruCache discards existing
            // entries when it differs, so an app update starts with an empty cache. Each entry
            // holds two values (TIMESTAMP 0, DATA 1), and the total is capped at 5 * 1024 * 1024 =
            // 5,242,880 bytes.
            cache = DiskLruCache.open(cacheDir, version, 2, 5 * 1024 * 1024);
            DebugLog.i("Initialized cache");
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.wtf("Could not find own package!?: ", e);
        } catch (IOException e) {
            DebugLog.e("Could not open image cache", e);
        }
    }

    /**
     * This method is to be implemented by the subclass, and is responsible for returning the name of the cacheDir.
     */
    protected abstract String cacheName();

    /**
     * This method is to be implemented by the subclass, and is responsible for returning the time in milliseconds
     * after which cached data expires.
     */
    protected abstract long cacheExpiry();

    /**
     * This method takes the callPath and arguments passed into a remote call and converts it into a key representing
     * that call. This key is used for caching, and as the key in the multimap.
     *
     * @param path
     *            The call path to the remote call.
     * @param args
     *            The arguments that are passed into this remote call.
     * @return The key that represents the call made.
     */
    protected String key(String path, Bundle args) {
        // Example: path "game/poll/get.x" with args {b=2, a=1} gives "game_poll_getx" + "a1" +
        // "b2" = "game_poll_getxa1b2".
        StringBuilder builder = new StringBuilder();
        builder.append(path.replace('/', '_').replace(".", ""));
        // Sorted so the same arguments always give the same key, whatever order the Bundle returns
        // them in.
        SortedMap<String, String> argsMap = Maps.newTreeMap();
        for (String key : args.keySet()) {
            argsMap.put(key, args.get(key).toString());
        }
        for (Map.Entry<String, String> entry : argsMap.entrySet()) {
            builder.append(entry.getKey());
            builder.append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Same as the binary remote call, but parses the result as a JSON object before passing it to the callback.
     */
    protected synchronized void performRemoteCall(String callPath, Bundle args, final Boolean bypassCache,
            final RemoteClient.Callback<JSONObject> callback) {
        // Caching and duplicate detection work on the raw bytes. Each caller's own wrapper parses
        // the JSON, so every waiting caller gets its own JSONObject.
        performBinaryRemoteCall(callPath, args, bypassCache, new RemoteClient.Callback<byte[]>() {

            @Override
            public void onSuccess(byte[] result) throws RemoteClient.FriendlyException {
                try {
                    callback.onSuccess(new JSONObject(new String(result)));
                } catch (JSONException e) {
                    // A body that is not valid JSON reaches the caller as a FriendlyException
                    // carrying the invalid-response message.
                    throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);

            }
        });
    }

    /**
     * @return true if the call was joined to a pending identical call or answered from the cache, false if it was
     *         sent over the network.
     */
    protected boolean performBinaryRemoteCall(String callPath, Bundle args, final Boolean bypassCache, final RemoteClient.Callback<byte[]> callback) {
        String key = key(callPath, args);

        // The first caller for a key registers and goes on to fetch. Later callers with the same
        // key only register, and are answered when that fetch completes. Registering before the
        // fetch is what lets calls that arrive meanwhile join it.
        synchronized (this) {
            if (callbackMap.containsKey(key)) {
                callbackMap.put(key, callback);
                return true;
            } else {
                callbackMap.put(key, callback);
            }
        }

        CachingCallback cachingCallback = new CachingCallback(key);
        // bypassCache skips only the lookup. The call still joins pending calls, and its result is
        // still written to the cache.
        if (bypassCache || !getFromCache(key, cachingCallback)) {
            client.performBinaryRemoteCall(callPath, args, new ByteArrayCallback(cachingCallback));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Invalidates the key from the cache.
     *
     * @param callPath
     *            The string representing the classPath of the calls
     * @param args
     *            The argument used for this remote call specifically
     * @return true if the key was successfully in the cache, false if it was not.
     */
    protected boolean invalidateCacheContent(String callPath, Bundle args) {
        String key = key(callPath, args);
        if (cache == null) {
            return false;
        }
        try {
            // The snapshot is closed before remove so its open streams are released first.
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) {
                DebugLog.i("Not in cache [" + key + "]");
                return false;
            }
            snapshot.close();
            cache.remove(key);
            DebugLog.i("Cache invalidated [" + key + "]");
            return true;

        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Gets the data from the cache, if the data is missing or expired, it will return false, else true. This returns
     * the result by calling the passed in callback's onSuccess or onFailure.
     *
     * @param key
     *            The key that represents the remote call made
     * @param callback
     *            The callback the onSuccess or onFailure will get called on.
     * @return true if the data was found in the cache and passed to the callback.
     */
    private boolean getFromCache(String key, RemoteClient.Callback<byte[]> callback) {
        if (cache == null) {
            return false;
        }
        try {
            // Get the cached data.
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) {
                DebugLog.i("Cache miss [" + key + "]");
                return false;
            }

            // An unparseable timestamp means a corrupted cache file.
            String timestampString = snapshot.getString(TIMESTAMP);
            long timestamp = 0;
            // A missing or empty timestamp leaves 0, as if the entry had been written at epoch 0.
            if (timestampString != null && timestampString.length() > 0) {
                try {
                    timestamp = Long.parseLong(timestampString);
                } catch (NumberFormatException e) {
                    snapshot.close();
                    cache.remove(key);
                    DebugLog.e("Cache corrupted [" + key + "]");
                    return false;
                }
            }

            // Check if the cached data is old
            if (System.currentTimeMillis() >= timestamp + cacheExpiry()) {
                snapshot.close();
                cache.remove(key);
                DebugLog.i("Cache expired [" + key + "]");
                return false;
            }

            // If it's younger than cache time, read it in.
            InputStream cacheStream = snapshot.getInputStream(DATA);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = cacheStream.read(buffer)) != -1) {
                byteStream.write(buffer, 0, len);
            }

            snapshot.close();

            // Return the bytes
            try {
                // An exception from the callback becomes onFailure, yet the method still returns
                // true. The call was answered from the cache and must not also go to the network.
                callback.onSuccess(byteStream.toByteArray());
                DebugLog.i("Cache hit [" + key + "]");
            } catch (RemoteClient.FriendlyException e) {
                callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
            }
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the byte array and the current timestamp into the disk cache.
     *
     * @param key
     *            The key that represents the remote call made
     * @param result
     *            The data to cache.
     */
    protected boolean writeToCache(String key, byte[] result) {
        if (cache == null) {
            return false;
        }

        DiskLruCache.Editor editor = null;
        try {
            editor = cache.edit(key);
            // null while another edit of this key is in progress; the result is then simply not
            // cached.
            if (editor == null) {
                return false;
            }

            // Both values are set before commit. The data goes first, and the timestamp is
            // recorded only once the bytes are written.
            OutputStream out = editor.newOutputStream(DATA);
            out.write(result);
            out.close();
            editor.set(TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            editor.commit();
            DebugLog.i("Cache write [" + key + "]");
            return true;

        } catch (IOException e) {
            if (editor != null) {
                // Discards the partly written entry so no reader sees data without its timestamp.
                editor.abortUnlessCommitted();
            }
            DebugLog.w("Cache write error [" + key + "]", e);
            return false;
        }
    }

    /**
     * A helper method to convert bytes in a serialized format to an object. Note that this assumes that the thread it
     * is calling
     * from can have a blocking wait. For example, this function should not be called from the UI thread.
     *
     * @param data
     *            A byte array in a serialized format to represent the object.
     * @return The object that data represented.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new ObjectInputStream(in).readObject();
    }

    /**
     * Receives the single fetch for a key and passes its result to every callback registered for
     * that key in callbackMap.
     */
    protected class CachingCallback implements RemoteClient.Callback<byte[]> {

        private final String key;

        public CachingCallback(String key) {
            this.key = key;
        }

        @Override
        public void onSuccess(byte[] result) throws RemoteClient.FriendlyException {
            // Written before notifying, so a call started from inside one of the callbacks can
            // already hit the cache.
            writeToCache(key, result);
            ArrayList<RemoteClient.Callback<byte[]>> copiedList = null;
            synchronized (CachingManager.this) {
                // Copy and clear under the lock, then notify outside it. Once the key is removed,
                // a new call for it starts a fresh fetch instead of joining this finished one.
                copiedList = new ArrayList<RemoteClient.Callback<byte[]>>(callbackMap.get(key));
                callbackMap.removeAll(key);
            }
            for (RemoteClient.Callback<byte[]> listenerCallback : copiedList) {
                try {
                    listenerCallback.onSuccess(result);
                } catch (RemoteClient.FriendlyException e) {
                    listenerCallback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
                }
            }

        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            // Failures are not cached, so the next call for this key goes to the network again.
            // Every waiting caller gets the same error.
            ArrayList<RemoteClient.Callback<byte[]>> copiedList = null;
            synchronized (CachingManager.this) {
                copiedList = new ArrayList<RemoteClient.Callback<byte[]>>(callbackMap.get(key));
                callbackMap.removeAll(key);
            }
            for (RemoteClient.Callback<byte[]> listenerCallback : copiedList) {
                listenerCallback.onFailure(error);
            }
        }

    }
}
