/*
 * Push notification for a happy hour event. It shows the given message under a fixed title and has
 * no tap intent. It uses its own preference key and type code 18.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;

import itembox.crayfish.x.R;

import java.util.Date;

class HappyHourNotification extends PushNotification {

    /**
     * Protected, unlike the public constructors of the sibling notifications.
     */
    protected HappyHourNotification(String message, Date date) {
        super(message, date);
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_happy_hour);
    }

    @Override
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public Intent getIntent(Context context) {
        // Always null; every sibling except MessageNotification when it has no URI returns a
        // MainActivity intent.
        return null;
    }

    @Override
    public String getPrefString() {
        return "happy_hour_notification";
    }

    @Override
    public int getType() {
        return 18;
    }
}
