/*
 * Fetches the list of game activities from the server and turns the activities array in the
 * response into GameActivity models for the caller's callback. The caching base class is given the
 * cache name activity_preview_cache and a one-day expiry.
 */
package ata.crayfish.managers;

import android.app.AlarmManager;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.GameActivity;

import com.google.common.collect.ImmutableList;

public class ActivityManager extends CachingManager {

    public ActivityManager(Client client) {
        super(client);
    }

    @Override
    protected String cacheName() {
        return "activity_preview_cache";
    }

    @Override
    protected long cacheExpiry() {
        return 1 * AlarmManager.INTERVAL_DAY;
    }

    public void getActivities(final RemoteClient.Callback<ImmutableList<GameActivity>> callback) {
        // The endpoint takes no parameters, so an empty bundle is sent.
        client.performRemoteCall("game/poll/get_activities/", Bundle.EMPTY,
                new BaseRemoteManager.ModelListCallback<>(callback, "activities", GameActivity.class));
    }
}
