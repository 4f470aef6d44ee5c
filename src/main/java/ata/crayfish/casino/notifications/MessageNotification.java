/*
 * Push notification for a message. It keeps a message id through the three-argument base
 * constructor and can carry an optional URI to open when tapped. Without a URI it has no intent.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.core.ATAApplication;

import itembox.crayfish.x.R;

import java.util.Date;

class MessageNotification extends PushNotification {

    private final String intentUri;

    public MessageNotification(String message, Date date, String messageId, String intentUri) {
        super(message, date, messageId);
        this.intentUri = intentUri;
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_message_title);
    }

    @Override
    public CharSequence getMessage() {
        return message;
    }

    /**
     * Builds an ACTION_VIEW intent for the stored URI when there is one; for example, any link
     * string yields a view intent, while a null intentUri returns null.
     */
    @Override
    public Intent getIntent(Context context) {
        Intent intent = null;
        if (intentUri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        }

        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getPrefString() {
        // The same preference key as ChipsNotification.
        return "other_notification";
    }

    @Override
    public int getType() {
        return 31;
    }
}
