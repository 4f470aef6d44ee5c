/*
 * Tracks the timing and size of a free collectable amount. updateFromJson applies only the keys
 * present in a JSON object, and it notifies listeners only when the boosted flag is among them.
 * The status, amount and countdown methods each read the current server time, so their answers
 * change as time passes. Listeners can be added and removed, with a boolean result.
 */
package ata.crayfish.models;

import ata.core.meta.Model;
import ata.crayfish.CrayfishApplication;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Freebie extends Model {

    public static final int FREEBIE_STATUS_WAITING = 0;
    public static final int FREEBIE_STATUS_PARTIAL = 1;
    public static final int FREEBIE_STATUS_FULL = 2;

    public int nextFreebieCollectTime;
    public int nextFreebieStartTime;
    public int nextFreebieMaxTime;
    public long nextFreebieMaxAmount;

    public boolean isBoostedFreebie;

    /**
     * Absent keys leave the existing field values untouched, so partial updates are allowed.
     */
    public void updateFromJson(JSONObject obj) throws JSONException
    {
        if (obj.has("next_freebie_collect_time"))
        {
            nextFreebieCollectTime = obj.getInt("next_freebie_collect_time");
        }

        if (obj.has("next_freebie_start_time"))
        {
            nextFreebieStartTime = obj.getInt("next_freebie_start_time");
        }
        if (obj.has("next_freebie_max_amount"))
        {
            nextFreebieMaxAmount = obj.getLong("next_freebie_max_amount");
        }

        if (obj.has("next_freebie_max_time"))
        {
            nextFreebieMaxTime = obj.getInt("next_freebie_max_time");
        }

        if(obj.has("is_boosted_freebie"))
        {
            isBoostedFreebie = obj.getBoolean("is_boosted_freebie");
            // Creating the set here lets the loop run even when no listener was ever added.
            if (listeners == null){
                listeners = new HashSet<>();
            }

            for(FreebieListener listener: listeners)
            {
                listener.updateFreebie();
            }
        }

    }

    public interface FreebieListener {
        public void updateFreebie();
    }

    public Set<FreebieListener> listeners;

    /**
     * The full check comes first, so once the max time is reached the status is FULL even though
     * the collect time has also passed.
     */
    public int getFreebieStatus()
    {
        int now = CrayfishApplication.sharedApplication.getCurrentServerTime();
        if (now >= nextFreebieMaxTime)
        {
            return FREEBIE_STATUS_FULL;
        }

        if (now >= nextFreebieCollectTime)
        {
            return FREEBIE_STATUS_PARTIAL;
        }

        return FREEBIE_STATUS_WAITING;
    }

    /**
     * For example, a max amount of 200 at half completion gives 100. The cast truncates any
     * fraction.
     */
    public long getCollectionAmount()
    {
        return (long)(nextFreebieMaxAmount * getCompletionPercentage());
    }

    /**
     * Gives linear progress from start time to max time, capped at 1. For example, a start of
     * 1000, a max of 4600 and a current time of 2800 give 1800/3600 = 0.5.
     */
    public float getCompletionPercentage()
    {
        int now = CrayfishApplication.sharedApplication.getCurrentServerTime();
        if (now < nextFreebieStartTime)
        {
            return 0;
        }

        return Math.min(1, ((float)(now - nextFreebieStartTime) / (float)(nextFreebieMaxTime - nextFreebieStartTime)));
    }

    /**
     * Clamped at zero, so a past time gives 0 rather than a negative value.
     */
    public int getSecondsUntilPartial()
    {
        return Math.max(0, nextFreebieCollectTime - CrayfishApplication.sharedApplication.getCurrentServerTime());
    }

    public int getSecondsUntilFull()
    {
        return Math.max(0, nextFreebieMaxTime - CrayfishApplication.sharedApplication.getCurrentServerTime());
    }

    public boolean addFreebieListener(FreebieListener listener)
    {
        if (listener == null)
        {
            return false;
        }
        if (listeners == null)
        {
            listeners = new HashSet<>();
        }

        return listeners.add(listener);
    }

    public boolean removeFreebieListener(FreebieListener listener)
    {
        // Returns false when no set exists yet or the listener was not registered.
        return listeners != null && listeners.remove(listener);
    }

}
