/*
 * Runs the launch screen that signs the player in and then hands off to the next screen. On start
 * it picks a destination intent, then tries to sign in silently with a stored refresh token, or a
 * still-valid Facebook token, before offering Facebook or guest sign-in buttons. Each sign-in path
 * calls core.setupApplication with a grant type and one of three JSON callbacks, which may switch
 * the destination to onboarding, fetch master audio, and end in enterLobby. enterLobby copies
 * featured-product and referral data into the destination intent and may show a startup notice
 * dialog. The dialog's buttons, or returning from a notice link, finally start the destination and
 * finish this activity.
 */
package ata.crayfish.casino;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.models.FeaturedProduct;
import ata.crayfish.casino.models.StartupNotice;
import ata.crayfish.casino.notifications.NotificationUtils;
import ata.crayfish.casino.notifications.PushNotification;
import ata.crayfish.casino.utility.FacebookLoginCallback;
import ata.crayfish.casino.utility.FacebookUtils;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.models.LoginUser;

import com.chartboost.sdk.Chartboost;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import itembox.crayfish.x.R;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements WebDialog.WebDialogListener {
    private static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * Values of StartupNotice.type: a blocking notice can stop the hand-off, and any other type
     * lets it continue.
     */
    public static final int STARTUP_NOTICE_BLOCKING = 1;
    public static final int STARTUP_NOTICE_GENERAL = 2;

    /**
     * Keys in the default shared preferences, written after a Facebook account is linked.
     */
    public static final String FACEBOOK_APP_ID = "facebook_app_id";
    public static final String FACEBOOK_LINKED = "facebook_linked";

    private static final String STARTUP_NOTICE_TITLE = "Important News!";
    private CasinoApplication core = CasinoApplication.sharedApplication;

    /**
     * Set by the Facebook and guest button handlers so a second tap is ignored while a sign-in is
     * running; the failure paths clear it again.
     */
    private boolean loggingIn = false;
    /**
     * True only when a non-empty Chartboost app id is configured, so the SDK's lifecycle calls are
     * made only after it was started in onCreate.
     */
    private boolean chartboost = false;
    /**
     * showingLink is set when a startup-notice link was opened and the notice should close, so
     * onResume can continue on return; isActivityShowing is true between onResume and onPause and
     * gates dialogs.
     */
    private boolean showingLink, isActivityShowing;
    /**
     * The intent started once sign-in completes; callbacks may replace it with the onboarding
     * intent and enterLobby adds extras to it.
     */
    private Intent nextAction;
    private StartupNotice startupNotice;

    private ImageView background;
    private Button  guestButton;
    private ProgressBar loadingIndicator;
    private Button reloginButton;
    private ImageButton facebookButton;
    private View facebookView;
    private Button privacyPolicyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        background = (ImageView) findViewById(R.id.iv_background);
        // If decoding the splash image runs out of memory, the screen falls back to no background
        // image rather than crashing.
        try {
            background.setImageDrawable(getResources().getDrawable(R.drawable.default_splash));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        // A forwarded intent passed in the "intent" extra is used only when it resolves to an
        // activity in this app; otherwise the main screen is the destination.
        if (getIntent().hasExtra("intent")) {
            Intent requested = getIntent().getParcelableExtra("intent");
            nextAction = targetsOwnActivity(requested) ? requested : new Intent(this, MainActivity.class);
        } else {
            nextAction = new Intent(this, MainActivity.class);
        }

        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        reloginButton = (Button) findViewById(R.id.btn_relogin);
        facebookButton = (ImageButton) findViewById(R.id.btn_facebook_login_splash);
        facebookView = findViewById(R.id.rl_facebook_btn);
        guestButton = (Button) findViewById(R.id.btn_guest_login);
        privacyPolicyButton = (Button) findViewById(R.id.btn_privacy_policy);
        reloginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookButtonClicked();
            }
        });
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuestButtonClicked();
            }
        });
        privacyPolicyButton.setOnClickListener(v -> onPrivacyPolicyButtonClicked());
        // Chartboost starts only when an app id string is present; an empty resource leaves the
        // flag false.
        reloginButton.setEnabled(true);
        facebookButton.setEnabled(true);
        guestButton.setEnabled(true);
        String chartBoostId = getString(R.string.chartboost_app_id);
        if (chartBoostId.length() > 0) {
            chartboost = true;
            Chartboost.startWithAppId(this, chartBoostId, getString(R.string.chartboost_secret));
            Chartboost.onCreate(this);
        }
        // Sign-in starts automatically, so a returning player with a refresh token never sees the
        // buttons.
        tryLogin();
    }

    /**
     * Returns false for null or for intents whose resolved activity is in another package. When it
     * returns true, it has pinned the intent to the resolved component and cleared the URI-grant
     * flags. That way the forwarded intent cannot pass read, write, persistable or prefix URI
     * grants along when this activity starts it.
     */
    private boolean targetsOwnActivity(Intent intent) {
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            return false;
        }
        intent.setComponent(component);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears unread items of the given type through a separate intent, then re-dispatches the
        // same intent under the start action.
        if ("ata.squid.CLEAR_THEN_START_ACTIVITY".equals(intent.getAction())) {
            Intent clear = new Intent("ata.squid.CLEAR_UNREAD");
            clear.putExtra("type", intent.getIntExtra("type", 0));
            startActivity(clear);
            intent.setAction("ata.squid.START_INTENT");
            startActivity(intent);
        } else if ("ata.squid.SHOW_REGEN_NOTIFICATION".equals(intent.getAction())) {
            long regenChips = intent.getLongExtra("regen", 0L);
            long totalBalance = intent.getLongExtra("balance", 0L);
            String message;
            String reason;
            if (regenChips > 0) {
                message = String.format("You have %d FREE chips!", regenChips);
                reason = "Touch to collect your chips.";
            } else if (totalBalance > regenChips) {
                message = String.format("You have $%s chips!", Utility.formatDecimal(totalBalance, true));
                reason = "Touch to win more.";
            } else {
                message = "Thousands of people are playing Casino right now!";
                reason = "Play for FREE!";
            }
            NotificationUtils.generateNotification(this, PushNotification.getLocalNotification(message, reason));
            NotificationUtils.rescheduleRegenNotification(this, intent, false);
        } else if ("ata.squid.SCHEDULE_REGEN_NOTIFICATION".equals(intent.getAction())) {
            NotificationUtils.rescheduleRegenNotification(this, intent, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (chartboost) {
            Chartboost.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (chartboost) {
            Chartboost.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chartboost) {
            Chartboost.onDestroy(this);
        }
    }

    /**
     * After a startup-notice link was opened with the notice set to close, returning to this
     * screen continues to the destination.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityShowing = true;
        if (showingLink) {
            onCancel(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityShowing = false;
    }

    /**
     * Forwards results to the Facebook callback manager; without this, facebookCallback would
     * never hear the outcome of the Facebook login screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookUtils.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //region Login Methods
    private void createUser(String grantType, Bundle params) {
        // The new account gets a generated display name and the tech tree version from resources;
        // the result arrives in createCallback.
        core.registrationManager.createUser(grantType, params, getString(R.string.techtree_version), randomUsername(), createCallback);
    }

    /**
     * Math.random() is in [0, 1), so the number is 0 to 999999; for example 0.4567891 gives "VIP
     * 456789".
     */
    private String randomUsername() {
        int randomNumber = (int)(Math.random() * 1000000);
        return "VIP " + randomNumber;
    }

    /**
     * With a refresh token, an unexpired current Facebook token takes the Facebook path, which
     * also sends the refresh token; otherwise the refresh token alone is used. Without a refresh
     * token, the install is reported, firstLogin is set, and the sign-in choices are shown.
     */
    private void tryLogin() {
        reloginButton.setVisibility(View.GONE);
        String refreshToken = core.getRefreshToken();
        if (refreshToken != null) {
            facebookView.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                onFacebookButtonClicked();
            } else {
                finishWithRefreshToken();
            }
        } else {
            core.loginManager.reportInstall();
            core.firstLogin = true;
            facebookView.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * When setupApplication returns true the destination starts at once; otherwise moving on is
     * left to loginCallback.
     */
    private void finishWithRefreshToken() {
        Bundle refreshParams =  new Bundle();
        refreshParams.putString("refresh_token", core.getRefreshToken());
        if (core.setupApplication("refresh_token", refreshParams, loginCallback)) {
            startActivity(nextAction);
            finish();
        }
    }

    //endregion

    //region FacebookLoginCallback

    private FacebookLoginCallback facebookCallback = new FacebookLoginCallback() {

        @Override
        public void facebookLoginResult(LoginResult loginResult) {
            facebookView.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            Bundle loginParams =  new Bundle();
            String facebookToken = loginResult.getAccessToken().getToken();
            loginParams.putString("facebook_access_token", facebookToken);
            DebugLog.i(TAG, "Received user's facebook AccessToken");
            boolean loggedIn;
            if (core.getRefreshToken() == null) {
                loggedIn = core.setupApplication("urn:athinkingape:facebook:v1", loginParams, facebookLoginCallback);
                core.metricsManager.pingEventOnce(R.string.metrics_progress_fb_connect);
            } else {
                loginParams.putString("refresh_token", core.getRefreshToken());
                loggedIn = core.setupApplication("refresh_token", loginParams, loginCallback);
            }
            if (loggedIn) {
                startActivity(nextAction);
                finish();
            }
        }

        @Override
        public void facebookLoginError(FacebookException error) {
            DebugLog.e(TAG, "Failed to open Facebook session: " + error.getMessage());
            if (!isFinishing()) {
                new CrayfishMessageDialog(LoginActivity.this, true, null, "Can't Connect", "Unable to connect with Facebook", "Okay", null).show();
            }
            facebookView.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            loggingIn = false;
        }
    };

    //endregion

    //region RemoteClient.Callback<JSONObject> Methods

    private RemoteClient.Callback<JSONObject> loginCallback = new RemoteClient.Callback<JSONObject>() {

        @Override
        public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, response.toString());
            if (response.has("access_token")) {
                if (core.currentUser.onboarding) {
                    nextAction = createOnboardingActivityIntent();
                }
                updateMasterAudio(response);
            } else if (core.getRefreshToken() != null) {
                Bundle refreshParams =  new Bundle();
                refreshParams.putString("refresh_token", core.getRefreshToken());
                createUser("refresh_token", refreshParams);
            } else {
                throw new RemoteClient.FriendlyException("Unable to log in.");
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            try {
                throw new Exception("Failed");
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.e(TAG, "Failed to login: " + error.friendlyMessage);
            loadingIndicator.setVisibility(View.GONE);
            if (isActivityShowing) {
                new CrayfishMessageDialog(LoginActivity.this, true, null, "Can't Login", error.friendlyMessage.toString(),
                        "Okay", null).show();
            }
            loggingIn = false;
            if (core.getRefreshToken() == null) {
                facebookView.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.VISIBLE);
            } else {
                reloginButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Handles account creation; a successful account always goes through onboarding, and failures
     * reuse loginCallback's failure handling.
     */
    private RemoteClient.Callback<JSONObject> createCallback = new RemoteClient.Callback<JSONObject>() {

        @Override
        public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
            if (response.has("access_token")) {
                nextAction = createOnboardingActivityIntent();
                updateMasterAudio(response);
            } else {
                throw new RemoteClient.FriendlyException("Could not create account");
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            loginCallback.onFailure(error);
        }
    };

    private RemoteClient.Callback<JSONObject> facebookLoginCallback = new RemoteClient.Callback<JSONObject>() {

        @Override
        public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully linked Facebook account.");
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            prefs.putBoolean(FACEBOOK_LINKED, true);
            prefs.putString(FACEBOOK_APP_ID, getString(R.string.facebook_app_id));
            prefs.apply();

            if (core.currentUser.onboarding) {
                createProfileWithFacebook(response);
            } else {
                updateMasterAudio(response);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure error) {
            loginCallback.onFailure(error);
            loggingIn = false;
        }
    };

    //endregion RemoteClient.Callback<JSONObject> Methods

    // Sets the profile name from the Facebook first name, then continues to the lobby
    private void createProfileWithFacebook(final JSONObject loginResponse) {
        final GraphRequest profileRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() == null) {
                    try {
                        String firstName = object.getString("first_name");
                        core.profileManager.updateProfile(firstName, 1, null, new RemoteClient.Callback<LoginUser>() {
                            @Override
                            public void onSuccess(LoginUser userModel) throws RemoteClient.FriendlyException {
                                // The returned user model refreshes the current user before the
                                // onboarding-complete metric and the audio step.
                                core.currentUser.updateFrom(userModel);
                                core.metricsManager.pingEventOnce(R.string.metrics_progress_onboarding_complete);
                                updateMasterAudio(loginResponse);
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure error) {
                                String errorMessage = error.friendlyMessage.toString();
                                onError(errorMessage);
                            }
                        });
                    } catch (JSONException e) {
                        onError(e.getMessage());
                    }
                } else {
                    onError(response.getError().getErrorMessage());
                }
            }

            // Restores the sign-in choices and clears loggingIn so the player can try again; the
            // message is shown as a long toast.
            private void onError(String message) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                facebookView.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.VISIBLE);
                loggingIn = false;
            }
        });
        profileRequest.executeAsync();
    }

    /**
     * Downloads master audio only when the tech tree reports an update; the lobby is entered
     * whether the download succeeds or fails.
     */
    private void updateMasterAudio(final JSONObject response) {
        if (core.techTree.wasTechTreeUpdated()) {
            core.assetManager.downloadMasterAudio(new RemoteClient.Callback<InputStream>() {
                @Override
                public void onSuccess(InputStream result) throws RemoteClient.FriendlyException {
                    enterLobby(response);
                }

                @Override
                public void onFailure(RemoteClient.Failure error) {
                    android.util.Log.e(TAG, error.toString());
                    enterLobby(response);
                }
            });
        } else {
            enterLobby(response);
        }
    }

    /**
     * Adds extras to the destination, then decides from the startup notice whether to continue now
     * or wait for a dialog button. JSON or model errors while reading the extras are logged and
     * the flow continues without them.
     */
    private void enterLobby(JSONObject response) {
        android.util.Log.i(TAG, "Login enterLobby with: " + response.toString());
        try {
            // Only the first element of featured_products is copied. The onboarding intent sets
            // show_featured_product to false, so onboarding never receives one; other destinations
            // default to true.
            if (nextAction.getBooleanExtra("show_featured_product", true) && response.has("featured_products") && !response.isNull("featured_products")) {
                JSONArray featured = response.getJSONArray("featured_products");
                if (featured.length() > 0) {
                    FeaturedProduct product = Model.create(FeaturedProduct.class, featured.getJSONObject(0));
                    nextAction.putExtra("featured_product", product.convertToJSON().toString());
                }
            }
            if (response.has("referred_by") && !response.isNull("referred_by")) {
                nextAction.putExtra("referred_by", response.getJSONObject("referred_by").toString());
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        } catch (ModelException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        }

        // A missing or unparsable startup_notice makes getJSONObject or Model.create throw, and
        // the catch continues straight to the destination.
        try {
            startupNotice = Model.create(StartupNotice.class, response.getJSONObject("startup_notice"));
            // A blocking notice is not cancelable. With a URL it uses this activity as listener
            // and shows the action text, "View" if none is given. Without a URL it gets no
            // listener and no buttons, so it does not call this activity's button methods.
            if (isActivityShowing && startupNotice.type == STARTUP_NOTICE_BLOCKING) {
                String actionText = (startupNotice.actionText != null) ? startupNotice.actionText : "View";
                if (startupNotice.url != null && !startupNotice.url.isEmpty()) {
                    ViewUtils.showStartupNoticeDialog(this, this, false, STARTUP_NOTICE_TITLE, startupNotice.text,
                            null, actionText, startupNotice.contentUrl);
                } else {
                    ViewUtils.showStartupNoticeDialog(this, null, false, STARTUP_NOTICE_TITLE, startupNotice.text,
                            null, null, startupNotice.contentUrl);
                }
            } else if (isActivityShowing) {
                if (startupNotice.url != null && !startupNotice.url.isEmpty()) {
                    ViewUtils.showStartupNoticeDialog(this, this, true, STARTUP_NOTICE_TITLE, startupNotice.text,
                            "Skip", startupNotice.actionText, startupNotice.contentUrl);
                } else {
                    ViewUtils.showStartupNoticeDialog(this, this, true, STARTUP_NOTICE_TITLE, startupNotice.text,
                            "Okay", null, startupNotice.contentUrl);
                }
            } else {
                // When the activity is not in the foreground, a non-blocking notice continues at
                // once; a blocking one leaves the activity where it is.
                if (startupNotice.type != STARTUP_NOTICE_BLOCKING) {
                    onCancel(false);
                }
            }
        } catch (JSONException | ModelException e) {
            onCancel(false);
        }
    }

    //region Button Actions

    private Intent createOnboardingActivityIntent() {
        Intent intent = new Intent(LoginActivity.this, OnboardingActivity.class);
        intent.putExtra("show_featured_product", false);
        return intent;
    }

    private void onGuestButtonClicked() {
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        facebookView.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The temporary grant takes no parameters; as with the other paths, a true result starts
        // the destination right away.
        if (core.setupApplication("urn:athinkingape:temporary:v1", Bundle.EMPTY, loginCallback)) {
            startActivity(nextAction);
            finish();
        }
    }

    private void onFacebookButtonClicked() {
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        facebookView.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The outcome arrives in facebookCallback through onActivityResult.
        FacebookUtils.loginWithCallback(this, facebookCallback);
    }

    private void onPrivacyPolicyButtonClicked() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.casino-app.example/privacy_policy.html")));
    }

    @Override
    public void onLeftButton(boolean cancel) {
        onCancel(cancel);
    }

    /**
     * When the notice has a URL it is opened in a viewer, and shouldHide is kept so onResume
     * continues to the destination on return. Without a URL the flow continues only when
     * shouldHide is true.
     */
    @Override
    public void onRightButton(boolean shouldHide) {
        if (startupNotice != null && startupNotice.url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startupNotice.url)));
            showingLink = shouldHide;
        } else if (shouldHide) {
            onCancel(false);
        }
    }

    @Override
    public void onCancel(boolean shouldHide) {
        startActivity(nextAction);
        finish();
    }

    /**
     * The bottom button has no effect on this screen.
     */
    @Override
    public void onBottomButton(boolean shouldHide) {}

    //endregion Button Actions

}
