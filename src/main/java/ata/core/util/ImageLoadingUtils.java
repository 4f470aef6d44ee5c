/*
 * Loads remote images into ImageViews through bitmap caches that are addressed by numeric ids.
 * Callers call createCache to get an id, pass that id to loadImage, and call removeCache when
 * done. The id-to-cache map is static and is only read or written while holding the class lock. On
 * a cache hit the bitmap is set at once. On a miss the view is tagged with the path, the client
 * fetches a stream, an AsyncTask decodes it, and the bitmap is cached and then shown only if the
 * view still wants that path.
 */
package ata.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import ata.core.cache.LruBitmapCache;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ImageLoadingUtils {

    private static final String TAG = "ImageLoadingUtils";
    /**
     * 1024 * 1024 * 4 = 4,194,304, passed as the size of caches made by the no-argument
     * createCache.
     */
    private static final int DEFAULT_SIZE = 1024 * 1024 * 4;

    /**
     * Keyed by the random ids returned from createCache.
     */
    private static final Map<Long, LruBitmapCache<String>> CACHES = new HashMap<>();

    public synchronized static long createCache() {
        return createCache(DEFAULT_SIZE);
    }

    public synchronized static long createCache(int size) {
        Random r = new Random();
        long newId;
        // Draws again if the id is already taken, so every live cache has a distinct id.
        do {
            newId = r.nextLong();
        } while (CACHES.containsKey(newId));

        Log.w(TAG, "createCache, id=" + newId);

        CACHES.put(newId, new LruBitmapCache<String>(size));
        return newId;
    }

    public synchronized static void removeCache(long id) {
        Log.w(TAG, "removeCache, id=" + id);
        LruBitmapCache<String> cache = CACHES.get(id);
        if (cache == null) {
            return;
        }
        // Once the cache is removed, loads still in flight for this id find no cache and skip
        // storing their bitmap.
        cache.evictAll();
        CACHES.remove(id);
    }

    public static void loadImage(ImageView img,
                                 final String path,
                                 Client client,
                                 long cacheId) {
        loadImage(img, path, client, cacheId, null);
    }

    public static void loadImage(final ImageView img,
                                 final String path,
                                 Client client,
                                 final long cacheId,
                                 final OnLoadedListener listener) {
        Log.d(TAG, "loadImage, path=" + path);

        LruBitmapCache<String> cache;
        synchronized(ImageLoadingUtils.class) {
            cache = CACHES.get(cacheId);
        }
        // An unknown or removed id leaves the view untouched and never calls the listener.
        if (cache == null) {
            return;
        }
        final Bitmap cached = cache.get(path);
        if (cached != null) {
            Log.d(TAG, "Cache hit, path=" + path);
            img.setTag(path);
            img.setImageBitmap(cached);
            if (listener != null) {
                listener.onLoaded();
            }
            return;
        }

        // The tag marks which path this view currently wants. A later loadImage on the same view
        // for another path overwrites it, so this request's result is dropped.
        img.setTag(path);

        // Held weakly so a pending request does not keep the view alive.
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(img);
        client.performBinaryRemoteCall(path, new RemoteClient.Callback<InputStream>() {
            @Override
            public void onSuccess(final InputStream data) throws RemoteClient.FriendlyException {
                Log.d(TAG, "Stream loaded, path=" + path);
                // Checked before decoding to skip the work when the view is gone or now wants
                // another path.
                if (!validateViewRef(viewRef, path)) {
                    return;
                }
                Log.d(TAG, "Start decoding, path=" + path);
                new AsyncTask<InputStream, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(InputStream... params) {
                        Log.d(TAG, "Decoding..., path=" + path);
                        return BitmapFactory.decodeStream(params[0]);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bmp) {
                        Log.d(TAG, "Image is ready, path=" + path);
                        // A stream that cannot be decoded gives null, so nothing is cached and the
                        // listener is not called.
                        if (bmp == null) {
                            return;
                        }
                        LruBitmapCache<String> memoryCache;
                        synchronized(ImageLoadingUtils.class) {
                            memoryCache = CACHES.get(cacheId);
                        }
                        if (memoryCache != null) {
                            memoryCache.put(path, bmp);
                        }
                        // Checked again because the view may have been reused while decoding ran.
                        // The bitmap stays cached either way.
                        if (!validateViewRef(viewRef, path)) {
                            return;
                        }
                        viewRef.get().setImageBitmap(bmp);
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                }.execute(data);
            }

            @Override
            public void onFailure(RemoteClient.Failure reason) {

            }
        });
    }

    private static boolean validateViewRef(WeakReference<ImageView> imgRef, String path) {
        final ImageView img = imgRef.get();
        if (img == null) {
            return false;
        }
        // For example, a view first tagged "a.png" and then reused for "b.png" fails this check
        // for the "a.png" result.
        if (!path.equals(img.getTag())) {
            return false;
        }
        return true;
    }

    private ImageLoadingUtils() {

    }

    /**
     * Called after the bitmap is set, either directly on a cache hit or from onPostExecute after a
     * download.
     */
    public interface OnLoadedListener {

        void onLoaded();
    }
}
