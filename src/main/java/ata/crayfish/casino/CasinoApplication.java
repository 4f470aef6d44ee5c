/*
 * Extends the shared application base class for a casino game, holding the logged-in user's state
 * and the managers the screens use through the static sharedApplication reference. onCreate wraps
 * the remote and session clients, builds every manager, creates the asset and media managers and
 * loads the native kollage library. processLoginPacket runs only for packets with an access_token.
 * It fills currentUser, freebie, group limits, membership, moderator status, tournaments, promos
 * and sale data, and then registers response hooks. Those hooks update the same user and freebie
 * objects in place from later responses. startPolling and pausePolling switch chat and notice
 * polling on and off and tell every registered NavBar; pausing also reschedules the chip regen
 * notification.
 */
package ata.crayfish.casino;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import ata.apekit.media.MediaManager;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractDbHelper;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.CrayfishClient;
import ata.crayfish.casino.managers.AchievementManager;
import ata.crayfish.casino.managers.AssetManager;
import ata.crayfish.casino.managers.BonusManager;
import ata.crayfish.casino.managers.BundleManager;
import ata.crayfish.casino.managers.ChatManager;
import ata.crayfish.casino.managers.CrayfishAndroidStoreManager;
import ata.crayfish.casino.managers.GroupManager;
import ata.crayfish.casino.managers.LeaderboardManager;
import ata.crayfish.casino.managers.LinkManager;
import ata.crayfish.casino.managers.NoticeManager;
import ata.crayfish.casino.managers.PromoManager;
import ata.crayfish.casino.managers.ReferralManager;
import ata.crayfish.casino.managers.RewardInboxManager;
import ata.crayfish.casino.managers.RewardManager;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.managers.VideoAdManager;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.Promo;
import ata.crayfish.casino.models.Referral;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.TechTree;
import ata.crayfish.casino.models.UserGroupInfo;
import ata.crayfish.casino.models.WheelGameUpdate;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.notifications.NotificationUtils;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.managers.ModeratorManager;
import ata.crayfish.managers.ProfileManager;
import ata.crayfish.managers.RelationshipManager;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.Freebie;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UserAchievement;
import ata.crayfish.casino.utility.ActivityUtils;
import ata.helpfish.Helpfish;
import ata.kollage.Kollage;

import com.facebook.AccessToken;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CasinoApplication extends CrayfishApplication {
	private static final String TAG = CasinoApplication.class.getName();
	/**
	 * processLoginPacket sets isModerator when an achievement with this id is in the login
	 * packet's user_achievements array.
	 */
	private static final int MODERATOR_ACHIEVEMENT_ID = 273;

    /**
     * Assigned in onCreate, so it stays null until the application object has been created.
     */
    public static CasinoApplication sharedApplication = null;

    public NoticeManager noticeManager;
	public SlotsManager slotsManager;
	public BonusManager bonusManager;
	public ChatManager chatManager;
	public RewardManager rewardManager;
	public LinkManager linkManager;
	public ReferralManager referralManager;
	public LeaderboardManager leaderboardManager;
	public ModeratorManager moderatorManager;
	public PromoManager promoManager;
	public RelationshipManager relationshipManager;
	public ProfileManager profileManager;
	public CrayfishAndroidStoreManager androidStoreManager;
	public BundleManager bundleManager;
	public AchievementManager achievementManager;
	public RewardInboxManager rewardInboxManager;
	public GroupManager groupManager;
	public VideoAdManager videoAdManager;
	public AssetManager assetManager;
	public MediaManager mediaManager;

	/**
	 * Both are set at login; each falls back to null when the login packet lacks its key.
	 */
	public WheelGameUpdate bonusGame;
    public ImmutableList<SlotTournament> slotTournaments;

    /**
     * referral is built from the whole login root; sale is null when the packet has no usable
     * "sale" object.
     */
    public Referral referral;
    public Sale sale;

    public String realm;
    public GameActivity currentLocalActivity;

    /**
     * Reset to false on each login with an access token before the achievement scan, so a flag
     * from an earlier login does not carry over.
     */
    public boolean isModerator;

    /**
     * Set from the base class's tech tree, cast to this package's TechTree, right after the base
     * login processing.
     */
    public TechTree techTree = null;
    /**
     * Both are final; login and the hooks below update them in place instead of replacing them.
     */
    public final Freebie freebie = new Freebie();
    public final LoginUser currentUser = new LoginUser();

    /**
     * Reads "balance" and "points" as longs; if either is missing, getLong throws a JSONException
     * that this method passes on, since it catches nothing.
     */
    ResponseHooks.Hook bank_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject root)
				throws JSONException, RemoteClient.FriendlyException {
			currentUser.bankAccount.updateBalance(root.getLong("balance"));
            currentUser.bankAccount.updatePoints(root.getLong("points"));
		}

		@Override
		public String friendlyName() {
			return "Bank Account";
		}
	};

	/**
	 * Passes the whole response root to the freebie, which is registered under four next_freebie_*
	 * keys at login.
	 */
	ResponseHooks.Hook regen_hook = new ResponseHooks.Hook() {

		@Override
		public void responseHookTriggered(JSONObject root) throws JSONException, RemoteClient.FriendlyException {
			freebie.updateFromJson(root);
		}

		@Override
		public String friendlyName() {
			return "Chip Regen";
		}
	};

    /**
     * A ModelException is only logged, leaving currentUser unchanged; a JSONException is not
     * caught here.
     */
    ResponseHooks.Hook user_hook = new ResponseHooks.Hook() {
        @Override
        public void responseHookTriggered(JSONObject root) throws JSONException, RemoteClient.FriendlyException {
            try {
                currentUser.updateFrom(Model.create(LoginUser.class, root));
            } catch (ModelException e) {
                DebugLog.d(TAG, "Unable to update user: " + e.friendlyMessage);
            }
        }

        @Override
        public String friendlyName() {
            return "Level Progress";
        }
    };

    /**
     * Both arrays are required. The first getJSONArray call or the second throws before either
     * update runs, so a response missing one array changes nothing. Completed achievements are
     * applied first, then in-progress ones.
     */
    ResponseHooks.Hook user_achievements_hook = new ResponseHooks.Hook() {
        @Override
        public void responseHookTriggered(JSONObject root) throws JSONException, RemoteClient.FriendlyException {
            try {
                List<UserAchievement> achievements = JSONObjects.buildList(
                    root.getJSONArray("user_achievements"), UserAchievement.class);
                List<UserAchievement> inProgressAchievements = JSONObjects.buildList(
                    root.getJSONArray("user_progress_achievements"), UserAchievement.class);
                currentUser.updateUserAchievements(achievements);
                currentUser.updateUserAchievements(inProgressAchievements);
            } catch (ModelException e) {
                DebugLog.d(TAG, "Unable to update user: " + e.friendlyMessage);
            }

        }

        @Override
        public String friendlyName() {
            return "User Achievements";
        }
    };

    /**
     * Unlike the other hooks, this one catches a missing or non-integer membership_expire_time
     * itself and only logs it.
     */
    ResponseHooks.Hook membership_hook = new ResponseHooks.Hook() {

        @Override
        public void responseHookTriggered(JSONObject hookValue) throws JSONException, RemoteClient.FriendlyException {
            try {
                currentUser.updateMembership(hookValue.getInt("membership_expire_time"));
            } catch (JSONException e) {
                DebugLog.d(TAG, "Unable to update membership: " + e.getMessage());
            }
        }

        @Override
        public String friendlyName() {
            return "Membership Update";
        }

    };

    /**
     * Builds a UserGroupInfo from the hook value; a model failure is logged and the old group info
     * kept.
     */
    ResponseHooks.Hook group_info_hook = new ResponseHooks.Hook() {

        @Override
        public void responseHookTriggered(JSONObject hookValue) throws JSONException, RemoteClient.FriendlyException {
            try {
                currentUser.updateGroup(Model.create(UserGroupInfo.class,hookValue));
            } catch (ModelException e) {
                DebugLog.d(TAG, "Unable to update user group info: " + e.getMessage());
            }
        }

        @Override
        public String friendlyName() {
            return "Group Info Update";
        }
    };

    /**
     * A model failure is logged, and the user's current happy period is left as it was.
     */
    ResponseHooks.Hook happy_period_hook = new ResponseHooks.Hook() {

        @Override
        public void responseHookTriggered(JSONObject hookValue) throws JSONException, RemoteClient.FriendlyException {
            try {
                currentUser.updateHappyPeriod(Model.create(HappyPeriod.class, hookValue));
            } catch (ModelException e) {
                DebugLog.d(TAG, "Unable to update happy hour: " + e.getMessage());
            }
        }

        @Override
        public String friendlyName() {
            return "Happy Period Update";
        }
    };

    public boolean firstLogin = false;

    /**
     * A HashSet, so a bar registered twice is stored once and one unregister removes it.
     */
    private Set<NavBar> loadedNavBars = new HashSet<>();

    /**
     * Order matters: the clients are wrapped before setupManagersInternal hands sessionClient to
     * the managers, and the AssetManager must exist before MediaManager is given it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sharedApplication = this;

        String urlKey = getURLKey();
        // Each CrayfishClient takes the URL key and the client it replaces from the base class.
        remoteClient = new CrayfishClient(urlKey, remoteClient);
        sessionClient = new CrayfishClient(urlKey, sessionClient);

        setupManagersInternal(sessionClient);

        assetManager = new AssetManager(remoteClient, mediaRemoteClient, getString(R.string.media_prefix));

        // Created here so the bank hook and pausePolling, which read bankAccount, have an object
        // before the first login replaces or updates it.
        currentUser.bankAccount = new BankAccount();

        // The native library is loaded before the Kollage call that follows it.
        System.loadLibrary("kollage");
        Kollage.provideAssets(getAssets());
        mediaManager = new MediaManager(this, assetManager);
        mediaManager.loadInitialBanks();

        // Every message is written with android.util.Log.d, so the level argument is ignored.
        Log.setUp(new Log.Logger() {
			@Override
			public void print(int level, String tag, String message) {
				android.util.Log.d(tag, message);
			}
		});

    }

    /**
     * The base class handles the packet first. Required fields that are missing raise a
     * FriendlyException and abort the login. Optional fields (sale, bonus game, tournaments,
     * promos, store promo, multiplier) fall back to null or a default instead.
     */
    @Override
    public void processLoginPacket(JSONObject root) throws RemoteClient.FriendlyException {
        super.processLoginPacket(root);
        techTree = (TechTree) super.techTree;

        if (root.has("access_token"))
        {
            // Introduce current user
            try
            {
                JSONObject userPacket = root.getJSONObject("user");
                // The user is built from the nested "user" object, and the bank account from the
                // separate top-level "bank_account" object.
                currentUser.updateFrom(Model.create(LoginUser.class, userPacket), false);

                currentUser.updateBankAccount(Model.create(BankAccount.class, root.getJSONObject("bank_account")));
                Helpfish.init(this, getString(R.string.helpfish_endpoint), getString(R.string.helpfish_product_token), currentUser.userId, root.getString("access_token"));
                FirebaseCrashlytics.getInstance().setCustomKey("user_id", currentUser.userId);

                // org.json's isNull is true for an absent key as well as an explicit null, so both
                // keys must be present and non-null to build an activity.
                if(root.isNull("activity_id") || root.isNull("activity_sub_type")) {
                    currentUser.currentActivity = null;
                }
                else {
                    // The activity is built from the root with fixed values: source 3, data source
                    // 0, start time 0, and the current user as the only known user.
                    GameActivity currentActivity = Model.create(GameActivity.class, root);
                    currentActivity.source = 3;
                    GameActivity.ActivityData data = new GameActivity.ActivityData();
                    currentActivity.data = data;
                    currentActivity.data.startTime = 0;
                    currentActivity.data.source = 0;
                    // TODO localize
                    currentActivity.data.title = "Your Game";
                    currentActivity.data.details = new GameActivity.ActivityDetails();
                    List<Integer> ids = new ArrayList<>();
                    ids.add(currentUser.userId);
                    currentActivity.data.details.known_users = ImmutableList.copyOf(ids);
                    currentUser.currentActivity = currentActivity;
                }

            }
            catch (JSONException e)
            {
                throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
            }

            // Polling resumes only after the user data above parsed without error.
            chatManager.resumePoll(chat_ping_rate);
            noticeManager.resumePoll(notices_ping_rate);

            try
            {
                // All three group limits are required; a missing one fails the login.
                groupManager.setGroupCreatePointCost(root.getLong("group_create_cost_points"));
                groupManager.setGroupNameMaxLength(root.getInt("group_name_max_length"));
                groupManager.setGroupDescriptionMaxLength(root.getInt("group_description_max_length"));
            }
            catch (JSONException e)
            {
                throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
            }

            try
            {
                freebie.updateFromJson(root);
            }
            catch (JSONException e)
            {
                throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
            }

            try
            {
                // membership_expire_time is required. happy_period is applied only when the key
                // exists and is not JSON null.
                currentUser.updateMembership(root.getInt("membership_expire_time"));
                if(root.has("happy_period") && !root.isNull("happy_period")) {
                    currentUser.updateHappyPeriod(Model.create(HappyPeriod.class, root.getJSONObject("happy_period")));
                }
            }
            catch (JSONException e)
            {
                throw new RemoteClient.FriendlyException("Unable to login. Please try again.", e);
            }

            this.referral = Model.create(Referral.class, root);

            try
            {
                // The stored value is the result of run() on the created Sale.
                this.sale = Model.create(Sale.class, root.getJSONObject("sale")).run();
            }
            catch (JSONException e)
            {
                this.sale = null;
            }

            try {
                this.isModerator = false;
                // A missing user_achievements array fails with a FriendlyException that, unlike
                // the others here, carries no cause.
                List<UserAchievement> achievements = JSONObjects.buildList(root.getJSONArray("user_achievements"), UserAchievement.class);
                currentUser.updateUserAchievements(achievements);
                // Stops at the first match, so duplicate entries make no difference.
                for(UserAchievement achievement : achievements) {
                    if(achievement.id == MODERATOR_ACHIEVEMENT_ID) {
                        isModerator = true;
                        break;
                    }
                }
            }
            catch(JSONException e)
            {
                throw new RemoteClient.FriendlyException("Could not check moderator achievement.");
            }

            try
            {
                this.bonusGame = Model.create(WheelGameUpdate.class, root.getJSONObject("bonus_game"));
            }
            catch (JSONException e)
            {
                this.bonusGame = null;
            }

            try
            {
                this.slotTournaments = JSONObjects.buildImmutableList(root.getJSONArray("slot_tournaments"), SlotTournament.class);
            }
            catch (JSONException e)
            {
                this.slotTournaments = null;
            }

            try
            {
                this.promoManager.loginPromos = JSONObjects.buildImmutableList(root.getJSONArray("promos"), Promo.class);
            }
            catch (JSONException e)
            {
                this.promoManager.loginPromos = null;
            }

            try
            {
                this.androidStoreManager.updateCachedPromoProduct(Model.create(CrayfishProduct.class, root.getJSONObject("store_promo")).run());
            }
            catch (JSONException e)
            {
                this.androidStoreManager.updateCachedPromoProduct(null);
            }

            try {
                // The multiplier is static, so it applies to every HappyPeriod; it falls back to 2
                // when the packet omits it.
                HappyPeriod.defaultMultiplier = root.getInt("happy_period_multiplier");
            }
            catch (JSONException e)
            {
                HappyPeriod.defaultMultiplier = 2;
            }




            // Registered only after every required field parsed, so a login that threw above
            // registers none of these hooks. The key passed first ties each hook to that response
            // field.
            ResponseHooks.register("bank_account", bank_hook);
            ResponseHooks.register("next_freebie_collect_time", regen_hook);
            ResponseHooks.register("next_freebie_start_time", regen_hook);
            ResponseHooks.register("next_freebie_max_amount", regen_hook);
            ResponseHooks.register("next_freebie_max_time", regen_hook);
            ResponseHooks.register("membership_expire_time", membership_hook);
            ResponseHooks.register("user", user_hook);
            ResponseHooks.register("user_achievements", user_achievements_hook);
            ResponseHooks.register("user_group_info", group_info_hook);
            ResponseHooks.register("happy_period", happy_period_hook);
            ResponseHooks.register("user_progress_achievements", user_achievements_hook);
        }
    }

    /**
     * Synchronized, so concurrent setup calls run one at a time.
     */
    @Override
    public synchronized boolean setupApplication(String grantType, Bundle loginBundle,
                                                 RemoteClient.Callback<JSONObject> successCallback) {
        AccessToken fbAccToken = AccessToken.getCurrentAccessToken();
        if(fbAccToken != null && !fbAccToken.isExpired()) {
            // Copy the passed in login bundle before adding the Facebook token to it
            Bundle deepCopyLoginBundle = new Bundle();
            deepCopyLoginBundle.putAll(loginBundle);
            deepCopyLoginBundle.putString("facebook_access_token", fbAccToken.getToken());
            return super.setupApplication(grantType, deepCopyLoginBundle, successCallback);
        }
        return super.setupApplication(grantType, loginBundle, successCallback);
    }

    /**
     * The base managers are built first, and then this class's. The store manager receives
     * currentUser, and it is also written to the base field so the base class uses the same
     * instance.
     */
    @Override
    protected void setupManagersInternal(Client client) {
        super.setupManagersInternal(client);

        this.noticeManager = new NoticeManager(client);
		this.slotsManager = new SlotsManager(client, this);
		this.bonusManager = new BonusManager(client);
		this.chatManager = new ChatManager(client);
		this.rewardManager = new RewardManager(client);
		this.linkManager = new LinkManager(client);
		this.referralManager = new ReferralManager(client);
		this.leaderboardManager = new LeaderboardManager(client);
		this.moderatorManager = new ModeratorManager(client);
		this.promoManager = new PromoManager(client);
		this.relationshipManager = new RelationshipManager(client);
		this.profileManager = new ProfileManager(client);
		this.achievementManager = new AchievementManager(client);
		this.rewardInboxManager = new RewardInboxManager(client);
		this.groupManager = new GroupManager(client);
        this.androidStoreManager = new CrayfishAndroidStoreManager(client, this.currentUser, this);
		this.bundleManager = new BundleManager(client);
		this.videoAdManager = new VideoAdManager(client);

		super.androidStoreManager = this.androidStoreManager;
    }

    /**
     * Reads the raw techtree resource as one string, using the platform default charset. JSON and
     * I/O errors map to the same localized FriendlyException. The finally block closes the stream
     * on every path and ignores close errors.
     */
    @Override
    protected TechTree createTechTree(Resources res) throws RemoteClient.FriendlyException {
        InputStream techTreeStream = res.openRawResource(R.raw.techtree);
        try {
            JSONObject tech = new JSONObject(CharStreams.toString(new InputStreamReader(techTreeStream)));
            return Model.create(TechTree.class, tech);
        } catch (JSONException e) {
            throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_tech_tree_read), e);
        } catch (IOException e) {
            throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_tech_tree_read), e);
        } finally {
            try {
                techTreeStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Chat and notice polling are paused before the base restart; the null checks let this run
     * even if the managers were never created.
     */
    @Override
    public void restart() {
        if (this.chatManager != null) {
            this.chatManager.pausePoll();
        }

        if (this.noticeManager != null) {
            this.noticeManager.pausePoll();
        }

        super.restart();
    }

    /**
     * Chat and notice polls resume only while logged in, but every registered NavBar is notified
     * either way.
     */
    @Override
    public void startPolling() {
        super.startPolling();

        if (this.isLoggedIn()) {
            this.chatManager.resumePoll(chat_ping_rate);
            this.noticeManager.resumePoll(notices_ping_rate);
        }

        for(NavBar bar : loadedNavBars) {
            bar.onPollingResumed();
        }

    }

    /**
     * Notice and chat polls are paused only if they are running. The NavBars are told, then the
     * base pause runs, and only after that is the regen notification rescheduled.
     */
    @Override
    public void pausePolling() {
        if (this.noticeManager != null && this.noticeManager.isPolling()) {
            this.noticeManager.pausePoll();
        }

        if (this.chatManager != null && this.chatManager.isPolling()) {
            this.chatManager.pausePoll();
        }

        for(NavBar bar : loadedNavBars) {
            bar.onPollingPaused();
        }
        super.pausePolling();

        if (this.freebie != null && this.currentUser != null) {
            // The intent carries the freebie's max amount, the current chip balance and the
            // seconds until the freebie is full; false is the last argument to the reschedule
            // call.
            Intent intent = new Intent("ata.squid.SCHEDULE_REGEN_NOTIFICATION");
            intent.putExtra("regen", this.freebie.nextFreebieMaxAmount);
            intent.putExtra("balance", this.currentUser.bankAccount.balance);
            intent.putExtra("schedule", freebie.getSecondsUntilFull());
            NotificationUtils.rescheduleRegenNotification(this, intent, false);
        }
    }

    public String getInviteMessage() {
        // The Facebook connect reward is formatted with Utility.formatDecimal and placed into the
        // invite message resource.
        return String.format(getResources().getString(R.string.friend_invite_message), Utility.formatDecimal(this.facebookConnectReward, true));
    }

    @Override
    public void launchLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }


    public float getAssetDPI() {
        TypedValue outValue = new TypedValue();
        // Reads the dimen resource as a raw float value, resolving references, rather than as a
        // pixel size.
        getApplicationContext().getResources().getValue(R.dimen.dpi, outValue, true);
        return outValue.getFloat();
    }

    public float getUnscaledDPI() {
        TypedValue outValue = new TypedValue();
        getApplicationContext().getResources().getValue(R.dimen.unscaled_dpi, outValue, true);
        return outValue.getFloat();
    }


    /**
     * Returns only tournaments that have already started; pre-start ones are excluded.
     */
    public SlotTournament getActiveTournament(int slotMachineId) {
        return getTournament(slotMachineId, false);
    }

    public SlotTournament getTournament(int slotMachineId, boolean includePreStart) {
        // Copied to a local so a login that reassigns the field cannot swap the list during the
        // loop.
        ImmutableList<SlotTournament> slotTournaments = this.slotTournaments;
        // No information set for slot machines
        if(slotTournaments == null) {
            return null;
        }

        // Actually figure out if active
        for(SlotTournament tournament : slotTournaments) {
            // Returns the first tournament in list order that matches. For example, with start
            // 100, end 200 and server time 50, a tournament is returned only when includePreStart
            // is true. At server time 200 it still matches, since the end check is inclusive.
            if(tournament.slotMachineId == slotMachineId &&
                    tournament.endDate >= this.getCurrentServerTime() &&
                    (tournament.startDate <= this.getCurrentServerTime() || includePreStart)) {
                return tournament;
            }
        }

        return null;
    }

    /**
     * NavBars registered here are notified on each startPolling and pausePolling until they are
     * unregistered.
     */
    public void registerNavBar(NavBar bar) {
        loadedNavBars.add(bar);
    }

    public void unregisterNavBar(NavBar bar) {
        loadedNavBars.remove(bar);
    }

    @Override
    public String getURLKey() {
        return getString(R.string.url_key);
    }

    @Override
    protected AbstractDbHelper createTechTreeDb() throws RemoteClient.FriendlyException {
        // Returns null, so this application supplies no tech tree database helper.
        return null;
    }
}
