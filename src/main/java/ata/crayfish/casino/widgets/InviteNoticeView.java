/*
 * Builds a notice row showing the avatar and name of the user who sent a game invite. Tapping the
 * row joins the invite's game through MainActivity, and the cancel button hands dismissal to the
 * NavBar delegate. The view is inflated in the constructor, and setUpView binds the data
 * afterwards.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.GameActivity;

import itembox.crayfish.x.R;

public class InviteNoticeView extends RelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = InviteNoticeView.class.getCanonicalName();

    private ImageView avatar;

    private TextView usernameLabel;

    private ImageButton cancelButton;

    public InviteNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the constructor returns before inflating, so all view fields stay
        // null in preview.
        if (isInEditMode()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_invite_notice, this, true);
        avatar = (ImageView) findViewById(R.id.iv_avatar);
        usernameLabel = (TextView) findViewById(R.id.tv_username);
        cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
    }

    /**
     * setUpView returns this so callers can chain it. username must be non-null because it is
     * upper-cased, and the avatar is requested from the shared avatarManager for userId.
     */
    public InviteNoticeView setUpView(int userId, String username, final GameActivity activity, final NavBar delegate) {
        CasinoApplication.sharedApplication.avatarManager.getAvatarImage(getResources(),
                userId, true, false, false, avatar);

        // toUpperCase() uses the default locale, and a trailing space is appended to the label.
        usernameLabel.setText(username.toUpperCase() + " ");

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.cancelNotice();
            }
        });

        // The tap-to-join listener is attached only when the view lives in a MainActivity;
        // otherwise tapping the row does nothing.
        if (getContext() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getContext();

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    mainActivity.joinGame(activity);
                }
            });
        }

        return this;
    }
}
