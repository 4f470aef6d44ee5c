/*
 * Builds a one-line notice that merges several transient notices into one sentence: the first
 * sender's name, then an optional second name or a count of the rest, then a phrase chosen by
 * notice type. The constructor inflates the layout and caches its child views. A caller then
 * invokes setUpView, which reads sender ids and names from each notice's JSON data and removes
 * duplicate senders. It then picks the wording and click action and hands them to the private
 * setUp, which fills the views. The NavBar passed in receives the cancel-button tap.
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
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MultiSourceNoticeView extends RelativeLayout {
    private static final String TAG = MultiSourceNoticeView.class.getCanonicalName();
    private TextView usernameLabel;
    private TextView andLabel;
    private TextView othersLabel;
    private TextView messageLabel;
    private ImageView avatar;
    private ImageButton cancelButton;

    public MultiSourceNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor, inflation and view lookups are skipped, so there every view field
        // stays null.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_multi_source_notice, this, true);

            avatar = (ImageView) findViewById(R.id.iv_avatar);
            usernameLabel = (TextView) findViewById(R.id.tv_username_label);
            andLabel = (TextView) findViewById(R.id.tv_and_label);
            othersLabel = (TextView) findViewById(R.id.tv_others_label);
            messageLabel = (TextView) findViewById(R.id.tv_message_label);
            cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
        }
    }

    /**
     * Uses the JSON keys user_id and username for the sender id and name.
     */
    public MultiSourceNoticeView setUpView(int noticeType, List<TransientNotice> notices, NavBar delegate) {
        return setUpView(noticeType, notices, "user_id", "username", delegate);
    }

    /**
     * A notice whose data lacks either key, or whose id cannot be read as an int, throws and is
     * skipped. Returns this so the call can be chained.
     */
    public MultiSourceNoticeView setUpView(int noticeType, List<TransientNotice> notices, String userIdField, String usernameField, final NavBar delegate) {
        List<Integer> userIds = new ArrayList<Integer>();
        List<String> usernames = new ArrayList<String>();

        for (TransientNotice n : notices) {
            try {
                Integer id = n.data.getInt(userIdField);
                String username = n.data.getString(usernameField);
                // Keeps the first name seen for each id, in arrival order, so index 0 of both
                // lists is the earliest distinct sender; notices from ids 7, 3, 7 give userIds [7,
                // 3].
                if (!userIds.contains(id)) {
                    userIds.add(id);
                    usernames.add(username.toUpperCase());
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        String username;
        String others = null;
        int userId = -1;
        String message = null;
        // Only set when the messages come from a single sender
        int messageUserId = -1;

        // One sender gives no others text and two give the second name. More give a count: four
        // distinct senders give "3 OTHERS".
        if (userIds.size() > 0) {
            username = usernames.get(0);
            userId = userIds.get(0);

            if (userIds.size() == 1) {
                others = null;
            } else if (userIds.size() == 2) {
                others = usernames.get(1);
            } else {
                others = String.valueOf(userIds.size() - 1) + " OTHERS";
            }
        } else {
            // With no readable sender, the name falls back to SOMEONE and userId stays -1, which
            // keeps setUp from loading an avatar.
            username = "SOMEONE";
            others = null;
        }

        // Types not listed here use the generic wording with no click action. The default label
        // sits between the cases, but it still matches only the unlisted values.
        switch (noticeType) {
            case 9: {
                try {
                    if (userIds.size() == 1) {
                        messageUserId = userIds.get(0);
                    }

                    // With a single sender, scans the notices for that id and keeps the message of
                    // the last match. Any notice lacking the id or message key throws here, and
                    // the catch then skips setUp, so the views keep their earlier content.
                    if (userIds.size() == 1) {
                        for (TransientNotice n : notices) {
                            if (n.data.getInt(userIdField) == userIds.get(0)) {
                                message = n.data.getString("message").toUpperCase();
                            }
                        }
                    }
                    // Copied into a final local so the listener can capture it. With several
                    // senders it stays -1, and the tap does nothing.
                    final int conversationUserId = messageUserId;
                    setUp(userId, username, others, message, "SENT YOU PRIVATE MESSAGES", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (conversationUserId != -1) {
                                // Only a MainActivity host can open the conversation; any other
                                // host ignores the tap.
                                if (getContext() instanceof MainActivity) {
                                    ((MainActivity) getContext()).showConversation(conversationUserId);
                                }
                            }
                        }
                    }, delegate);
                } catch (JSONException e) {
                    // Do nothing
                }
                break;
            }

            default: {
                setUp(userId, username, others, "DID A COOL THING", "DID LOTS OF COOL THINGS", null, delegate);
                break;
            }

            case 2: {
                // With no sender id there is no profile to preview, so the view gets no click
                // action.
                if (userId == -1) {
                    setUp(userId, username, others, "IS NOW ONLINE", "ARE NOW ONLINE", null, delegate);
                } else {
                    final int someonesUserId = userId;
                    setUp(userId, username, others, "IS NOW ONLINE", "ARE NOW ONLINE", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfilePreviewDialog.ProfilePreviewDialogListener listener = null;

                            // The dialog's profile and message actions are wired only under a
                            // MainActivity; otherwise the dialog gets a null listener.
                            if (getContext() instanceof MainActivity) {
                                listener = new ProfilePreviewDialog.ProfilePreviewDialogListener() {
                                    @Override
                                    public void onViewProfile(int userId) {
                                        ((MainActivity) getContext()).showUserProfile(userId);
                                    }

                                    @Override
                                    public void onSendMessage(int userId) {
                                        ((MainActivity) getContext()).showConversation(userId);
                                    }
                                };
                            }

                            ProfilePreviewDialog dialog = new ProfilePreviewDialog(getContext(), someonesUserId, listener, null, 0);
                            dialog.show();
                        }
                    }, delegate);
                }
                break;
            }

            case 5: {
                setUp(userId, username, others, "SENT YOU FREE CHIPS", "SENT YOU FREE CHIPS", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getContext() instanceof MainActivity) {
                            ((MainActivity) getContext()).showRewardsInbox();
                        }
                    }
                }, delegate);
                break;
            }

            case 6: {
                setUp(userId, username, others, "ACCEPTED YOUR FREE CHIPS", "ACCEPTED YOUR FREE CHIPS", null, delegate);
                break;
            }
        }
        return this;
    }

    /**
     * Shows message when others is null and messageForOthers otherwise, each with a leading space
     * so it reads on from the name or others label. A null listener clears any earlier click
     * action, since setUp can run again on the same view.
     */
    private void setUp(int userId, String username, String others, String message, String messageForOthers,
                       OnClickListener listener, final NavBar delegate) {
        if (userId != -1) {
            // With userId -1 this is skipped, and the image view keeps whatever it showed before.
            CasinoApplication.sharedApplication.avatarManager.getAvatarImage(getResources(), userId, false, false, false, avatar);
        }

        usernameLabel.setText(username);

        if (others != null) {
            andLabel.setVisibility(View.VISIBLE);
            othersLabel.setVisibility(View.VISIBLE);
            othersLabel.setText(others);
            messageLabel.setText(" " + messageForOthers);
        } else {
            andLabel.setVisibility(View.GONE);
            othersLabel.setVisibility(View.GONE);
            messageLabel.setText(" " + message);
        }

        // Each call installs a fresh cancel listener, so taps reach the delegate from the latest
        // setup.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.cancelNotice();
            }
        });

        setOnClickListener(listener);
    }
}
