/*
 * Hosts the casino shell: a DrawerLayout holding a main fragment container (fl_shell_main) and a
 * menu container (fl_shell_menu). The navigation methods build fragments with their arguments and
 * pass them to replaceMainFragment. That method stacks each fragment on fl_shell_main under a back
 * stack entry named after the fragment's canonical class name. The back stack listener, back key
 * handling and popToSlotMachine all read those names. Popups such as tournaments, referrals,
 * featured products, store promos and bonus restores go through interrupt, which allows one popup
 * per 60-second window and only while the activity is visible. A connectivity receiver shows a
 * blocking offline notice.
 */
package ata.crayfish.casino;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.crosspromo.CrossPromoFragment;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.BaseActivity;
import ata.crayfish.casino.adapters.LeaderboardPreviewAdapter;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.CommunityBonusModal;
import ata.crayfish.casino.dialogs.ConfirmationDialog;
import ata.crayfish.casino.dialogs.ItemRewardModal;
import ata.crayfish.casino.dialogs.LostBonusPayoutDialog;
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.casino.dialogs.SlotTournamentDialog;
import ata.crayfish.casino.dialogs.StorePromoDialog;
import ata.crayfish.casino.dialogs.UnlockMachineModal;
import ata.crayfish.casino.fragments.ChatFragment;
import ata.crayfish.casino.fragments.ConversationFragment;
import ata.crayfish.casino.fragments.FeedbackFragment;
import ata.crayfish.casino.fragments.FragmentShowingInterface;
import ata.crayfish.casino.fragments.FriendFragment;
import ata.crayfish.casino.fragments.GameLobbyFragment;
import ata.crayfish.casino.fragments.GroupFragment;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.fragments.GroupManagementFragment;
import ata.crayfish.casino.fragments.HelpFragment;
import ata.crayfish.casino.fragments.IAPFragment;
import ata.crayfish.casino.fragments.InboxFragment;
import ata.crayfish.casino.fragments.InviteGameFragment;
import ata.crayfish.casino.fragments.LeaderboardDetailsFragment;
import ata.crayfish.casino.fragments.LeaderboardPreviewFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.MenuFragment;
import ata.crayfish.casino.fragments.NewPrivateMessageFragment;
import ata.crayfish.casino.fragments.NotificationFragment;
import ata.crayfish.casino.fragments.ProfileFragment;
import ata.crayfish.casino.fragments.RewardInboxFragment;
import ata.crayfish.casino.fragments.SettingsFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.fragments.WallPostFragment;
import ata.crayfish.casino.fragments.WheelFragment;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.FacebookReferrer;
import ata.crayfish.casino.models.FeaturedProduct;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Referral;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.LostBonusGamePayout;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.utility.FacebookUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.FacebookReferralDialog;
import ata.crayfish.casino.widgets.FacebookShareDialog;
import ata.crayfish.casino.widgets.FeaturedProductDialog;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.Notice;
import ata.crayfish.models.ProductResults;
import ata.crayfish.models.SimpleUser;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NotificationListener, AndroidFragmentApplication.Callbacks {

    /**
     * Lets the fragment on top of fl_shell_main handle the back key before any default handling;
     * popBackPressableFragment calls onBackPressed, and returning true means the fragment consumed
     * the press.
     */
    public interface BackPressable {
        boolean onBackPressed();
    }

    /**
     * Values of the launching intent's "action" extra, read once in onCreate on a fresh start;
     * ACTION_LOBBY is the default and the only action that triggers the interrupted-bonus-game
     * check.
     */
    public static final int ACTION_LOBBY = 0;
    public static final int ACTION_PROFILE = 1;
    public static final int ACTION_CHIPS = 2;
    public static final int ACTION_REFER = 3;
    public static final int ACTION_CONVERSATION = 4;

    /**
     * Animation selectors for replaceMainFragment; NONE, and any value it does not match, leaves
     * the transaction without custom animations.
     */
    public static final int FRAGMENT_ANIMATED_NONE = 200;
    public static final int FRAGMENT_ANIMATED_FROM_RIGHT = 201;
    public static final int FRAGMENT_ANIMATED_FROM_BOTTOM = 202;
    public static final int FRAGMENT_ANIMATED_EMPTY_IN = 203;

    /**
     * onActivityResult forwards every result to the Facebook callback manager whatever its request
     * code.
     */
    public static final int REQUEST_CODE_CHAT_ACTIVITY = 100;
    public static final int REQUEST_CODE_VIDEO = 102;
    private static final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Preference key holding the epoch time in milliseconds before which the featured product
     * popup is skipped; absent means 0, so the popup is allowed.
     */
    private static final String NEXT_LOGIN_FEATURED_POPUP_AT_MILLISECONDS = "crayfish_login_product_popup";

    /**
     * Used as 1000L * INTERRUPT_DELAY, which is 60000 ms. That is both the cooldown after an
     * interrupt runs and the wait between retries of a deferred one.
     */
    private static final int INTERRUPT_DELAY = 60; // seconds

    private CasinoApplication core;
    private DrawerLayout drawer;
    private MenuFragment menuFragment;
    private ProductResults productResults;
    private FeaturedProduct featuredProduct;
    private Fragment mainShellFragment;
    /**
     * Bound to the main looper, so the cooldown reset and the retries posted by interrupt always
     * run on the UI thread, whichever thread called interrupt.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    /**
     * Name of the music event last started by changeMusic; starting from a non-null value keeps
     * the equals call in changeMusic safe.
     */
    private String music = "";
    /**
     * Also gates the hardware menu key in onKeyUp, not only the drawer's swipe lock.
     */
    private boolean notificationSwipeEnabled = true;
    /**
     * When false, onKeyUp swallows the back key once it has checked for an open drawer;
     * popFragmentAsBackPress ignores this flag.
     */
    private boolean backButtonEnabled = true;
    /**
     * True from onCreate/onResume until onPause; interrupt and the offline receiver show dialogs
     * only while it is true.
     */
    private boolean isActivityShowing = false;
    /**
     * Gate for interrupt. interrupt clears it and sets it again 60 s later; showWheelGame clears
     * it and endWheelGame sets it, so popups wait while the wheel is up.
     */
    public boolean interruptible = true;
    /**
     * Created on the first offline broadcast and reused afterwards, so only one offline dialog
     * exists.
     */
    private CrayfishMessageDialog offlineNotice;
    /**
     * Reference count of keepScreenOn calls not yet matched by stopKeepingScreenOn.
     */
    private int screenOnCounter = 0;

    /**
     * Registered for connectivity broadcasts in onResume. When offline, the notice is made
     * non-dismissible and shown. When back online, a showing notice becomes dismissible and is
     * closed. If the activity is hidden, only the dismissibility changes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isDataConnected()) {
                if (offlineNotice == null) {
                    offlineNotice = new CrayfishMessageDialog(MainActivity.this, false, null, "No Internet Connection", "Enable 3G or Wifi to continue playing.");
                }
                offlineNotice.setDismissible(false);
                if (isActivityShowing) {
                    offlineNotice.show();
                }
            } else if (offlineNotice != null && offlineNotice.isShowing()) {
                offlineNotice.setDismissible(true);
                if (isActivityShowing) {
                    offlineNotice.dismiss();
                }
            }
        }

        // getActiveNetworkInfo returns null when no network is active; the resulting
        // NullPointerException lands in the catch and counts as disconnected.
        private boolean isDataConnected() {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                return cm.getActiveNetworkInfo().isConnected();
            } catch (Exception e) {
                return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the saved referral is put back on the application before
        // anything else in this activity uses it.
        core = CasinoApplication.sharedApplication;
        // The referral was stored as JSON by onSaveInstanceState; a parse failure is only logged
        // and leaves core.referral unchanged.
        if (savedInstanceState != null) {
            String referral = savedInstanceState.getString("referral");
            if (referral != null) {
                try {
                    core.referral = Model.create(Referral.class, new JSONObject(referral));
                } catch (ModelException e) {
                    DebugLog.e(TAG, "Error parsing JSON", e);
                } catch (JSONException e) {
                    DebugLog.e(TAG, "Error parsing JSON", e);
                }
            }
        }

        // Set before the popups queued later in onCreate call interrupt, so they can run at once
        // rather than being dropped or deferred.
        isActivityShowing = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = (DrawerLayout) findViewById(R.id.dl_main_drawer);
        // Assigned before the back stack listener and the fragment transactions below use it.
        fm = getSupportFragmentManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Starts the lobby music; the two mute preferences then zero the music and effects faders,
        // so a saved mute setting holds from launch.
        changeMusic(getResources().getString(R.string.main_music), 1);

        if (preferences.getBoolean("music_mute", false))
            core.mediaManager.setVcaFaderLevel("vca:/Music", 0f);

        if (preferences.getBoolean("sfx_mute", false))
            core.mediaManager.setVcaFaderLevel("vca:/SFX", 0f);

        // Runs after every back stack change. It first tells a FragmentShowingInterface fragment
        // when it becomes or stops being the top of fl_shell_main. It then picks music from the
        // name of the top entry: SlotsFragment gets game music, and the four listed overlays keep
        // whatever is playing. Any other entry, or an empty stack, gets lobby music.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment newFragment = fm.findFragmentById(R.id.fl_shell_main);
                // Comparing references avoids repeated setShown/setHidden calls when a change
                // leaves the same fragment on top.
                if (mainShellFragment != newFragment) {
                    if (newFragment instanceof FragmentShowingInterface) {
                        ((FragmentShowingInterface) newFragment).setShown();
                    }
                    if (mainShellFragment instanceof FragmentShowingInterface) {
                        ((FragmentShowingInterface) mainShellFragment).setHidden();
                    }
                    mainShellFragment = newFragment;
                }

                // Example: entries [GameLobbyFragment, SlotsFragment, HelpFragment] leave
                // HelpFragment on top, so no branch changes music and the game music keeps playing
                // under the help screen.
                int backStackEntryCount = fm.getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    String fragment = fm.getBackStackEntryAt(backStackEntryCount - 1).getName();
                    if (fragment.equals(SlotsFragment.class.getCanonicalName())) {
                        String new_music = getResources().getString(R.string.game_music);
                        // Both changeMusic overloads run the same steps; neither reads its second
                        // argument.
                        changeMusic(new_music, 1);
                    } else if (!fragment.equals(ProfilePreviewDialog.class.getCanonicalName())
                            && !fragment.equals(HelpFragment.class.getCanonicalName())
                            && !fragment.equals(BonusWinDialog.class.getCanonicalName())
                            && !fragment.equals(CommunityBonusModal.class.getCanonicalName())) {
                        String new_music = getResources().getString(R.string.main_music);
                        changeMusic(new_music, false);
                    }
                } else {
                    String new_music = getResources().getString(R.string.main_music);
                    changeMusic(new_music, false);
                }
            }
        });


        // Only on a fresh start; after a restore the FragmentManager has rebuilt the fragments, so
        // the else branch only looks up references to them.
        if (savedInstanceState == null) {
            // Clears any leftover entries so the root fragment below is the only content of
            // fl_shell_main.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fm.beginTransaction();

            // Show the lobby, or the quick play game lobby when the lobby is disabled.
            if (getResources().getBoolean(R.bool.show_lobby)) {
                mainShellFragment = new LobbyFragment();
            } else {
                Bundle gameLobbyBundle = new Bundle();
                // The same game type id that showDiamondMachines passes, with scrolling turned
                // off.
                gameLobbyBundle.putInt("gameType", 2);
                gameLobbyBundle.putBoolean("scrollToDiamondMachines", false);
                mainShellFragment = new GameLobbyFragment();
                mainShellFragment.setArguments(gameLobbyBundle);
            }

            // The root fragment is not added to the back stack, so an empty back stack means the
            // lobby or game lobby is showing.
            ft.replace(R.id.fl_shell_main, mainShellFragment);
            ft.commit();

            // Routed screens are pushed with replaceMainFragment after the root commit; commits
            // run in order, so each lands above the root and back returns to it.
            int action = getIntent().getIntExtra("action", ACTION_LOBBY);
            switch (action) {
                case ACTION_PROFILE:
                    // The profile id falls back to the logged-in user, or -1 with no user, and -1
                    // opens nothing.
                    int userId = getIntent().getIntExtra("profile_user_id", core.currentUser == null ? -1 : core.currentUser.userId);
                    if (userId != -1)
                        this.showUserProfile(userId);
                    break;
                case ACTION_CHIPS:
                    this.showRewardsInbox();
                    break;
                case ACTION_CONVERSATION:
                    // A missing user_id extra opens a conversation with id 0.
                    userId = getIntent().getIntExtra("user_id", 0);
                    this.showConversation(userId);
                    break;
                case ACTION_REFER:
                    // Opens the same friend list as showFriendsList(); the true argument is not
                    // read there.
                    this.showFriendsList(true);
                    break;
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Handles bonus game state kept in preferences under SlotsFragment keys, and only for
            // a plain lobby launch. Restore attempts above 0 lead to a replay offer. A set
            // availability flag alone leads to a payout request for the cached bonus game instead.
            if (action == ACTION_LOBBY && (prefs.getBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", false) || prefs.getInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0) > 0)) {
                if (prefs.getInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0) > 0) {
                    // Clearing core.bonusGame keeps the check further down from also starting the
                    // wheel game.
                    core.bonusGame = null;
                    // Passing false means the offer is dropped, not retried, if the gate is
                    // closed.
                    interrupt(new Runnable() {
                        @Override
                        public void run() {
                            loadBonusGame();
                        }
                    }, false);
                } else {
                    try {
                        // Reads the cached bonus game file and asks the server to pay out that
                        // game. A failure response shows nothing, and file or JSON errors are only
                        // logged.
                        JSONObject json = Utility.readJsonFile(new File(core.getCacheDir(), "bonus_game_v2"));
                        String bonusGameJson = json.getString("bonus_game");
                        BonusGameData bonusGame = CrayfishUtility.decode(bonusGameJson, BonusGameData.class);
                        core.slotsManager.payoutLostBonus(bonusGame.id, new RemoteClient.Callback<LostBonusGamePayout>() {
                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                            }

                            @Override
                            public void onSuccess(LostBonusGamePayout payout) throws RemoteClient.FriendlyException {
                                LostBonusPayoutDialog dialog = new LostBonusPayoutDialog(MainActivity.this, "Woah! Looks like you missed out on a bonus game! Here's some chips to make up for it!", payout.winAmount);
                                dialog.show();
                            }
                        });
                    } catch (IOException e) {
                        DebugLog.e(TAG, "Caught Exception: " + e.toString());
                    } catch (JSONException e) {
                        DebugLog.e(TAG, "Caught Exception: " + e.toString());
                    }
                }
            }

            // The menu goes into its own container and is not added to the back stack, so back
            // presses never remove it.
            ft = fm.beginTransaction();
            ft.replace(R.id.fl_shell_menu, menuFragment = new MenuFragment());
            ft.commit();
        } else {
            // Restored under the "menu" key written by onSaveInstanceState.
            menuFragment = (MenuFragment) fm.getFragment(savedInstanceState, "menu");
            mainShellFragment = fm.findFragmentById(R.id.fl_shell_main);
        }

        // launch appRater
        Appirater.appLaunched(this);

        // A pending bonus game opens the wheel, which closes the interrupt gate until
        // endWheelGame.
        if (core.bonusGame != null) {
            showWheelGame();
        }

        // The referral payload arrives as a JSON string extra; the dialog goes through interrupt
        // without retry, so it is dropped if another popup holds the gate.
        if (getIntent().hasExtra("referred_by")) {
            try {
                final FacebookReferrer referredBy = Model.create(FacebookReferrer.class,
                        new JSONObject(getIntent().getStringExtra("referred_by")));

                interrupt(new Runnable() {
                              @Override
                              public void run() {
                                  FacebookReferralDialog dialog = new FacebookReferralDialog(MainActivity.this,
                                          null,
                                          referredBy.referrerUserId,
                                          referredBy.referrerUsername,
                                          referredBy.referralCode
                                  );
                                  dialog.show();
                              }
                          }
                        , false
                );
            } catch (JSONException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            } catch (ModelException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            }
        }

        // Parse failures are logged and no popup is offered; on success showFeaturedProductPopup
        // applies its own daily limit.
        if (getIntent().hasExtra("featured_product")) {
            try {
                featuredProduct = Model.create(FeaturedProduct.class, new JSONObject(getIntent().getStringExtra("featured_product")));
                showFeaturedProductPopup();
            } catch (JSONException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            } catch (ModelException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            }
        }

        // Tournaments already known to the application are scheduled now; see
        // scheduleDisplayTournament for timing.
        if (core.slotTournaments != null) {
            scheduleDisplayTournament(core.slotTournaments);
        }

        // Only the presence of a cached promo is checked here; expiry, sales and the showPopup
        // flag are checked in showStorePromoPopup.
        if (core.androidStoreManager.getCachedPromoProduct() != null) {
            scheduleStorePromoPopup();
        }

        // Checks the install's license against the store key. The callback returns early if the
        // activity is finishing, because it may arrive after the user has left. A failed check
        // shows nothing.
        core.androidStoreManager.verifyLicense(this, getResources().getString(R.string.play_store_key), new RemoteClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean verified) throws RemoteClient.FriendlyException {
                if (isFinishing()) {
                    return;
                }

                if (!verified) {
                    final String appPackageName = getPackageName();
                    final ConfirmationDialog dialog = new ConfirmationDialog(MainActivity.this, "Looks like your version of app is not licensed. Please, download official version from Google Play.", "DOWNLOAD");
                    dialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onConfirm() {
                            try {
                                // The market: scheme opens the Play Store app; if no activity
                                // handles it, the web store URL is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });

        // Notification channels exist from API 26 and the POST_NOTIFICATIONS runtime permission
        // from API 33. The channel is created on each launch and the permission is requested only
        // when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default";
            String CHANNEL_NAME = "Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hands out the application's class loader rather than the activity's.
     */
    @Override
    public ClassLoader getClassLoader() {
        return getApplication().getClassLoader();
    }

    /**
     * Required by AndroidFragmentApplication.Callbacks; the empty body means an exit request from
     * a libGDX fragment leaves the activity running.
     */
    @Override
    public void exit() {
    }

    /**
     * Start and end dates are compared with server time and the difference is scaled by 1000, so
     * both are in seconds. Ended tournaments are skipped and running ones shown now. Future ones
     * are posted for later; a start 90 s ahead gives a 90000 ms delay. new Handler() uses the
     * calling thread's looper, the main one when called from onCreate.
     */
    private void scheduleDisplayTournament(List<SlotTournament> slotTournaments) {
        for (final SlotTournament t : slotTournaments) {
            if (t.endDate > core.getCurrentServerTime()) {
                if (t.startDate > core.getCurrentServerTime()) {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    displayTournament(t);
                                }
                            }, (t.startDate - core.getCurrentServerTime()) * 1000L);
                } else {
                    displayTournament(t);
                }
            }
        }
    }

    /**
     * Passing true makes interrupt retry every 60 s until the gate is open and the activity
     * visible, so the dialog is not lost to another popup.
     */
    private void displayTournament(final SlotTournament t) {
        interrupt(
                new Runnable() {
                    @Override
                    public void run() {
                        SlotTournamentDialog dialog = new SlotTournamentDialog(MainActivity.this, t);
                        dialog.show();
                    }
                }
                , true
        );
    }

    /**
     * Depends on menuFragment, which onCreate assigns or restores.
     */
    public void setMenuSlotMachine(SlotRuleSet slot) {
        menuFragment.setSlotMachine(slot);
    }

    public Integer getMenuTotalBadgeCount() {
        return menuFragment.getTotalBadgeCount();
    }

    /**
     * Pairs with onPause: the activity listens for notices and connectivity only while resumed,
     * and the audio mixer resumes with it.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isActivityShowing = true;
        core.noticeManager.addNotificationListener(this);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        core.mediaManager.resumeMixer();
    }

    /**
     * The visibility flag is cleared first, so interrupt defers or drops popups from here on. The
     * listener is removed and the receiver unregistered only when a user is logged in. The catch
     * covers a receiver that is not registered.
     */
    @Override
    public void onPause() {
        this.isActivityShowing = false;

        core.mediaManager.suspendMixer();
        if (core.isLoggedIn()) {
            core.noticeManager.removeNotificationListener(this);
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // The receiver was not registered.
            }
        }
        super.onPause();
    }

    /**
     * Saves the menu fragment reference and the referral as JSON; onCreate reads both back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        fm.putFragment(outState, "menu", menuFragment);
        try {
            JSONObject json = core.referral.convertToJSON();
            outState.putString("referral", json.toString());
        } catch (ModelException e) {
            DebugLog.e(TAG, "Error serializing models", e);
        }
    }

    /**
     * Back key order: an open right drawer is closed first, then a disabled back button swallows
     * the key, then a BackPressable top fragment may consume it, and only then does the default
     * handling run. The menu key toggles the drawer only while notification swipe is enabled, and
     * all other keys return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
                return true;
            }

            if (!backButtonEnabled) return true;

            if (popBackPressableFragment()) {
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }

        } else if (keyCode == KeyEvent.KEYCODE_MENU && notificationSwipeEnabled) {
            toggleNotificationView();
            return true;
        }
        return false;
    }

    /**
     * Programmatic back: the top fragment may consume it, otherwise one entry is popped; unlike
     * onKeyUp it ignores the drawer and backButtonEnabled.
     */
    public void popFragmentAsBackPress() {
        if (!popBackPressableFragment()) {
            fm.popBackStack();
        }
    }

    /**
     * Returns true only when the top entry names a class implementing BackPressable, the fragment
     * now in fl_shell_main is exactly that class, and its onBackPressed returns true. Entry names
     * are canonical names. For a nested class that is not a name Class.forName accepts, so such
     * entries end in the ClassNotFoundException branch and return false.
     */
    private boolean popBackPressableFragment() {
        // If the top of the history is the fragment currently shown, and it implements
        // onBackPressed such that it does not want to go back to the previous fragment,
        // then we should give it a chance to act before popping the top of the back stack.
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry topOfStack = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            String className = topOfStack.getName();
            try {
                if (!BackPressable.class.isAssignableFrom(Class.forName(className))) {
                    return false;
                }
                BackPressable fragment;
                try {
                    // The cast throws when the shown fragment does not implement BackPressable;
                    // null then makes the check below fail.
                    fragment = (BackPressable) fm.findFragmentById(R.id.fl_shell_main);
                } catch (ClassCastException e) {
                    fragment = null;
                }
                if (fragment != null && fragment.getClass().getCanonicalName().equals(className) && fragment.onBackPressed()) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Walks entries from the top and queues one pop for each entry above the nearest SlotsFragment
     * entry. With entries [GameLobby, Slots, Help, IAP], IAP and Help are popped and the loop
     * stops at Slots. With no Slots entry, every entry is popped. popBackStack is asynchronous, so
     * the pops run after this returns.
     */
    public void popToSlotMachine() {
        FragmentTransaction ft = fm.beginTransaction();

        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            String canonicalName = fm.getBackStackEntryAt(i).getName();
            if (SlotsFragment.class.getCanonicalName().equals(canonicalName)) {
                break;
            }
            fm.popBackStack();
        }
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookUtils.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The NotificationListener callbacks below are registered in onResume and have empty bodies,
     * so this activity takes no action on these events.
     */
    @Override
    public void onGroupJoinRequestCountChanged(int count) {
    }

    @Override
    public void onRewardInboxCountChanged(int count) {
    }

    @Override
    public void onNoticeUnreadCountChanged(int count) {
    }

    @Override
    public void onNoticeReceived(Notice notice) {
    }

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) {
    }

    @Override
    public void onFollowersCountChanged(int count) {
    }

    @Override
    public void onUnreadConversationCountChanged(int count) {
    }

    @Override
    public void onFreeChipsCountChanged(int count) {
    }

    /**
     * Offers to replay an interrupted bonus game. Confirming reads the machine id and bonus data
     * from the cached file, joins a room for that machine, and on success pushes a SlotsFragment
     * primed with the bonus. File or JSON errors end the attempt without a message. Cancelling
     * clears both preference values so the offer is not made on the next launch.
     */
    private void loadBonusGame() {
        final ConfirmationDialog confirmationDialog = new ConfirmationDialog(MainActivity.this, "Looks like you missed out on a bonus game. Would you like to replay it?", "OK");
        confirmationDialog.setConfirmationListener(new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onConfirm() {
                try {
                    JSONObject json = Utility.readJsonFile(new File(core.getCacheDir(), "bonus_game_v2"));
                    int slotMachineId = json.getInt("slot_machine_id");
                    String slots = json.getString("bonus_game");

                    final BonusGameData bonusData = CrayfishUtility.decode(slots, BonusGameData.class);
                    final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(slotMachineId);

                    core.slotsManager.joinRoom(MainActivity.this, ruleSet, null, null, new SlotsManager.SlotsCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            Toast.makeText(MainActivity.this, "Cannot join slot room", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(SlotRoomView slotRoomView) throws RemoteClient.FriendlyException {
                            showBonusGame(slotRoomView, ruleSet, bonusData);
                        }
                    });
                } catch (IOException e) {
                } catch (JSONException e) {
                }
            }

            @Override
            public void onCancel() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", false);
                editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
                editor.commit();
            }
        });

        confirmationDialog.show();
    }

    /**
     * Stores the newest notice id so a later read can tell which notices are new; nothing is
     * written while the manager has no id.
     */
    public void saveLastSeenId() {
        if (core.noticeManager.getNoticesLastId() != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("notification_last_viewed_id", core.noticeManager.getNoticesLastId());
            editor.commit();
        }
    }

    /**
     * Despite the name, adds the fragment on top of fl_shell_main instead of replacing it, and
     * names the back stack entry after its canonical class name. The music listener,
     * popBackPressableFragment and popToSlotMachine depend on that name. With the right drawer
     * open, the enter and exit animations are empty, the pop animations slide, and the drawer is
     * closed. An IllegalStateException, such as a commit after state is saved, is logged and the
     * fragment is not shown.
     */
    private void replaceMainFragment(Fragment fragment, int animation) {
        try {
            if (this.drawer.isDrawerOpen(Gravity.RIGHT)) {
                FragmentTransaction ft = fm.beginTransaction();

                if (animation == FRAGMENT_ANIMATED_FROM_RIGHT ||
                        animation == FRAGMENT_ANIMATED_EMPTY_IN) {
                    ft.setCustomAnimations(
                            R.anim.anim_empty, R.anim.anim_empty,
                            R.anim.slide_in_left, R.anim.slide_out_right
                    );
                } else if (animation == FRAGMENT_ANIMATED_FROM_BOTTOM) {
                    ft.setCustomAnimations(
                            R.anim.anim_empty, R.anim.anim_empty,
                            R.anim.slide_in_bottom, R.anim.slide_out_bottom
                    );
                }

                ft.add(R.id.fl_shell_main, fragment);
                ft.addToBackStack(fragment.getClass().getCanonicalName());
                ft.commit();
                this.drawer.closeDrawer(Gravity.RIGHT);
            } else {
                FragmentTransaction ft = fm.beginTransaction();

                if (animation == FRAGMENT_ANIMATED_FROM_RIGHT) {
                    ft.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right
                    );
                } else if (animation == FRAGMENT_ANIMATED_FROM_BOTTOM) {
                    ft.setCustomAnimations(
                            R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                            R.anim.slide_in_bottom, R.anim.slide_out_bottom
                    );
                } else if (animation == FRAGMENT_ANIMATED_EMPTY_IN) {
                    ft.setCustomAnimations(
                            R.anim.anim_empty, R.anim.anim_empty,
                            R.anim.slide_in_left, R.anim.slide_out_right
                    );
                }

                ft.add(R.id.fl_shell_main, fragment);
                ft.addToBackStack(fragment.getClass().getCanonicalName());
                ft.commit();
            }
        } catch (IllegalStateException e) {
            DebugLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Queues a pop of every entry, leaving the root fragment, then queues the new fragment on top.
     * Both run in order, so the new fragment becomes the only entry.
     */
    public void replaceMainFragmentAndClearTop(Fragment fragment, int animation) {
        try {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            DebugLog.e(TAG, e.getMessage());
        }

        replaceMainFragment(fragment, animation);
    }

    /**
     * Only slot machine activities are joined. activitySubType selects the rule set and activityId
     * the room. A join failure is reported as a full room, and success replaces the whole stack
     * with the slots screen.
     */
    public void joinGame(final GameActivity ga) {
        if (ga.activityType == GameChoice.SLOT_MACHINE) {
            final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(ga.activitySubType);
            if (ruleSet == null) {
                Toast.makeText(this, "The slot room you are going to join is not available.", Toast.LENGTH_LONG).show();
            } else {
                core.slotsManager.joinRoom(this, ruleSet, ga.activityId, null, new SlotsManager.SlotsCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        DebugLog.e(TAG, String.format("Failed to join slot room (%d, %d): %s", ga.activitySubType, ga.activityId, failure.friendlyMessage));
                        Toast.makeText(MainActivity.this, "The slot room you are going to join is full. Please try other rooms.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(SlotRoomView slotRoomView) throws RemoteClient.FriendlyException {
                        DebugLog.d(TAG, "Successfully joined slot room " + slotRoomView.toString());
                        SlotsFragment slotsFragment = new SlotsFragment(slotRoomView, ruleSet);
                        replaceMainFragmentAndClearTop(slotsFragment, FRAGMENT_ANIMATED_FROM_RIGHT);
                    }
                });
            }
        } else {
            Toast.makeText(this, "Unsupported game type", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The metric is pinged through pingEventOnce each time chat opens.
     */
    public void showChatActivity() {
        replaceMainFragment(new ChatFragment(), FRAGMENT_ANIMATED_FROM_BOTTOM);
        core.metricsManager.pingEventOnce(R.string.metrics_progress_chat);
    }

    public void showInGameInvite() {
        replaceMainFragment(new InviteGameFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * Reads core.currentUser without a null check, so a user must be logged in. If the user
     * already has a current activity the stack is cleared first; otherwise the slots screen stacks
     * on the current screen.
     */
    public void showSlots(SlotRoomView slotRoom, SlotRuleSet slot) {
        SlotsFragment f = new SlotsFragment(slotRoom, slot);
        // Clear the back stack when the user already has a current activity.
        ata.crayfish.models.LoginUser user = core.currentUser;
        if (user.currentActivity != null) {
            replaceMainFragmentAndClearTop(f, FRAGMENT_ANIMATED_EMPTY_IN);
        } else {
            replaceMainFragment(f, FRAGMENT_ANIMATED_EMPTY_IN);
        }
    }

    public void showBonusGame(SlotRoomView slotRoom, SlotRuleSet slot, BonusGameData bonus) {
        SlotsFragment f = new SlotsFragment(slotRoom, slot);
        // The bonus data is handed to the fragment before it is added, so it is in place when the
        // fragment starts.
        f.prepareBonusGame(bonus);
        replaceMainFragment(f, FRAGMENT_ANIMATED_EMPTY_IN);
    }

    /**
     * Both public lobby entry points end here, passing the game type and the diamond-machine
     * scroll flag as arguments.
     */
    private void showGameLobby(int gameActivityGroupId, boolean scrollToDiamondList) {
        Bundle bundle = new Bundle();
        bundle.putInt("gameType", gameActivityGroupId);
        bundle.putBoolean("scrollToDiamondMachines", scrollToDiamondList);
        Fragment newFragment = new GameLobbyFragment();
        newFragment.setArguments(bundle);
        replaceMainFragment(newFragment, FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showGameLobby(int gameActivityGroupId) {
        showGameLobby(gameActivityGroupId, false);
    }

    public void showDiamondMachines() {
        showGameLobby(2, true);
    }

    public void showUserProfile(int userId) {
        replaceMainFragment(new ProfileFragment(userId), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * Opens on tab 1 when the reward inbox has items waiting, and tab 0 otherwise.
     */
    public void showRewardsInbox() {
        Bundle extras = new Bundle();
        int showingTab;
        if (core.noticeManager.getRewardInboxCount() > 0) {
            showingTab = 1;
        } else {
            showingTab = 0;
        }
        extras.putInt(RewardInboxFragment.KEY_SHOWING_TAB, showingTab);
        Fragment newFragment = new RewardInboxFragment();
        newFragment.setArguments(extras);
        replaceMainFragment(newFragment, FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showFriendsList() {
        showFriendsList(false);
    }

    /**
     * manualInvite is not read; both overloads open the same FriendFragment.
     */
    public void showFriendsList(boolean manualInvite) {
        replaceMainFragment(new FriendFragment(0), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showGroupLobby() {
        replaceMainFragment(new GroupLobbyFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showGroup(int groupId, boolean fromGroupLobby) {
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putBoolean("from_group_lobby", fromGroupLobby);
        Fragment fragment = new GroupFragment();
        fragment.setArguments(args);
        replaceMainFragment(fragment, FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * The group travels as a JSON string argument. If serialization fails, the error is logged and
     * shown in a toast, and no screen is opened.
     */
    public void showGroupManagement(GroupInfo group) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("group", group.convertToJSON().toString());
            GroupManagementFragment fragment = new GroupManagementFragment();
            fragment.setArguments(bundle);
            replaceMainFragment(fragment, FRAGMENT_ANIMATED_FROM_RIGHT);
        } catch (ModelException e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void showWallPostInput(int wall_user_id, String userName, WallPostFragment.WallPostListener listener) {
        replaceMainFragment(new WallPostFragment(wall_user_id, userName, listener), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * Opens the logged-in user's own profile on the achievements tab.
     */
    public void showAchievement() {
        replaceMainFragment(new ProfileFragment(core.currentUser.getUserId(), ProfileFragment.ProfileViewTab.ACHIEVEMENTS), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showLeaderboardPreviews() {
        replaceMainFragment(new LeaderboardPreviewFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showInbox() {
        replaceMainFragment(new InboxFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showLeaderboardPreviews(int leaderboardId, String leaderboardCategory, LeaderboardPreviewAdapter leaderboardPreviewAdapter) {
        replaceMainFragment(new LeaderboardPreviewFragment(leaderboardId, leaderboardCategory, leaderboardPreviewAdapter), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showLeaderboardDetails(String title, Leaderboard leaderboard) {
        // setLeaderboard returns the fragment that is then pushed.
        replaceMainFragment((new LeaderboardDetailsFragment()).setLeaderboard(title, leaderboard), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showSettings() {
        replaceMainFragment(new SettingsFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showFeedback() {
        replaceMainFragment(FeedbackFragment.instance(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showCrossPromo() {
        replaceMainFragment(CrossPromoFragment.instance(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * Slides up from the bottom; HelpFragment is one of the entries the back stack listener leaves
     * the music alone for.
     */
    public void showSlotsHelp(int slot_id) {
        Bundle extras = new Bundle();
        extras.putInt(HelpFragment.KEY_SLOT_RULE_SET, slot_id);
        Fragment f = new HelpFragment();
        f.setArguments(extras);
        replaceMainFragment(f, FRAGMENT_ANIMATED_FROM_BOTTOM);
    }

    public void showConversation(int otherUserId) {
        Bundle extras = new Bundle();
        extras.putInt(ConversationFragment.KEY_USER_ID, otherUserId);
        Fragment newFragment = new ConversationFragment();
        newFragment.setArguments(extras);
        replaceMainFragment(newFragment, FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    public void showNewPrivateMessageView() {
        replaceMainFragment(new NewPrivateMessageFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * The modal is pushed as a main fragment with no animation. BonusWinDialog is on the
     * listener's keep-music list, so the game music continues beneath it.
     */
    public void showBonusWinModal(
            String modalStartText,
            long preGameChips,
            long replayCost,
            String modalResultText,
            String gameType,
            long gameScore,
            long gameBonusScore,
            String gameName,
            String endModalSound,
            BonusWinDialog.ReplayBonusListener listener,
            ModalListener modalListener
    ) {
        BonusWinDialog f = new BonusWinDialog(
                modalStartText,
                preGameChips,
                replayCost,
                modalResultText,
                gameType,
                gameScore,
                gameBonusScore,
                gameName,
                endModalSound,
                listener,
                modalListener
        );
        replaceMainFragment(f, FRAGMENT_ANIMATED_NONE);
    }

    /**
     * The source string and tab selector are passed to IAPFragment as arguments.
     */
    public void showIAPStore(String source, int buyChipsTab) {
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putInt("view_type", buyChipsTab);
        Fragment newFragment = new IAPFragment();
        newFragment.setArguments(bundle);
        replaceMainFragment(newFragment, FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * Pushed without animation; CommunityBonusModal keeps the current music under the same
     * listener rule.
     */
    public void showCommunityBonusModal(long winAmount, FacebookShareDialog.FacebookShareDialogListener fbShareListener,
                                        ShareReward shareReward, boolean loggedIn, ModalListener modalListener) {
        CommunityBonusModal f = new CommunityBonusModal(winAmount, fbShareListener, shareReward, loggedIn, modalListener);
        replaceMainFragment(f, FRAGMENT_ANIMATED_NONE);
    }

    public void showUnlockMachineModal(UserAchievement userAchievement, ModalListener modalListener) {
        UnlockMachineModal f = new UnlockMachineModal(userAchievement, modalListener);
        replaceMainFragment(f, FRAGMENT_ANIMATED_NONE);
    }

    public void showItemRewardModal(int numGifts, long giftPayout, String itemName, String itemModel, int machineId, ModalListener modalListener) {
        ItemRewardModal f = new ItemRewardModal(numGifts, giftPayout, itemName, itemModel, machineId, modalListener);
        replaceMainFragment(f, FRAGMENT_ANIMATED_NONE);
    }

    /**
     * Closes the interrupt gate before waiting for login, so queued popups keep retrying instead
     * of covering the wheel. The fragment is pushed only once runAfterLogin runs the task, and a
     * WheelGameUpdateException from its constructor is logged.
     */
    public void showWheelGame() {
        interruptible = false;
        core.runAfterLogin(new Runnable() {
            @Override
            public void run() {
                try {
                    WheelFragment f = new WheelFragment();
                    replaceMainFragment(f, FRAGMENT_ANIMATED_EMPTY_IN);
                } catch (WheelFragment.WheelGameUpdateException e) {
                    DebugLog.e("WheelGame", e.toString());
                }
            }
        });
    }

    /**
     * Opens or closes the right-hand drawer; onKeyUp calls this for the menu key.
     */
    public void toggleNotificationView() {
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        } else {
            drawer.openDrawer(Gravity.RIGHT);
        }
    }

    public void openMenuView() {
        // 5 is the value of Gravity.RIGHT, so these open and close the same drawer as
        // toggleNotificationView.
        drawer.openDrawer(5);
    }

    public void closeMenuView() {
        drawer.closeDrawer(5);
    }

    /**
     * Pushes a NotificationFragment onto the main container rather than opening the drawer.
     */
    public void openNotificationView() {
        replaceMainFragment(new NotificationFragment(), FRAGMENT_ANIMATED_FROM_RIGHT);
    }

    /**
     * Before onCreate assigns the drawer this does nothing, not even update the flag. Locking
     * closed blocks the swipe, and the flag also turns off the menu key toggle.
     */
    public void enableNotificationSwipe(boolean enabled) {
        if (drawer != null) {
            notificationSwipeEnabled = enabled;

            if (enabled)
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
            else
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }
    }

    /**
     * Read only by onKeyUp after it has checked the drawer.
     */
    public void enableBackButton(boolean enabled) {
        backButtonEnabled = enabled;
    }

    /**
     * Synchronized so that two callers cannot both pass the gate at once. When open and visible,
     * the gate closes, the runnable runs at once on the caller's thread, and the gate reopens 60 s
     * later. Otherwise, with delayIfNotVisible, the same call is retried every 60 s until it runs;
     * without it, the runnable is dropped. Example: a tournament runs at 0 s and a promo asks at 5
     * s. The gate reopens at 60 s, so the promo runs on its retry at 65 s.
     */
    public synchronized void interrupt(final Runnable runnable, boolean delayIfNotVisible) {
        if (this.interruptible && isActivityShowing) {
            this.interruptible = false;
            runnable.run();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interruptible = true;
                }
            }, 1000L * INTERRUPT_DELAY);
        } else if (delayIfNotVisible) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interrupt(runnable, true);
                }
            }, 1000L * INTERRUPT_DELAY);
        }
    }

    /**
     * Stops the current music event with fade-out and starts the new one only when the name
     * differs, so repeated calls with the playing name do nothing.
     */
    public void changeMusic(String new_music, boolean external_music) {
        if (!this.music.equals(new_music)) {
            if (this.music != null) {
                core.mediaManager.stopEventInstance(this.music, 0, MediaManager.StopMode.ALLOW_FADEOUT);
            }
            core.mediaManager.startEventInstance(new_music, 0, new float[]{}, null);
            this.music = new_music;
        }
    }

    /**
     * Same steps as the boolean overload, used where the caller passes 1.
     */
    public void changeMusic(String new_music, int param) {
        if (!this.music.equals(new_music)) {
            if (this.music != null) {
                core.mediaManager.stopEventInstance(this.music, 0, MediaManager.StopMode.ALLOW_FADEOUT);
            }
            core.mediaManager.startEventInstance(new_music, 0, new float[]{}, null);
            this.music = new_music;
        }
    }

    /**
     * Requests the promo's store image with empty callbacks, then offers the popup unless a bonus
     * game is pending. When one is, endWheelGame calls showStorePromoPopup after the wheel closes.
     */
    public void scheduleStorePromoPopup() {
        final CrayfishProduct storePromo = core.androidStoreManager.getCachedPromoProduct();

        if (storePromo == null) {
            return;
        }

        core.assetManager.getAssetBitmap("promos/" + storePromo.promoStoreImage, new RemoteClient.Callback<byte[]>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }

            @Override
            public void onSuccess(byte[] resource) throws RemoteClient.FriendlyException {
            }
        });

        if (core.bonusGame == null) {
            showStorePromoPopup();
        }
    }

    /**
     * Offers the login's featured product through the interrupt gate, at most once a day.
     */
    private void showFeaturedProductPopup() {
        // The stored time is 24 hours after the last showing; before it passes the offer is
        // skipped, with nothing queued.
        if (System.currentTimeMillis() < preferences.getLong(NEXT_LOGIN_FEATURED_POPUP_AT_MILLISECONDS, 0)) {
            return;
        }
        // Uses the store's localized price when present, otherwise formats the price as cents: 499
        // becomes "$4.99".
        final String price = featuredProduct.localizedPrice != null ? featuredProduct.localizedPrice : String.format("$%.2f", featuredProduct.price / 100.0);
        interrupt(new Runnable() {
            @Override
            public void run() {
                // The next allowed time is written only when the dialog actually appears, so
                // waiting in interrupt retries does not start the 24-hour window.
                preferences.edit().putLong(NEXT_LOGIN_FEATURED_POPUP_AT_MILLISECONDS, System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
                new FeaturedProductDialog(MainActivity.this, new FeaturedProductDialog.FeaturedProductDialogListener() {
                    @Override
                    public void onButtonClicked(boolean setOn) {
                        // A non-null result counts as a completed purchase and refreshes the
                        // balance; a null one changes nothing.
                        core.androidStoreManager.purchase(MainActivity.this, featuredProduct, new RemoteClient.Callback<PurchaseResult>() {
                            @Override
                            public void onSuccess(PurchaseResult purchase) throws RemoteClient.FriendlyException {
                                if (purchase != null) {
                                    core.currentUser.bankAccount.onBalanceChanged();
                                }
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                Toast.makeText(MainActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onCancel(boolean setOn) {
                    }
                }, (int) featuredProduct.productBalance, 0, 0, price).show();
            }
        }, true);
    }

    /**
     * The promo is skipped when there is none, when a sale is running, or when its showPopup flag
     * is off. An expired one, with a non-zero end time already passed in server time, is stopped
     * and removed from the cache first. A zero end time never expires.
     */
    public void showStorePromoPopup() {
        final CrayfishProduct storePromo = core.androidStoreManager.getCachedPromoProduct();

        if (storePromo == null) {
            return;
        }

        if (core.getCurrentServerTime() > storePromo.promoEndTime && storePromo.promoEndTime != 0) {
            storePromo.stop();
            core.androidStoreManager.updateCachedPromoProduct(null);
            return;
        }

        if (core.sale != null && core.sale.isOnSale()) {
            return;
        }

        if (!storePromo.showPopup) {
            return;
        }

        final StorePromoDialog promoPopup = new StorePromoDialog(this, new StorePromoDialog.StorePromoDialogListener() {
            @Override
            public void onCancel() {
                DebugLog.d(TAG, "Client declined store promotion popup");
            }

            @Override
            public void onButtonClicked(final View btn) {
                // Disabled while the purchase runs so repeated taps cannot start a second
                // purchase; it is enabled again on failure or when no purchase results.
                btn.setEnabled(false);

                core.androidStoreManager.purchase(MainActivity.this, storePromo, new RemoteClient.Callback<PurchaseResult>() {

                    @Override
                    public void onSuccess(final PurchaseResult purchase) throws RemoteClient.FriendlyException {
                        DebugLog.d(TAG, "Completed In-app Purchase Call.");
                        if (purchase != null) {
                            DebugLog.d(TAG, "Purchase was successful");
                            // A completed purchase stops and removes the promo, so it is not
                            // offered again, then refreshes both chips and points.
                            storePromo.stop();
                            core.androidStoreManager.updateCachedPromoProduct(null);
                            core.currentUser.bankAccount.onBalanceChanged();
                            core.currentUser.bankAccount.onPointsChanged();
                        } else {
                            btn.setEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        DebugLog.e(TAG, "In-app Purchase not completed: " + failure.friendlyMessage);
                        Toast.makeText(MainActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                        btn.setEnabled(true);
                    }
                });
            }
        }, storePromo, storePromo.localizedPrice);

        // The dialog is shown only after the popup image has loaded, never on a first login, and
        // through interrupt with retry; an image load failure means no popup.
        core.assetManager.getAssetBitmap("promos/" + storePromo.promoPopupImage, new RemoteClient.Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] resource) throws RemoteClient.FriendlyException {
                if (core.firstLogin) {
                    return;
                }

                interrupt(new Runnable() {
                    @Override
                    public void run() {
                        promoPopup.show();
                    }
                }, true);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }

    /**
     * Reopens the interrupt gate, pops the wheel as a back press, then offers the store promo 500
     * ms later. The delay is posted on the focused view, so with no focused view the promo is not
     * offered.
     */
    public void endWheelGame() {
        interruptible = true;
        popFragmentAsBackPress();
        View v = this.getCurrentFocus();
        if (v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStorePromoPopup();
                }
            }, 500);
        }
    }

    /**
     * Reference-counted: the flag is set only on the 0 to 1 change, and stopKeepingScreenOn clears
     * it only on the 1 to 0 change. Calls of keep, keep, stop leave the screen on; a second stop
     * clears it. Window changes are posted to the UI thread.
     */
    public void keepScreenOn() {
        if (++screenOnCounter == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    public void stopKeepingScreenOn() {
        if (screenOnCounter == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
        // Stops at zero, so extra stop calls do not make the count negative and upset later
        // keepScreenOn calls.
        if (screenOnCounter > 0)
            screenOnCounter = screenOnCounter - 1;
    }

    /**
     * Reports the same visibility flag that interrupt and the offline receiver check.
     */
    public boolean isActivityVisible() {
        return isActivityShowing;
    }
}
