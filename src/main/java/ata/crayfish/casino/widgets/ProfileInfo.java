/*
 * Inflates a profile card, fills it from a Profile, and lets the signed-in user edit their own
 * username and status in place. The constructor inflates the layout, caches the child views and
 * reads three boolean style attributes that later decide which buttons setProfile shows.
 * setProfile must run after setLocalActivityUsers, because it forwards that list at call time. It
 * also clears the friend and join listeners on the user's own profile, so callers should attach
 * button listeners after binding. An edit starts when the user taps a label, which swaps in an
 * EditText. It ends through the Done button or the keyboard's Done or Enter key, which runs the
 * wrapper installed by setChangeUsernameOnClickListener or setChangeStatusOnClickListener. The
 * caller's listener then reads getNewUsername or getNewStatus.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.models.UserGroupInfo;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.Profile;

import itembox.crayfish.x.R;

import java.util.List;

public class ProfileInfo extends RelativeLayout {
    private static final String TAG = ProfileInfo.class.getCanonicalName();

    /**
     * Read once, when the view is built. setProfile relies on it for the login check and for the
     * current user's id and activity.
     */
    private CasinoApplication core = CasinoApplication.sharedApplication;

    private UserAvatar avatar;
    private PopularItemList popularItemList;
    private TextView usernameLabel;
    private ImageView onlineStatus;
    private TextView levelLabel;
    private TextView balanceLabel;
    private TextView tierLabel;
    private TextView friendCountLabel;
    private Button friendRequestButton;
    private Button joinButton;
    private EditText usernameEdit;
    private LinearLayout groupView;
    private TextView groupName;
    private TextView noGroup;
    private Button doneButton;
    private TextView statusNone;
    private TextView statusShort;
    private TextView statusFull;
    private EditText statusEdit;
    private Button statusButton;
    private View editStatusView;

    /**
     * Set only in the constructor from style attributes and read only in setProfile. The relation
     * and join flags default to true and the username flag defaults to false when the attribute is
     * absent.
     */
    private boolean shouldShowRelationButton;
    private boolean shouldShowJoinButton;
    private boolean allowUsernameChange;
    /**
     * Only stored here and passed to popularItemList during setProfile, so a later change takes
     * effect only on the next bind.
     */
    private List<Integer> localActivityUsers;

    /**
     * Swaps the name label and online icon for the edit box and Done button, and pre-fills the box
     * with the shown name. Nothing is saved here; saving happens only through the listener set on
     * doneButton.
     */
    private View.OnClickListener changeUsernameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            usernameLabel.setVisibility(INVISIBLE);
            onlineStatus.setVisibility(INVISIBLE);
            usernameEdit.setText(usernameLabel.getText());
            usernameEdit.setVisibility(VISIBLE);
            doneButton.setVisibility(VISIBLE);
            usernameEdit.requestFocusFromTouch();

            showSoftKeyboard(usernameEdit);
        }
    };

    /**
     * Starts the status edit from statusFull's text. setProfile fills that text and attaches this
     * listener only in full-status mode on the user's own profile.
     */
    private View.OnClickListener changeStatusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            statusFull.setVisibility(INVISIBLE);
            statusNone.setVisibility(INVISIBLE);
            statusEdit.setText(statusFull.getText());
            statusEdit.setVisibility(VISIBLE);
            statusButton.setVisibility(VISIBLE);
            statusEdit.requestFocusFromTouch();

            showSoftKeyboard(statusEdit);
        }
    };

    public ProfileInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor it returns before inflating, so every view field stays null and no
        // binding method can be used there.
        if (isInEditMode()) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_profile_info, this, true);

        // Every constructed instance reports one significant event to Appirater.
        Appirater.significantEvent(context);

        // Must follow the inflate, since findViewById searches only the children just added to
        // this layout.
        assignViews();

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ProfileInfo, 0, 0);

        try {
            // The numbers are positions in R.styleable.ProfileInfo, and the second argument is the
            // value used when the attribute is not set in XML.
            this.shouldShowRelationButton = styledAttributes.getBoolean(2, true);
            this.shouldShowJoinButton = styledAttributes.getBoolean(1, true);

            this.allowUsernameChange = styledAttributes.getBoolean(0, false);

        } finally {
            // The finally block recycles the TypedArray even if a read throws.
            styledAttributes.recycle();
        }
    }

    private void assignViews() {
        avatar = (UserAvatar) findViewById(R.id.avatar);
        popularItemList = (PopularItemList) findViewById(R.id.popular_item_list);
        usernameLabel = (TextView) findViewById(R.id.tv_username);
        onlineStatus = (ImageView) findViewById(R.id.iv_online_status);
        levelLabel = (TextView) findViewById(R.id.tv_vip_level);
        balanceLabel = (TextView) findViewById(R.id.tv_balance);
        tierLabel = (TextView) findViewById(R.id.tv_tier);
        friendCountLabel = (TextView) findViewById(R.id.tv_friends_count);
        friendRequestButton = (Button) findViewById(R.id.btn_follow_unfollow);
        joinButton = (Button) findViewById(R.id.btn_join_game);
        usernameEdit = (EditText) findViewById(R.id.et_username);
        groupView = (LinearLayout) findViewById(R.id.ll_group_view);
        groupName = (TextView) findViewById(R.id.tv_group_name);
        noGroup = (TextView) findViewById(R.id.tv_no_group);
        doneButton = (Button) findViewById(R.id.btn_username_done);
        statusNone = (TextView) findViewById(R.id.tv_status_none);
        statusShort = (TextView) findViewById(R.id.tv_status_short);
        statusFull = (TextView) findViewById(R.id.tv_status);
        statusEdit = (EditText) findViewById(R.id.et_status);
        statusButton = (Button) findViewById(R.id.btn_status_done);
        editStatusView = findViewById(R.id.rl_edit_status);
    }

    public void setLocalActivityUsers(List<Integer> users) {
        this.localActivityUsers = users;
    }

    /**
     * A null parent changes the tier format and is also passed on to popularItemList. A
     * statusLength of zero selects the full, editable status layout; any other value shows the
     * short read-only one. When no one is logged in, only the avatar, name, online icon, level,
     * friends, balance, tier and group are bound. The buttons, status views and edit state then
     * keep whatever an earlier bind left.
     */
    public void setProfile(final Profile profile, final Dialog parent, int statusLength) {
        Resources resources = getContext().getResources();

        avatar.setUser(profile);
        popularItemList.setLocalActivityUsers(localActivityUsers);
        popularItemList.setTargetUser(profile.userId, profile.username, parent);
        usernameLabel.setText(String.valueOf(profile.username));

        // Only the value 2 selects status_on; any other value, 0 included, shows status_off.
        if (profile.isOnline == 2) {
            onlineStatus.setImageDrawable(resources.getDrawable(R.drawable.status_on));
        } else {
            onlineStatus.setImageDrawable(resources.getDrawable(R.drawable.status_off));
        }

        levelLabel.setText(String.valueOf(profile.slotLevel));
        friendCountLabel.setText(String.valueOf(profile.numFriend));

        BankAccount bankAccount = profile.profileBankAccount;
        // A profile without a bank account shows "N/A" rather than a formatted balance.
        if (bankAccount != null) {
            balanceLabel.setText(String.valueOf(Utility.formatDecimal(bankAccount.balance, true, 4, 2)));
        } else {
            balanceLabel.setText("N/A");
        }

        String tier = profile.tier;
        if (tier != null) {
            // Without a parent dialog the whole tier is shown in upper case. Inside a dialog only
            // the text before the first space is kept, e.g. "Gold Member" becomes "Gold", and a
            // tier with no space is shown as it is.
            if (parent == null) {
                tierLabel.setText(tier.toUpperCase());
            } else {
                int endIndexToTruncate = tier.indexOf(' ');
                String tierName = endIndexToTruncate != -1 ? profile.tier.substring(0, endIndexToTruncate) : profile.tier;
                tierLabel.setText(tierName);
            }
        } else {
            tierLabel.setText("");
        }

        UserGroupInfo groupInfo = profile.groupInfo;
        // A groupId of 0 counts as no group. The click listener is removed so that a view bound
        // again does not keep opening an earlier group.
        if (groupInfo == null || groupInfo.groupId == 0) {
            noGroup.setVisibility(VISIBLE);
            groupName.setVisibility(GONE);
            groupView.setOnClickListener(null);
        }
        else {
            groupName.setText(groupInfo.groupName);
            noGroup.setVisibility(GONE);
            groupName.setVisibility(VISIBLE);
            groupView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The tap opens the group only when the view's context is MainActivity;
                    // otherwise it does nothing.
                    if (getContext() instanceof MainActivity) {
                        ((MainActivity) getContext()).showGroup(profile.groupInfo.groupId, false);
                    }
                }
            });
        }


        if (core.isLoggedIn()) {
            // The profile is the user's own only when the ids match exactly; the buttons, status
            // editing and username editing all depend on this.
            boolean isSelf = core.currentUser.getUserId() == profile.userId;

            if (!isSelf && shouldShowRelationButton) {
                friendRequestButton.setVisibility(VISIBLE);
            } else {
                friendRequestButton.setVisibility(GONE);
            }

            if (!isSelf && shouldShowJoinButton) {
                joinButton.setVisibility(VISIBLE);
            } else {
                joinButton.setVisibility(GONE);
            }

            if (isSelf) {
                // Removing these listeners drops any listener set before this bind, so listeners
                // for another user must be set again after setProfile.
                friendRequestButton.setOnClickListener(null);
                joinButton.setOnClickListener(null);
            } else {
                updateFollowUnfollowButton(profile.relationship);
                // A game can be joined only if all three activity fields are non-zero. It must
                // also differ from the user's own game in at least one field, or the user must
                // have no activity. For example, profile (1,2,3) against current (1,2,3) leaves
                // Join disabled, while current (1,2,4) enables it.
                boolean canJoinGame = profile.activityType != 0 && profile.activitySubType != 0 && profile.activityId != 0;
                GameActivity gameActivity = core.currentUser.currentActivity;
                boolean canJoinDifferentGame = gameActivity == null || profile.activityType != gameActivity.activityType
                        || profile.activitySubType != gameActivity.activitySubType || profile.activityId != gameActivity.activityId;

                joinButton.setEnabled(canJoinGame && canJoinDifferentGame);
            }

            // Only zero versus non-zero matters here; the value is not used as a length anywhere
            // in this class.
            if (statusLength == 0) {
                statusShort.setVisibility(GONE);

                if (isSelf) {
                    // A blank or whitespace-only status on the user's own profile shows the
                    // placeholder. On another user's profile statusFull is shown even when its
                    // text is empty.
                    if (profile.statusMessage == null || profile.statusMessage.trim().equals("")) {
                        statusFull.setVisibility(GONE);
                        statusNone.setVisibility(VISIBLE);
                    } else {
                        statusNone.setVisibility(GONE);
                        statusFull.setVisibility(VISIBLE);
                    }
                } else {
                    statusNone.setVisibility(GONE);
                    statusFull.setVisibility(VISIBLE);
                }

                statusFull.setText(profile.statusMessage);

                if (isSelf) {
                    // Only the user's own profile becomes editable. The edit box and button start
                    // hidden until the user taps editStatusView.
                    editStatusView.setOnClickListener(changeStatusClickListener);
                    editStatusView.setVisibility(VISIBLE);
                    statusEdit.setVisibility(INVISIBLE);
                    statusButton.setVisibility(INVISIBLE);

                    statusEdit.setImeActionLabel("Send", EditorInfo.IME_ACTION_DONE);
                    // The Done action and an Enter key-down both route to
                    // statusButton.performClick, so the keyboard and the button share one submit
                    // path. Returning true marks the event as consumed.
                    statusEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE ||
                                    (event != null &&
                                            event.getAction() == KeyEvent.ACTION_DOWN &&
                                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                statusButton.performClick();

                                return true;
                            }
                            return false;
                        }
                    });
                } else {
                    statusNone.setVisibility(GONE);
                    editStatusView.setVisibility(GONE);
                }
            } else {
                // Any non-zero statusLength shows only the short text, with no placeholder and no
                // edit area.
                statusNone.setVisibility(GONE);
                statusShort.setVisibility(VISIBLE);
                statusFull.setVisibility(GONE);
                editStatusView.setVisibility(GONE);

                statusShort.setText(profile.statusMessage);
            }

            // Every bind returns the username to display mode, dropping any unfinished edit from
            // an earlier profile.
            usernameLabel.setVisibility(VISIBLE);
            onlineStatus.setVisibility(VISIBLE);
            usernameEdit.setVisibility(INVISIBLE);
            doneButton.setVisibility(INVISIBLE);

            // Tapping the name or the icon starts an edit only on the user's own profile when the
            // allowUsernameChange attribute is set. In every other case the listeners are removed.
            if (isSelf && allowUsernameChange) {
                usernameLabel.setOnClickListener(changeUsernameClickListener);
                onlineStatus.setOnClickListener(changeUsernameClickListener);
            } else {
                usernameLabel.setOnClickListener(null);
                onlineStatus.setOnClickListener(null);
            }

            // The Done action and an Enter key-down both trigger doneButton, which works only once
            // setChangeUsernameOnClickListener has given it a listener.
            usernameEdit.setImeActionLabel("Send", EditorInfo.IME_ACTION_DONE);
            usernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        doneButton.performClick();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void updateFollowUnfollowButton(int relationship) {
        // Codes 0 and 2 get the same label and background. A value outside 0 to 3 leaves the
        // button's earlier text and background unchanged.
        switch (relationship) {
            case 0:
                friendRequestButton.setText("ADD FRIEND");
                friendRequestButton.setBackgroundResource(R.drawable.button_default);
                break;
            case 3:
                friendRequestButton.setText("SEND MESSAGE");
                friendRequestButton.setBackgroundResource(R.drawable.button_alternate2);
                break;
            case 1:
                friendRequestButton.setText("CANCEL REQUEST");
                friendRequestButton.setBackgroundResource(R.drawable.button_default);
                break;
            case 2:
                friendRequestButton.setText("ADD FRIEND");
                friendRequestButton.setBackgroundResource(R.drawable.button_default);
                break;
        }
    }

    /**
     * Each call replaces the button's listener. setProfile clears it on the user's own profile, so
     * it should be called after setProfile.
     */
    public void setFollowUnfollowOnClickListener(View.OnClickListener listener) {
        friendRequestButton.setOnClickListener(listener);
    }

    public void setAvatarOnClickListener(View.OnClickListener listener) {
        avatar.setOnClickListener(listener);
    }

    public void setJoinButtonOnClickListener(View.OnClickListener listener) {
        joinButton.setOnClickListener(listener);
    }

    /**
     * The wrapper hides the keyboard before the caller's listener runs. Until this is called, this
     * class sets no listener on doneButton, so Done and Enter do nothing.
     */
    public void setChangeUsernameOnClickListener(final View.OnClickListener listener) {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(usernameEdit);

                listener.onClick(v);
            }
        });
    }

    /**
     * This is the status counterpart of the username wrapper. statusButton and the status keyboard
     * action depend on it in the same way.
     */
    public void setChangeStatusOnClickListener(final View.OnClickListener listener) {

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(statusEdit);

                listener.onClick(v);
            }
        });
    }

    public String getNewUsername() {
        // The text is trimmed, so "  Bob " gives "Bob" and input of only spaces gives an empty
        // string.
        return usernameEdit.getText().toString().trim();
    }

    public String getNewStatus() {
        return statusEdit.getText().toString().trim();
    }

    private void showSoftKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideSoftKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The EditText's window token is used, so the keyboard is hidden for the window that holds
        // that field.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
}
