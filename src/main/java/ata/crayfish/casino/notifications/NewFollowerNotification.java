/*
 * Push notification for a new follower. The body is built by formatting a string resource with the
 * follower's username. Tapping opens MainActivity on the profile action, with the follower's id in
 * the profile_user_id extra. It uses its own preference key and type code 3.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class NewFollowerNotification extends PushNotification {

    private final int followerId;
    private final String followerUsername;

    public NewFollowerNotification(String message, Date date, int followerId, String followerUsername) {
        // The message passed up is stored, but getMessage below builds its text from
        // followerUsername instead.
        super(message, date);
        this.followerId = followerId;
        this.followerUsername = followerUsername;
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_new_follower_title);
    }

    @Override
    public CharSequence getMessage() {
        return String.format(ATAApplication.sharedApplication.getString(R.string.notification_new_follower_body), followerUsername);
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", MainActivity.ACTION_PROFILE);
        // Stored as an int extra, so the reading side must fetch it as an int.
        intent.putExtra("profile_user_id", followerId);
        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getPrefString() {
        return "new_follower_notification";
    }

    @Override
    public int getType() {
        return 3;
    }
}
