/*
 * Manages slot machine assets: it downloads, unpacks and tracks per-machine zip bundles, the
 * master audio bundle and remote PNG images. The downloadedVersions map, kept in
 * SharedPreferences, records each machine id and the asset version on disk. Every lookup checks
 * that map to choose between the machine's downloaded folder and resources bundled with the app.
 * Machine downloads are shared per machine id: the first caller starts the network call, later
 * callers add themselves to listeners, and all of them are told of progress, success or failure.
 * Images go through two in-memory LRU caches (raw bytes, then decoded drawables) and the
 * CachingManager disk cache.
 */
package ata.crayfish.casino.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import ata.core.cache.LruCache;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.managers.CachingManager;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.CharStreams;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetManager extends CachingManager {
    private static final String TAG = AssetManager.class.getCanonicalName();

    /**
     * Legacy folder under the app data dir; deleteOldAssets clears it on every construction.
     */
    private static final String OLD_ASSET_FOLDER = "/assets/";
    private static final String MACHINE_FOLDER = "machines";
    private static final String MASTER_BANK_FOLDER = "master_banks";

    /**
     * Also used as the preferences file name; it stores the density label that was in effect when
     * machine versions were last written.
     */
    private static final String DENSITY_KEY = "AssetManager.density";
    private static final String MACHINE_VERSION_PREFS = "AssetManager.machineVersions";

    /**
     * Format patterns that take a machine id; they name the cache keys dropped when a machine's
     * assets are invalidated.
     */
    private static final String[] MACHINE_CACHED_ASSETS = new String[]{
            "lobby_icon_%d",
            "slot_logos/slot_logo_%d",
            "slot_logos/slot_logo_bg_%d"
    };

    /**
     * Maps machine id to the asset version unpacked on disk. A missing key means the app falls
     * back to bundled resources for that machine.
     */
    private Map<Integer, Integer> downloadedVersions;
    private String appDataDir;

    private Client client;

    /**
     * Listeners waiting on an in-flight download, keyed by machine id. A present key means a
     * download is running. HashMultimap keeps one copy of an identical id and listener pair.
     */
    private Multimap<Integer, AssetListener> listeners = HashMultimap.create();
    private CasinoApplication core;
    private final String pathPrefix;

    /**
     * Raw PNG bytes by resource key; drawableLruCache below holds the decoded drawables, so a hit
     * there skips both fetching and decoding.
     */
    LruCache<String, byte[]> bitmapLruCache = new LruCache<>(50);
    LruCache<String, Drawable> drawableLruCache = new LruCache<>(50);

    /**
     * The game client makes the bundle calls. The media client goes to CachingManager, which
     * getAssetBitmap and invalidateCacheContent rely on.
     */
    public AssetManager(Client game, Client media, String pathPrefix) {
        super(media);
        this.pathPrefix = pathPrefix;
        this.core = CasinoApplication.sharedApplication;
        client = game;
        // appDataDir must be set before deleteOldAssets and all folder builders; core must be set
        // before readDownloadVersions uses it.
        appDataDir = core.getApplicationInfo().dataDir;
        downloadedVersions = readDownloadVersions();
        deleteOldAssets();
    }

    /**
     * Saves the current density label next to the versions, so readDownloadVersions can tell later
     * whether the device density has changed. Entries are only added or overwritten, never
     * removed.
     */
    private void writeDownloadVersions(Map<Integer, Integer> downloadVersions) {
        SharedPreferences prefs = core.getSharedPreferences(DENSITY_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor densityEditor = prefs.edit();
        densityEditor.putString(DENSITY_KEY, getStringDPI());
        densityEditor.apply();

        prefs = core.getSharedPreferences(MACHINE_VERSION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<Integer, Integer> entry : downloadVersions.entrySet()) {
            editor.putInt(entry.getKey().toString(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Returns the stored machine versions. If the saved density label differs from the current one
     * and the app's version code is above 10000, it wipes the stored versions and returns an empty
     * map, because bundles for the old density no longer fit.
     */
    private Map<Integer, Integer> readDownloadVersions() {
        SharedPreferences prefs = core.getSharedPreferences(DENSITY_KEY, Context.MODE_PRIVATE);
        String density = prefs.getString(DENSITY_KEY, "");
        try {
            if (!getStringDPI().equals(density) && core.getPackageManager().getPackageInfo(core.getPackageName(), 0).versionCode > 10000) {
                // density changed: recorded machine versions no longer apply
                core.getSharedPreferences(MACHINE_VERSION_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
                return new HashMap<>();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        prefs = core.getSharedPreferences(MACHINE_VERSION_PREFS, Context.MODE_PRIVATE);
        Map<Integer, Integer> downloadVersions = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Keys are machine ids as strings and values are ints, as written by
            // writeDownloadVersions.
            downloadVersions.put(Integer.parseInt(entry.getKey()), (Integer)entry.getValue());
        }
        return downloadVersions;
    }

    /**
     * Deletes only the direct children of the legacy folder, then the folder itself. File.delete
     * does not remove a directory that still has contents.
     */
    private void deleteOldAssets() {
        File file = new File(appDataDir, OLD_ASSET_FOLDER);
        if (file.exists()) {
            File[] files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
        file.delete();
    }

    /**
     * Maps the app's asset scale to a density label; for example, 1.75 gives "hdpi" and 1.0 gives
     * "mdpi".
     */
    private String getStringDPI() {
        double dpi = core.getAssetDPI();
        if (dpi >= 2) {
            return "xhdpi";
        } else if (dpi >= 1.5) {
            return "hdpi";
        } else {
            return "mdpi";
        }
    }

    public String getMachineFolder(int id) {
        // For example, id 12 gives "<dataDir>/machines/slot_machine_12/". The trailing slash lets
        // callers append a file name directly.
        return String.format(Locale.US, "%s/%s/slot_machine_%d/", appDataDir, MACHINE_FOLDER, id);
    }

    public String getMasterBankFolder() {
        return String.format(Locale.US, "%s/%s/", appDataDir, MASTER_BANK_FOLDER);
    }

    public boolean isMachineDownloaded(SlotRuleSet machine) {
        // An asset version of 0 always counts as downloaded. Otherwise the recorded version must
        // be at least the required one: recorded 3 with required 3 is true, and required 4 is
        // false.
        return machine.assetVersion == 0 || (downloadedVersions.containsKey(machine.id) && machine.assetVersion <= downloadedVersions.get(machine.id));
    }

    /**
     * Returns at once if the machine is current. Otherwise it registers the listener and only
     * starts a network call if no download for that id is running yet. A null listener is stored
     * too, so it still marks the download as in flight.
     */
    public void downloadMachine(final SlotRuleSet slotMachine, AssetListener listener) {
        if (downloadedVersions.containsKey(slotMachine.id) && slotMachine.assetVersion <= downloadedVersions.get(slotMachine.id)) {
            if (listener != null) {
                listener.onUpgradeSuccess();
            }
            return;
        }
        // The check is repeated under the lock because another thread may have finished the same
        // download after the unlocked check.
        synchronized (AssetManager.this) {
            if (downloadedVersions.containsKey(slotMachine.id) && slotMachine.assetVersion <= downloadedVersions.get(slotMachine.id)) {
                if (listener != null) {
                    listener.onUpgradeSuccess();
                }
                return;
            }
            if (listeners.containsKey(slotMachine.id)) {
                listeners.put(slotMachine.id, listener);
                return;
            }
            listeners.put(slotMachine.id, listener);
        }
        downloadMachine(slotMachine);
    }

    /**
     * Streams the machine zip from the game server straight into the machine's folder. Success
     * records and persists the new version; failure leaves the version untouched, so a later call
     * retries. Either outcome clears the listeners so the next request starts fresh.
     */
    private void downloadMachine(final SlotRuleSet slotMachine) {
        Bundle bundle = new Bundle();
        bundle.putInt("slot_machine_id", slotMachine.id);
        bundle.putString("platform", "android");
        bundle.putString("density", getStringDPI());
        client.performBinaryRemoteCall("game/asset/get_machine_bundle", bundle, new RemoteClient.ProcessingCallback<InputStream>() {
            @Override
            public void process(InputStream is) throws IOException {
                // create machine folder
                (new File(getMachineFolder(slotMachine.id))).mkdirs();

                ZipInputStream zipStream = new ZipInputStream(is);

                ZipEntry entry;
                int prevProgress = 0;
                while ((entry = zipStream.getNextEntry()) != null) {
                    // Strips "../" sequences from the entry name; resolveEntry then rejects any
                    // name that still resolves outside the machine folder.
                    String name = entry.getName().replace("../", "");
                    FileOutputStream writer = new FileOutputStream(resolveEntry(getMachineFolder(slotMachine.id), name));

                    try {
                        // Each entry is copied in 8 KB chunks. prevProgress is the running byte
                        // count across all entries and is reported to every waiting listener after
                        // each chunk.
                        byte[] buffer = new byte[8192];
                        int offset;
                        while ((offset = zipStream.read(buffer)) != -1) {
                            prevProgress += offset;
                            writer.write(buffer, 0, offset);
                            synchronized (AssetManager.this) {
                                for (AssetListener listener : listeners.get(slotMachine.id)) {
                                    if (listener != null) {
                                        listener.onUpgradeProgress(((float)prevProgress) / is.available());
                                    }
                                }
                            }
                        }
                    } finally {
                        writer.close();
                    }
                    // A replaced sound bank file is unloaded if it is loaded, so the media manager
                    // stops using the old copy.
                    if (name.endsWith(".bank")) {
                        core.mediaManager.unloadBankByFileNameIfLoaded(name);
                    }
                }
            }
            @Override
            public void onSuccess(InputStream closeableMaybe) throws RemoteClient.FriendlyException {
                // The version is written to memory and preferences before listeners hear of
                // success, so their isMachineDownloaded checks already see the new version.
                downloadedVersions.put(slotMachine.id, slotMachine.assetVersion);
                writeDownloadVersions(downloadedVersions);
                synchronized (AssetManager.this) {
                    for (AssetListener listener : listeners.get(slotMachine.id)) {
                        if (listener != null) {
                            listener.onUpgradeSuccess();
                        }
                    }
                    // Removing the key marks the download as finished; without it, later
                    // downloadMachine calls would only queue listeners that are never told of the
                    // result.
                    listeners.removeAll(slotMachine.id);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                synchronized (AssetManager.this) {
                    for (AssetListener listener : listeners.get(slotMachine.id)) {
                        if (listener != null) {
                            listener.onUpgradeFailure();
                        }
                    }
                    listeners.removeAll(slotMachine.id);
                }
            }
        });
    }

    /**
     * Unpacks the audio zip into the master bank folder and loads each bank as it is written. On
     * success it reloads all banks, then forwards the result; failures are passed straight to the
     * caller.
     */
    public void downloadMasterAudio(final RemoteClient.Callback<InputStream> callback) {
        client.performBinaryRemoteCall("game/asset/get_audio_bundle", Bundle.EMPTY, new RemoteClient.ProcessingCallback<InputStream>() {
            @Override
            public void process(InputStream is) throws IOException {
                // create master bank folder
                (new File(getMasterBankFolder())).mkdirs();

                ZipInputStream zipStream = new ZipInputStream(is);

                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String name = entry.getName().replace("../", "");
                    FileOutputStream writer = new FileOutputStream(resolveEntry(getMasterBankFolder(), name));

                    try {
                        byte[] buffer = new byte[8192];
                        int offset;
                        while ((offset = zipStream.read(buffer)) != -1) {
                            writer.write(buffer, 0, offset);
                        }
                    } finally {
                        writer.close();
                    }
                    // Matches any name that ends in "bank", with or without a dot before it.
                    if (name.endsWith("bank")) {
                        core.mediaManager.loadBank(getMasterBankFolder() + name, name, true);
                    }
                }
            }
            @Override
            public void onSuccess(InputStream closeableMaybe) throws RemoteClient.FriendlyException {
                core.mediaManager.reloadAllBanks();
                callback.onSuccess(closeableMaybe);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Canonicalizes both paths and requires the target to lie strictly inside the folder; the
     * folder itself is rejected too. For example, with base /d/machines/slot_machine_5, the name
     * "a/../.." resolves to /d/machines and throws an IOException, which aborts the whole unpack.
     */
    private static File resolveEntry(String folder, String name) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + name);
        }
        return target;
    }

    /**
     * Only the in-memory map changes, so this session falls back to bundled assets; nothing here
     * edits the stored preferences.
     */
    public void resetMachine(final SlotRuleSet slotMachine) {
        downloadedVersions.remove(slotMachine.id);
        invalidateMachineCachedAssets(slotMachine.id);
    }

    /**
     * For id 7, the keys are "lobby_icon_7", "slot_logos/slot_logo_7" and
     * "slot_logos/slot_logo_bg_7". Each is dropped from both memory caches, and its disk-cache
     * entry is invalidated at a path such as "images/xhdpi/lobby_icon_7.png".
     */
    public void invalidateMachineCachedAssets(int id) {
        for (String key : MACHINE_CACHED_ASSETS) {
            String finalKey = String.format(Locale.US, key, id);
            bitmapLruCache.remove(finalKey);
            drawableLruCache.remove(finalKey);
            invalidateCacheContent(String.format(Locale.US, "images/%s/%s.png", getStringDPI(), finalKey), Bundle.EMPTY);
        }
    }

    /**
     * Returns null when the file is absent, whatever version is recorded.
     */
    public File getDownloadedFile(String key, int machineId) {
        File file = new File(getMachineFolder(machineId), key);
        if (file.exists()) return file;
        return null;
    }

    /**
     * Decided only by the version record; the returned path may name a file that does not exist.
     */
    public String getFilename(String key, int machineId) {
        if (downloadedVersions.containsKey(machineId)) {
            return getMachineFolder(machineId) + key;
        } else {
            return null;
        }
    }

    /**
     * Downloaded machines read "<key>.json" from their folder. Otherwise the key is looked up as a
     * raw resource name without an extension. The JSON text is built into the requested model
     * type, and the stream is closed whether or not parsing succeeds.
     */
    public <T extends Model> T getAssetModel(String key, int machineId, Class<T> type) throws IOException, JSONException, ModelException {
        InputStream inputStream;

        if (downloadedVersions.containsKey(machineId)) {
            inputStream =  new FileInputStream(new File(getMachineFolder(machineId), key + ".json"));
        } else {
            String packageName = core.getPackageName();
            int id = core.getResources().getIdentifier(key, "raw", packageName);
            inputStream = core.getResources().openRawResource(id);
        }
        try {
            return Model.create(type, new JSONObject(CharStreams.toString(new InputStreamReader(inputStream))));
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads from the machine folder, or from the bundled "machines/<key>" asset when the machine
     * isn't downloaded. Returns null on I/O failure or when memory runs out while decoding.
     */
    public Drawable getAssetDrawable(String key, int machineId) {
        try {
            InputStream ins;
            if (downloadedVersions.containsKey(machineId)) {
                ins = new FileInputStream(new File(getMachineFolder(machineId), key));
            } else {
                ins = core.getAssets().open(MACHINE_FOLDER + "/" + key);
            }
            try {
                return Drawable.createFromStream(ins, key);
            } finally {
                ins.close();
            }
        } catch (OutOfMemoryError e) {
            DebugLog.e(TAG, e.toString());
        } catch (IOException e) {
            DebugLog.e(TAG, e.toString());
        }
        return null;
    }

    public void setDrawable(final ImageView imageView, final String resource) {
        setDrawable(imageView, resource, 0);
    }

    public void setDrawable(final ImageView imageView, final String resource, int defaultResource) {
        // The tag records which resource this view wants now; the async callback below compares
        // against it so a recycled view isn't given an older image.
        imageView.setTag(R.string.tag_asset_key, resource);

        // Starting the search one character before the end ignores a trailing slash; for example,
        // "slot_logos/slot_logo_5" gives the name "slot_logo_5".
        int pathSeparator = resource.lastIndexOf("/", resource.length() - 2);
        String name;
        if (pathSeparator >= 0) {
            name = resource.substring(pathSeparator + 1);
        } else {
            name = resource;
        }

        // A bundled drawable with the same name wins over the cache and the network.
        int id = core.getResources().getIdentifier(name, "drawable", core.getPackageName());
        if (id != 0) {
            imageView.setImageResource(id);
            return;
        }
        Drawable cachedDrawable = drawableLruCache.get(resource);
        if (cachedDrawable != null) {
            imageView.setImageDrawable(cachedDrawable);
        } else {
            if (!getAssetBitmap(resource, new RemoteClient.Callback<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) throws RemoteClient.FriendlyException {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Tells the decoder the density the bitmap was made for; for example, an
                    // unscaled DPI of 2.0 gives 320.
                    options.inDensity = (int)(core.getUnscaledDPI() * 160.0F);

                    Drawable drawable = new BitmapDrawable(core.getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
                    drawableLruCache.put(resource, drawable);
                    if (resource.equals(imageView.getTag(R.string.tag_asset_key))) {
                        imageView.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {

                }
            }) && defaultResource != 0) {
                Drawable drawable = core.getResources().getDrawable(defaultResource);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * On a cache hit, it calls the callback at once and returns true; a FriendlyException thrown
     * by the callback is sent back to it as onFailure. On a miss, it returns what
     * performBinaryRemoteCall returns. For example, prefix "p", density "hdpi" and resource
     * "lobby_icon_7" request "p/images/hdpi/lobby_icon_7.png".
     */
    public boolean getAssetBitmap(final String resource, final RemoteClient.Callback<byte[]> callback) {
        byte[] cachedData = bitmapLruCache.get(resource);
        if (resource.contains("promo")) {
            DebugLog.e("Getting resource: " + resource);
        }
        if (cachedData != null) {
            try {
                callback.onSuccess(cachedData);
            } catch (RemoteClient.FriendlyException e) {
                callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
            }
            return true;
        }
        if (resource.contains("promo")) {
            DebugLog.e("Cache miss: " + resource);
        }
        return performBinaryRemoteCall(String.format(Locale.US, "%s/images/%s/%s.png", pathPrefix, getStringDPI(), resource), Bundle.EMPTY, false, new RemoteClient.Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) throws RemoteClient.FriendlyException {
                // Bytes are cached before the caller sees them, so a callback that throws still
                // leaves the image cached.
                bitmapLruCache.put(resource, bytes);
                if (resource.contains("promo")) {
                    DebugLog.e("Finished fetch: " + resource);
                }
                callback.onSuccess(bytes);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    @Override
    protected long cacheExpiry() {
        // 1000*60*60*24*7 = 604,800,000 ms, which is seven days. It fits in an int before being
        // widened to long.
        return 1000 * 60 * 60 * 24 * 7;
    }

    @Override
    protected String cacheName() {
        return "asset_cache";
    }

    /**
     * Receives machine download events; onUpgradeProgress carries a float ratio computed from
     * bytes written so far.
     */
    public interface AssetListener {
        void onUpgradeFailure();
        void onUpgradeSuccess();
        void onUpgradeProgress(float progress);
    }
}
