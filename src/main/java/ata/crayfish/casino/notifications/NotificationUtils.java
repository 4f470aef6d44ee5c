package ata.crayfish.casino.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds, shows and schedules notifications, and keeps per-type unread counters.
 */
public class NotificationUtils {

    public static final String SHOW_REGEN_NOTIFICATION = "ata.squid.SHOW_REGEN_NOTIFICATION";

    public static final String START_INTENT = "ata.squid.START_INTENT";

    public static final String CLEAR_THEN_START_ACTIVITY = "ata.squid.CLEAR_THEN_START_ACTIVITY";

    public static final String CLEAR_UNREAD = "ata.squid.CLEAR_UNREAD";

    public static final String SCHEDULE_REGEN_NOTIFICATION = "ata.squid.SCHEDULE_REGEN_NOTIFICATION";

    /**
     * Name of the SharedPreferences file that holds the unread counters.
     */
    static final String PREFERENCE = "ata.squid.kaw.notification";

    public static void generateNotification(final Context context, PushNotification notification) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The global mute overrides all per-type settings.
        boolean muteAll = sp.getBoolean("notices_mute", false);
        boolean showType = true;

        if (!muteAll) {
            // A null preference key means the type has no user toggle of its own.
            if (notification.getPrefString() != null) {
                // A key that has never been set defaults to true, so the type is shown.
                if (!sp.getBoolean(notification.getPrefString(), true)) {
                    showType = false;
                }
            }
            if (showType) {
                final int icon = notification.getIconRes();
                final long when = notification.timestamp.getTime();


                // Taps always go through LoginActivity. The real target is carried in the intent
                // extra.
                final Intent intentLogin = new Intent(context, LoginActivity.class);
                final Intent intentToLaunch = notification.getIntent(context);
                if (intentToLaunch != null) {
                    intentLogin.putExtra("intent", intentToLaunch);
                    intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent deleteIntent = new Intent(CLEAR_UNREAD);
                deleteIntent.putExtra("type", notification.getType());

                // Uses a "default" channel id.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
                builder.setSmallIcon(icon);
                builder.setContentTitle(notification.getTitle());
                // The request code is the type, so each type gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent of the same
                // type. FLAG_IMMUTABLE is required on Android 12 and later.
                builder.setContentIntent(PendingIntent.getActivity(context, notification.getType(), intentLogin, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // Dismissing the notification sends CLEAR_UNREAD with the type, so the unread
                // count can be reset.
                builder.setDeleteIntent(PendingIntent.getService(context, notification.getType(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                Notification n = builder.build();
                RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
                notificationView.setTextViewText(R.id.tv_title, notification.getTitle());
                notificationView.setTextViewText(R.id.tv_body, notification.getMessage());
                notificationView.setTextViewText(R.id.tv_when, SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(when)));
                // The custom layout replaces the builder's standard view. Title, body and short
                // time are set on it above.
                n.contentView = notificationView;

                if (Build.VERSION.SDK_INT >= 16) {
                    n.bigContentView = notificationView;
                }

                // Auto-cancel removes the notification when it is tapped.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is the type, so there is at most one visible notification per type.
                mNM.notify(notification.getType(), n);
            }
        }
    }

    /**
     * The key is "type:" plus the type, for example "type:10" for chips. commit() writes
     * synchronously before the new count is returned.
     */
    public static int incrementUnreadCountForType(Context context, int type) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        int count = sp.getInt("type:" + type, 0);
        count++;
        sp.edit().putInt("type:" + type, count).commit();
        return count;
    }

    public static void clearUnreadCountForType(Context context, int type) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Stores 0 instead of removing the key. A later read gets the same value either way.
        sp.edit().putInt("type:" + type, 0).commit();
    }

    public static void rescheduleRegenNotification(Context context, Intent upgradedPendingIntent, boolean reschedule) {

        // Reads the default preferences through the application context, not the context that was
        // passed in.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CasinoApplication.sharedApplication.getApplicationContext());

        // When muted, nothing is scheduled and any alarm already set is left as it is.
        if (!sharedPreferences.getBoolean("notices_mute", false)) {
            long balance = upgradedPendingIntent.getLongExtra("balance", 0);
            long regen = upgradedPendingIntent.getLongExtra("regen", 0);
            // Missing extras read as 0.
            int nextNotification = upgradedPendingIntent.getIntExtra("schedule", 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent regenIntent = new Intent(SHOW_REGEN_NOTIFICATION);
            regenIntent.setPackage(context.getPackageName());
            // The explicit component sends the broadcast only to AlarmReceiver.
            regenIntent.setComponent(new ComponentName(context, AlarmReceiver.class.getName()));

            regenIntent.putExtra("balance", balance);
            if (reschedule) {
                // regen is forwarded only when rescheduling. Otherwise the receiver sees no regen
                // extra.
                regenIntent.putExtra("regen", regen);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one shared regen PendingIntent, so a
            // new set() replaces the previous alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, regenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // schedule is in seconds. For example, 3600 fires one hour from now, and 0 or a
            // negative value falls back to 24 hours.
            if (nextNotification > 0) {
                cal.add(Calendar.SECOND, nextNotification);
            } else {
                cal.add(Calendar.HOUR, 24);
            }
            // RTC does not wake the device. On API 19 and later, set() is inexact, so the alarm
            // may fire late.
            alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        }
    }
}
