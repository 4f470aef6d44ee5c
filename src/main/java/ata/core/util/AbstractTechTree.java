package ata.core.util;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server-defined game catalog, read from JSON and cached to a file by Java serialization.
 * Subclasses guard their data with lock.
 */
public abstract class AbstractTechTree extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Serializable, so a tree read back from the cache has an unlocked lock.
     */
    @JsonModel.NotJson
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public abstract String getVersion();

    public abstract void removeCachedTechtreeFiles();

    protected abstract void doUpdate(JSONObject resp) throws RemoteClient.FriendlyException, JSONException;

    public abstract void save(File cacheDir) throws RemoteClient.FriendlyException;

    /**
     * Applies the login packet's changes and, when they moved the tree to another version,
     * saves it to the cache directory.
     */
    public void update(JSONObject loginPacket) throws JSONException, RemoteClient.FriendlyException {
        String before = getVersion();
        doUpdate(loginPacket);
        String after = getVersion();
        if (after != null && !after.equals(before)) {
            save(ATAApplication.sharedApplication.getCacheDir());
        }
    }
}
