/*
 * Push notification for a chips event. The title comes from a string resource and the text is the
 * message given to the constructor. Tapping opens MainActivity with the ACTION_CHIPS action. It
 * uses the "other_notification" preference key and type code 10.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class ChipsNotification extends PushNotification {

    public ChipsNotification(String message, Date date) {
        super(message, date);
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_chips_received_title);
    }

    @Override
    public CharSequence getMessage() {
        return message;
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
        return "other_notification";
    }

    /**
     * A type code that differs from every other notification subclass here.
     */
    @Override
    public int getType() {
        return 10;
    }
}
