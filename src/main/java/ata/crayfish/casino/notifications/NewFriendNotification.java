/*
 * Push notification for a new friend. It is built like the follower notification, with its own
 * title and body resources, preference key and type code 0. The friend's username fills the body,
 * and the friend's id goes into the profile_user_id extra of the MainActivity intent.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class NewFriendNotification extends PushNotification {

    private final int friendId;
    private final String friendUsername;

    public NewFriendNotification(String message, Date date, int friendId, String friendUsername) {
        super(message, date);
        this.friendId = friendId;
        this.friendUsername = friendUsername;
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_new_friend_title);
    }

    @Override
    public CharSequence getMessage() {
        // Ignores the message given to the constructor and formats the body from friendUsername
        // alone.
        return String.format(ATAApplication.sharedApplication.getString(R.string.notification_new_friend_body), friendUsername);
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", MainActivity.ACTION_PROFILE);
        // An int extra, the same key and type the follower notification uses, so both lead to the
        // same profile view.
        intent.putExtra("profile_user_id", friendId);
        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getPrefString() {
        return "new_friend_notification";
    }

    @Override
    public int getType() {
        return 0;
    }
}
