/*
 * Reports named usage events to the server without waiting on a result, and can limit some events
 * to being pinged only the first time by recording each sent key in private shared preferences.
 * One-shot mode stays off until enableOneShotEvents is called, and that choice is persisted so it
 * survives restarts.
 */
package ata.crayfish.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

public class MetricsManager extends BaseRemoteManager {

    private static final String ONESHOT_KEY = "metrics_enable_oneshot";
    private final SharedPreferences prefs;
    private boolean enableOneShot;

    public MetricsManager(Client client) {
        super(client);
        prefs = ATAApplication.sharedApplication.getSharedPreferences("MetricsManager", Context.MODE_PRIVATE);
        // The flag is read once here; afterward only enableOneShotEvents changes it.
        enableOneShot = prefs.getBoolean(ONESHOT_KEY, false);
    }

    public void pingEvent(String key) {
        Bundle params = new Bundle();
        params.putString("key", key);

        client.performRemoteCall("game/metrics/android/event/", params, new BaseRemoteManager.VoidCallback(null));
    }

    public void pingEvent(int id) {
        pingEvent(ATAApplication.sharedApplication.getString(id));
    }

    public void pingEventOnce(int id) {
        if (!enableOneShot)
            return;
        String stringKey = ATAApplication.sharedApplication.getString(id);
        // Locking on prefs makes the check and the write one step, so two threads pinging the same
        // id cannot both see it missing and send twice.
        synchronized (prefs) {
            if (prefs.getString(stringKey, null) == null) {
                // The key is not there
                pingEvent(stringKey);
                prefs.edit().putString(stringKey, stringKey).commit();
            }
        }
    }

    /**
     * If this function is called, pingEventOnce will not be a noop.
     */
    public void enableOneShotEvents() {
        enableOneShot = true;
        prefs.edit().putBoolean(ONESHOT_KEY, true).commit();
    }

}
