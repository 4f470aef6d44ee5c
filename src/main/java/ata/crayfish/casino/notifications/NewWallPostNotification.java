/*
 * Push notification for a new wall post. It shares MessageNotification's title resource, but its
 * body formats the poster's username and the post text. Tapping opens MainActivity on the profile
 * action without a user id. It shares GiftNotification's preference key and uses type code 2.
 */
package ata.crayfish.casino.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.ATAApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Date;

class NewWallPostNotification extends PushNotification {

    private final int posterId;
    private final String posterUsername;
    private final String post;

    public NewWallPostNotification(String message, Date date, int posterId, String posterUsername, String post) {
        super(message, date);
        this.posterId = posterId;
        this.posterUsername = posterUsername;
        this.post = post;
    }

    @Override
    public CharSequence getTitle() {
        return ATAApplication.sharedApplication.getString(R.string.notification_message_title);
    }

    @Override
    public CharSequence getMessage() {
        // Two arguments, poster name and post text, fill the body resource in that order; the
        // constructor's message is not used here.
        return String.format(ATAApplication.sharedApplication.getString(R.string.notification_message_body), posterUsername, post);
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("action", MainActivity.ACTION_PROFILE);
        // Only the action extra is set; no profile_user_id is added.
        return intent;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getPrefString() {
        return "new_wall_post_notification";
    }

    @Override
    public int getType() {
        return 2;
    }
}
