/*
 * Turns the regen alarm into a local notification, worded from the chip counts in the intent's
 * extras, and then reschedules it. The regen amount is checked first, then the balance, then
 * generic text.
 */
package ata.crayfish.casino.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ata.core.util.Utility;

/**
 * Receives the regen alarm that NotificationUtils schedules: shows the chips reminder and
 * schedules the next one. The reminder text follows LoginActivity's handling of the same action.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored, so nothing is shown or rescheduled for it.
        if (intent == null || !NotificationUtils.SHOW_REGEN_NOTIFICATION.equals(intent.getAction())) {
            return;
        }
        long regenChips = intent.getLongExtra("regen", 0L);
        long totalBalance = intent.getLongExtra("balance", 0L);
        String message;
        String reason;
        if (regenChips > 0) {
            message = String.format("You have %d FREE chips!", regenChips);
            reason = "Touch to collect your chips.";
        } else if (totalBalance > regenChips) {
            message = String.format("You have $%s chips!", Utility.formatDecimal(totalBalance, true));
            reason = "Touch to win more.";
        } else {
            message = "Thousands of people are playing Casino right now!";
            reason = "Play for FREE!";
        }
        NotificationUtils.generateNotification(context, PushNotification.getLocalNotification(message, reason));
        NotificationUtils.rescheduleRegenNotification(context, intent, false);
    }
}
