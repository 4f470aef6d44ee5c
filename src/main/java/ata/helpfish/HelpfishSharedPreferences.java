/*
 * Stores two values in a private preferences file, and each getter returns 0 until something has
 * been written. Writes use apply, so the value is visible to the next read at once while the disk
 * write finishes in the background.
 */
package ata.helpfish;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last sync time (milliseconds) and the unread message count between runs.
 */
class HelpfishSharedPreferences {
    private static final String PREFS_NAME = "helpfish";
    private static final String KEY_LAST_SYNCED = "last_synced";
    private static final String KEY_UNREAD_MESSAGES = "unread_messages";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static long getLastSynced(Context context) {
        return prefs(context).getLong(KEY_LAST_SYNCED, 0);
    }

    /**
     * Each update opens its own editor; nothing batches the two keys together.
     */
    static void updateLastSynced(Context context, long millis) {
        prefs(context).edit().putLong(KEY_LAST_SYNCED, millis).apply();
    }

    static int getNumberOfUnreadMessages(Context context) {
        return prefs(context).getInt(KEY_UNREAD_MESSAGES, 0);
    }

    static void updateNumberOfUnreadMessages(Context context, int number) {
        prefs(context).edit().putInt(KEY_UNREAD_MESSAGES, number).apply();
    }
}
