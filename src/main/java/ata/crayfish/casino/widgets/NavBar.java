/*
 * Shows the signed-in user's balance and points, a left button, a chip/store button, a menu
 * button, a notice badge and a sale timer at the top of a screen. In place of its normal content
 * it also flips in short notices. The constructor inflates the layout, reads the button types from
 * XML and, when logged in, subscribes to bank, notice and achievement events. Attaching to and
 * detaching from the window add and remove the sale, promo and Helpfish listeners.
 * currentNoticeView allows only one notice on screen at a time. While shouldAutoUpdateBalance is
 * false, balance changes are not shown and an achievement notice is held back in
 * queuedUserAchievement.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.listeners.BankListener;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;
import ata.helpfish.Helpfish;
import ata.helpfish.OnNewMessagesNumberChangedListener;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONException;

/**
 * Displays current balance and buttons common to all screens.
 */
public class NavBar extends RelativeLayout implements NotificationListener,
        BankListener,
        Sale.SaleListener,
        LoginUser.UserAchievementListener,
        CrayfishProduct.PromoListener, OnNewMessagesNumberChangedListener {


    /**
     * Log tag used by the back-button handler for its debug line and for the error logged when
     * popping a fragment fails.
     */
    private static final String  TAG                           = NavBar.class.getCanonicalName();

    /**
     * Read from XML attribute index 1, with LEFT_BUTTON_BACK as the default, and switched on in
     * initializeButtons and setDefaultButtonListener. LEFT_BUTTON_NONE hides the left container
     * and gets no click listener.
     */
    public static final int LEFT_BUTTON_NONE                   = 500,
                            LEFT_BUTTON_BACK                   = 503,
                            LEFT_BUTTON_SETTINGS               = 504;

    /**
     * specialContext is only compared with SPECIAL_CONTEXT_WHEEL, in the back-button click. In
     * that case the back button ends the wheel game instead of popping a fragment.
     */
    public static final int SPECIAL_CONTEXT_NONE               = 700,
                            SPECIAL_CONTEXT_WHEEL              = 702;

    /**
     * Only CENTER_BUTTON_STORE makes setDefaultButtonListener attach a store-opening click
     * listener to chipButton. Any other value leaves chipButton without a listener from this
     * class.
     */
    public static final int CENTER_BUTTON_NONE                 = 800,
                            CENTER_BUTTON_STORE                = 801;

    private static final int NOTICE_CHANGED                    = 0,
                             COLLECT_CHIPS_CHANGED             = 1,
                             REQUESTS_CHANGED                  = 2,
                             ACHIEVEMENTS_CHANGED              = 3;

    private static final int UPDATE_DEFAULT                    = -1;

    /**
     * Each value is passed as the start delay of the flip-back animations in showNotice, so it is
     * how many milliseconds a notice stays face up once it has flipped in. With FLIP_DURATION on
     * each side, a notice takes about 1000 + 3000 + 1000 = 5000 ms in all.
     */
    private static final int NOTICE_DURATION = 3000, ONLINE_NOTICE_DURATION = 3000,
                             INVITE_NOTICE_DURATION = 3000, CHIPS_RECEIVED_NOTICE_DURATION = 3000,
                             CHIPS_ACCEPTED_NOTICE_DURATION = 3000, CHIPS_SUMMARY_DURATION = 3000,
                             PRIVATE_MESSAGE_NOTICE_DURATION = 3000, ACHIEVEMENT_NOTICE_DURATION = 3000;

    /**
     * Length in milliseconds of every AnimatorSet built by the four flip helpers. cancelNotice
     * overrides it to 0 to snap the front container back.
     */
    private static final int FLIP_DURATION                     = 1000;

    /**
     * Assigned only outside edit mode. Every callback below dereferences it, which is why each
     * entry point checks isInEditMode first.
     */
    private CasinoApplication core;

    // Buttons
    private int              leftButtonType,
                             specialContext,
                             centerButtonType;

    /**
     * These views are looked up in the constructor right after inflation, whether or not the user
     * is logged in. They stay null only in edit mode.
     */
    private Button           leftButtonGeneral;
    private View             leftButtonContainer;
    private ImageButton      rightButtonMenu,
                             chipButton;
    private ViewGroup        badgeContainer;
    private ImageView        notificationBadge, balanceCoins, salesTag;
    private AnimatedTextView balanceLabel, pointsLabel;
    private TextView         badgeCountText, salesTime, settingsBadgeNumber;
    private View             salesTagHolder, balanceView;

    // Notice Animation

    private List<Animator>   currentNoticeAnimations;
    /**
     * The bar's normal content. It flips out while a notice flips in, and flips back in when the
     * notice flips out.
     */
    private ViewGroup        frontContainer;
    /**
     * Non-null while a notice is on screen. showNotice returns early in that case, so notices that
     * arrive meanwhile are dropped, not queued. It is cleared by the end listener of the notice's
     * last flip or by cancelNotice.
     */
    private View             currentNoticeView;

    // Balance Animation

    private boolean          shouldAutoUpdateBalance           = true;
    /**
     * Compared with the user_id of private-message notices in onTransientNoticeReceived. A notice
     * whose id matches is not shown.
     */
    private int              disabledPrivateMessagesUserId     = -1;
    /**
     * Holds at most one achievement whose notice was put off while auto-update was off; a later
     * one overwrites it. It is shown and cleared by setBalanceAutoUpdate(true) or by the next
     * updateBalance call.
     */
    private UserAchievement  queuedUserAchievement;


    // --------------------------------------------------

    public NavBar(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing below runs, so core, the view fields and the notice list
        // all stay null.
        if (!isInEditMode()) {

            core = CasinoApplication.sharedApplication;
            currentNoticeAnimations = new ArrayList<Animator>();

            /*
             * Grab custom attributes specified in the XML. Then set them based on the app theme.
             */
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavBar, 0,
                    0);

            // The finally block recycles the TypedArray even if inflation or listener registration
            // throws.
            try {
                // Attribute indices within R.styleable.NavBar
                leftButtonType = a.getInt(1, LEFT_BUTTON_BACK);

                // For stuff like SPECIAL_CONTEXT_WHEEL
                specialContext = a.getInt(2, SPECIAL_CONTEXT_NONE);

                centerButtonType = a.getInt(0, CENTER_BUTTON_STORE);

                // Place the view from the XML layout
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is true, so the layout's views become children of this NavBar and
                // the findViewById calls below can find them.
                inflater.inflate(R.layout.widget_nav_bar, this, true);

                frontContainer = (ViewGroup) findViewById(R.id.rl_nav_bar_front_container);

                balanceCoins = (ImageView) findViewById(R.id.iv_balance_coins);
                balanceLabel = (AnimatedTextView) findViewById(R.id.tv_balance);
                pointsLabel = (AnimatedTextView) findViewById(R.id.tv_points);
                chipButton = (ImageButton) findViewById(R.id.btn_plus_chips);

                salesTag = (ImageView) findViewById(R.id.iv_sales_tag);
                salesTime = (TextView) findViewById(R.id.tv_sales_time);
                salesTagHolder = findViewById(R.id.rl_sales_tag);

                balanceView = findViewById(R.id.ll_balance);

                leftButtonGeneral = (Button) findViewById(R.id.btn_left_general);
                leftButtonContainer = findViewById(R.id.rl_left_button_container);
                rightButtonMenu = (ImageButton) findViewById(R.id.btn_menu);

                badgeContainer = (ViewGroup) findViewById(R.id.rl_notice_badge_container);
                notificationBadge = (ImageView) findViewById(R.id.iv_notification_badge);
                badgeCountText = (TextView) findViewById(R.id.tv_badge_number);

                settingsBadgeNumber = (TextView) findViewById(R.id.tv_left_badge_number);

                // When no user is logged in, no bank, notice or achievement listener is added, the
                // labels are not filled and initializeButtons does not run.
                if (core.isLoggedIn()) {
                    if (core.noticeManager != null)
                        core.noticeManager.addNotificationListener(this);
                    if (core.currentUser.bankAccount != null)
                        core.currentUser.bankAccount.addBankListener(this);
                    if (core.currentUser != null)
                        core.currentUser.addUserAchievementListener(this);

                    setDefaultButtonListener(getContext());

                    // Passes true as setLabel's instant flag so the first values are set directly
                    // rather than animated from an earlier value.
                    updateBalance(true);
                    initializeButtons();
                }

            } finally {
                a.recycle();
            }

            // Raises the bar above its siblings in the parent.
            bringToFront();
            // Starts the chip button's frame animation if its current drawable state is an
            // AnimationDrawable.
            startButtonAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // These registrations are not gated on login, unlike the ones in the constructor. Each is
        // paired with a removal in onDetachedFromWindow.
        if (!isInEditMode()) {
            if (core.sale != null)
                core.sale.addSaleListener(this);
            // The promo listener is attached only to the product cached at attach time, so a
            // product cached later will not notify this bar.
            if (core.androidStoreManager.getCachedPromoProduct() != null)
                core.androidStoreManager.getCachedPromoProduct().addPromoListener(this);

            Helpfish.addOnNewMessagesNumberChangedListener(this);
            core.registerNavBar(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors the constructor's edit-mode guard, because core is null in the editor.
        if (isInEditMode()) {
            super.onDetachedFromWindow();
            return;
        }
        // Undoes the login-gated registrations made in the constructor.
        if (core.isLoggedIn()) {
            core.noticeManager.removeNotificationListener(this);

            if (core.currentUser.bankAccount != null)
                core.currentUser.bankAccount.removeBankListener(this);
            core.currentUser.removeUserAchievementListener(this);
        }

        if (core.sale != null)
            core.sale.removeSaleListener(this);
        if (core.androidStoreManager.getCachedPromoProduct() != null)
            core.androidStoreManager.getCachedPromoProduct().removePromoListener(this);

        core.unregisterNavBar(this);
        Helpfish.removeOnNewMessagesNumberChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Only the Helpfish listener is dropped here; bank, notice and sale updates keep arriving.
     * onPollingResumed adds it back, so the two calls are meant to alternate.
     */
    public void onPollingPaused() {
        Helpfish.removeOnNewMessagesNumberChangedListener(this);
    }

    public void onPollingResumed() {
        Helpfish.addOnNewMessagesNumberChangedListener(this);
    }

    /**
     * A leftButtonType that matches no case leaves the left button exactly as it was. The right
     * menu button is always made visible.
     */
    private void initializeButtons() {

        switch (leftButtonType) {

            case LEFT_BUTTON_NONE: {
                leftButtonContainer.setVisibility(View.GONE);
                break;
            }

            case LEFT_BUTTON_BACK: {
                leftButtonGeneral.setBackgroundResource(R.drawable.button_back);
                leftButtonGeneral.setText(getContext().getString(R.string.back));
                leftButtonContainer.setVisibility(View.VISIBLE);
                break;
            }

            case LEFT_BUTTON_SETTINGS: {
                leftButtonGeneral.setBackgroundResource(R.drawable.button_settings);
                // The settings button shows only its background image, with no text.
                leftButtonGeneral.setText("");
                leftButtonContainer.setVisibility(View.VISIBLE);
                break;
            }

        }

        rightButtonMenu.setVisibility(View.VISIBLE);

        updateNoticeButton();

        // Seeds the settings badge with the current unread count so it is correct before the first
        // Helpfish callback.
        onNewMessagesNumberChanged(Helpfish.getUnreadMessagesNumber());
    }

    private void setMenuButtonAnimated(boolean animated) {
        if (rightButtonMenu == null) {
            return;
        }
        if (animated == (rightButtonMenu.getDrawable() instanceof AnimationDrawable)) {
            return;
        }
        // When animated, the background is swapped for the hamburger animation and started at
        // once. Otherwise the static menu background is restored.
        if (animated) {
            rightButtonMenu.setBackgroundResource(R.drawable.animation_hamburger);
            ((AnimationDrawable) rightButtonMenu.getBackground()).start();
        } else {
            rightButtonMenu.setBackgroundResource(R.drawable.button_menu);
        }
    }

    /**
     * The listeners are installed only when the context is a MainActivity; other hosts must set
     * them through the public setters. Each handler plays the click sound before it acts.
     */
    public void setDefaultButtonListener(final Context context) {

        if (context instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) context;

            switch (leftButtonType) {

                case LEFT_BUTTON_SETTINGS: {
                    leftButtonGeneral.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            core.mediaManager.playClick();
                            mainActivity.showSettings();
                        }
                    });
                    break;
                }

                // Back button action is pop fragment
                case LEFT_BUTTON_BACK: {
                    leftButtonGeneral.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An IllegalStateException from ending the game or popping a fragment
                            // is logged and swallowed, so the tap does not crash the app.
                            try {
                                core.mediaManager.playClick();

                                if (specialContext == SPECIAL_CONTEXT_WHEEL) {
                                    mainActivity.endWheelGame();
                                } else {
                                    Log.d(TAG, "POP FRAGMENT LOBBY PRESS");
                                    mainActivity.popFragmentAsBackPress();
                                }
                            } catch (IllegalStateException e) {
                                DebugLog.e(TAG, e.getMessage());
                            }
                        }
                    });
                    break;
                }
            }

            if (centerButtonType == CENTER_BUTTON_STORE) {

                chipButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        core.mediaManager.playClick();

                        mainActivity.showIAPStore(context.getString(R.string.metrics_store_navbar),
                                1);
                    }
                });
            }

            // Opens the menu view. setRightButtonOnClickListener can replace this listener later.
            rightButtonMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    core.mediaManager.playClick();
                    mainActivity.openMenuView();
                }
            });

        }

    }

    // ==================================================
    // ============= STATES HELPFUL FOR BADGE LOGIC
    // ==================================================

    private int getTotalBadgeCount() {
        // Sums every pending-item count, but unread notices add at most 50. For example, 3
        // followers and 120 unread notices, with all else zero, give 3 + 50 = 53.
        return core.currentUser.getCollectableAchievementsCount()
                + core.noticeManager.getFreeChipsCount() + core.noticeManager.getFollowersCount()
                + core.noticeManager.getUnreadConversationCount()
                + Math.min(50, core.noticeManager.getNoticesUnreadCount())
                + core.noticeManager.getRewardInboxCount()
                + core.noticeManager.getGroupJoinRequestCount();
    }

    private void updateNoticeButton() {
        int numTotal = getTotalBadgeCount();

        // The badge is only drawn when hosted in a MainActivity; elsewhere the badge views are
        // left untouched.
        if (getContext() instanceof MainActivity) {
            if (numTotal > 0) {
                // Totals above 99 are shown as "99+" to fit the badge: 150 shows "99+" and 7 shows
                // "7".
                String text = numTotal > 99 ? "99+" : String.valueOf(numTotal);

                badgeCountText.setText(text);
                badgeContainer.setVisibility(View.VISIBLE);

                // Any pending reward switches the badge to the reward image, whatever the other
                // counts are.
                if (core.noticeManager.getRewardInboxCount() > 0) {
                    notificationBadge.setImageResource(R.drawable.notification_badge_reward);
                } else {
                    notificationBadge.setImageResource(R.drawable.notification_badge_regular);
                }
            } else {
                badgeContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the left button's look first and then its listener. The listener is only installed
     * for a MainActivity context, and, unlike in the constructor, neither step depends on login.
     */
    public void setLeftButtonType(int type) {
        leftButtonType = type;
        initializeButtons();
        setDefaultButtonListener(getContext());
    }

    public void setLeftButtonText(CharSequence text) {
        leftButtonGeneral.setText(text);
    }

    /**
     * Replaces the default menu listener set by setDefaultButtonListener.
     */
    public void setRightButtonOnClickListener(OnClickListener l) {
        rightButtonMenu.setOnClickListener(l);
    }

    /**
     * Replaces the default left-button listener. A later setLeftButtonType call installs the
     * default again.
     */
    public void setLeftButtonOnClickListener(OnClickListener l) {
        leftButtonGeneral.setOnClickListener(l);
    }

    /**
     * Turning auto-update off makes the bank callbacks skip label updates. Turning it on shows any
     * achievement notice held back meanwhile, but does not itself refresh the labels.
     */
    public void setBalanceAutoUpdate(boolean shouldAutoUpdateBalance) {
        this.shouldAutoUpdateBalance = shouldAutoUpdateBalance;
        if (shouldAutoUpdateBalance && queuedUserAchievement != null) {
            showUserAchievementNotice(queuedUserAchievement);
            queuedUserAchievement = null;
        }
    }

    public void updateBalance() {
        updateBalance(false);
    }

    /**
     * Re-reads balance and points from the current bank account; if there is no bank account the
     * labels keep their old text. It also shows any queued achievement notice, even while
     * auto-update is off.
     */
    public void updateBalance(boolean instant) {
        BankAccount bankAccount = core.currentUser.bankAccount;

        if (bankAccount != null) {
            balanceLabel.setLabel(bankAccount.balance, 1, "", instant);
            pointsLabel.setLabel(core.currentUser.bankAccount.points, 1, "", instant);
        }

        if (queuedUserAchievement != null) {
            showUserAchievementNotice(queuedUserAchievement);
            queuedUserAchievement = null;
        }
    }

    /**
     * Hours appear only above 3600 seconds and are not zero-padded; minutes and seconds are padded
     * to two digits. For example, 3725 gives 1 hour, leaving 125 seconds, which gives "1:02:05".
     * Exactly 3600 gives "60:00", and 59 gives "00:59".
     */
    public String getTimeLeftString(int activityTimeLeft) {
        String timeLeft = "";
        int hours;
        if (activityTimeLeft > 3600) {
            hours = activityTimeLeft / 3600;
            timeLeft += String.valueOf(hours);
            timeLeft += ":";
            activityTimeLeft -= hours * 3600;
        }

        String minutes = String.valueOf(activityTimeLeft / 60);
        if (minutes.length() < 2) {
            minutes = "0" + minutes;
        }
        timeLeft += minutes;
        timeLeft += ":";

        String seconds = String.valueOf(activityTimeLeft % 60);
        if (seconds.length() < 2) {
            seconds = "0" + seconds;
        }
        timeLeft += seconds;

        return timeLeft;
    }

    /**
     * Simply redraws balance and points at once, without animation.
     */
    public void showDiamonds() {
        updateBalance(true);
    }

    // Private message notices from this user are skipped
    public void disablePrivateMessageNoticesForUser(int userId) {
        // Only one user can be filtered at a time; each call replaces the previous id.
        disabledPrivateMessagesUserId = userId;
    }

    // ==================================================
    // ============= BALANCE CALLBACKS
    // ==================================================

    @Override
    public void onBalanceChanged(long newBalance) {
        // The value passed in is ignored; updateBalance re-reads both figures from the bank
        // account. While auto-update is off, the change stays hidden until updateBalance is
        // called.
        if (shouldAutoUpdateBalance) {
            updateBalance();
        }
    }

    @Override
    public void onPointsChanged(long newPoints) {
        if (shouldAutoUpdateBalance) {
            updateBalance();
        }
    }

    // ====================================
    // ========== NOTICE CALLBACKS
    // ====================================

    @Override
    public void onFollowersCountChanged(int numUnreadFollowers) {
        // Each of these count callbacks ignores its argument and recomputes the whole total
        // through getTotalBadgeCount.
        updateNoticeButton();
    }

    @Override
    public void onUnreadConversationCountChanged(int numUnreadConversations) {
        updateNoticeButton();
    }

    @Override
    public void onGroupJoinRequestCountChanged(int numJoinRequests) {
        updateNoticeButton();
    }

    @Override
    public void onFreeChipsCountChanged(int numFreeChips) {
        updateNoticeButton();
    }

    @Override
    public void onRewardInboxCountChanged(int numRewards) {
        updateNoticeButton();
    }

    @Override
    public void onNoticeUnreadCountChanged(int numUnreadNotices) {
        updateNoticeButton();
    }

    @Override
    public void userAchievementUpdated(UserAchievement userAchievement,
            UserAchievement oldUserAchievement) {
        AchievementSet achievementSet = CasinoApplication.sharedApplication.techTree
                .getAchievementSet(userAchievement.id);

        // We don't show a notice for hidden achievements
        boolean displayable = achievementSet != null
                && achievementSet.type == AchievementSet.ACHIEVEMENT_TYPE_REWARD && achievementSet.active;

        // && binds tighter than ||, so this is true when the collected level rose since the old
        // record, or when there was no old record and the collected level is above 0.
        boolean levelAdded = oldUserAchievement != null
                && userAchievement.collectedLevel > oldUserAchievement.collectedLevel
                || (oldUserAchievement == null && userAchievement.collectedLevel > 0);
        // The same test on level. For example, old level 2 and new level 3 gives true; no old
        // record and level 0 gives false.
        boolean newLevelCompleted = (oldUserAchievement != null && userAchievement.level > oldUserAchievement.level)
                || (oldUserAchievement == null && userAchievement.level > 0);

        // A displayable achievement with a newly completed level is shown now if auto-update is
        // on. Otherwise it is queued, replacing any earlier queued one.
        if (displayable && newLevelCompleted) {
            if (shouldAutoUpdateBalance) {
                showUserAchievementNotice(userAchievement);
            } else {
                queuedUserAchievement = userAchievement;
            }
        }

        // While auto-update is off, the badge is still refreshed when a level was collected.
        if (shouldAutoUpdateBalance || levelAdded) {
            updateNoticeButton();
        }
    }

    private void showUserAchievementNotice(UserAchievement userAchievement) {
        // If another notice is on screen, showNotice drops this view. The badge is refreshed
        // either way.
        View view = new UserAchievementNoticeView(getContext(), null)
                .setUpView(userAchievement, this);

        showNotice(view, ACHIEVEMENT_NOTICE_DURATION);

        updateNoticeButton();
    }

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) {

        List<TransientNotice> requestNotices = new ArrayList<TransientNotice>();
        List<TransientNotice> inviteNotices = new ArrayList<TransientNotice>();
        List<TransientNotice> eventNotices = new ArrayList<TransientNotice>();
        List<TransientNotice> promoNotices = new ArrayList<TransientNotice>();
        List<TransientNotice> privateMessageNotices = new ArrayList<TransientNotice>();
        // Only the last follower notice and the last announcement notice in a batch are kept.
        TransientNotice followerNotice = null;
        TransientNotice announcementNotice = null;

        for (TransientNotice notice : notices) {
            switch (notice.type) {
                case 2: {
                    requestNotices.add(notice);
                    break;
                }
                case 4: {
                    inviteNotices.add(notice);
                    break;
                }
                case 5: {
                    eventNotices.add(notice);
                    break;
                }
                case 6: {
                    promoNotices.add(notice);
                    break;
                }
                case 7: {
                    followerNotice = notice;
                    break;
                }
                case 8: {
                    announcementNotice = notice;
                    break;
                }
                case 9: {
                    try {
                        // A notice whose data has no readable user_id is dropped without any
                        // message.
                        int userId = notice.data.getInt("user_id");
                        if (userId != disabledPrivateMessagesUserId) {
                            privateMessageNotices.add(notice);
                        }
                    } catch (JSONException e) {
                    }
                    break;
                }
            }
        }

        if (privateMessageNotices.size() > 0) {
            // All kept private-message notices share one grouped view.
            View view = new MultiSourceNoticeView(getContext(), null).setUpView(
                    9, privateMessageNotices, this);
            showNotice(view, PRIVATE_MESSAGE_NOTICE_DURATION);
        } else if (followerNotice != null || announcementNotice != null) {
            Integer userId = null;
            String message = "";

            // When both are present, the announcement is shown first and the follower notice is
            // posted 6000 ms later. That is after the 5000 ms cycle of the first notice, so the
            // showNotice slot should be free again. If parsing throws part way through, the values
            // read so far are kept and the rest stay null or empty.
            if (followerNotice != null && announcementNotice != null) {
                Integer announcementUserId = null;
                String announcementMessage = "";

                try {
                    userId = followerNotice.data.getInt("user_id");
                    message = followerNotice.data.getString("message");
                    announcementUserId = announcementNotice.data.getInt("user_id");
                    announcementMessage = announcementNotice.data.getString("message");
                } catch (JSONException e) {
                }

                View view = new GenericNoticeView(getContext(), null).setUpView(announcementUserId,
                        announcementMessage, this);

                showNotice(view, NOTICE_DURATION);
                final Integer userId2 = userId;
                final String message2 = message;
                // new Handler() binds to the calling thread's Looper, so the delayed notice runs
                // on that thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        View view = new GenericNoticeView(getContext(), null).setUpView(userId2,
                                message2, NavBar.this);

                        showNotice(view, NOTICE_DURATION);

                    }
                }, 6000L);

            } else {
                // Exactly one of the two is non-null here, because the outer branch required at
                // least one and the branch above took the case where both are set.
                try {
                    if (followerNotice != null) {
                        userId = followerNotice.data.getInt("user_id");
                        message = followerNotice.data.getString("message");
                    } else {
                        userId = announcementNotice.data.getInt("user_id");
                        message = announcementNotice.data.getString("message");
                    }
                } catch (JSONException e) {
                }

                View view = new GenericNoticeView(getContext(), null).setUpView(userId, message,
                        this);
                showNotice(view, NOTICE_DURATION);
            }
        } else if (inviteNotices.size() > 0) {
            // Shows the first invite whose five fields all parse, and break stops the loop.
            // Invites that fail to parse are skipped.
            for (TransientNotice notice : inviteNotices) {
                try {
                    int userId = notice.data.getInt("user_id");
                    String nickname = notice.data.getString("username");
                    int activityType = notice.data.getInt("activity_type");
                    int activitySubType = notice.data.getInt("activity_sub_type");
                    int activityId = notice.data.getInt("activity_id");

                    GameActivity invite = GameActivity.createActivity(activityType,
                            activitySubType, activityId);

                    View view = new InviteNoticeView(getContext(), null).setUpView(userId,
                            nickname, invite, this);

                    showNotice(view, INVITE_NOTICE_DURATION);
                    break;
                } catch (JSONException e) {
                }
            }
        } else if (eventNotices.size() > 0) {
            View view = new MultiSourceNoticeView(getContext(), null).setUpView(
                    5, eventNotices, this);

            showNotice(view, NOTICE_DURATION);
        } else if (promoNotices.size() > 0) {
            View view = new MultiSourceNoticeView(getContext(), null).setUpView(
                    6, promoNotices, this);

            showNotice(view, NOTICE_DURATION);
        } else if (requestNotices.size() > 0) {
            View view = new MultiSourceNoticeView(getContext(), null).setUpView(
                    2, requestNotices, this);

            showNotice(view, NOTICE_DURATION);
        }
    }

    /**
     * Nothing is shown if the set id is unknown or getReward returns null for that level.
     */
    public void showAchievementNotice(int achievementSetId, int levelCollected) {
        AchievementSet achievementSet = core.techTree.getAchievementSet(achievementSetId);

        if (achievementSet != null) {
            Integer achievementCoins = achievementSet.getReward(levelCollected);

            if (achievementCoins != null) {
                showNotice(
                        new LevelAchievementNoticeView(getContext(), null).setUpView(
                                achievementCoins, levelCollected, this),
                        ACHIEVEMENT_NOTICE_DURATION);

            }
        }
    }

    // ==================================================
    // ============= NOTICE ANIMATION/VIEWS
    // ==================================================

    private void showNotice(View view, final int specificNoticeDuration) {
        // Only one notice at a time; a call made while one is showing is ignored.
        if (currentNoticeView != null) {
            return;
        }

        // Reset so that cancelNotice only cancels the animators of the notice about to start.
        currentNoticeAnimations.clear();

        currentNoticeView = view;

        addView(view);

        // Both first flips start together: the front tilts away from 0 to 180 degrees while the
        // notice turns in from -180 to 0. When each ends, its return flip starts with a start
        // delay of specificNoticeDuration, so both turn back at the same moment. With 3000 that is
        // 1000 ms in, 3000 ms held, then 1000 ms back.
        Animator backToFront = flipOutFromBottom(frontContainer, 0);
        Animator frontToBack = flipInFromBottom(currentNoticeView, 0);
        backToFront.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Animator flipFrontIn = flipInFromTop(frontContainer, specificNoticeDuration);
                // Added to the list so that cancelNotice can also stop this later animator.
                currentNoticeAnimations.add(flipFrontIn);
                flipFrontIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        frontToBack.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Animator notice = flipOutFromTop(currentNoticeView, specificNoticeDuration);
                notice.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only after the notice has flipped away is it removed and the slot freed
                        // for the next notice.
                        removeView(currentNoticeView);
                        currentNoticeView = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                currentNoticeAnimations.add(notice);
                notice.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        currentNoticeAnimations.add(frontToBack);
        currentNoticeAnimations.add(backToFront);

        frontToBack.start();
        backToFront.start();
    }

    /**
     * Each helper returns a FLIP_DURATION set that plays a rotationX sweep and an alpha fade
     * together after the given delay. Out-from-bottom (0 to 180) is undone by in-from-top (180 to
     * 0), and out-from-top (0 to -180) by in-from-bottom (-180 to 0).
     */
    private Animator flipOutFromBottom(View target, int delayDuration) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(FLIP_DURATION);

        Animator rotation = ObjectAnimator.ofFloat(target, "rotationX", new float[] {
                0, 180
        });

        // Fades from fully opaque to transparent while the view turns edge-on and away.
        Animator fade = ObjectAnimator.ofFloat(target, "alpha", new float[] {
                1f, 0f
        });

        set.playTogether(rotation, fade);
        set.setStartDelay(delayDuration);

        return set;
    }

    private Animator flipOutFromTop(View target, int delayDuration) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(FLIP_DURATION);

        Animator rotation = ObjectAnimator.ofFloat(target, "rotationX", new float[] {
                0, -180
        });

        Animator fade = ObjectAnimator.ofFloat(target, "alpha", new float[] {
                1f, 0f
        });

        set.playTogether(rotation, fade);
        set.setStartDelay(delayDuration);

        return set;
    }

    private Animator flipInFromBottom(View target, int delayDuration) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(FLIP_DURATION);

        Animator rotation = ObjectAnimator.ofFloat(target, "rotationX", new float[] {
                -180, 0
        });

        // The keyframes 0, 0, 1 keep the view transparent for the first half of the turn, while it
        // still faces away, and fade it in over the second half.
        Animator fade = ObjectAnimator.ofFloat(target, "alpha", new float[] {
                0f, 0f, 1f
        });

        set.playTogether(rotation, fade);
        set.setStartDelay(delayDuration);

        return set;
    }

    private Animator flipInFromTop(View target, int delayDuration) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(FLIP_DURATION);

        Animator rotation = ObjectAnimator.ofFloat(target, "rotationX", new float[] {
                180, 0
        });

        Animator fade = ObjectAnimator.ofFloat(target, "alpha", new float[] {
                0f, 0f, 1f
        });

        set.playTogether(rotation, fade);
        set.setStartDelay(delayDuration);

        return set;
    }

    public void cancelNotice() {
        try {
            // Cancelling an animator can run its end listeners, and the listeners in showNotice
            // add new animators to currentNoticeAnimations. That is why this loop goes by index,
            // so the added ones are cancelled too.
            for (int i = 0; i < currentNoticeAnimations.size(); i++) {
                currentNoticeAnimations.get(i).cancel();
            }

            // With duration 0, this set snaps the front container straight to rotationX 0 and
            // alpha 1, whatever state it was left in.
            Animator frontContainerIn = flipInFromBottom(frontContainer, 0);
            frontContainerIn.setDuration(0);

            frontContainerIn.start();

            // The check is needed because cancelling may already have run the end listener that
            // removes the view and sets it to null.
            if (currentNoticeView != null) {
                removeView(currentNoticeView);
                currentNoticeView = null;
            }
        } catch (ConcurrentModificationException e) {

        }
    }

    // ==================================================
    // ============= SALE ANIMATION/VIEWS
    // ==================================================

    @Override
    public void onSaleStarted() {
        // The chip button shows the sale art; the sale time row is revealed by later ticks in
        // updateSaleTime.
        showSaleTag(true);
    }

    @Override
    public void onSaleEnded() {
        // Keeps the sale look when a promo product is still cached, so ending the sale does not
        // hide an active promo.
        showSaleTag(core.androidStoreManager.getCachedPromoProduct() != null ? true : false);
    }

    @Override
    public void onSaleTick(long secondsLeft) {
        updateSaleTime(secondsLeft);
    }

    @Override
    public void onPromoStarted() {
        showSaleTag(true);
    }

    @Override
    public void onPromoEnded() {
        Sale sale = core.sale;
        // Keeps the sale look if a sale is still running after the promo ends.
        showSaleTag(sale != null && sale.isOnSale());
    }

    @Override
    public void onPromoTick(long secondsLeft) {
        // The sale and the promo share one time label. Promo ticks update it only when no sale is
        // running, so the sale countdown takes priority.
        Sale sale = core.sale;
        if (sale == null || !sale.isOnSale()) {
            updateSaleTime(secondsLeft);
        }
    }

    private void startButtonAnimation() {
        if (chipButton != null) {
            StateListDrawable states = (StateListDrawable) chipButton.getDrawable();

            if (states != null) {
                // getCurrent returns the drawable for the button's current state, so the animation
                // starts only if that state's item is animated.
                Drawable current = states.getCurrent();

                if (current instanceof AnimationDrawable) {
                    ((AnimationDrawable) current).start();
                }
            }
        }
    }

    private void updateSaleTime(long secondsLeft) {
        salesTime.setText(Utility.formatHHMMSS(secondsLeft));

        // Zero hides the tag holder. A nonzero value reveals it only when it is hidden, and the
        // tag animation starts once at that moment, so per-second ticks do not restart it.
        if (secondsLeft == 0) {
            salesTagHolder.setVisibility(View.INVISIBLE);
        } else if (salesTagHolder.getVisibility() == View.INVISIBLE) {
            salesTagHolder.setVisibility(View.VISIBLE);

            AnimationDrawable anim = (AnimationDrawable) salesTag.getDrawable();
            anim.start();
        }
    }

    private void showSaleTag(boolean on) {
        // Turning the tag on swaps in the sale image and restarts the button animation. Turning it
        // off also hides the time holder and restores the plain chip image.
        if (on) {
            chipButton.setImageResource(R.drawable.button_add);
            chipButton.invalidate();
            startButtonAnimation();
        } else {
            salesTagHolder.setVisibility(View.INVISIBLE);
            chipButton.setImageResource(R.drawable.button_plus_chips);
        }
    }

    @Override
    public void onNoticeReceived(Notice notice) {
        // called by notificationListener interface method.
    }

    @Override
    public void onNewMessagesNumberChanged(int totalNumber) {
        // The settings badge exists only for LEFT_BUTTON_SETTINGS; any other type, or a count of
        // 0, hides it. initializeButtons calls this, so a type change through setLeftButtonType
        // updates it too.
        if (leftButtonType == LEFT_BUTTON_SETTINGS && totalNumber > 0) {
            settingsBadgeNumber.setText(Integer.toString(totalNumber));
            settingsBadgeNumber.setVisibility(View.VISIBLE);
        } else {
            settingsBadgeNumber.setVisibility(View.GONE);
        }
    }
}
