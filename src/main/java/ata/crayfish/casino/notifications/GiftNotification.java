/*
 * Push notification for a received gift. The body is built by formatting the gift string resource
 * with the sender's username and the gift name. Tapping opens MainActivity on its profile action.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class GiftNotification extends PushNotification {
    private final String username;
    private final String gift;

    public GiftNotification(String username, String gift, Date date) {
        // The base message is left empty because getMessage builds the text from username and gift
        // and never reads it.
        super("", date);
        this.username = username;
        this.gift = gift;
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_gift_received_title);
    }

    @Override
    public CharSequence getMessage() {
        return String.format(ATAApplication.sharedApplication.getString(R.string.notification_gift_received_body), username, gift);
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", MainActivity.ACTION_PROFILE);
        // No profile_user_id extra is added, unlike the follower and friend notifications.
        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getPrefString() {
        // The same preference key as NewWallPostNotification, so both kinds are covered by one
        // setting.
        return "new_wall_post_notification";
    }

    @Override
    public int getType() {
        return 13;
    }
}
