package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;
import java.util.Map;

/**
 * A notification to show: built from a push message's data, or locally for the regen reminder.
 * The type picks the subclass and is also the notification id, so one of each type is shown.
 */
public abstract class PushNotification {
    /**
     * Type of the local regen reminder; no pushed type uses it.
     */
    public static final int TYPE_LOCAL_REGEN = 100;

    protected final String message;
    final Date timestamp;
    final String messageId;

    protected PushNotification(String message, Date timestamp) {
        this(message, timestamp, null);
    }

    protected PushNotification(String message, Date timestamp, String messageId) {
        this.message = message;
        this.timestamp = timestamp != null ? timestamp : new Date();
        this.messageId = messageId;
    }

    public abstract CharSequence getTitle();

    public abstract CharSequence getMessage();

    /**
     * The screen a tap opens, or null for the plain start screen.
     */
    public abstract Intent getIntent(Context context);

    public abstract int getIconRes();

    /**
     * The settings key that turns this type off, or null when it has no switch of its own.
     */
    public abstract String getPrefString();

    public abstract int getType();

    /**
     * Data keys: "type", "message", "timestamp" (seconds), "user_id" and "username" for friend,
     * follower, wall-post and gift pushes, "post", "gift", "message_id" and "uri". An unknown or
     * missing type becomes a plain message, so a notification is always returned.
     */
    public static PushNotification fromMap(Map<String, String> data) {
        String message = data.get("message");
        if (message == null) {
            message = "";
        }
        Date date = new Date();
        long seconds = parseLong(data.get("timestamp"), 0L);
        if (seconds > 0) {
            date = new Date(seconds * 1000L);
        }
        int userId = (int) parseLong(data.get("user_id"), 0L);
        String username = data.get("username");

        switch ((int) parseLong(data.get("type"), -1L)) {
            case 0:
                return new NewFriendNotification(message, date, userId, username);
            case 2:
                return new NewWallPostNotification(message, date, userId, username, data.get("post"));
            case 3:
                return new NewFollowerNotification(message, date, userId, username);
            case 10:
                return new ChipsNotification(message, date);
            case 13:
                return new GiftNotification(username, data.get("gift"), date);
            case 18:
                return new HappyHourNotification(message, date);
            default:
                return new MessageNotification(message, date, data.get("message_id"), data.get("uri"));
        }
    }

    /**
     * The regen reminder: message is the title and reason the body; a tap opens the chips screen.
     */
    public static PushNotification getLocalNotification(final String message, final String reason) {
        return new PushNotification(message, new Date()) {
            @Override
            public CharSequence getTitle() {
                return message;
            }

            @Override
            public CharSequence getMessage() {
                return reason;
            }

            @Override
            public Intent getIntent(Context context) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("action", MainActivity.ACTION_CHIPS);
                return intent;
            }

            @Override
            public int getIconRes() {
                return R.drawable.ic_notification;
            }

            @Override
            public String getPrefString() {
                return null;
            }

            @Override
            public int getType() {
                return TYPE_LOCAL_REGEN;
            }
        };
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
